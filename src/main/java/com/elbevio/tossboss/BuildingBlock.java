package com.elbevio.tossboss;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.RandomXS128;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectSet;

/**
 * One of several sprites making up an urban setting.
 */
public class BuildingBlock {
    /**
     * Multiplies sizes into the half extents Box2D boxes expect.
     */
    private static final float HALF = 0.5f;
    // Sprite representing the building block.
    Sprite sprite;
    // Physics related bodies.
    Body body;
    // Wrapping class for BuildingBlock.
    Building building;
    // Friends: World (used for Box2D)
    World world;
    // Rectangle used to initially create Box2D body.
    RectangleMapObject rectangleMapObject;
    // Rectangle used to detect if underneath the boss.
    Rectangle rectangle;
    // Name of animations, as defined in projectiles.atlas
    ObjectSet<String> projectileAnimationNamesSet = new ObjectSet<>();
    Array<String> projectileAnimationNames = new Array<>();
    // Use to time projectile launches.
    DeltaTimer launchTimer = new DeltaTimer(1000);
    // Stationary until either hit by another block or by an employee.
    boolean stationary;
    // Used in determining sprite location when stationary.
    float stationaryX;
    float stationaryY;
    // Triggers the disappearance.
    DeltaTimer disappearTimer = new DeltaTimer(2800);
    // True is block experienced a "hard" collision.
    boolean collidedHard = false;
    // True if its top is pressed up against boss.
    private boolean topContact = false;
    // Keeps track of repeat collisions.
    DeltaTimer boinkTimer = new DeltaTimer(300 + 100);
    protected int idxBlock;
    // Name of sprite obtained from Physics_Buildings map layer.
    String name;
    private boolean turret;
    private float turretDamage;
    private boolean useSprite = false;
    RandomXS128 rand = new RandomXS128();
    private String spriteName;
    private float spriteWidth;
    private float spriteHeight;

    // Hooks for subclasses to override.
    public void collideBoss() {
    }


    public void collideSelf() {}
    // Sound effects
    Sound boink1 = TossYourBossGame.assetManager.get("sound/boink1.wav");

    public BuildingBlock(Building building,
                         int idxBlock,
                         String name,
                         Sprite sprite,
                         RectangleMapObject rectangleMapObject,
                         World world) {
        this.sprite = sprite;
        this.world = world;
        this.rectangleMapObject = rectangleMapObject;
        this.name = name;
        this.idxBlock = idxBlock;
        this.building = building;
        // createBody must run first. It sets rectangle, which getX and getY fall back on, and it
        // reads the building's density, friction and gravity scale.
        createBody();
        // Get properties from rectangle obj.
        MapProperties props = rectangleMapObject.getProperties();
        // Do we have required properties?
        if (props.containsKey("turret")) {
            turret = (Boolean) props.get("turret");
            if (turret) {
                    // Define animation sequences.
                    if (props.containsKey("animationName")) {
                        String animationNamesString = (String) props.get("animationName");
                        // The split does not trim, so "mug, chair" yields "mug" and " chair" with
                        // a leading space. Each piece must match an atlas name exactly.
                        String[] animationNamesArray = animationNamesString.split(",");
                        projectileAnimationNamesSet.addAll(animationNamesArray, 0, animationNamesArray.length);
                        projectileAnimationNames.addAll(animationNamesArray);
                        turretDamage = 0.1f;
                        if (props.containsKey("damage")) {
                            turretDamage = (Float) props.get("damage");
                        }
                        // Otherwise use sprite launching.
                    } else {
                        // Without animation names the turret launches a plain sprite, "shield" at
                        // 64 by 64 unless the properties say otherwise.
                        spriteName = props.get("sprite", "shield", String.class);
                        spriteWidth = props.get("spriteWidth", 64f, Float.class);
                        spriteHeight = props.get("spriteHeight", 64f, Float.class);
                        useSprite = true;
                    }
                // Delay between projectile launches.
                if (props.containsKey("delay")) {
                    // "delay" must be stored as an integer property. It replaces the 1000 default
                    // and is compared against the millisecond ticks from update.
                    int intValue = (Integer) props.get("delay");
                    launchTimer.setTriggerDeltaTime(intValue);
                }
                // Damage per projectile.
                turretDamage = props.get("damage", 0.1f, Float.class);
                launchTimer.start();
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------------
    //	createBody
    // -----------------------------------------------------------------------------------------------------------------------
    public void createBody() {
        // This body will be used to signify a collision.
        PolygonShape r = getRectangle(rectangleMapObject);
        // Describe the dynamic body to be created
        BodyDef bodyDef = new BodyDef();
        // Asleep and inactive, the dynamic body neither falls nor collides until collided()
        // activates it.
        bodyDef.type = BodyDef.BodyType.DynamicBody;
        // Actually create body in physics world.
        body = world.createBody(bodyDef);

        // Remove and reset any movement.
        body.setSleepingAllowed(true);
        body.setAwake(false);
        body.setActive(false);
        body.setGravityScale(building.getGravityScale());

        // Store away position.
        stationaryX = body.getWorldCenter().x * 64 - sprite.getWidth() / 2;
        stationaryY = body.getWorldCenter().y * 64 - sprite.getHeight() / 2;
        stationary = true;
        // Associate with this fixture with a shape (sets density, etc.)
        Fixture block = body.createFixture(r, building.getDensity());
        // A restitution of 0.2 gives only a small bounce.
        block.setRestitution(0.2f);
        block.setFriction(building.getFriction());
        // Set this object as User Data.  Used to identify hit.
        block.setUserData(this);
        // Grab current filter data for bodyFixture.
        Filter filterData = block.getFilterData();
        // Collision category of building blocks.
        filterData.categoryBits = GameScreen.CATEGORY_GROUND;
        // Categories this block can collide with.
        filterData.maskBits = 7;
        // Update to the new filter.
        block.setFilterData(filterData);

        // Update sprite position.
        sprite.setPosition(body.getWorldCenter().x * 64 - sprite.getWidth() / 2,
                body.getWorldCenter().y * 64 - sprite.getHeight() / 2);

        // Box2D system will create a copy, so dispose the PolygonShape
        r.dispose();
    }

    // -----------------------------------------------------------------------------------------------------------------------
    //	getRectangle
    // -----------------------------------------------------------------------------------------------------------------------
    private PolygonShape getRectangle(RectangleMapObject rectangleObject) {
        // The body stays at the origin and the box carries the offset, so getWorldCenter() returns
        // the block's center. For example, a center of 2.5, 2.0 with a 64 by 128 sprite places the
        // sprite at 128, 64, the rectangle's own corner.
        final float PIXELS_PER_METER = 64f;
        rectangle = rectangleObject.getRectangle();
        PolygonShape polygon = new PolygonShape();
        Vector2 center = new Vector2(
                (rectangle.x + rectangle.width * HALF) / PIXELS_PER_METER,
                (rectangle.y + rectangle.height * HALF) / PIXELS_PER_METER);
        polygon.setAsBox(rectangle.width * HALF / PIXELS_PER_METER, rectangle
                        .height * HALF / PIXELS_PER_METER,
                center, 0.0f);
        return polygon;
    }

    /**
     * True once the physics body has been destroyed.
     *
     * @return
     */
    public boolean isGone() {
        // This becomes true only after update destroys the body, and it never reverts.
        return body == null;
    }

    /**
     * Draws using the sprite batch. Will stop following the physics body once it is stationary.
     *
     * @param batch
     */
    public void draw(SpriteBatch batch) {
        // If body no longer exists then just return.
        if (body == null) return;
        // If moving...
        if (!stationary) {
            // Following physics body.
            sprite.setPosition(body.getWorldCenter().x * 64 - sprite.getWidth() / 2,
                    body.getWorldCenter().y * 64 - sprite.getHeight() / 2);
            // Rotate.
            sprite.setRotation(body.getAngle() * 180 / MathUtils.PI);
        }
        // If stationary then sprite will not change position or rotation.
        sprite.draw(batch);

    }

    /**
     * Draws the physics rectangle.
     *
     * @param shapeRenderer
     */
    public void drawDebug(ShapeRenderer shapeRenderer) {
        // If body no longer exists then just return.
        if (body == null) return;
        // x and y are rewritten to the body's current lower-left corner, derived from the sprite
        // size, so the outline follows the moving block.
        rectangle.x = body.getWorldCenter().x * 64 - sprite.getWidth() / 2;
        rectangle.y = body.getWorldCenter().y * 64 - sprite.getHeight() / 2;
        if (topContact) shapeRenderer.setColor(Color.RED);
        else
            shapeRenderer.setColor(Color.WHITE);
        shapeRenderer.rect(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
    }

    /**
     * Similar to {@link #collidedHard()}.
     * Called when the {@link #building} is hit.
     * Will set to active and playing "boink1" sound effect.
     */
    public void collided() {
        playSound(boink1);
        // The body must still exist. Until activation the sprite stays where createBody placed it.
        stationary = false;
        body.setActive(true);
    }

    /**
     * Controls the launching and removal of this block.
     *
     * @param delta
     * @param worldBounds
     */
    public void update(float delta, Rectangle worldBounds) {
        // If this is a turret block...
        if (worldBounds.contains(getX(), getY()) && body != null && launchTimer.tickWasTriggered((long) (delta * 1000))) {
            // A launch fires only while the block's center is inside worldBounds and its body
            // exists. delta is truncated to whole milliseconds: at 60 fps, 16.67 ms counts as 16,
            // so every timer here runs about 4% slow.
            if (useSprite) {
                building.launchSpriteProjectile(this, spriteName, turretDamage, spriteWidth, spriteHeight);
            } else {
                int idxAnimation = rand.nextInt(projectileAnimationNamesSet.size);
                building.launchProjectile(this, projectileAnimationNames.get(idxAnimation), turretDamage);
            }
            // If this is a hard-hitting block, then we only get one shot.
            if (collidedHard) {
                // After a hard collision the timer is reset instead of restarted, so the block
                // fires at most one more shot.
                launchTimer.reset();

            } else {
                launchTimer.start();
            }
        }
        // If the body no longer exists, then disable this timer.
        if (body == null) launchTimer.reset();

        // Advance the boink timer while it runs.
        if (boinkTimer.isRunning()) boinkTimer.tick((long) (delta * 1000));
        // Nothing to do...
        if (body == null) return;

        // If below the level terrain or disappear timer triggered then destroy the body.
        if (body.getWorldCenter().y * 64 < 0 || disappearTimer.tick((long) (delta * 1000))) {
            // Display explosion
            building.showExplosion(body.getWorldCenter().x * 64, body.getWorldCenter().y * 64);
            // Destroy the physics body.
            world.destroyBody(body);
            // body is nulled right after destruction so that isGone, draw and getX see the block
            // as gone. A block is removed either when its center drops below y 0 pixels or when
            // the disappear countdown fires.
            body = null;
            building.blockGone(this, idxBlock);
        }
    }

    /**
     * Used to determine when the boss is perched on the top.
     *
     * @param employee
     * @return
     */
    public boolean isContactedOnTop(Employee employee) {
        // This requires a live body, and it overwrites the rectangle's x and y. The employee counts
        // as on top when its x lies in [x, x + width) and its y is above the block's center rather
        // than its top edge. A block centered at y 100 counts an employee at y 101.
        rectangle.x = body.getWorldCenter().x * 64 - sprite.getWidth() / 2;
        rectangle.y = body.getWorldCenter().y * 64 - sprite.getHeight() / 2;
        topContact = false;
        if (employee.getX() >= rectangle.x && employee.getX() < rectangle.x + rectangle.width) {
            // Get position of body (center point).
            float y = body.getWorldCenter().y * 64;
            topContact = employee.getY() > y;
            return topContact;
        }
        return false;
    }

    /**
     * Like a block is crashing against the ground.
     * Will play "boink1" sound effect.
     * Will also start a delayed dispose countdown.
     */
    public void collidedHard() {
        playSound(boink1);
        // The sound plays on every hard hit, but the 2800 ms countdown starts only once; later
        // hits never restart it.
        if (collidedHard) return;
        collidedHard = true;
        disappearTimer.start();
    }

    /**
     * Used to clean-up circular references.
     */
    public void cleanUp() {
        // After this, update and collided must not be called on this block.
        world = null;
        building = null;
    }

    /**
     * Play sound effect immediately.
     *
     * @param sound
     */
    void playSound(Sound sound) {
        SoundSequencer.getInstance().playSound(sound);
    }

    public ObjectSet<String> getProjectileAnimationNames() {
        return projectileAnimationNamesSet;
    }

    public boolean isTurret() {
        return turret;
    }


    public float getX() {
        // Returns the center in pixels while the body exists. Afterwards it returns the
        // rectangle's x, which is a corner, not a center.
        if (body != null) {
            return body.getWorldCenter().x * 64f;
        }
        return rectangle.getX();
    }

    public float getY() {
        // As with getX, this is the center in pixels while alive and the rectangle's corner y
        // afterwards.
        if (body != null) {
            return body.getWorldCenter().y * 64f;
        }
        return rectangle.getY();
    }

    public Building getBuilding() {
        return building;
    }

}
