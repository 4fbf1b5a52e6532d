/*
 * The constructor takes a type, a map and a world and stores none of them.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.physics.box2d.World;

public class ProblemBarrier {
    public ProblemBarrier(String type, TiledMap map, World world) {
    }
}
