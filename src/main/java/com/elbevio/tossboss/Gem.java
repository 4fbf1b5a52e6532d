/*
 * Collectable map gem: built from a rectangle object on the tiled map, it reads optional atlas,
 * sprite, reappear delay, type, message and value properties, then adds a static sensor body to
 * the Box2D world with itself as the fixture's user data. When collide is called with an Employee,
 * the gem marks itself collected once and posts the reward to the next frame, where the value goes
 * to the employee, the body is deactivated and GameScreen is told. draw shows the sprite only
 * until then.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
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

public class Gem implements Disposable {

    /**
     * Fires after 5000 by default; a reappear property on the map object replaces the trigger
     * time.
     */
    DeltaTimer reappearTimer = new DeltaTimer(5000);
    private GameScreen gameScreen;
    private int reappearMillis;
    private String type;
    private TextureAtlas atlas;
    private World world;
    private Rectangle rect;
    private Body body;
    private Sprite sprite;
    /**
     * Once set, later collide calls return at once; nothing here clears it.
     */
    private boolean collided=false;
    /**
     * Kept as a float from the map, while getValue truncates it to an int, so 2.9 reads as 2.
     */
    private float value;
    private RectangleMapObject tileObject;
    private String message;

    public Gem(World world, RectangleMapObject object, GameScreen gameScreen) {
        this.gameScreen=gameScreen;
        MapProperties props = object.getProperties();
        if ( props.containsKey("atlasName")) {
            String atlasName = (String) props.get("atlasName");
            // The atlas is loaded only when its file exists under atlas/; otherwise atlas stays
            // null.
            if ( Gdx.files.internal("atlas/"+atlasName+".atlas").exists() ) {
                this.atlas = new TextureAtlas(Gdx.files.internal("atlas/" + atlasName + ".atlas"));
            }
        }
        if ( props.containsKey("spriteName")) {
            String spriteName = (String) props.get("spriteName");
            sprite = atlas.createSprite(spriteName);
            // rect is assigned only here, and createBody reads rect.x and rect.y, so the object
            // needs a spriteName.
            rect = object.getRectangle();
            sprite.setSize(rect.getWidth(), rect.getHeight());
            sprite.setOriginCenter();
            sprite.setPosition(rect.getX(),rect.getY());
        }
        if ( props.containsKey("reappear")) {
            // The cast needs the map property to hold an integer value.
            this.reappearMillis = (Integer) props.get("reappear");
            this.reappearTimer.setTriggerDeltaTime(this.reappearMillis);
        }
        if ( props.containsKey("Type") ) this.type = (String) props.get("Type");
        if ( props.containsKey("message") ) this.message = (String) props.get("message");
        if ( props.containsKey("value") )  value = (Float)props.get("value");
        this.world = world;
        tileObject=object;
        createBody();
    }

    private void createBody() {
        // The box size comes from the object's width and height properties, in map pixels.
        float width = (Float)tileObject.getProperties().get("width");
        float height = (Float)tileObject.getProperties().get("height");

        // 64 pixels per physics meter
        PolygonShape shape = new PolygonShape();
        Vector2 origin = new Vector2(0,0);
        float halfWidth = width*0.5f;
        float halfHeight = height*0.5f;
        // setAsBox takes half-extents in meters at 64 pixels each, so a 64x32 pixel gem gives
        // half-sizes 0.5 and 0.25, a 1 x 0.5 m box.
        shape.setAsBox(halfWidth / 64f, halfHeight / 64f,origin,0);

        BodyDef def = new BodyDef();
        def.type = BodyDef.BodyType.StaticBody;
        // Box2D places a body by its centre, so half the size is added to the rectangle's
        // lower-left corner: x = 128 with width 64 gives (128 + 32) / 64 = 2.5.
        def.position.x = (rect.x + halfWidth)/ 64f;
        def.position.y = (rect.y + halfHeight)/ 64f;

        body = world.createBody(def);
        body.setFixedRotation(true);

        FixtureDef fixDef = new FixtureDef();
        fixDef.shape = shape;
        fixDef.density = 1f;
        fixDef.friction = 1.0f;
        fixDef.filter.categoryBits = GameScreen.CATEGORY_GROUND;
        fixDef.filter.maskBits = GameScreen.CATEGORY_ALL;
        // A sensor reports contacts but does not push the employee.
        fixDef.isSensor = true;
        // The user data lets contact code get this Gem back from the fixture.
        body.createFixture(fixDef).setUserData(this);

        body.setGravityScale(0);
        body.setActive(true);
        body.setAwake(true);

        // The fixture keeps its own copy of the shape, so the shape can be freed once
        // createFixture returns.
        shape.dispose();
    }

    public void update(float delta){
    }


    @Override
    public void dispose() {
        // Only the atlas is released; cleanUp merely drops references and does not destroy the
        // body.
        atlas.dispose();
    }

    public void cleanUp() {
        world = null;
        body = null;
        gameScreen = null;
    }

    public void collide(final Employee employee) {
        if (collided) return;
        collided=true;
        // The body change is deferred to the next frame through postRunnable, since Box2D rejects
        // body changes while the world is stepping, as during contact callbacks.
        Gdx.app.postRunnable( new Runnable() {
            @Override
            public void run() {
                employee.addGemValue( value );
                body.setActive(false);
                gameScreen.pickedUpGem(Gem.this);
            }
        });
    }

    public void draw(Batch batch) {
        if ( !collided && sprite!=null){
            sprite.draw(batch);
        }
    }

    public int getValue() {
        return (int)this.value;
    }

    public Sprite getSprite() {
        return sprite;
    }
}
