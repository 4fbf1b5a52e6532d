/*
 * Hangs a row of bosses by weld joints under a kinematic bar built from a map rectangle, and
 * slides the group between a hidden start location and its map position. Map pixels become physics
 * units by dividing by 64. setStartLocation() must run before start(), because both slide
 * directions read startRectangle. start() makes the hanger visible and slides it in; once it
 * arrives, boss collisions turn on and it bobs up and down for displayTime seconds, then slides
 * back and goes inactive. bossDestroyed() notifies the GameScreen once every boss is gone.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.WeldJoint;
import com.badlogic.gdx.physics.box2d.joints.WeldJointDef;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectSet;
import com.badlogic.gdx.utils.Timer;

public class BossHanger implements StartableMovingGeometry {
    private World world;
    private BossCreator bossCreator;
    private Body body;
    private String name;
    private Rectangle rectangle;
    private int numBosses;
    private Sprite sprite;
    private Sprite hangerSprite;
    private String[] headNames;
    private int fleshScore;
    private int individualScore;
    private int totalScore;
    private boolean reportedScore = false;
    private Array<Boss> bosses = new Array<Boss>();
    private Fixture hangingFixture;
    private GameScreen gameScreen;
    /**
     * A set, so a boss reported twice still counts once toward bosses.size.
     */
    private ObjectSet<Boss> destroyedBosses = new ObjectSet<Boss>();
    private boolean sensorStart;
    private int displayTime;
    /**
     * Measures how long the hanger stays in place after sliding in; its trigger is displayTime
     * seconds given in milliseconds.
     */
    private DeltaTimer displayTimer = new DeltaTimer(1000);
    private boolean visible = false;
    /**
     * Pixel position the hanger hides at, set by setStartLocation().
     */
    private Rectangle startRectangle;
    /**
     * Drives both the hide slide and the appear slide, and hiding chooses the direction.
     */
    private DeltaTimer moveTimer = new DeltaTimer(1000);
    private Interpolation interp = Interpolation.slowFast;
    private boolean hiding = false;
    /**
     * x and y hold the rectangle center in physics units and are fixed at construction; width and
     * height use the same units.
     */
    private float x;
    private float y;
    private float width;
    private float height;
    
    // addtional vars for up and down movement
    private boolean movingUp = true;
    /**
     * Time between bob moves, restarted at the moment each move begins.
     */
    private DeltaTimer upAndDownDelayTimer = new DeltaTimer(1000);
    private DeltaTimer upAndDownMoveTimer = new DeltaTimer(1000);
    /**
     * Bottom-left pixel corner the appear slide returns to; its y is read again from the body
     * before each bob and before hiding, so it follows the current height.
     */
    private Vector2 initialPosition = new Vector2();
    /**
     * Bob limits in pixels, set upAndDownDistance times 32 above and below the rectangle's y.
     */
    private float topY;
    private float bottomY;

    public BossHanger(RectangleMapObject object, World world, TextureAtlas atlas, BossCreator bossCreator, GameScreen gameScreen) {
        this.gameScreen = gameScreen;
        this.world = world;
        this.bossCreator = bossCreator;
        name = object.getName();
        rectangle = object.getRectangle();
        MapProperties props = object.getProperties();

        numBosses = props.get("numBosses", 1, Integer.class);
        sprite = atlas.createSprite(props.get("sprite", "arms", String.class));
        hangerSprite = atlas.createSprite(props.get("hangerSprite", "particle", String.class));
        // Comma-separated head names that the bosses take in turn, wrapping round to the first.
        headNames = props.get("headNames", "bosshead2", String.class).split(",");
        fleshScore = props.get("fleshScore", 100, Integer.class);
        individualScore = props.get("individialScore", 1000, Integer.class);
        totalScore = props.get("totalScore", 4000, Integer.class);
        sensorStart = props.get("sensorStart", false, Boolean.class);
        displayTime = props.get("displayTime", 0, Integer.class);
        // displayTime is in seconds, and update() feeds the timers milliseconds.
        displayTimer.setTriggerDeltaTime(displayTime * 1000);
        int upAndDownDistance = props.get("upAndDownDistance", 4, Integer.class);
        // With upAndDownDistance 4 and rectangle.y 300, topY is 428 and bottomY is 172.
        topY = rectangle.y + upAndDownDistance * 32f;
        bottomY = rectangle.y - upAndDownDistance * 32f;
        upAndDownDelayTimer.setTriggerDeltaTime(props.get("upAndDownDelay", 1500, Integer.class));
        upAndDownMoveTimer.setTriggerDeltaTime(props.get("upAndDownDuration", 1000, Integer.class));
        
        Vector2 position = new Vector2();
        rectangle.getCenter(position);
        // Map pixels become physics units at 64 per unit, so a center at x 384 gives 6.
        x = position.x /64f;
        y = position.y /64f;
        width = rectangle.getWidth()/64f;
        height = rectangle.getHeight()/64f;
        
        initialPosition.set(rectangle.x, rectangle.y);

        createBossHanger();
    }

    public void setStartLocation(RectangleMapObject mapObject) {
        startRectangle = mapObject.getRectangle();
        MapProperties props = mapObject.getProperties();
        // The start rectangle keeps its size but takes x and y from its properties, each
        // defaulting to 0.
        startRectangle.x = props.get("x", 0f, Float.class);
        startRectangle.y = props.get("y", 0f, Float.class);
        
        // One second later the hanger starts sliding to the start location with boss collisions
        // off, so it leaves the level until start() brings it back.
        Timer.schedule(new Timer.Task() {
            
            @Override
            public void run() {
                moveTimer.start();
                hiding = true; 
                setCollidable(false);
            } 
        }, 1);
    }

    /**
     * Switches the bosses between two states: colliding with each other with free rotation, or
     * colliding with nothing with fixed rotation. In both branches the bar's own fixture keeps
     * category and mask at 0, so the bar itself touches nothing.
     */
    private void setCollidable(boolean collide) {
        if(collide) {
            Filter filter = hangingFixture.getFilterData();
            filter.categoryBits = 0;
            filter.maskBits = 0;
            hangingFixture.setFilterData(filter);
            hangingFixture.refilter();
            for (Boss boss : bosses) {
                boss.collideWithBosses();
                boss.setFixedRotation(false);
            }
        }
        else { // turn off collisions
            Filter filter = hangingFixture.getFilterData();
            filter.categoryBits = 0;
            filter.maskBits = 0;
            hangingFixture.setFilterData(filter);
            hangingFixture.refilter();
            
            for (Boss boss : bosses) {
                boss.collideWithNone();
                boss.setFixedRotation(true);
            }
        }
    }

    /**
     * Activates or deactivates the bar body and every hanging boss together.
     */
    private void setActive(boolean active) {
        body.setActive(active);
        
        for (Boss boss : bosses) {
            boss.setActive(active);
        }
    }

    /**
     * Builds the kinematic bar without gravity, with one box fixture whose zero category and mask
     * keep it out of every contact. It then hangs numBosses bosses from the bar with weld joints.
     */
    private void createBossHanger() {
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyDef.BodyType.KinematicBody;
        bodyDef.position.set(x, y);
        bodyDef.angle = 0;
        bodyDef.angularDamping = 0f;
        bodyDef.fixedRotation = false;
        bodyDef.linearDamping = 0f;
        bodyDef.gravityScale = 0; // steady state so no gravity
        // the basic geometry represents a rectangle
        PolygonShape hanger = new PolygonShape();
        hanger.setAsBox(width/2f, height/2f, new Vector2(0,0), 0f);
        // create and setup the physics body
        body = world.createBody(bodyDef);
        body.setSleepingAllowed(false);
        body.setAwake(true);
        body.setActive(true);
        // create the fixture
        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.filter.categoryBits = 0;
        fixtureDef.filter.maskBits = 0;
        fixtureDef.shape = hanger;
        fixtureDef.density = 0.0001f;
        hangingFixture = body.createFixture(fixtureDef);
        hangingFixture.setRestitution(0);
        hangingFixture.setFriction(0);
        hangingFixture.setUserData(this);
        
        sprite.setSize(width*64, height*64);
        sprite.setOriginCenter();

        // Spaces the bosses evenly and leaves a gap at each end; a width of 6 with 2 bosses gives
        // spacing 2 and local hang points at x -1 and 1.
        float hangspacing = width / (numBosses + 1);
        float hangx = -width / 2f + hangspacing;
        float hangy = -height / 2f;
        
        int nextName =0;

        for (int i = 0; i < numBosses; i++) {
            String headName = headNames[nextName];
            // Hang point in world units, one and a half bar heights below the bar center (hangy
            // minus height).
            Vector2 worldHanger = body.getWorldPoint(new Vector2(hangx, hangy-height));
            Boss boss = bossCreator.create(headName, worldHanger.x, worldHanger.y);
            bosses.add(boss);
            boss.collideWithBosses();
            boss.setBossHanger(this);
            boss.setHighDensityAndDampen(true);

            WeldJointDef jointDefHang = new WeldJointDef();
            jointDefHang.collideConnected = false;
            // Welds the head to the bar at the hang point; in Box2D a frequency of 0 makes the
            // weld rigid.
            jointDefHang.initialize(boss.getHead(), body, worldHanger);
            jointDefHang.collideConnected = false;
            jointDefHang.dampingRatio = 2f;
            jointDefHang.frequencyHz = 0f;

            boss.setHangingJoint((WeldJoint) world.createJoint(jointDefHang));

            hangx += hangspacing;
            
            ++nextName;
            // Wraps to the first name, so names n1,n2 with 3 bosses give n1, n2, n1.
            if(nextName >= headNames.length) {
                nextName = 0;
            }
        }

        // The shape is only needed to create the fixture, so it is freed here.
        hanger.dispose();
    }
    
    
    /**
     * Updates the living bosses, then advances the slide, the display countdown and the bob, each
     * from the frame time in milliseconds.
     */
    public void update(float delta, Rectangle playerRect) {
        // The timers work in milliseconds; a 0.016 s frame gives 16.
        long delta_t = (long) (delta * 1000);
        
        for (Boss boss : bosses) {
            if(!boss.isGoodAndDead()) {
                boss.update(delta, playerRect);
            }
        }
        
        if(moveTimer.isRunning()) {
            float percentComplete = moveTimer.getPercentageComplete(delta_t);
            if(hiding) {
                
                // Interpolation works on the bottom-left corner, adding half the size gives the
                // center, and dividing by 64 gives physics units. A corner at (320,128) with a 128
                // by 64 rectangle puts the body at (6, 2.5).
                float positionX = interp.apply(initialPosition.x, startRectangle.x, percentComplete) + rectangle.width/2f;
                float positionY = interp.apply(initialPosition.y, startRectangle.y, percentComplete) + rectangle.height/2f;

                body.setTransform(positionX/64f, positionY/64f, 0);
                
                // Fully hidden: the hanger becomes invisible and inactive, and the display
                // countdown is cleared until the next start().
                if(percentComplete>=1) {
                    moveTimer.reset();
                    hiding = false;
                    visible = false;
                    setActive(false);
                    setCollidable(false);
                    displayTimer.reset();
                }
            }
            else { // appear
                
                float positionX = interp.apply(startRectangle.x, initialPosition.x, percentComplete) + rectangle.width/2f;
                float positionY = interp.apply(startRectangle.y, initialPosition.y, percentComplete) + rectangle.height/2f;

                body.setTransform(positionX/64f, positionY/64f, 0);
                
                // Arrived: the bosses collide again, the display countdown starts and the bob
                // delay begins.
                if(percentComplete>=1) {
                    moveTimer.reset();
                    displayTimer.start();
                    setCollidable(true);
                    upAndDownDelayTimer.start();
                }
            }
        }
        // Display time is over, so bobbing stops and the hanger slides back to the start location
        // from its current height.
        if(displayTimer.isRunning() && displayTimer.tick(delta_t)) {
            displayTimer.reset();
            moveTimer.start();
            hiding = true;
            setCollidable(false);
            upAndDownDelayTimer.reset();
            upAndDownMoveTimer.reset();
            // Takes the body's current height so the hide slide starts where the bob left the bar.
            initialPosition.y = body.getPosition().y*64f - rectangle.height/2f;
        }
        // Each time the delay runs out, the direction flips and a new move starts from the current
        // height. movingUp starts true, so the first move after construction goes down toward
        // bottomY.
        if(upAndDownDelayTimer.isRunning() && upAndDownDelayTimer.tick(delta_t)) { // if up and down is running and ready to switch
            movingUp = !movingUp;
            initialPosition.y = body.getPosition().y*64f - rectangle.height/2f;
            upAndDownMoveTimer.start();
            // Restarting the delay here makes it count from the start of each move.
            upAndDownDelayTimer.start();
        }
        if(upAndDownMoveTimer.isRunning()) { // if up and down is running
            float percentComplete = upAndDownMoveTimer.getPercentageComplete(delta_t);

            if(movingUp) {
                // X is interpolated onto itself, so only the height changes.
                float positionX = interp.apply(initialPosition.x, initialPosition.x, percentComplete) + rectangle.width/2f;
                float positionY = interp.apply(initialPosition.y, topY, percentComplete) + rectangle.height/2f;

                body.setTransform(positionX/64f, positionY/64f, 0);
            }
            else {
                float positionX = interp.apply(initialPosition.x, initialPosition.x, percentComplete) + rectangle.width/2f;
                float positionY = interp.apply(initialPosition.y, bottomY, percentComplete) + rectangle.height/2f;

                body.setTransform(positionX/64f, positionY/64f, 0);
            }
            
            // Records the end height so the next move starts from it.
            if(percentComplete>=1) {
                upAndDownMoveTimer.reset();
                initialPosition.y = body.getPosition().y*64f - rectangle.height/2f;
            }
        }
    }

    /**
     * Draws only while visible: first the bar sprite, centered on the body and turned to its
     * angle, then each boss whose isGoodAndDead() is false.
     */
    public void draw(SpriteBatch batch) {
        if(!visible) return;
        
        sprite.setPosition(body.getWorldCenter().x * 64 - sprite.getWidth() / 2f, body.getWorldCenter().y * 64 - sprite.getHeight() / 2f);
        sprite.setRotation((float) Math.toDegrees(body.getAngle()));
        sprite.draw(batch);

        for (Boss boss : bosses) {
            if(!boss.isGoodAndDead()) {
                boss.draw(batch);
            }
        }
    }
    
    /**
     * Drops the references to the world, the creator and the screen; the bodies themselves are not
     * destroyed here.
     */
    public void cleanUp() {
        world = null;
        bossCreator = null;
        gameScreen = null;
    }

    public int getFleshScore() {
        return fleshScore;
    }

    public int getIndividualScore() {
        return individualScore;
    }

    public int getTotalScore() {
        return totalScore;
    }

    /**
     * Reports to the GameScreen only once, when the count of distinct destroyed bosses reaches the
     * number that were hung.
     */
    public void bossDestroyed(Boss boss) {
        destroyedBosses.add(boss);
        
        if(destroyedBosses.size >= bosses.size && !reportedScore) {
            gameScreen.destroyedAllHangingBosses(this);
            reportedScore = true;
        }
    }

    /**
     * Returns the center in pixels as it was at construction, so it does not follow the body's
     * movement.
     */
    public float getX() {
        return x * 64;
    }

    public float getY() {
        return y * 64;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void start() {
        // Runs on the application's render thread before a later frame, not during this call.
        Gdx.app.postRunnable( new Runnable() {

            @Override
            public void run() {
                visible = true;
                hiding = false;
                moveTimer.start();
                // The bodies become active at once, but boss collisions stay off until the appear
                // slide finishes.
                setActive(true);
                setCollidable(false);
            }
        });
    }
}
