/*
 * Holds a level's map file name, display name and description, set through the three-argument
 * constructor and read through getters; the no-argument constructor leaves all three null.
 */
package com.elbevio.tossboss;

public class GameLevel {
    String mapfileName;
    String levelName;
    String description;

    public GameLevel() {
    }
    public GameLevel(String mapFileName, String levelName, String description) {
        this.mapfileName = mapFileName;
        this.levelName = levelName;
        this.description=description;
    }

    public String getMapfileName() {
        return mapfileName;
    }

    public String getLevelName() {
        return levelName;
    }

    public String getDescription() {
        return description;
    }
}
