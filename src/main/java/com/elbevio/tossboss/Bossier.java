/*
 * Immutable holder that pairs a boss head name with a display name and description, all set in the
 * constructor and read through getters.
 */
package com.elbevio.tossboss;

public class Bossier {

    private String bossHeadName;
    private String name;
    private String description;
    
    public Bossier(String bossHeadName, String name, String description) {
        this.bossHeadName = bossHeadName;
        this.name = name;
        this.description = description;
    }
    
    public String getBossHeadName() {
        return bossHeadName;
    }
    
    public String getName() {
        return name;
    }
    
    public String getDescription() {
        return description;
    }
    
}
