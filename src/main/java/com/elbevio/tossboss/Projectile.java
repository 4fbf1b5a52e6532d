/*
 * A Box2D projectile whose position is scaled by 64 between pixels and meters. Leftward
 * projectiles, built by the first three constructors, have their velocity reset on every update,
 * while rightward ones, built from a Launcher, get a single impulse and may spin. Each update
 * advances the animation clock and removes the body when it leaves the world bounds or when a
 * thrown projectile slows down. The collide overloads mark the projectile collided and destroy its
 * body, some at once and some in a posted runnable; once collided, update stops and draw does
 * nothing.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;

public class Projectile {

    static final public float WIDTH = 64f;
    static final public float HEIGHT = 64f;

    protected Body body;

    private Animation<Sprite> animation;
    protected World world;
    /**
     * Set once and never cleared; it gates update, draw and every collide overload, so each
     * projectile is handled at most once.
     */
    protected boolean collided = false;
    private float animationTimer = 0;
    private boolean movingRight = false;
    private float rightVelocity = 15f;
    protected float bodyWidth;
    protected float bodyHeight;
    protected float deltaX;
    protected float deltaY;
    protected Fixture fixture;
    private float damage;
    private Sprite sprite;
    /**
     * Radians; only the single-sprite constructor sets it, so every other projectile starts at
     * angle 0.
     */
    private float angle;
    protected Sprite projectileSprite;
    private float rotateRate;
    private boolean animated;
    private boolean employeeFacingRight;

    public Projectile(float deltaY, float x, float y, Animation<Sprite> animation, World world,
                      final float damage) {
        this.animation = animation;
        this.deltaY = deltaY;
        this.world = world;
        this.damage = damage;
        createBody(x, y);
        moveLeft();
    }

    public Projectile(float deltaY, float x, float y,
                      Sprite sprite, World world, float damage) {
        this.sprite = sprite;
        this.deltaY = deltaY;
        this.world = world;
        this.damage = damage;
        // The sprite is turned to the heading of the velocity moveLeft will set, (-12, deltaY /
        // 64). For deltaY 0, atan2 gives pi, which is 180 degrees, and subtracting 90 leaves 90
        // degrees, pi / 2 radians.
        float angle = (float) Math.atan2(deltaY / 64, -12);
        float angleDeg = 57.2957795f * angle; // 180 / pi
        if (angleDeg < 0) {
            angleDeg += 360f;
        }
        this.angle = MathUtils.degreesToRadians * (angleDeg - 90); // pi / 180
        createBody(x, y);
        moveLeft();
    }

    public Projectile(float deltaY, float x, float y,
                      TextureAtlas atlas, World world) {
        this.deltaY = deltaY;
        this.world = world;
        this.projectileSprite = atlas.createSprite("simple1");
        createBody(x, y);
        moveLeft();
    }

    public Projectile(float x, float y, Animation<Sprite> animation, World world,
                      boolean employeeFacingRight, Launcher launcher, float dX, Vector2 dV) {
        this.animation = animation;
        this.world = world;
        // Must be set before createBody, which picks the rotation, density and collision mask from
        // it.
        movingRight = true;
        createBody(x, y);
        rotateRate = launcher.getRotateRate();
        rightVelocity = launcher.getVelocity();
        animated = launcher.getAnimated();
        this.employeeFacingRight = employeeFacingRight;
        if (!employeeFacingRight) {
            // The speed is flipped when the employee faces left and then dX is added, so a
            // launcher velocity of 20, facing left, with dX 3 gives -17.
            rightVelocity = -rightVelocity;
        }
        rightVelocity += dX;
        moveRight();
    }

    private void createBody(float x, float y) {
        PolygonShape shape = new PolygonShape();
        // The box half extents are 64 / 256 = 0.25 m, a 0.5 m square that is 32 px on screen. The
        // body is first created near the origin and then moved to x / 64, y / 64 by the
        // setTransform at the end.
        shape.setAsBox(WIDTH / 256, HEIGHT / 256, new Vector2(0, 0), 0);
        bodyWidth = WIDTH / 64f;
        bodyHeight = HEIGHT / 64f;
        BodyDef bDef = new BodyDef();
        bDef.type = BodyDef.BodyType.DynamicBody;
        bDef.position.set(bodyWidth * 0.25f, bodyHeight * 0.25f);
        bDef.angle = angle;
        body = world.createBody(bDef);
        // Thrown and single-sprite projectiles may rotate, since draw copies the body angle onto
        // their sprite; other leftward projectiles keep a fixed angle.
        if (movingRight || sprite != null) {
            body.setFixedRotation(false);
        } else {
            body.setFixedRotation(true);
        }

        // No gravity, so the path stays straight, and bullet mode gives continuous collision
        // checks at these speeds.
        body.setGravityScale(0);
        body.setBullet(true);
        float density = 0.7f;
        // Because moveRight applies mass times speed, the density does not change a thrown
        // projectile's starting speed, only how hard it pushes and is pushed in contacts.
        if (movingRight) {
            density = 1.2f;
        }
        fixture = body.createFixture(shape, density);
        // collision category and mask bits depend on the direction the projectile travels
        Filter filter = fixture.getFilterData();
        filter.categoryBits = GameScreen.CATEGORY_PROJECTILE;
        if (movingRight) {
            filter.maskBits = 272;
        } else {
            filter.maskBits = 6;
        }
        fixture.setFilterData(filter);
        // Contact handling can read the projectile back from this user data.
        fixture.setUserData(this);
        fixture.setFriction(0);
        shape.dispose();
        body.setTransform(x / 64f, y / 64f, angle);
    }

    public void update(float delta, Rectangle worldBoundsRectangle) {
        if (!collided) {
            animationTimer = animationTimer + delta;

            // Leftward projectiles have their velocity restored every frame, so contacts cannot
            // slow or deflect them.
            if (!movingRight) {
                moveLeft();
            }

            if (movingRight && !animated) {
                body.setAngularVelocity(rotateRate);
            }

            // Leaving the bounds destroys the body at once; after that body is null and getX and
            // getY return 0.
            if (!worldBoundsRectangle.contains(getX(), getY())) {
                collided = true;
                world.destroyBody(body);
                body = null;
            }

        }
        // A thrown projectile whose horizontal speed has fallen inside -7..7 m/s, for example 5
        // after a bounce, is destroyed. The collided check skips a projectile already removed
        // above.
        if (!collided && body != null && movingRight) {
            if (body.getLinearVelocity().x < 7f &&
                    body.getLinearVelocity().x > -7) {
                collided = true;
                world.destroyBody(body);
                body = null;
            }

        }
    }

    public float getX() {
        if (body == null) {
            return 0;
        }
        // The world centre in meters times 64 gives pixels.
        return body.getWorldCenter().x * 64;
    }

    public float getY() {
        if (body == null) {
            return 0;
        }
        return body.getWorldCenter().y * 64;
    }

    public void draw(SpriteBatch batch) {
        if (collided) {
            return;
        }
        // The atlas sprite is drawn centred and unrotated; otherwise the fixed sprite or the
        // current animation frame is placed by its origin at the body centre.
        if (this.projectileSprite != null) {
            final TextureRegion textureRegionP = this.projectileSprite;
            batch.draw(textureRegionP,
                    body.getWorldCenter().x * 64 - textureRegionP.getRegionWidth() / 2f,
                    body.getWorldCenter().y * 64 - textureRegionP.getRegionHeight() / 2f);
        } else {
            Sprite sprite;
            if (this.sprite != null) {
                sprite = this.sprite;
            } else {
                sprite = animation.getKeyFrame(animationTimer);
            }

            if (movingRight || this.sprite != null) {
                sprite.setRotation((float) Math.toDegrees(body.getAngle()));
            }

            sprite.setOriginBasedPosition(
                    body.getWorldCenter().x * 64, body.getWorldCenter().y * 64);
            sprite.draw(batch);
        }
    }

    public void moveLeft() {
        // A constant -12 m/s sideways and deltaY / 64 vertically, so deltaY 128 gives 2 m/s.
        body.setLinearVelocity(-12f, deltaY / 64f);
    }

    public void moveRight() {
        // The impulse equals mass times rightVelocity, so the body gains that speed in x, plus a
        // small 0.1 impulse in y. Because it is applied at the centre, it adds no spin.
        float impulse = body.getMass() * rightVelocity;

        body.applyLinearImpulse(impulse, 0.1f, body.getWorldCenter().x, body.getWorldCenter().y
                , true);
    }

    public boolean isCollided() {
        return collided;
    }

    public void collide(Employee employee) {
        // Only leftward projectiles affect the employee; thrown ones and ones already collided
        // return without effect.
        if (!collided && !movingRight) {
            collided = true;
        } else {
            return;
        }

        // Body changes run in a posted runnable on the next frame, outside the Box2D step, where
        // bodies may be destroyed.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {

                // Unless shields are up, the employee is released from any rope and knocked left
                // by an impulse of -5.
                if (!employee.isShieldsUp()) {

                    if (employee.isGrabbing()) {
                        employee.letGoOfRope();
                    }
                    Body body = employee.getBody();
                    if (body != null) {
                        body.applyLinearImpulse(new Vector2(-5f, 0f), body.getWorldCenter(), true);
                    }
                }
                // cleanUp may have cleared world before this runs.
                if (world != null) {
                    world.destroyBody(Projectile.this.body);
                }
                Projectile.this.body = null;
            }
        });
    }

    /**
     * Boss hits defer destruction the same way, and the null check skips a body already removed by
     * update or cleanUp.
     */
    public void collide(final Boss boss) {
        if (collided) {
            return;
        }
        collided = true;
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (body != null) {
                    world.destroyBody(body);
                    body = null;
                }
            }
        });
    }

    /**
     * Drops the references without destroying the body, so pending runnables then find body or
     * world null.
     */
    public void cleanUp() {
        world = null;
        body = null;
    }

    public float getDamage() {
        return damage;
    }

    public boolean isMovingRight() {
        return movingRight;
    }

    public void collide(final FlyingNonPlayerCharacter flyingNonPlayerCharacter) {
        if (collided) {
            return;
        }
        collided = true;
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (body != null) {
                    world.destroyBody(body);
                    body = null;
                }
            }
        });
    }

    /**
     * Unlike the Employee, Boss and flying-character overloads, this one and the two below destroy
     * the body immediately instead of on the next frame.
     */
    public void collide(NonPlayerCharacter nonPlayerCharacter) {
        if (collided) {
            return;
        }
        collided = true;
        if (body != null) {
            world.destroyBody(body);
            body = null;
        }
    }

    public Body getBody() {
        return body;
    }

    public void collide(NPCAssSucker assSucker) {
        if (collided) {
            return;
        }
        collided = true;
        if (body != null) {
            world.destroyBody(body);
            body = null;
        }
    }

    public void collide(BigBossNonPlayerCharacter bigBossNonPlayerCharacter) {
        if (collided) {
            return;
        }
        collided = true;
        if (body != null) {
            world.destroyBody(body);
            body = null;
        }
    }
}
