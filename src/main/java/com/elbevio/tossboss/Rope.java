/*
 * A swinging Box2D rope that an employee can grab: a heavy main body hangs from an anchor on a
 * motorized revolute joint, with three light link bodies chained below it. update flips the motor
 * at about ±16 degrees to keep it swinging and, after a cooldown started by letGo, lets the main
 * fixture collide with employees again. grab attaches the employee through a nearly rigid joint
 * created on the next frame, letGo removes it, and both tell the RopeGroup to change the other
 * ropes' state. draw tiles one sprite along the main body and draws one piece per link.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJoint;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;
import com.badlogic.gdx.utils.Array;

public class Rope {
    protected Sprite ropeSprite;
    private Fixture mainFixture;
    private Body mainBody;
    private float mainRopeHalfWidth;
    private float mainRopeHalfHeight;
    /**
     * Half-height in meters, since setAsBox takes half extents, so each link is 0.3 m, or 19.2 px,
     * tall.
     */
    protected float linkHeight = 0.15f;
    protected RopeGroup ropeGroup;
    /**
     * grabbed is true while an employee hangs on; grabable is false both then and during the
     * cooldown after letting go.
     */
    boolean grabbed = false;
    private boolean grabable = true;
    /**
     * The cooldown is started by letGo and advanced in update with milliseconds from delta * 1000.
     */
    private DeltaTimer grabableTimer = new DeltaTimer(4000);
    private RevoluteJoint mainJoint;
    /**
     * Its sign sets the swing direction; the constructor flips it for reversed ropes and update
     * flips it at the swing limits.
     */
    private float motorSpeed = 0.75f;
    private Array<Body> linkBodies;
    World world;
    private Joint hangingJoint;
    private float ropeSegmentHeight;
    private float lastSegmentHeight;
    private int numDrawSegments;
    private int numLastDrawSegments;
    private Sprite lastSegmentSprite;


    public Rope(TextureAtlas textureAtlas, Body anchorBody, boolean reverse, float width,
                float height, RopeGroup ropeGroup) {
        ropeSprite = textureAtlas.createSprite("arms");
        this.ropeGroup = ropeGroup;
        if (reverse) {
            motorSpeed = -motorSpeed;
        }
        float halfWidth = width / 2f;
        float halfHeight = height / 2f;

        world = anchorBody.getWorld();

        PolygonShape mainRopeShape = new PolygonShape();
        mainRopeShape.setAsBox(halfWidth, halfHeight);
        mainRopeHalfWidth = halfWidth;
        mainRopeHalfHeight = halfHeight;

        PolygonShape linkShape = new PolygonShape();
        linkShape.setAsBox(mainRopeHalfWidth, linkHeight);

        FixtureDef mainRopeFixtureDef = new FixtureDef();
        mainRopeFixtureDef.shape = mainRopeShape;
        mainRopeFixtureDef.density = 170;
        mainRopeFixtureDef.friction = 0.2f;

        FixtureDef lFixtureDef = new FixtureDef();
        lFixtureDef.shape = linkShape;
        lFixtureDef.density = 20;
        lFixtureDef.friction = 0.2f;

        RevoluteJointDef rjd = new RevoluteJointDef();
        rjd.collideConnected = false;

        float bodyY = anchorBody.getPosition().y;
        float bodyX = anchorBody.getPosition().x;

        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyDef.BodyType.DynamicBody;
        // Centred half its height below the anchor, so its top edge sits on the anchor point where
        // the joint is placed.
        bodyDef.position.set(bodyX, bodyY - mainRopeHalfHeight);
        mainBody = anchorBody.getWorld().createBody(bodyDef);
        mainFixture = mainBody.createFixture(mainRopeFixtureDef);
        mainFixture.setUserData(this);
        // collision category and mask bits of the grabbable rope
        Filter mainFixtureFilter = mainFixture.getFilterData();
        mainFixtureFilter.categoryBits = GameScreen.CATEGORY_ROPE;
        // Only employees can touch the main fixture; grab clears this mask, and update or
        // setGrabable restores it.
        mainFixtureFilter.maskBits = GameScreen.CATEGORY_EMPLOYEE;
        mainFixture.setFilterData(mainFixtureFilter);

        // Tiling for draw, traced for a 2 m tall rope: the rope is 128 px long, split into 19.2 px
        // pieces, giving floor(6.67) = 6 full pieces and a 12.8 px remainder drawn by
        // lastSegmentSprite.
        ropeSegmentHeight = linkHeight * 2f * 64f;
        float mainHeight = mainRopeHalfHeight * 2f * 64f;
        numDrawSegments = (int) Math.floor(mainHeight / ropeSegmentHeight);
        lastSegmentHeight = mainHeight % ropeSegmentHeight;
        numLastDrawSegments = (int) Math.floor(mainHeight / lastSegmentHeight);

        ropeSprite.setSize(mainRopeHalfWidth * 2f * 64f, ropeSegmentHeight);
        ropeSprite.setOriginCenter();

        lastSegmentSprite = new Sprite(ropeSprite);
        lastSegmentSprite.setSize(mainRopeHalfWidth * 2f * 64f, lastSegmentHeight);
        lastSegmentSprite.setOriginCenter();

        rjd.initialize(anchorBody, mainBody, new Vector2(bodyX, bodyY));
        rjd.collideConnected = false;
        rjd.enableLimit = true;
        rjd.enableMotor = false;
        rjd.upperAngle = (float) Math.toRadians(90);
        rjd.lowerAngle = (float) Math.toRadians(-90);
        rjd.maxMotorTorque = 5000;
        rjd.motorSpeed = motorSpeed;

        // Overrides the false set above: the motor runs from the start only when the group
        // auto-starts, otherwise start turns it on later.
        rjd.enableMotor = ropeGroup.isAutoStart();

        mainJoint = (RevoluteJoint) anchorBody.getWorld().createJoint(rjd);

        linkBodies = new Array<Body>();

        Body prevBody = mainBody;
        // Three links stack under the main body. With a 1 m half-height, link 0 is centred 2.15 m
        // below the anchor and jointed at 2.0 m, and link 1 is centred at 2.45 m and jointed at
        // 2.3 m; each joint sits at the bottom edge of the body above.
        for (int i = 0; i < 3; i++) {
            // create a link body
            BodyDef bodyDef2 = new BodyDef();
            bodyDef2.type = BodyDef.BodyType.DynamicBody;
            bodyDef2.position.set(bodyX, bodyY - (linkHeight + mainRopeHalfHeight * 2f + linkHeight
                    * 2f * i));
            Body linkBody = anchorBody.getWorld().createBody(bodyDef2);
            linkBodies.add(linkBody);
            Fixture linkFixture = linkBody.createFixture(lFixtureDef);
            Filter filter2 = linkFixture.getFilterData();
            filter2.maskBits = GameScreen.CATEGORY_NONE;
            linkFixture.setFilterData(filter2);

            // rjd is reused and initialize replaces only the bodies and anchors, so the motor and
            // limit fields are reset on each pass to override the values left from the main joint.
            rjd.initialize(prevBody, linkBody, new Vector2(bodyX, bodyY -
                    (linkHeight * 2f * i + mainRopeHalfHeight * 2f)));

            rjd.collideConnected = false;
            rjd.enableMotor = false;
            rjd.enableLimit = true;
            rjd.upperAngle = (float) Math.toRadians(15);
            rjd.lowerAngle = (float) Math.toRadians(-15);
            anchorBody.getWorld().createJoint(rjd);
            prevBody = linkBody;
        }
        // Fixtures keep their own copy of the shape, so the shapes can be freed once all fixtures
        // exist.
        mainRopeShape.dispose();
        linkShape.dispose();
    }

    public void update(float delta) {
        // When the cooldown fires, the main fixture's category and mask are restored so employees
        // can touch and grab it again.
        if (grabableTimer.isRunning()) {
            if (grabableTimer.tickWasTriggered((long) (delta * 1000))) {
                Filter filter = mainFixture.getFilterData();
                filter.categoryBits = GameScreen.CATEGORY_ROPE;
                filter.maskBits = GameScreen.CATEGORY_EMPLOYEE;
                mainFixture.setFilterData(filter);
                grabable = true;
            }
        }
        // Once the angle passes -16 degrees while turning negative, or +16 while turning positive,
        // the motor reverses. With speed 0.75 and angle 16.5 the speed becomes -0.75, so the rope
        // swings back and forth within about ±16 degrees.
        double angle = mainJoint.getJointAngle();
        if (Math.toDegrees(angle) < -16f && motorSpeed < 0) {
            motorSpeed = -motorSpeed;
            mainJoint.setMotorSpeed(motorSpeed);
        }
        if (Math.toDegrees(angle) > 16f && motorSpeed > 0) {
            motorSpeed = -motorSpeed;
            mainJoint.setMotorSpeed(motorSpeed);
        }
    }

    private Joint carryJoint(Body playerBody, Body linkBody, float bodyX, float bodyY) {
        RevoluteJointDef rjd = new RevoluteJointDef();
        rjd.collideConnected = false;
        rjd.enableLimit = true;
        // A ±1 degree limit keeps the employee nearly rigid relative to the link.
        rjd.upperAngle = (float) Math.toRadians(1f);
        rjd.lowerAngle = (float) Math.toRadians(-1);
        rjd.initialize(playerBody, linkBody, new Vector2(bodyX, bodyY));
        return world.createJoint(rjd);

    }

    public boolean grab(final Employee employee, final Body link, final Vector2 collisionPoint) {

        // The grab is refused during the cooldown, while the rope is already held, or when the
        // employee already hangs from a rope.
        if (!grabable || grabbed || employee.isGrabbing()) {
            return false;
        }
        // The flags change at once so a second contact in the same step is refused. Joint creation
        // waits for a posted runnable because Box2D cannot create joints while the world is locked
        // during a step.
        grabbed = true;
        grabable = false;
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                hangingJoint = carryJoint(employee.getBody(), link, collisionPoint.x,
                        collisionPoint.y);
                employee.hangingOnto(Rope.this);

                ropeGroup.makeOtherRopesUnGrabable(Rope.this);

                // Clearing the mask stops the held rope from reporting further contacts with the
                // employee.
                Filter filter = mainFixture.getFilterData();
                filter.maskBits = GameScreen.CATEGORY_NONE;
                mainFixture.setFilterData(filter);

            }
        });
        return true;
    }

    public void draw(SpriteBatch batch) {
        ropeSprite.setRotation((float) Math.toDegrees(mainBody.getAngle()));
        float bodyX = (mainBody.getWorldCenter().x) * 64f - ropeSprite.getWidth() / 2f;
        float bodyY = (mainBody.getWorldCenter().y) * 64f - ropeSprite.getHeight() / 2f;

        // Pieces run from the top of the body along the body angle minus 90 degrees. At angle 0
        // the direction is straight down, the first piece is centred halfHeight * 64 - 9.6 px
        // above the body centre, and each next piece is 19.2 px lower.
        float spriteAngle = (float) Math.toRadians(Math.toDegrees(mainBody.getAngle()) - 90);
        float cosAngle = MathUtils.cos(spriteAngle);
        float sinAngle = MathUtils.sin(spriteAngle);
        float startingX = bodyX - (mainRopeHalfHeight * 64f - ropeSegmentHeight / 2f) * cosAngle;
        float startingY = bodyY - (mainRopeHalfHeight * 64f - ropeSegmentHeight / 2f) * sinAngle;
        for (int j = 0; j < numDrawSegments; j++) {
            float yOffset = ropeSegmentHeight * j;
            ropeSprite.setPosition(startingX + yOffset * cosAngle,
                    startingY + yOffset * sinAngle);
            ropeSprite.draw(batch);
        }
        // The remainder piece, when it is at least 1 px, goes after the full pieces and is offset
        // by its own height, so it ends exactly at the bottom of the body.
        if (lastSegmentHeight >= 1f) {
            float lastBodyX = (mainBody.getWorldCenter().x) * 64f - lastSegmentSprite.getWidth() / 2f;
            float lastBodyY = (mainBody.getWorldCenter().y) * 64f - lastSegmentSprite.getHeight() / 2f;

            float lastSegmentStartingX = lastBodyX - (mainRopeHalfHeight * 64f - lastSegmentHeight / 2f) * cosAngle;
            float lastSegmentStartingY = lastBodyY - (mainRopeHalfHeight * 64f - lastSegmentHeight / 2f) * sinAngle;
            float yOffset = ropeSegmentHeight * numDrawSegments;
            lastSegmentSprite.setRotation((float) Math.toDegrees(mainBody.getAngle()));
            lastSegmentSprite.setPosition(lastSegmentStartingX + yOffset * cosAngle,
                    lastSegmentStartingY + yOffset * sinAngle);
            lastSegmentSprite.draw(batch);
        }

        // Each link gets one full-size piece at its own centre and angle. This overwrites the
        // shared ropeSprite's rotation, which is why draw sets it again at the start.
        for (int i = 0; i < linkBodies.size; i++) {
            Body linkBody = linkBodies.get(i);
            ropeSprite.setRotation((float) Math.toDegrees(linkBody.getAngle()));
            ropeSprite.setPosition(linkBody.getWorldCenter().x * 64f - ropeSprite.getWidth() / 2f,
                    linkBody.getWorldCenter().y * 64f - ropeSprite.getHeight() / 2f);
            ropeSprite.draw(batch);
        }
    }

    /**
     * Does nothing unless an employee hangs on. Unlike in grab, the joint is destroyed at once,
     * and the rope stays ungrabbable until the cooldown in update restores its filter.
     */
    public void letGo(Employee employee) {
        if (hangingJoint == null) {
            return;
        }
        world.destroyJoint(hangingJoint);
        hangingJoint = null;
        grabable = false;
        grabableTimer.start();
        grabbed = false;

        ropeGroup.makeOtherRopesGrabable(this);
    }

    public void setUnGrabbed() {
        // Clears both flags without touching the joint or the fixture filter.
        grabbed = false;
        grabable = true;
    }

    public void setGrabable(boolean grabable) {
        this.grabable = grabable;
        // Only enabling restores the employee mask; disabling just sets the flag and leaves the
        // filter as it is.
        if (grabable) {
            Filter filter = mainFixture.getFilterData();
            filter.maskBits = GameScreen.CATEGORY_EMPLOYEE;
            mainFixture.setFilterData(filter);
        }
    }

    public void cleanUp() {
        // Drops the references without destroying any body or joint.
        world = null;
        ropeGroup = null;
    }

    public void start() {
        // Starts the swing for ropes whose group did not auto-start.
        mainJoint.enableMotor(true);
    }
}
