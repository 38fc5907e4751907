/*
 * Holds one casino game entry: a numeric id, name, category, image and game URL strings, and a
 * live flag. Every field is set once in the constructor and afterwards only read through getters,
 * so an instance never changes.
 */
package com.norvofen.app;

public class CasinoGameModel {

    private int id;
    private String name;
    private String category;
    private String image;
    private String gameUrl;
    private boolean isLive;

    public CasinoGameModel(int id, String name, String category, String image, String gameUrl, boolean isLive) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.image = image;
        this.gameUrl = gameUrl;
        this.isLive = isLive;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public String getCategory() { return category; }
    public String getImage() { return image; }
    public String getGameUrl() { return gameUrl; }
    public boolean isLive() { return isLive; }
}
