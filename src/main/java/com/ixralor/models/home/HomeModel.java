/*
 * Plain data holder extending Record: the wall_port, wall_land and terms strings, a slider list,
 * top10 and latest lists of strings, and category and genre lists. Each field has a getter and a
 * setter.
 */
package com.ixralor.models.home;

import com.dalmeria.studio.data.Record;

import java.util.ArrayList;

public class HomeModel extends Record {

    private String wall_port;
    private String wall_land;
    private String terms;
    /**
     * These empty lists are replaced by whatever the constructor receives, so a null argument
     * leaves the field null, not empty.
     */
    private ArrayList<SliderModel> slider = new ArrayList<SliderModel>();
    private ArrayList<String> top10 = new ArrayList<String>();
    private ArrayList<String> latest = new ArrayList<String>();
    private ArrayList<CategoryModel> categories = new ArrayList<CategoryModel>();
    private ArrayList<CategoryModel> genres = new ArrayList<CategoryModel>();

    public HomeModel(String wall_port, String wall_land, String terms, ArrayList<SliderModel> slider, ArrayList<String> top10, ArrayList<String> latest, ArrayList<CategoryModel> categories, ArrayList<CategoryModel> genres) {
        this.wall_port = wall_port;
        this.wall_land = wall_land;
        this.terms = terms;
        this.slider = slider;
        this.top10 = top10;
        this.latest = latest;
        this.categories = categories;
        this.genres = genres;
    }

    public String getWall_port() {
        return wall_port;
    }

    public void setWall_port(String wall_port) {
        this.wall_port = wall_port;
    }

    public String getWall_land() {
        return wall_land;
    }

    public void setWall_land(String wall_land) {
        this.wall_land = wall_land;
    }

    public String getTerms() {
        return terms;
    }

    public void setTerms(String terms) {
        this.terms = terms;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's changes show up in this object;
     * the other list getters behave the same way.
     */
    public ArrayList<SliderModel> getSlider() {
        return slider;
    }

    /**
     * Stores the given reference; later changes to the caller's list are seen here too.
     */
    public void setSlider(ArrayList<SliderModel> slider) {
        this.slider = slider;
    }

    public ArrayList<String> getTop10() {
        return top10;
    }

    public void setTop10(ArrayList<String> top10) {
        this.top10 = top10;
    }

    public ArrayList<String> getLatest() {
        return latest;
    }

    public void setLatest(ArrayList<String> latest) {
        this.latest = latest;
    }

    public ArrayList<CategoryModel> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<CategoryModel> categories) {
        this.categories = categories;
    }

    public ArrayList<CategoryModel> getGenres() {
        return genres;
    }

    public void setGenres(ArrayList<CategoryModel> genres) {
        this.genres = genres;
    }
}
