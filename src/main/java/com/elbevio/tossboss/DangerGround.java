/*
 * Builds a static Box2D body for a rectangle from a tile map and carries its damage settings.
 * Damage defaults to 0 and the interval to 1000 when the map gives none. The body's single fixture
 * has this object as its user data, so contact code can find the damage values from the fixture.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;

public class DangerGround {
    private float damage;
    private int damageInterval;


    public DangerGround(World world, RectangleMapObject rectangleMapObject) {
        MapProperties properties = rectangleMapObject.getProperties();

        this.damage = properties.get("damage", 0f, Float.class);
        this.damageInterval = properties.get("damageInterval", 1000, Integer.class);

        createBody(rectangleMapObject, world);
    }
    private void createBody(RectangleMapObject rectangleMapObject, World world) {

        Rectangle rect = rectangleMapObject.getRectangle();
        // A zero width or non-positive height is an error in the map.
        if( rect.width == 0 || rect.height <= 0 ) {
            System.err.println("Zero size rectangle at " + rect.x + ", " + rect.y);
            throw new RuntimeException("Zero size rectangle at " + rect.x + ", " + rect.y);
        }

        PolygonShape shape = new PolygonShape();
        Vector2 center = new Vector2(0,0);
        // 64 pixels per physics meter
        shape.setAsBox(  (rect.width * 0.5f)/64f,  (rect.height * 0.5f)/64f, center, 0.0f);

        BodyDef def = new BodyDef();
        def.type = BodyDef.BodyType.StaticBody;
        // Box2D places bodies by center, while the map gives the bottom-left corner; e.g. a 128x64
        // rectangle at (0,0) gets center (1, 0.5).
        def.position.x = (( rect.x + (rect.getWidth()/2f))/64f);
        def.position.y = (( rect.y + (rect.getHeight()/2f))/64f);

        Body body = world.createBody(def);

        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = shape;
        fixtureDef.density = 1f;
        // Ground category, colliding with every category.
        fixtureDef.filter.categoryBits = GameScreen.CATEGORY_GROUND;
        fixtureDef.filter.maskBits = GameScreen.CATEGORY_ALL;
        body.createFixture(fixtureDef).setUserData(this);

        // The fixture holds its own copy of the shape, so the shape can be freed here.
        shape.dispose();
    }

    public float getDamage() {
        return damage;
    }

    public int getDamageInterval() {
        return damageInterval;
    }
}
