/*
 * Factory interface that builds a Boss with the named head at a given position.
 */
package com.elbevio.tossboss;

public interface BossCreator {
    public Boss create(String bossHeadName, float x, float y);
}
