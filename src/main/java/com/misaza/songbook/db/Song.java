/*
 * Plain data holder for one song row, with getters and setters and no logic beyond the display
 * title fallback.
 */
package com.misaza.songbook.db;

/**
 * One hymn as stored in the song table. The display title is the title with the search match
 * marked; while no search has set it, it is the title.
 */
public class Song {
    int id;
    /**
     * Boxed, so it can hold null.
     */
    Integer number;
    String title;
    /**
     * Holds the title with search markup such as "<b>Light</b> of the world"; setting it back to
     * null restores the plain title.
     */
    String diplayTitle;
    String data;
    String tonality;
    boolean favorite;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDiplayTitle() {
        // Falls back to the plain title whenever no marked-up version has been set.
        return diplayTitle == null ? title : diplayTitle;
    }

    public void setDiplayTitle(String diplayTitle) {
        this.diplayTitle = diplayTitle;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getTonality() {
        return tonality;
    }

    public void setTonality(String tonality) {
        this.tonality = tonality;
    }

    public boolean getFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
