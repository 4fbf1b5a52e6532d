/*
 * A pickup placed from a Tiled rectangle object. The constructor reads the object's map
 * properties, loads an optional atlas sprite and builds a static Box2D sensor of the same size.
 * When collide is called for an employee whose health is below 1, it adds the pack's value to that
 * employee's health, plays a sound, hides the sprite and deactivates the sensor. update then
 * counts down the reappear timer and, when it triggers, shows and reactivates the pack. The
 * collided flag is the state that collide, update and draw share.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Disposable;

public class HealthPack implements Disposable {

    private Body body;
    private float value;
    private Sprite sprite;
    private Rectangle rect;
    private World world;
    private RectangleMapObject tileObject;
    private TextureAtlas atlas;
    /**
     * True from a pickup until the reappear timer triggers; while it is set, collide ignores calls
     * and draw hides the sprite.
     */
    private boolean collided = false;
    private Sound healthAddSound;

    private String healthType;
    private String message;

    /**
     * Time before a taken pack returns, counted in milliseconds by update; 5000 unless the map
     * sets a reappear property.
     */
    DeltaTimer reappearTimer =  new  DeltaTimer( 5000);

    public HealthPack(World world, RectangleMapObject tileObject) {
        MapProperties props = tileObject.getProperties();
        if (props.containsKey("atlasName")) {
            String atlasName = (String) props.get("atlasName");
            // The atlas is loaded only when the named file exists under atlas/; otherwise atlas
            // stays null and dispose has nothing to free.
            if (Gdx.files.internal("atlas/" + atlasName + ".atlas").exists()) {
                atlas = new TextureAtlas(Gdx.files.internal("atlas/" + atlasName + ".atlas"));
            }
        }

        if(props.containsKey("spriteName")) {
            String spriteName = (String) props.get("spriteName");
            sprite = atlas.createSprite(spriteName);
            rect = tileObject.getRectangle();
            // The sprite takes the rectangle's pixel size and lower-left position, so it covers
            // the same area as the sensor body.
            sprite.setSize(rect.getWidth(),rect.getHeight());
            sprite.setOriginCenter();

            sprite.setPosition(rect.getX(), rect.getY());
        }

        if( props.containsKey( "reappear")) {
            int reappearTime = (Integer) props.get("reappear");
            reappearTimer.setTriggerDeltaTime(reappearTime);
        }

        if(props.containsKey("Type")) {
            healthType = (String) props.get("Type");
        }

        if(props.containsKey("message")) {
            message = (String) props.get("message");
        }

        if(props.containsKey("value")) {
            value = (Float) props.get("value");
        }

        // world and tileObject must be assigned before createBody, which reads both, along with
        // rect from the sprite branch above.
        this.world = world;
        this.tileObject = tileObject;
        createBody();
    }

    private void createBody() {
        // Half extents and the center are converted from pixels to meters. A 32 by 32 px object at
        // (128, 64) gets 0.25 m half extents and a body center of (2.25, 1.25).
        float width = (Float) tileObject.getProperties().get("width");
        float height = (Float) tileObject.getProperties().get("height");
        PolygonShape shape = new PolygonShape();
        Vector2 center = new Vector2(0, 0);

        float adjustedWidth = width * .5F;
        float adjustedHeight = height * .5F;
        // 64 pixels per meter
        shape.setAsBox(adjustedWidth / 64.0F, adjustedHeight / 64.0F, center, 0.0F);

        // Now we need to define the attributes of the object in the world
        // (should be akin to other bodies.)
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyDef.BodyType.StaticBody;

        // We set the initial position based on the original rectangle
        // which is in pixels.  We move it by half the width and height.
        bodyDef.position.x = (rect.x + adjustedWidth) / 64.0F;
        bodyDef.position.y = (rect.y + adjustedHeight) / 64.0F;

        body = world.createBody(bodyDef);

        body.setFixedRotation(true);

        // Now that we have a body,we attach our shape.
        FixtureDef fixtureDef = new FixtureDef();

        fixtureDef.shape = shape;
        fixtureDef.density = 1.0f;
        fixtureDef.friction = 1.0f;

        fixtureDef.filter.categoryBits = GameScreen.CATEGORY_GROUND;
        fixtureDef.filter.maskBits = GameScreen.CATEGORY_ALL;
        // As a sensor, the fixture reports overlaps but exerts no contact forces, so employees
        // pass through the pack.
        fixtureDef.isSensor = true;

        // Finally, associate this with the body.
        body.createFixture(fixtureDef).setUserData(this);

        body.setGravityScale(0);

        body.setActive(true);
        body.setAwake(true);

        // We can dispose of the shape now.
        shape.dispose();
    }

    @Override
    public void dispose() {
        // Only the atlas is released here; the body is left to cleanUp, which just drops the
        // references.
        if (atlas != null) {
            atlas.dispose();
        }
    }

    public void cleanUp() {
        world = null;
        body = null;
    }

    public void collide(final Employee employee) {
        if( collided){
            return;
        }

        // A pack is taken only when health is below 1; at 1 or above, the pack stays untouched and
        // available.
        if( employee.getHealth() >= 1){
            return;
        }

        collided = true;

        // The sound is looked up from the shared asset manager on the first pickup and reused
        // afterwards.
        if( healthAddSound == null) {
            healthAddSound = TossYourBossGame.assetManager.get("sound/health.wav");
        }

        SoundSequencer.getInstance().playSound(healthAddSound);

        employee.addHealth(value);
        reappearTimer.start();

        // setActive is posted to run later on the application thread, outside any world step or
        // contact callback in progress, where Box2D rejects body changes.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                body.setActive(false);
            }
        });
    }

    public void update(float delta) {
        if( collided) {
            // Delta arrives in seconds and the timer counts milliseconds, so a 0.016 s frame
            // advances it by 16.
            if (reappearTimer.tickWasTriggered((long)(delta * 1000))) {

                reappearTimer.reset();
                // Clearing collided and reactivating the body make the pack visible and
                // collectible again.
                collided = false;
                body.setActive(true);
            }
        }
    }

    public void draw(Batch batch) {
        if( collided == false ) {
            if (sprite != null) {
                sprite.draw(batch);
            }
        }
    }
}
