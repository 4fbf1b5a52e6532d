/*
 * Builds a sprite-drawn dynamic physics body from a rectangle map object and hangs it by a
 * revolute joint from the boss named in its properties, registering itself with that boss. Hits
 * from bosses and projectiles are each queued with Gdx.app.postRunnable. When a queued hit pushes
 * the count past maxHits, the object dies: an explosion is shown, the boss is told, the joint is
 * removed and the collision filter is cleared so the body falls. After death, update destroys the
 * body once the sprite leaves the visible map rectangle, and draw places the sprite from the
 * body's centre and angle every frame.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJoint;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;
import com.badlogic.gdx.utils.ObjectSet;

import java.util.Map;

public class NPCAssSucker {
    /**
     * Each Boss that has hit this object is recorded here, so a given boss adds at most one hit
     * for the object's whole life; the set is never cleared.
     */
    private ObjectSet<Boss> bossHits = new ObjectSet<>();
    private RevoluteJoint anchorJoint;
    private Body body;
    private World world;
    private Rectangle rect;
    private int hits = 0;
    private int maxHits;
    private boolean dead = false;
    private boolean shouldDraw = true;
    private BigBossNonPlayerCharacter bigBoss;
    private GameScreen gameScreen;
    private Sprite sprite;

    /**
     * Reads map properties "sprite" (default "ramora"), "bossName" (required) and "hits" (default
     * 5). It throws a RuntimeException when bossName is missing or not a key of bossMap, and the
     * cast below fails for anything but a RectangleMapObject, so that boss must already be in the
     * map.
     */
    public NPCAssSucker(World world, TextureAtlas atlas, MapObject mapObject, Map<String, BigBossNonPlayerCharacter> bossMap, GameScreen gameScreen) {
        this.gameScreen = gameScreen;
        this.world = world;

        MapProperties mapProperties = mapObject.getProperties();
        sprite = atlas.createSprite(mapProperties.get("sprite", "ramora", String.class));

        RectangleMapObject rectangleObject = (RectangleMapObject) mapObject;
        rect = rectangleObject.getRectangle();
        sprite.setSize(rect.getWidth(), rect.getHeight());
        sprite.setOriginCenter();
        sprite.setPosition(rect.getX(), rect.getY());

        String bossName = mapProperties.get("bossName", null, String.class);
        if (bossName == null) {
            throw new RuntimeException("Boss name must be set");
        }
        bigBoss = bossMap.get(bossName);
        if (bigBoss == null) {
            throw new RuntimeException("Boss " + bossName + " not found");
        }

        // The count has to exceed this value, so with the default of 5 the sixth hit kills.
        maxHits = mapProperties.get("hits", 5, Integer.class);

        bigBoss.addAssSucker(this);

        createBody();
    }

    /**
     * Physics units are map units divided by 64. Example: a 128 by 64 rectangle at (256, 320)
     * gives half extents 1 and 0.5 and a body centre of ((256+64)/64, (320+32)/64) = (5, 5.5).
     */
    private void createBody() {
        float mw = rect.width;
        float mh = rect.height;

        PolygonShape ps = new PolygonShape();

        Vector2 bodyCenter = new Vector2(0f, 0f);
        float hw = mw*0.5f;
        float hh = mh*0.5f;
        ps.setAsBox(hw/64f, hh/64f, bodyCenter, 0f);
        BodyDef bd = new BodyDef();
        bd.type = BodyDef.BodyType.DynamicBody;
        bd.position.x = (rect.x + hw)/64f;
        bd.position.y = (rect.y + hh)/64f;

        float bodyX = bd.position.x;
        float bodyY = bd.position.y;

        body = world.createBody(bd);
        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = ps;
        fixtureDef.density = 0.5f;
        fixtureDef.friction = 0.7f;

        fixtureDef.filter.categoryBits = GameScreen.CATEGORY_NPC;
        fixtureDef.filter.maskBits = 36;

        // User data is this object, so code that reads the fixture's user data gets this instance
        // back.
        Fixture bodyFixture = body.createFixture(fixtureDef);
        bodyFixture.setUserData(this);

        body.setGravityScale(1.0f);
        body.setActive(true);
        body.setAwake(true);

        // Box2D copies the shape into the fixture, so the shape can be freed once the fixture
        // exists.
        ps.dispose();

        // Pin the top edge of this body to the boss it hangs from
        RevoluteJointDef jointDef = new RevoluteJointDef();
        jointDef.enableLimit = false;
        jointDef.maxMotorTorque = 1.0F;
        jointDef.enableMotor = true;
        jointDef.collideConnected = false;
        // The anchor is the centre of the body's top edge, 5.5 + 0.5 = 6 in the example above.
        // With motor speed left at its default of zero, the small max torque resists swinging
        // instead of driving it.
        jointDef.initialize(bigBoss.getBody(), body, new Vector2(bodyX, bodyY + mh/2f/64f));

        anchorJoint = (RevoluteJoint) world.createJoint(jointDef);
    }

    /**
     * Drops the references to world, boss and screen only; the body, joint and sprite are left as
     * they are.
     */
    public void cleanUp() {
        world = null;
        bigBoss = null;
        gameScreen = null;
    }

    /**
     * Does nothing while alive. Once dead, it tests the sprite's lower-left corner against
     * mapScreenRect; when that point is outside, drawing stops and the body is destroyed a single
     * time, nulled so a later frame cannot destroy it again.
     */
    public void update(float delta, Rectangle mapScreenRect) {
        if (dead) {
            if (!mapScreenRect.contains(sprite.getX(), sprite.getY())) {
                shouldDraw = false;
                if (body != null) {
                    world.destroyBody(body);
                    body = null;
                }
            }
        }
    }

    /**
     * A boss contact only counts the first time that boss touches this object.
     */
    public void collide(Boss boss) {
        if (dead) return;
        if (bossHits.contains(boss)) return;
        bossHits.add(boss);
        processHit();
    }

    /**
     * Projectile contacts are not deduplicated, so each call adds a hit. The projectile's own
     * collide is deferred to a later runnable, just as the hit is.
     */
    public void collide(final Projectile projectile) {
        if (dead) return;

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                projectile.collide(NPCAssSucker.this);
            }
        });
        processHit();
    }

    /**
     * The hit count changes only inside the runnable, so dead is still false for every contact in
     * the same frame; the check at the top of run keeps the kill from happening twice.
     */
    private void processHit() {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // Several hits may be queued in one frame; only the first past maxHits kills.
                if (dead) return;
                hits++;
                if (hits > maxHits) {
                    dead = true;
                    // The explosion is centred on the sprite's current rectangle.
                    gameScreen.showExplosion(sprite.getX() + sprite.getWidth()/2f, sprite.getY() + sprite.getHeight()/2f);
                    bigBoss.assSuckerDead(NPCAssSucker.this);

                    if (anchorJoint != null) {
                        world.destroyJoint(anchorJoint);
                        anchorJoint = null;
                    }

                    // Stop colliding with anything so the body falls away
                    Filter filter = body.getFixtureList().get(0).getFilterData();
                    filter.categoryBits = GameScreen.CATEGORY_NONE;
                    filter.maskBits = GameScreen.CATEGORY_NONE;
                    body.getFixtureList().get(0).setFilterData(filter);
                    body.getFixtureList().get(0).refilter();
                }
            }
        });
    }

    /**
     * Stops before touching body once shouldDraw is false, which is the state after update has
     * destroyed the body. The body angle is converted from radians to degrees, and its world
     * centre is scaled back by 64 into map units so the sprite's centred origin sits there.
     */
    public void draw(SpriteBatch batch) {
        if (!shouldDraw) return;
        if (sprite == null) return;

        sprite.setRotation((float) Math.toDegrees(body.getAngle()));

        float x = (body.getWorldCenter().x * 64f);
        float y = (body.getWorldCenter().y * 64f);

        sprite.setOriginBasedPosition(x, y);

        sprite.draw(batch);
    }
}
