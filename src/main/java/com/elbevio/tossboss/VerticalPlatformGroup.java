/*
 * Gathers the vertical platforms whose bottom-left corner lies inside a group rectangle from the
 * map, keeps that rectangle's name, and starts the platforms together. The "start" property
 * decides whether that happens during construction.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;

import java.util.Iterator;

public class VerticalPlatformGroup implements StartableMovingGeometry {
    private Array<VerticalPlatform> verticalPlatforms = new Array<VerticalPlatform>();
    private String name;

    public VerticalPlatformGroup(RectangleMapObject verticalPlatGroupRect, Array<VerticalPlatform> allVerticalPlatforms) {
        // A missing property counts as true; only an explicit false leaves starting to a later
        // start() call.
        Boolean shouldStart = (Boolean)verticalPlatGroupRect.getProperties().get("start");
        if (shouldStart == null) {
            shouldStart = true;
        }
        this.name = verticalPlatGroupRect.getName();
        Rectangle groupRect = verticalPlatGroupRect.getRectangle();
        Iterator<VerticalPlatform> it = allVerticalPlatforms.iterator();
        while (it.hasNext()) {
            VerticalPlatform next = it.next();
            RectangleMapObject rectangleMapObject = next.getRectangleMapObject();

            // add the platform if its bottom-left corner lies inside the group rect
            if (groupRect.contains(rectangleMapObject.getRectangle().x, rectangleMapObject.getRectangle().y)) {
                verticalPlatforms.add(next);
            }
        }
        if (shouldStart) {
            start();
        }
    }
    @Override
    public String getName() {
        return name;
    }
    @Override
    public void start() {
        // Each platform ignores repeat starts, so calling this again, or a platform listed in two
        // groups, does not reset its timer.
        Iterator<VerticalPlatform> it = verticalPlatforms.iterator();
        while (it.hasNext()) {
            VerticalPlatform next = it.next();
            next.start();
        }        
    }
}
