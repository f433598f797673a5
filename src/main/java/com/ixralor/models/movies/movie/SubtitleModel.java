/*
 * Holds one subtitle track's id, name, locale and url, set once in the constructor; the class has
 * only getters, so nothing outside can change them.
 */
package com.ixralor.models.movies.movie;

/**
 * One subtitle track of a movie; id 0 stands for "no subtitle".
 */
public class SubtitleModel {

    private int id;
    private String name;
    private String locale;
    private String url;

    public SubtitleModel(int id, String name, String locale, String url) {
        this.id = id;
        this.name = name;
        this.locale = locale;
        this.url = url;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLocale() {
        return locale;
    }

    public String getUrl() {
        return url;
    }
}
