/*
 * Runs a turret built from a rectangle map object: a static physics body that covers some
 * ground-layer tiles, and a dynamic projectile body that it fires again and again while the turret
 * is on screen. The constructor reads sprites, timing, damage, direction and scoring from the
 * object's properties, builds both bodies and leaves the projectile inactive with its delay timer
 * running. Each frame, update counts the delay down and launches through move, then sends the
 * projectile back to startPoint when it leaves its range. The collide and collideTurret methods
 * post their body changes to the next frame; once enough hits land, the turret's tiles and body
 * are removed.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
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

import java.util.Random;

/**
 * Destructible turret tile that launches a flying projectile at the employee.
 */
public class FlyingNonPlayerCharacter implements Disposable {

    // travelling
    protected Vector2 startPoint = new Vector2();
    /**
     * Pixel x positions: startX is the horizontal centre of the projectile rectangle, and endX is
     * the leftmost x a left-moving projectile may reach before it is reset.
     */
    protected float startX, endX;

    // spawn points
    protected float upperBound, lowerBound;

    // point system
    private int points;

    /**
     * Number of counted hits that destroys the turret; the map property destructHits can set it
     * and it defaults to 5.
     */
    private int destructHits;
    private Boolean bossDestroyable;
    private TiledMapTileLayer imageTiles;
    /**
     * Size of the turret in 32-pixel cells and its lower-left cell in the Ground layer, used to
     * clear the tiles when the turret is destroyed.
     */
    private int cellsWide;
    private int cellsHigh;
    private int cellX, cellY;
    private Rectangle mapObjectRectangle;
    /**
     * Pixel area the projectile sprite and body take; it is the whole turret rectangle unless the
     * muzzle tile defines a smaller one.
     */
    private Rectangle projectileRectangle;

    private float animationTimer = 0;

    /**
     * Speed handed to move for left-moving throws; the map property velocity replaces this value
     * in the constructor.
     */
    private float velocity = 17;
    /**
     * Vertical impulse component that zigzag left-moving turrets store in impulseDirection.
     */
    protected float yImpulse = 0.2f;

    /**
     * Pixels per physics unit: positions and box half-extents are divided by 64 on the way into
     * Box2D and multiplied by 64 on the way out.
     */
    public final static float WIDTH = 64;
    public final static float HEIGHT = 64;

    private World world;

    private GameScreen gameScreen;
    private Rectangle rect;

    /**
     * Fixed impulse that up and down turrets apply on launch; left turrets work out their impulse
     * in move.
     */
    Vector2 impulseDirection = new Vector2();
    /**
     * Sprite rotation in radians; move sets it and draw turns it into degrees.
     */
    private float angle;

    boolean visible = true;
    Body body;
    private Body turretBody;

    protected Random rand = new Random();
    protected Sprite projectileSprite;
    private TextureAtlas atlas;
    private Animation<Sprite> animation;
    private Array<Sprite> sprites;

    private Sound launchSound;
    private String launchSoundName;
    private Boolean explosion;

    /**
     * Delay before each throw; it is built with 1000 and the map property delay can replace that.
     */
    DeltaTimer throwDelay = new DeltaTimer(1000);

    private boolean left, zigzag;
    /**
     * True while the projectile sits at startPoint waiting for the delay to fire; a launch clears
     * it and every reset sets it again.
     */
    private boolean waitingToThrow = true;

    private float damage;
    private ParticleEffect thrustEffect;

    private ParticleEffect explodeEffect;
    private String particleExplodeName;

    private boolean showingParticles;

    private boolean angleAim;

    private int hits;
    private boolean down, up;

    private boolean destroyed;
    /**
     * Bosses that have already counted as a hit on this turret, so each boss adds to hits only
     * once.
     */
    private ObjectSet<Boss> bossHits;

    /**
     * Needs the map's Ground layer to be a TiledMapTileLayer; the cast fails with an exception if
     * it is not.
     */
    public FlyingNonPlayerCharacter(TextureAtlas atlasGame, World world, RectangleMapObject rectObject,
                                    TextureAtlas particleAtlas, GameScreen gameScreen) {
        bossHits = new ObjectSet<>();
        this.world = world;
        this.gameScreen = gameScreen;
        MapProperties props = rectObject.getProperties();
        rect = rectObject.getRectangle();
        this.imageTiles = (TiledMapTileLayer) gameScreen.getTiledMap().getLayers().get("Ground");
        // the tile cells that will be destroyed
        this.cellsWide = (int) Math.ceil(rect.width / 32f);
        // Rounds up, so a rectangle 70 pixels wide covers ceil(70/32) = 3 cells.
        this.cellsHigh = (int) Math.ceil(rect.height / 32f);
        // Uses the layer's own tile size, whereas the cell counts above assume 32-pixel cells.
        this.cellX = (int) Math.floor(rect.x / imageTiles.getTileWidth());
        this.cellY = (int) Math.floor(rect.y / imageTiles.getTileHeight());

        // Tiled rows count upward, so this is the top row of the turret's leftmost column, which
        // is where the muzzle sits.
        TiledMapTileLayer.Cell muzzleCell = imageTiles.getCell(cellX, cellY + cellsHigh - 1);
        if (muzzleCell != null) {

            // A tile object named projectileSize gives the projectile's area relative to the
            // muzzle tile.
            RectangleMapObject targetObject = (RectangleMapObject) muzzleCell.getTile().getObjects().get("projectileSize");
            if (targetObject != null) {
                projectileRectangle = new Rectangle(targetObject.getRectangle());
                // Moves the tile-relative rectangle into map pixels. For example, a turret at
                // (320, 64) that is 2 cells high, with a tile object at (4, 8, 24, 16), gives a
                // projectile rectangle of (324, 104, 24, 16).
                projectileRectangle.x += rect.x;
                projectileRectangle.y += rect.y + (cellsHigh - 1) * 32f;
            } else {
                projectileRectangle = rect;
            }

        } else {
            // no muzzle cell: the projectile uses the whole turret rectangle
            projectileRectangle = rect;
        }

        // Sprite source, in order: a separate atlas named by atlasName, then animationName in the
        // game atlas, then a single sprite from the sprite property with simple1 as the default.
        if (props.containsKey("atlasName") && props.containsKey("animationName")) {
            String atlasName = (String) props.get("atlasName");
            String animationName = (String) props.get("animationName");

            atlas = new TextureAtlas(Gdx.files.internal("atlas/" + atlasName + ".atlas"));
            sprites = atlas.createSprites(animationName);
            for (Sprite spriteEach : sprites) {
                spriteEach.setSize(projectileRectangle.width, projectileRectangle.height);
                spriteEach.setOriginCenter();
                spriteEach.setPosition(projectileRectangle.getX(), projectileRectangle.getY());
            }
            // Each frame lasts one sixteenth of a second and the animation loops; every frame is
            // sized to the projectile rectangle.
            animation = new Animation<Sprite>(1f / 16f, sprites, Animation.PlayMode.LOOP);

        } else {

            // If atlasName is missing, a lone animationName is looked up in the shared game atlas;
            // that atlas is not owned here, so dispose leaves it alone.
            if (atlasGame != null && props.containsKey("animationName")) {
                String animationName = (String) props.get("animationName");

                sprites = atlasGame.createSprites(animationName);
                for (Sprite spriteEach : sprites) {
                    spriteEach.setSize(projectileRectangle.width, projectileRectangle.height);
                    spriteEach.setOriginCenter();
                    spriteEach.setPosition(projectileRectangle.getX(), projectileRectangle.getY());
                }
                animation = new Animation<Sprite>(1f / 16f, sprites, Animation.PlayMode.LOOP);

            } else {
                // When there is no animation, projectileSprite is the only sprite, and getSprite
                // falls back to it.
                String spriteName = props.get("sprite", "simple1", String.class);
                this.projectileSprite = atlasGame.createSprite(spriteName);
                projectileSprite.setSize(projectileRectangle.width, projectileRectangle.height);
                projectileSprite.setOriginCenter();
            }
        }

        // The delay property must hold an Integer and replaces the timer's trigger time.
        if (props.containsKey("delay")) {
            int delayTime = (Integer) props.get("delay");
            this.throwDelay.setTriggerDeltaTime(delayTime);
        }

        this.damage = 0.1f;
        // The damage property must hold a Float; getDamage returns this value, which defaults to
        // 0.1.
        if (props.containsKey("damage")) {
            this.damage = (float) props.get("damage");
        }

        // The thrust effect loads from the particle atlas. Its emitters start non-continuous, and
        // startEffect turns them continuous only while a projectile flies.
        String particleName = props.get("particleName", null, String.class);
        if (particleName != null) {
            this.thrustEffect = new ParticleEffect();
            this.thrustEffect.load(Gdx.files.internal(particleName), particleAtlas);
            for (ParticleEmitter emit : this.thrustEffect.getEmitters()) {
                emit.setContinuous(false);
            }
        }
        this.launchSoundName = props.get("launchSound", "launch.wav", String.class);
        this.explosion= props.get("explosion", true, Boolean.class);

        particleExplodeName = props.get("particleExplodeName", null, String.class);
        if (particleExplodeName != null) {
            explodeEffect = new ParticleEffect();
            explodeEffect.load(Gdx.files.internal(particleExplodeName), atlasGame);
        }
        this.mapObjectRectangle = rectObject.getRectangle();
        // Vertical extent of the map rectangle in pixels.
        this.upperBound = mapObjectRectangle.y + mapObjectRectangle.height;
        this.lowerBound = mapObjectRectangle.y;
        // Horizontal centre of the projectile area. The left direction, setProjectileRectangle and
        // both effect methods reuse this value.
        this.startX = projectileRectangle.x + (projectileRectangle.width / 2);

        // direction flags
        this.down = props.get("down", false, Boolean.class);
        this.up = props.get("up", false, Boolean.class);
        this.left = props.get("left", false, Boolean.class);
        this.zigzag = props.get("zigzag", false, Boolean.class);

        // Limit on a left-moving shot's travel, counted in 32-pixel cells from the turret's left
        // edge.
        int maxCellDistance = props.get("maxCellDistance", 20, Integer.class);
        this.destructHits = props.get("destructHits", 5, Integer.class);
        this.bossDestroyable = props.get("bossDestroyable", true, Boolean.class);
        this.velocity = props.get("velocity", 17f, Float.class);
        this.angleAim = props.get("angleAim", false, Boolean.class);

        this.points = props.get("points", 1000, Integer.class);

        // Down turrets start at y = 576 and up turrets at y = 0, using the band that update
        // checks. If a turret has none of the three direction flags, startPoint stays at (0, 0).
        // If it has more than one, the later blocks overwrite the earlier ones.
        if (this.down) {
            this.startPoint.x = this.startX;
            this.startPoint.y = 576;
            this.impulseDirection.x = 0;
            this.impulseDirection.y = -0.02f;
        }
        if (this.up) {
            this.startPoint.x = this.startX;
            this.startPoint.y = 0;
            this.impulseDirection.x = 0;
            this.impulseDirection.y = 0.02f;
        }
        // For a left turret at x = 640 with the default 20 cells, endX = 640 - 20*32 = 0.
        if (this.left) {
            this.startPoint.x = projectileRectangle.x + (projectileRectangle.width / 2);
            this.startPoint.y = projectileRectangle.y;
            // Each cell is 32 pixels
            this.endX = mapObjectRectangle.x - (maxCellDistance * 32);
            // Straight shots store -0.05 and zigzag shots store -0.02 with a vertical part of
            // yImpulse.
            this.impulseDirection.x = (!this.zigzag) ? -0.05f : -0.02f;
            this.impulseDirection.y = (this.zigzag) ? yImpulse : 0f;
            if (thrustEffect != null) {
                thrustEffect.setPosition(startPoint.x, startPoint.y);
            }
        }

        // createBody reads startPoint, so the direction blocks above must run first.
        createBody();

        // The projectile stays inactive, and so takes no part in collisions, until update launches
        // it.
        body.setActive(false);
        throwDelay.start();
    }

    /**
     * Swaps in a new projectile area: it resizes every sprite, then moves startX and startPoint to
     * the centre of the new rectangle. Bodies that already exist are not rebuilt here.
     */
    public void setProjectileRectangle(RectangleMapObject newRect) {
        this.projectileRectangle = newRect.getRectangle();
        if (this.sprites != null) {
            for (Sprite spriteEach : sprites) {
                spriteEach.setSize(projectileRectangle.width, projectileRectangle.height);
                spriteEach.setOriginCenter();
                spriteEach.setPosition(projectileRectangle.getX(), projectileRectangle.getY());
            }
        }
        if (projectileSprite != null) {
            projectileSprite.setSize(projectileRectangle.width, projectileRectangle.height);
            projectileSprite.setOriginCenter();
        }
        // Unlike the constructor's left setup, startPoint.y here is the rectangle's vertical
        // centre, not its bottom edge.
        this.startX = projectileRectangle.x + (projectileRectangle.width / 2);
        this.startPoint.x =  projectileRectangle.x + (projectileRectangle.width / 2);
        this.startPoint.y =  projectileRectangle.y + (projectileRectangle.height / 2);

        if (thrustEffect != null) {
            thrustEffect.setPosition(startPoint.x, startPoint.y);
        }
    }

    /**
     * Builds two bodies: a dynamic projectile at startPoint and a static turret centred on the map
     * rectangle. Both fixtures carry this object as user data, so anything holding a fixture can
     * reach this object.
     */
    private void createBody() {
        // Create the collision box for the body of the projectile.
        PolygonShape poly = new PolygonShape();
        Vector2 shapeCenterPos = new Vector2(0, 0);
        // Box half-extents are in physics units; a 32-pixel-wide projectile gives 16/64 = 0.25.
        poly.setAsBox(((projectileRectangle.width / 2) / FlyingNonPlayerCharacter.WIDTH),
                ((projectileRectangle.height / 2) / FlyingNonPlayerCharacter.HEIGHT),
                shapeCenterPos, 0);


        //Create our body definition
        BodyDef def = new BodyDef();
        def.type = BodyDef.BodyType.DynamicBody;
        // The dynamic projectile starts at startPoint converted to physics units.
        def.position.set(startPoint.x / 64, startPoint.y / 64);

        //Create a body in the world using our definition
        this.body = world.createBody(def);
        this.body.setFixedRotation(true);
        this.body.setGravityScale(0);
        // Bullet mode asks Box2D for continuous collision detection, so a fast projectile does not
        // pass through thin bodies. Zero gravity and fixed rotation leave only the launch impulse
        // and damping to move it.
        this.body.setBullet(true);
        this.body.setLinearDamping(0.4f);

        //Add a fixture to our body using the shape
        Fixture fixture = body.createFixture(poly, 0.17f);
        Filter filter = fixture.getFilterData();
        filter.categoryBits = GameScreen.CATEGORY_NPC;
        // The projectile and the turret share a category but have different mask values, so they
        // collide with different sets of categories.
        filter.maskBits = 6;
        fixture.setFilterData(filter);
        fixture.setUserData(this);
        // dry friction
        fixture.setFriction(1);

        // Clean up after ourselves
        poly.dispose();

        // And the turret.
        poly = new PolygonShape();
        shapeCenterPos = new Vector2(0, 0);
        // The turret's box covers the whole map rectangle, so bodies hitting any part of the tiles
        // count as turret hits.
        poly.setAsBox(((rect.getWidth() / 2) / FlyingNonPlayerCharacter.WIDTH),
                ((rect.height / 2) / FlyingNonPlayerCharacter.HEIGHT),
                shapeCenterPos, 0);

        //Create our body definition
        def = new BodyDef();
        def.type = BodyDef.BodyType.StaticBody;
        // Static bodies place their origin at the centre, so the rectangle's centre is converted
        // to physics units.
        def.position.set((rect.x + (rect.width / 2)) / 64, (rect.y + (rect.height / 2)) / 64);
        def.allowSleep = false;

        //Create a body in the world using our definition
        this.turretBody = world.createBody(def);
        this.turretBody.setFixedRotation(true);
        this.turretBody.setGravityScale(0);
        this.turretBody.setBullet(false);
        this.turretBody.setActive(true);
        this.turretBody.setAwake(true);
        this.turretBody.setLinearDamping(0.4f);

        //Add a fixture to our body using the shape
        fixture = turretBody.createFixture(poly, 0.17f);
        filter = fixture.getFilterData();
        filter.categoryBits = GameScreen.CATEGORY_NPC;
        filter.maskBits = 38;
        fixture.setFilterData(filter);
        fixture.setUserData(this);
        fixture.setFriction(1);

        // Clean up after ourselves
        poly.dispose();
    }

    /**
     * Runs once a frame. It resets everything while the employee is invisible, counts the throw
     * delay while the turret is fully inside boundingRect, launches when the delay fires, and
     * sends the projectile back when it leaves its range.
     */
    public void update(float deltaTime, Rectangle boundingRect, Employee employee) {
        this.animationTimer += deltaTime;

        float xBody = body.getWorldCenter().x;
        float yBody = body.getWorldCenter().y * FlyingNonPlayerCharacter.HEIGHT;
        // An invisible employee cancels any shot in flight and restarts the delay, so no shot can
        // be seen or felt.
        if (employee.isInvisible()) {
            body.setActive(false);
            body.setTransform(startPoint.x / 64, startPoint.y / 64, 0);
            body.setLinearVelocity(0, 0);
            this.waitingToThrow = true;
            this.throwDelay.start();
            visible = false;
            body.setActive(false);
            stopEffect();
            return;
        }
        // contains(Rectangle) needs the whole turret rectangle inside the view, so a turret only
        // partly on screen never counts down.
        if (!this.destroyed && this.waitingToThrow && boundingRect.contains(rect)) {
            // deltaTime is turned into whole milliseconds for the timer. The shot stays hidden and
            // inactive until the timer reports a trigger.
            if (!this.throwDelay.tickWasTriggered((long) (deltaTime * 1000))) {
                visible = false;
                body.setActive(false);
                return;
            }
            // Launch order matters: the body must be active before move applies the impulse, and
            // the timer is reset so the next wait starts over.
            this.waitingToThrow = false;
            visible = true;
            this.body.setActive(true);
            this.throwDelay.reset();
            this.startEffect();
            // The launch sound is fetched from the asset manager once, on the first launch, and
            // cached.
            if (this.launchSound == null) {
                this.launchSound = TossYourBossGame.assetManager.get("sound/" + this.launchSoundName);
            }
            SoundSequencer.getInstance().playSound(this.launchSound);
            this.move(employee);
        }
        // For left turrets, the body centre is turned back into pixels and checked against the
        // view and endX on every frame, including frames spent waiting.
        if (this.left) {
            visible = true;
            // if out of view, then reset for another move.
            xBody = body.getWorldCenter().x * FlyingNonPlayerCharacter.WIDTH;
            yBody = body.getWorldCenter().y * FlyingNonPlayerCharacter.HEIGHT;

            // Returns the shot to startPoint when it leaves the view or passes endX. For example,
            // with endX = 0, a shot at x = -5 is reset even if the view still contains it.
            if (!boundingRect.contains(xBody, yBody) || xBody < this.endX) {
                visible = false;
                body.setTransform(startPoint.x / 64, startPoint.y / 64, 0);
                body.setLinearVelocity(0, 0);
                this.waitingToThrow = true;
                this.throwDelay.start();
                this.body.setActive(false);
                stopEffect();
                return;
            }
            if (this.thrustEffect != null && this.showingParticles) {
                // The particle effect is advanced by the graphics frame time rather than by the
                // deltaTime passed in.
                float deltaTimeParticle = Gdx.graphics.getDeltaTime();
                this.thrustEffect.update(deltaTimeParticle);
            }

        }
        if (this.up || this.down) {
            // Vertical projectiles are moved back to the start point once they are more than 10 px
            // outside the 0 to 576 band, and wait for the delay to be thrown again.
            if (yBody < -10 || yBody > (576 + 10)) {
                // With down starting at 576 and up at 0, a shot is reset once it is more than 10
                // pixels past the far edge. It then waits for waitingToThrow and the delay like
                // any other reset.
                body.setTransform(startPoint.x / 64, startPoint.y / 64, 0);
                body.setLinearVelocity(0, 0);
                this.waitingToThrow = true;
                this.throwDelay.start();
            }
            visible = true;
        }
    }

    /**
     * Draws nothing once the turret is destroyed or the shot is hidden; otherwise the thrust trail
     * is drawn first so the sprite appears on top of it.
     */
    public void draw(SpriteBatch spriteBatch) {
        if (this.destroyed) {
            return;
        }
        if (!visible) {
            return;
        }
        Sprite sprite = this.getSprite();
        if (this.showingParticles) {
            // The trail is placed at the sprite's right edge and vertical middle, which is behind
            // a left-moving shot.
            this.thrustEffect.setPosition(sprite.getX() + sprite.getWidth(), sprite.getY() + (sprite.getHeight() / 2));
            this.thrustEffect.draw(spriteBatch);
        }
        float xBody = this.body.getWorldCenter().x * FlyingNonPlayerCharacter.WIDTH;
        float yBody = this.body.getWorldCenter().y * FlyingNonPlayerCharacter.HEIGHT;
        // The sprite is centred on the body, since the origin is the sprite's centre after
        // setOriginCenter.
        sprite.setOriginBasedPosition(xBody, yBody);
        // angle is in radians and Sprite rotation takes degrees.
        sprite.setRotation((float) Math.toDegrees(this.angle));
        sprite.draw(spriteBatch);
    }

    /**
     * Set the direction.
     */
    private void move(Employee employee) {
        // Aims at the employee's height and applies the launch impulse.
        Sprite sprite = getSprite();
        float dy = sprite.getY() - employee.getY();

        // atan2 is given the height difference first and -velocity second, so a level target gives
        // atan2(0, -17) = pi, which is 180 degrees. After the -90 shift, angle becomes 90 degrees
        // in radians.
        float x = (employee.getY() - sprite.getY()) / FlyingNonPlayerCharacter.HEIGHT;
        float y = -velocity;
        float angle = (float) Math.atan2(x, y);
        float degrees = angle * MathUtils.radiansToDegrees;
        if (degrees < 0) degrees += 360;

        // Turns the shifted degree value back into radians using a fixed value of pi.
        this.angle = (degrees - 90) * (3.141592f / 180);
        // factor is the employee's height above the sprite divided by 40; an employee 80 pixels
        // higher gives 2.
        float factor = -dy / 40;

        if (this.left) {
            // Scaling by mass makes the impulse a velocity change: velocity 17 gives dx = -17
            // units per second, which is -1088 pixels per second.
            float xImpulse = -velocity * this.body.getMass();
            float yImpulse = factor * this.body.getMass();

            // Without angleAim the shot flies level and unrotated, and the factor is ignored.
            if (!this.angleAim) {
                this.angle = 0;
                yImpulse = 0;
            }
            body.applyLinearImpulse(xImpulse, yImpulse, body.getWorldCenter().x, body.getWorldCenter().y, true);
        } else {
            // Up and down turrets apply the stored impulseDirection as it is, not scaled by mass.
            body.applyLinearImpulse(impulseDirection, this.body.getWorldCenter(), true);
        }
    }

    /**
     * Hits the employee and sends the shot back. The work is posted because Box2D locks the world
     * during a step, so bodies can't be moved or changed from inside contact callbacks.
     */
    public void collide(final Employee employee, final Body objectBody) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                waitingToThrow = true;
                throwDelay.start();
                stopEffect();

                Body employeeBody = employee.getBody();
                // Knockback is -18 sideways for left turrets, 25 upward for up turrets, and 15
                // downward for the rest.
                employeeBody.applyLinearImpulse(new Vector2((left) ? -18 : 0, (up) ? 25 : -15),
                        employeeBody.getWorldCenter(), true);
                objectBody.setTransform(startPoint.x / 64, startPoint.y / 64, 0);
                objectBody.setLinearVelocity(0, 0);
                objectBody.setActive(false);
            }
        });
    }

    /**
     * Drops the references to the world, body, screen and layer. update, draw and the collide
     * methods dereference these, so this must be the last call on the object.
     */
    public void cleanUp() {
        world = null;
        body = null;
        gameScreen = null;
        imageTiles = null;
    }

    /**
     * Returns the animation frame for the time accumulated so far, or the single sprite when no
     * animation was loaded.
     */
    private Sprite getSprite() {
        if (animation != null) {
            return animation.getKeyFrame(this.animationTimer);
        } else {
            return this.projectileSprite;
        }
    }

    /**
     * Does nothing without a thrust effect. Otherwise it makes the emitters continuous and
     * restarts the effect at the launch point, just left of startX.
     */
    private void startEffect() {

        if (thrustEffect == null) {
            return;
        }
        showingParticles = true;
        Sprite sprite = this.getSprite();
        for (ParticleEmitter emit : this.thrustEffect.getEmitters()) {
            // Continuous emitters keep emitting for as long as the shot flies.
            emit.setContinuous(true);
        }
        sprite.setPosition(this.startX - sprite.getWidth(), this.projectileRectangle.y + (this.projectileRectangle.getHeight() / 2));
        this.thrustEffect.setPosition(this.startX - sprite.getWidth(), this.projectileRectangle.y + (this.projectileRectangle.getHeight() / 2));

        // reset restarts the effect so each throw begins with a fresh trail.
        thrustEffect.reset();
    }

    /**
     * Switching the emitters off continuous mode lets the current trail run out instead of
     * repeating, and the flag stops update and draw from using it.
     */
    private void stopEffect() {
        if (thrustEffect == null) {
            return;
        }
        showingParticles = false;
        Sprite sprite = this.getSprite();
        for (ParticleEmitter emit : this.thrustEffect.getEmitters()) {
            // Puts the effect back at the launch point, ready for the next startEffect.
            emit.setContinuous(false);
        }
        this.thrustEffect.setPosition(this.startX - sprite.getWidth(), this.projectileRectangle.y + (this.projectileRectangle.getHeight() / 2));
    }

    // boss collisions
    public void collide(final Boss boss, final Body bodyEnemy) {

        // In both branches the shot is hidden and returned to startPoint, and a new delay starts;
        // all of it is posted so it runs outside the physics step.
        if (!boss.isTossed()) {
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    stopEffect();
                    body.setTransform(startPoint.x / 64, startPoint.y / 64, 0);
                    body.setLinearVelocity(0, 0);
                    body.setActive(false);

                    FlyingNonPlayerCharacter.this.waitingToThrow = true;
                    FlyingNonPlayerCharacter.this.throwDelay.start();
                    visible = false;
                }
            });
        } else {
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    visible = false;
                    stopEffect();
                    body.setTransform(startPoint.x / 64, startPoint.y / 64, 0);
                    body.setLinearVelocity(0, 0);
                    body.setActive(false);

                    waitingToThrow = true;
                    throwDelay.start();
                }
            });
        }
    }

    public void collide(Projectile projectile) {
    }

    public float getDamage() {
        return damage;
    }

    /**
     * Disposes only the atlas this object loaded from atlasName; the game and particle atlases
     * passed in are left to their owners.
     */
    @Override
    public void dispose() {
        if (atlas != null) {
            atlas.dispose();
            atlas = null;
        }
    }

    public Body getProjectileBody() {
        return body;
    }

    /**
     * Counts hits from projectiles moving right; any other projectile touching the turret is
     * ignored.
     */
    public void collideTurret(final Projectile projectile) {

        // The check runs at once, but the hit counting is posted so that bodies can be destroyed
        // outside the physics step.
        if (projectile.isMovingRight()) {
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    // The projectile is told about the hit even when the turret is already
                    // destroyed.
                    projectile.collide(FlyingNonPlayerCharacter.this);

                    if (destroyed) {
                        return;
                    }
                    // With the default destructHits of 5, the fifth counted hit destroys the
                    // turret.
                    ++hits;

                    // The turretBody check stops the turret being destroyed twice if two posted
                    // hits reach the limit in the same frame.
                    if (hits >= destructHits && turretBody != null) {
                        destroyed = true;
                        visible = false;
                        waitingToThrow = false;
                        throwDelay.reset();
                        body.setActive(false);

                        // Destroy turret
                        Vector2 position = turretBody.getWorldCenter();
                        gameScreen.showExplosion(position.x *  FlyingNonPlayerCharacter.WIDTH, position.y * FlyingNonPlayerCharacter.HEIGHT);

                        // Clears every ground cell the turret covered, so the tiles disappear
                        // together with the body.
                        for (int col = 0; col < cellsWide; col++) {
                            for (int row = cellsHigh - 1; row >= 0; row--) {
                                imageTiles.setCell(cellX + col, cellY + row, null);
                            }
                        }

                        // Nulling turretBody after destroying it keeps later posted hits from
                        // using a destroyed body.
                        world.destroyBody(turretBody);
                        turretBody = null;
                        gameScreen.turretDestroyed(
                                rect.x + ( rect.width / 2),
                                rect.y + ( rect.height / 2),
                                points
                        );
                    }
                }
            });
        }
    }

    /**
     * Boss contacts count only when bossDestroyable is set and the turret still stands, and each
     * boss is counted once.
     */
    public void collideTurret(final Boss boss, final Body object) {
        if (!bossDestroyable) {
            return;
        }
        if (destroyed) {
            return;
        }

        // The bossHits set is read and changed only inside the posted runnable, on the thread that
        // runs posted tasks.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {

                // A boss that stays in contact over several frames is still counted once, because
                // it stays in the set.
                if (!bossHits.contains(boss)) {
                    bossHits.add(boss);
                    ++hits;

                    // Destruction works as in the projectile case: the shot stops, the tiles are
                    // cleared and the turret body is removed.
                    if (hits >= destructHits && turretBody != null) {
                        destroyed = true;
                        visible = false;
                        waitingToThrow = false;
                        throwDelay.reset();
                        body.setActive(false);

                        // Destroy turret
                        Vector2 position = turretBody.getWorldCenter();
                        gameScreen.showExplosion(position.x *  FlyingNonPlayerCharacter.WIDTH, position.y * FlyingNonPlayerCharacter.HEIGHT);
                        for (int col = 0; col < cellsWide; col++) {
                            for (int row = cellsHigh - 1; row >= 0; row--) {
                                imageTiles.setCell(cellX + col, cellY + row, null);
                            }
                        }

                        // Reports the turret's centre in pixels and its point value to the screen.
                        gameScreen.turretDestroyed(
                                rect.x + (rect.width / 2),
                                rect.y + (rect.height / 2),
                                points);
                        world.destroyBody(turretBody);
                        turretBody = null;
                    }
                }

            }
        });
    }
}
