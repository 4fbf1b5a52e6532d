/*
 * Runs a non-player character that walks back and forth between two map markers, throws
 * projectiles on a timer and can be knocked back or destroyed by bosses and projectiles. The
 * constructor reads the marker properties, loads the sprite atlases and builds a Box2D body; then
 * update and draw are called each frame. The contact handlers do their work later through
 * Gdx.app.postRunnable, and they share the dead flag, hit counter and body with update. When dead
 * is set, update destroys the body and draw stops rendering. dispose releases both atlases.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.ObjectSet;

public class NonPlayerCharacter implements Disposable {

    /**
     * Pixel size of each sprite. At 64 pixels per meter, half of these, 60 and 74 pixels, are the
     * 0.9375 and 1.15625 meter half extents used in createBody.
     */
    public static final float HEIGHT = 148.0f;
    public static final float WIDTH = 120.0f;

    GameScreen gameScreen;
    protected World world;

    private TextureAtlas atlas;

    private Array<Sprite> sprites;
    private Animation<Sprite> animation;
    private Array<Sprite> throwSprites;
    private Animation<Sprite> throwAnimation;

    private float damage;

    protected RectangleMapObject leftMapObject;
    protected RectangleMapObject rightMapObject;
    protected float leftBound;
    protected float rightBound;

    boolean movingLeft = true;
    protected float animationTimer = 0;
    protected Body body;
    protected Fixture fixture;
    protected boolean dead = false;

    AnimationState currentState;
    Array<Integer> frameIndices;

    Animation<Sprite> projectileAnimation;

    private TextureAtlas projectileAtlas;

    private boolean projectileHit;
    private float pushback;

    private float projectilePushback;

    /**
     * Default throw interval of 1250 ms; update feeds it elapsed milliseconds, and a "delay"
     * property replaces it.
     */
    protected DeltaTimer fireTimer = new DeltaTimer(1250);
    private boolean throwing = false;
    private boolean waitingFor2nd = false;
    private boolean launched = false;


    public NonPlayerCharacter(GameScreen gameScreen, World world, MapObject marker, MapObject otherMarker) {
        this.gameScreen = gameScreen;
        this.world = world;

        // define bounding box in tile map for movement
        MapProperties properties = marker.getProperties();
        // The atlas and both animations are loaded only when all three properties are present.
        if ( properties.containsKey("atlasName") && properties.containsKey("walkAnimation") && properties.containsKey("throwAnimation")) {

            String name = (String) properties.get("atlasName"); // unique name of atlas
            String animation = (String) properties.get("walkAnimation"); // animation inside of atlas
            // The atlas path is built from the property, so an atlasName of "clerk" loads
            // atlas/clerk.atlas.
            atlas = new TextureAtlas(Gdx.files.internal("atlas/"+name+".atlas"));
            sprites = atlas.createSprites(animation);
            for (Sprite sprite : sprites) {
                sprite.setSize(WIDTH, HEIGHT);
                sprite.setOriginCenter();
            }
            // 1/8 s per frame gives an eight frames per second walk cycle that repeats.
            this.animation = new Animation<Sprite>(1/8f, sprites, Animation.PlayMode.LOOP);

            String throwAnimationName = (String) properties.get("throwAnimation"); // animation inside of atlas
            throwSprites = atlas.createSprites(throwAnimationName);
            for (Sprite sprite : throwSprites) {
                sprite.setSize(WIDTH, HEIGHT);
                sprite.setOriginCenter();
            }
            // NORMAL mode stops on the last frame, so update can use isAnimationFinished to end
            // the throw. At 0.155 s per frame, frame index 2 is reached after 0.31 s.
            throwAnimation = new Animation<Sprite>(0.155f, throwSprites, Animation.PlayMode.NORMAL); // one shot

        }

        if (properties.containsKey("delay")) {
            // The property must hold an Integer, or this cast throws ClassCastException; the
            // damage cast likewise needs a Float.
            int delay = (int) properties.get("delay");
            fireTimer.setTriggerDeltaTime(delay);
        }

        damage = 0.1f;
        if (properties.containsKey("damage")) {
            damage = (float) properties.get("damage");
        }

        loadProjectileAnimation();

        // define left and right movement bounds
        if (marker.getProperties().get("leftbound", false, Boolean.class)) {
            leftMapObject = (RectangleMapObject) marker;
            rightMapObject = (RectangleMapObject) otherMarker;
        } else {
            rightMapObject = (RectangleMapObject) marker;
            leftMapObject = (RectangleMapObject) otherMarker;
        }
        // Only the markers' X coordinates, in pixels, are used as patrol limits.
        leftBound = leftMapObject.getRectangle().getX();
        rightBound = rightMapObject.getRectangle().getX();

        // While maxHits stays 0, the hit checks in both collision handlers are skipped, so hits
        // never kill this character. All hit and pushback settings come from the left marker.
        maxHits = 0;
        numHits = 0;
        MapProperties leftMapProperties = leftMapObject.getProperties();
        if (leftMapProperties.containsKey("maxHits")) {
            maxHits = leftMapProperties.get("maxHits", Integer.class);
        }

        projectileHit = leftMapProperties.get("projectileHit", false, Boolean.class);
        projectilePushback = leftMapProperties.get("projectilePushback", 0f, Float.class);

        // Defaults to 1. A value of 0 turns off the boss pushback force in collideBoss.
        pushback = leftMapProperties.get("pushback", 1f, Float.class); // 1 pushes back a lot

        createBody();
        fireTimer.start();
    }

    private void loadProjectileAnimation() {
        projectileAtlas = new TextureAtlas(Gdx.files.internal("atlas/projectiles.atlas"));
        Array<Sprite> projectileAnimationSprites = projectileAtlas.createSprites("casefly");
        for (Sprite sprite : projectileAnimationSprites) {
            sprite.setSize(47f, 47f);
            sprite.setOriginCenter();
        }
        projectileAnimation = new Animation<Sprite>(0.06f, projectileAnimationSprites, Animation.PlayMode.LOOP);
    }

    private void createBody() {

        PolygonShape charShape = new PolygonShape();
        // half width and half height in meters
        charShape.setAsBox(0.9375f, 1.15625f, new Vector2(0, 0), 0);

        BodyDef characterBodyDef = new BodyDef();
        characterBodyDef.type = BodyDef.BodyType.DynamicBody;
        // This start position is temporary; the setTransform at the end moves the body to the
        // right marker.
        characterBodyDef.position.set(0.9375f, 1.15625f);
        body = world.createBody(characterBodyDef);
        body.setFixedRotation(true); // don't allow the body to rotate
        body.setGravityScale(1.5f); // make gravity act faster on this body

        // Create the collision fixture
        fixture = body.createFixture(charShape, 0.65f);

        Filter filter = fixture.getFilterData();
        filter.categoryBits = GameScreen.CATEGORY_NPC;
        if (projectileHit) {
            // The mask is 7 with the 32 bit added.
            filter.maskBits = 39; // also collides with projectiles
        } else {
            filter.maskBits = 7;
        }
        fixture.setFilterData(filter);

        body.setLinearDamping(3f);
        fixture.setUserData(this);
        fixture.setFriction(0.09f);

        // The fixture keeps its own copy of the shape, so the shape can be freed once the fixture
        // is created.
        charShape.dispose();

        // Converts pixels to meters by dividing by 64; for example, a rightBound of 640 places the
        // body at x = 10 m.
        body.setTransform(rightBound/64f, rightMapObject.getRectangle().getY()/64f, 0.0f);
    }


    public void update(float deltaSeconds, Employee employee, GameScreen gameScreen) {

        // Collision handlers only set dead, and the body is destroyed here on the next update.
        // Setting body to null makes this happen once.
        if (dead) {
            if (body != null) {
                world.destroyBody(body);
                body = null;
            }
            return;
        }

        // The walk and throw animations share this timer, which is reset to 0 when a throw starts.
        animationTimer += deltaSeconds;

        // The impulse is applied every frame and linear damping limits the speed. Walking goes on
        // while a throw is playing.
        if (movingLeft) {
            moveLeft();
        } else {
            moveRight();
        }

        // Direction reverses only after a bound is crossed, so the character overshoots a little.
        // For example, bodyX 630 with leftBound 640 turns it to the right.
        float bodyX = body.getPosition().x*64f;
        if (bodyX < leftBound) {
            movingLeft = false;
        }
        if (bodyX > rightBound) {
            movingLeft = true;
        }


        if (throwing) {
            // Frame 2 lasts from 0.31 s to 0.465 s, which covers several frames. The launched flag
            // limits it to one projectile per throw.
            if (throwAnimation.getKeyFrameIndex(animationTimer) == 2) {
                if (!launched) {
                    launched = true;
                    gameScreen.launchProjectile(this, projectileAnimation, damage);
                }
            }
            // Restarting the timer here makes the next interval count from the end of this throw.
            if (throwAnimation.isAnimationFinished(animationTimer)) {
                throwing = false;
                fireTimer.start();
            }
        } else {
            if (fireTimer.tickWasTriggered((long) (deltaSeconds * 1000))) {
                // While the employee is invisible, the throw is skipped and the interval starts
                // over.
                if (employee.isInvisible()) {
                    fireTimer.start();
                    return;
                }
                animationTimer = 0;
                throwing = true;
                launched = false;
                waitingFor2nd = true;
                fireTimer.reset();
            }
        }
    }

    public void moveRight() {
        // The impulse is applied at the center of mass, so it causes no spin, and the true
        // argument wakes the body.
        body.applyLinearImpulse(0.3f, 0, body.getWorldCenter().x, body.getWorldCenter().y, true);
    }

    public void moveLeft() {
        body.applyLinearImpulse(-0.3f, 0, body.getWorldCenter().x, body.getWorldCenter().y, true);
    }

    public void draw(SpriteBatch batch) {

        if (dead) {
            return;
        }


        Sprite sprite;
        // Body center in pixels. Because sprite origins are centered, setOriginBasedPosition
        // centers the sprite on the body.
        float x = body.getWorldCenter().x*64f;
        float y = body.getWorldCenter().y*64f;

        if (throwing) {
            // Throw frames are drawn without any flip handling.
            sprite = throwAnimation.getKeyFrame(animationTimer);
            sprite.setOriginBasedPosition(x, y);
            sprite.draw(batch);
        } else {
            sprite = animation.getKeyFrame(animationTimer);
            // Walk sprites are reused between frames and flipped in place, so each frame is put
            // into the right state: unflipped when moving left, flipped when moving right.
            if (movingLeft) {
                if (sprite.isFlipX()) {
                    sprite.flip(true, false);
                }
            } else {
                if (!sprite.isFlipX()) {
                    sprite.flip(true, false);
                }
            }
            sprite.setOriginBasedPosition(x, y);
            sprite.draw(batch);
        }
    }


    /**
     * Only sets the flag; the body is removed in the next update.
     */
    public void setDead(boolean isDead) {
        dead = isDead;
    }



    public float getY() {
        // Returns -1 once the body is gone.
        if (body == null) {
            return -1;
        }
        return body.getWorldCenter().y*64f;
    }


    interface AnimationState {
        void draw(SpriteBatch batch);
        void update(float delta, Employee employee, GameScreen gameScreen);
    }

    class ThrowAnimationState implements AnimationState {


        @Override
        public void draw(SpriteBatch batch) {

        }

        @Override
        public void update(float delta, Employee employee, GameScreen gameScreen) {

        }
    }

    /**
     * Drops references only. It does not destroy the body or free the atlases; dispose frees the
     * atlases.
     */
    public void cleanUp() {
        world = null;
        body = null;
        gameScreen = null;
    }

    public boolean isDead() {
        return dead;
    }

    public float getLaunchX() {
        if (body == null) {
            return -1;
        }
        // 60 pixels is half of WIDTH, so projectiles start at the sprite's left edge.
        return body.getWorldCenter().x*64f - 60;
    }

    public float getX() {
        if (body == null) {
            return -1;
        }
        return body.getWorldCenter().x*64f;
    }

    public float getDamage() {
        return damage;
    }


    /**
     * Entries are only ever added, so each boss can hit and push this character at most once.
     */
    ObjectSet<Boss> collidedBosses = new ObjectSet<>();

    /**
     * Handles contact with a boss.
     *
     * @param boss - the boss we contacted
     */
    public void collideBoss(final Boss boss) {
        // The force is velocity × 20 × mass. For example, a velocity of (2, 0) and a mass of 3
        // give (120, 0), and a pushback of 1 applies that force as it is.
        final Vector2 averageLinearVelocity = boss.getAverageLinearVelocity();
        float totalMass = boss.getTotalMass();
        final Vector2 bossV = new Vector2(averageLinearVelocity.scl(20*totalMass));

        // The work is deferred until after the contact callback and runs on the render thread.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (dead) {
                    return;
                }

                if (!collidedBosses.contains(boss)) {
                    collidedBosses.add(boss);

                    // Dead on the hit after maxHits. With maxHits 2, the third distinct boss makes
                    // numHits 3, which is greater than 2.
                    if (maxHits > 0) {
                        numHits++;
                        if (numHits > maxHits) {
                            dead = true;
                            float x = body.getWorldCenter().x * 64f;
                            float y = body.getWorldCenter().y * 64f;
                            gameScreen.showExplosion(x, y);
                        }
                    }
                    if (pushback != 0) {
                        body.applyForce(bossV.x * pushback, bossV.y * pushback, body.getWorldCenter().x, body.getWorldCenter().y, true);
                    }
                }
            }
        });
    }

    @Override
    public void dispose() {
        if (atlas != null) {
            atlas.dispose();
            atlas = null;
        }
        if (projectileAtlas != null) {
            projectileAtlas.dispose();
            projectileAtlas = null;
        }
    }

    private int maxHits;
    private int numHits;

    public void collide(final Projectile projectile) {

        // Projectiles are ignored unless projectileHit is set, which matches the narrower
        // collision mask.
        if (!projectileHit) {
            return;
        }

        // Momentum (velocity × 100 × mass) is captured now, before the deferred code runs.
        final Vector2 projectileV = new Vector2(projectile.getBody().getLinearVelocity()).scl(100*projectile.getBody().getMass());

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (dead) {
                    return;
                }
                // Projectiles not moving right are ignored entirely and are not told about the
                // contact.
                if (projectile.isMovingRight()) { // if we are moving in the same direction
                    if (maxHits > 0) {
                        numHits++;
                        if (numHits > maxHits) {
                            dead = true;
                            float x = body.getWorldCenter().x * 64f;
                            float y = body.getWorldCenter().y * 64f;
                            gameScreen.showExplosion(x, y);
                        }
                    }
                    if (projectilePushback != 0) {
                        body.applyForce(projectileV.x * projectilePushback, projectileV.y * projectilePushback, body.getWorldCenter().x, body.getWorldCenter().y, true);
                    }

                    // Lets the projectile react to hitting this character.
                    projectile.collide(NonPlayerCharacter.this);
                }
            }
        });
    }
}
