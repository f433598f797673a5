/*
 * Data holder extending Record for one movie. It stores scalar details, image and audio strings,
 * and the flags is_favorite, is_free, is_synchronized and is_watchable. It also holds three lists:
 * subtitles, trailers and streams, the last two both of StreamModel. Every field is set by one
 * constructor and read or replaced through a getter and setter pair, with no checks or derived
 * values.
 */
package com.ixralor.models.movies.movie;

import com.dalmeria.studio.data.Record;

import java.util.ArrayList;

public class MovieModel extends Record {

    private int id;
    private String title;
    private String eng_title;
    private int year;
    /**
     * Three fixed genre slots rather than a list; any of them may be null when a movie has fewer
     * genres.
     */
    private String genre1;
    private String genre2;
    private String genre3;
    private int length;
    private String director;
    private String actors;
    /**
     * A boxed Float, unlike the int fields that default to 0, so it can hold null; unboxing a null
     * into a float throws NullPointerException.
     */
    private Float imbd_rating;
    private String awards;
    private int award_icon_id;
    /**
     * Boolean fields default to false when not set through the constructor or a setter.
     */
    private boolean is_favorite;
    private boolean is_free;
    private boolean is_synchronized;
    private String image;
    private String landscape_image;
    private String audio;
    private String additional_info;
    private boolean is_watchable;
    /**
     * Initial empty lists are overwritten by the constructor, so a null argument leaves the field
     * null.
     */
    private ArrayList<SubtitleModel> subtitles = new ArrayList<SubtitleModel>();
    private ArrayList<StreamModel> trailers = new ArrayList<StreamModel>();
    private ArrayList<StreamModel> streams = new ArrayList<StreamModel>();

    /**
     * Parameter order differs from field order: subtitles is the 21st argument, is_watchable the
     * 22nd, then trailers and streams. A positional call must follow this order, since swapping
     * neighbours of the same type, such as image and landscape_image, still compiles.
     */
    public MovieModel(int id, String title, String eng_title, int year, String genre1, String genre2, String genre3, int length, String director, String actors, Float imbd_rating, String awards, int award_icon_id, boolean is_favorite, boolean is_free, boolean is_synchronized, String image, String landscape_image, String audio, String additional_info, ArrayList<SubtitleModel> subtitles, boolean is_watchable, ArrayList<StreamModel> trailers, ArrayList<StreamModel> streams) {
        this.id = id;
        this.title = title;
        this.eng_title = eng_title;
        this.year = year;
        this.genre1 = genre1;
        this.genre2 = genre2;
        this.genre3 = genre3;
        this.length = length;
        this.director = director;
        this.actors = actors;
        this.imbd_rating = imbd_rating;
        this.awards = awards;
        this.award_icon_id = award_icon_id;
        this.is_favorite = is_favorite;
        this.is_free = is_free;
        this.is_synchronized = is_synchronized;
        this.image = image;
        this.landscape_image = landscape_image;
        this.audio = audio;
        this.additional_info = additional_info;
        this.subtitles = subtitles;
        this.is_watchable = is_watchable;
        this.trailers = trailers;
        this.streams = streams;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getEng_title() {
        return eng_title;
    }

    public void setEng_title(String eng_title) {
        this.eng_title = eng_title;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public String getGenre1() {
        return genre1;
    }

    public void setGenre1(String genre1) {
        this.genre1 = genre1;
    }

    public String getGenre2() {
        return genre2;
    }

    public void setGenre2(String genre2) {
        this.genre2 = genre2;
    }

    public String getGenre3() {
        return genre3;
    }

    public void setGenre3(String genre3) {
        this.genre3 = genre3;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getDirector() {
        return director;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public String getActors() {
        return actors;
    }

    public void setActors(String actors) {
        this.actors = actors;
    }

    /**
     * May return null; check before arithmetic or formatting.
     */
    public Float getImbd_rating() {
        return imbd_rating;
    }

    public void setImbd_rating(Float imbd_rating) {
        this.imbd_rating = imbd_rating;
    }

    public String getAwards() {
        return awards;
    }

    public void setAwards(String awards) {
        this.awards = awards;
    }

    public int getAward_icon_id() {
        return award_icon_id;
    }

    public void setAward_icon_id(int award_icon_id) {
        this.award_icon_id = award_icon_id;
    }

    /**
     * Boolean getters carry the field name as is (is_favorite()), while setters use the setIs_
     * prefix; callers must use these exact names.
     */
    public boolean is_favorite() {
        return is_favorite;
    }

    public void setIs_favorite(boolean is_favorite) {
        this.is_favorite = is_favorite;
    }

    public boolean is_free() {
        return is_free;
    }

    public void setIs_free(boolean is_free) {
        this.is_free = is_free;
    }

    public boolean is_synchronized() {
        return is_synchronized;
    }

    public void setIs_synchronized(boolean is_synchronized) {
        this.is_synchronized = is_synchronized;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getLandscape_image() {
        return landscape_image;
    }

    public void setLandscape_image(String landscape_image) {
        this.landscape_image = landscape_image;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public String getAdditional_info() {
        return additional_info;
    }

    public void setAdditional_info(String additional_info) {
        this.additional_info = additional_info;
    }

    /**
     * Returns the stored list, not a copy, so edits by the caller change this movie's data.
     */
    public ArrayList<SubtitleModel> getSubtitles() {
        return subtitles;
    }

    public void setSubtitles(ArrayList<SubtitleModel> subtitles) {
        this.subtitles = subtitles;
    }

    public boolean is_watchable() {
        return is_watchable;
    }

    public void setIs_watchable(boolean is_watchable) {
        this.is_watchable = is_watchable;
    }

    /**
     * Trailers and streams are separate lists of the same element type; code reading one must not
     * fall back to the other by accident.
     */
    public ArrayList<StreamModel> getTrailers() {
        return trailers;
    }

    public void setTrailers(ArrayList<StreamModel> trailers) {
        this.trailers = trailers;
    }

    public ArrayList<StreamModel> getStreams() {
        return streams;
    }

    /**
     * Replaces the reference; the old list is no longer held here, but any other holder of it
     * keeps it.
     */
    public void setStreams(ArrayList<StreamModel> streams) {
        this.streams = streams;
    }
}
