/*
 * Turns a rectangle object from a tiled map into a static Box2D body whose single fixture is an
 * edge along the rectangle's top, dividing map units by 64 to get world units. The fixture's user
 * data is the Platform itself, so a contact handler can reach it and call isContactedOnTop, which
 * decides whether an employee has landed and tells the employee.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.EdgeShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;

public class Platform {
    private World world;
    private RectangleMapObject rectangleMapObject;
    private Rectangle platformRect;
    private Body body;

    public Platform(RectangleMapObject rectangleMapObject, World world) {
        this.rectangleMapObject = rectangleMapObject;
        this.world = world;
        platformRect = rectangleMapObject.getRectangle();
        createBody();
    }

    private void createBody() {
        PolygonShape rectangle = getRectangle(rectangleMapObject);

        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyDef.BodyType.StaticBody;
        Rectangle rect = rectangleMapObject.getRectangle();
        // The body origin is the rectangle's top-left corner; x=128, y=64, height=32 gives (2,
        // 1.5), and the edge runs width/64 to the right of it.
        bodyDef.position.x = rect.x / 64f;
        bodyDef.position.y = (rect.y+rect.height) / 64f;
        EdgeShape edgeShape = new EdgeShape();
        edgeShape.set(0f, 0f, rect.width / 64f, 0f);

        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.friction = 0.5f;
        fixtureDef.restitution = 0.5f;
        fixtureDef.shape = edgeShape;

        body = world.createBody(bodyDef);
        fixtureDef.density = 1f;
        // friction is set twice, and the later 0.2 is the value the fixture gets; restitution
        // stays 0.5.
        fixtureDef.friction = 0.2f;
        // Filters the fixture as ground, with GameScreen's CATEGORY_ALL as its mask.
        fixtureDef.filter.categoryBits = GameScreen.CATEGORY_GROUND;
        fixtureDef.filter.maskBits = GameScreen.CATEGORY_ALL;
        // The user data lets contact code map this fixture back to its Platform.
        body.createFixture(fixtureDef).setUserData(this);
        body.setGravityScale(0);
        body.setActive(true);
        body.setAwake(true);
        // createFixture copies the shape, so both shapes can be disposed here.
        edgeShape.dispose();
        rectangle.dispose();
    }

    private static PolygonShape getRectangle(RectangleMapObject rectangleObject) {
        Rectangle rectangle = rectangleObject.getRectangle();
        PolygonShape polygon = new PolygonShape();
        Vector2 size = new Vector2((rectangle.width * 0.5f) / 64f, (rectangle.height * 0.5f) / 64f);
        polygon.setAsBox(size.x, size.y, new Vector2(0,0), 0.0f);
        return polygon;
    }

    public boolean isContactedOnTop(Employee employee) {
        boolean contacted = false;
        // Compares the employee's y less 69 with the rectangle's stored y. With a platform y of
        // 128, an employee y of 200 gives 131 > 128, so landed is called and true returned; 197
        // gives 128, which is not greater, so false.
        if((employee.getY() - 69f) > platformRect.y) {
            contacted = true;
        }
        if(contacted) {
            employee.landed();
        }
        return contacted;
    }

    /**
     * Drops references only; the body is not destroyed in the world here.
     */
    public void cleanUp() {
        world = null;
        rectangleMapObject = null;
        platformRect = null;
        body = null;
    }
}
