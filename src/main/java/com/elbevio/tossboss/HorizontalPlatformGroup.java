/*
 * Gathers the platforms whose lower-left corner lies inside a named group rectangle from the map,
 * and starts them together through start. The rectangle's start property decides whether this
 * happens at construction; when the property is absent, the group starts right away.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;

public class HorizontalPlatformGroup implements StartableMovingGeometry {

  private Array<HorizontalPlatform> horizontalPlatforms = new Array<HorizontalPlatform>();
  private String name;

  public HorizontalPlatformGroup(RectangleMapObject rectangleMapObject, Array<HorizontalPlatform> horizontalPlatforms) {
    Boolean autoStart = (Boolean) rectangleMapObject.getProperties().get("start");
    if(autoStart == null) {
      autoStart = true;
    }

    name = rectangleMapObject.getName();

    Rectangle groupRectangle = rectangleMapObject.getRectangle();
    for (HorizontalPlatform platform : horizontalPlatforms) {
      RectangleMapObject platformRect = platform.getRectangleMapObject();
      // Only each platform's lower-left corner is tested, so a platform may extend past the group
      // rectangle and still belong to it.
      if (groupRectangle.contains(platformRect.getRectangle().x, platformRect.getRectangle().y)) {
        this.horizontalPlatforms.add(platform);
      }
    }

    if( autoStart) {
      start();
    }
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void start() {
    for (HorizontalPlatform horizontalPlatform : horizontalPlatforms) {
      horizontalPlatform.start();
    }
  }

}
