/*
 * Turns rectangle objects on a Tiled map's physics layers into Box2D bodies, converting pixels to
 * metres by dividing by 64. buildFloorBodies makes each non-empty Physics_Ground rectangle a
 * static box centred on that rectangle, in the ground category and colliding with every category.
 * buildBuildingBodies makes Physics_Buildings rectangles into dynamic boxes. getRectangle supplies
 * the box shape, centred on the body origin, to both. Every object on these layers must be a
 * RectangleMapObject, or the cast throws ClassCastException.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;

public class TilesObjectBodyBuilder {
	private static final float HALF = .5f;

	/**
	 * Run through the tiled map and create all of the physics objects
	 * specified on the Physics_Buildings layer.
	 * @param tiledMap - the map
	 * @param world - the physics world
	 */
	private static void buildBuildingBodies(TiledMap tiledMap, World world)
	{
		for(MapObject mapObject : tiledMap.getLayers().get("Physics_Buildings").getObjects())
		{
			RectangleMapObject ro = (RectangleMapObject) mapObject;
			Rectangle rec = ro.getRectangle();
			// Zero width or a zero or negative height is skipped with a message; a negative width
			// still passes.
			if (rec.width == 0 || rec.height <= 0)
			{
				System.err.println("Zero size rectangle at " + rec.x + ", " + rec.y);
				continue;
			}

			PolygonShape ps = getRectangle(ro);

			BodyDef bd = new BodyDef();
			bd.type = BodyDef.BodyType.DynamicBody;

			// bd.position is not set, so the body is created at the world origin.
			Body body = world.createBody(bd);

			body.createFixture(ps, 1);

			ps.dispose();
		}

	}

	/**
	 * Run through the tiled map and create all of the physics objects
	 * specified on the Physics_Ground layer.
	 * @param tiledMap - the map
	 * @param world - the physics world
	 */
	public static void buildFloorBodies(TiledMap tiledMap, World world)
	{
		for(MapObject mapObject : tiledMap.getLayers().get("Physics_Ground").getObjects())
		{
			RectangleMapObject ro = (RectangleMapObject) mapObject;
			Rectangle rec = ro.getRectangle();
			if (rec.width == 0 || rec.height <= 0)
			{
				System.err.println("Zero size rectangle at " + rec.x + ", " + rec.y);
				continue;
			}

			PolygonShape polygonShape = getRectangle(ro);

			BodyDef bd = new BodyDef();
			bd.type = BodyDef.BodyType.StaticBody;

			// Body positions are rectangle centres in metres; x=64 with width=128 gives
			// (64+64)/64=2.
			bd.position.x = (rec.x + rec.getWidth() / 2) /64f;
			bd.position.y = (rec.y + rec.getHeight() /2)/ 64f;
			Body body = world.createBody(bd);
			FixtureDef fixtureDef = new FixtureDef();
			fixtureDef.shape = polygonShape;
			fixtureDef.density = 1.0f;
			fixtureDef.filter.categoryBits = GameScreen.CATEGORY_GROUND;
			fixtureDef.filter.maskBits = GameScreen.CATEGORY_ALL;

			Fixture fixture = body.createFixture(fixtureDef);
			// The fixture's user data is the string "Ground".
			fixture.setUserData("Ground");

			// Box2D has copied the shape into the fixture, so it is freed here.
			polygonShape.dispose();
		}

	}

	private static PolygonShape getRectangle(RectangleMapObject ro)
	{
		Rectangle rec = ro.getRectangle();
	    PolygonShape rectangle = new PolygonShape();
	    Vector2 startPos = new Vector2(0, 0);
	    // Half extents in metres; a 128-pixel width gives 128*0.5/64=1 metre each side of the
	    // centre.
	    rectangle.setAsBox(rec.width * HALF/64f, rec.height * HALF/64f, startPos, 0);
	    return rectangle;
	}

}
