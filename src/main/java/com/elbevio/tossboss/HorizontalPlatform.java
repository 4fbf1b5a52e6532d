/*
 * A moving platform built from a Tiled rectangle object. The constructor lifts the covered tiles
 * out of the Ground layer into sprites and creates a kinematic Box2D body of the same size. After
 * start, update swings the rectangle between two bounds set distance tiles to either side of its
 * map position, flipping direction each time the timer triggers, and steers the body toward the
 * rectangle through its velocity. collide pins an employee to the body with a revolute joint,
 * which update releases once its reaction force passes a threshold. draw lays the sprites out on
 * the moving rectangle.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;
import com.badlogic.gdx.utils.Array;

public class HorizontalPlatform {

    static String buildingImagesMapName = "Ground";
    RectangleMapObject rectangleMapObject;
    String name;
    protected  World world;

    Body body;
    private Joint carryJoint;

    Interpolation movementInterp = Interpolation.linear;
    /**
     * Travel in tiles to each side of the map position; each tile is 32 px.
     */
    int distance;
    /**
     * Picks the interpolation direction in update; when true, x runs from leftRectangle.x to
     * rightRectangle.x over one timer cycle.
     */
    boolean movingLeft;
    boolean leftStart;

    /**
     * Measures one leg of travel in milliseconds; when it triggers, update flips movingLeft and
     * restarts it.
     */
    DeltaTimer timer =  new  DeltaTimer( 5000);

    /**
     * Only the x of these bounds is read: the leftmost and rightmost x the platform rectangle
     * reaches.
     */
    Rectangle leftRectangle;
    Rectangle rightRectangle;

    Array<Sprite> sprites = new Array<Sprite>();
    /**
     * The map rectangle that update moves along x; draw and isContactedOnTop read its current
     * position.
     */
    private Rectangle platformRect;
    /**
     * Scratch vector for the rectangle's center, reused every frame.
     */
    private Vector2 center = new Vector2();

    public HorizontalPlatform(MapObject mapObject, TiledMap map, World world) {
        this.rectangleMapObject = (RectangleMapObject) mapObject;
        this.world = world;

        // leftStart and distance must be present; if either is missing, unboxing the null value
        // throws.
        leftStart = (Boolean)mapObject.getProperties().get("leftStart");
        movingLeft = leftStart;

        distance = (Integer)mapObject.getProperties().get("distance");

        TiledMapTileLayer buildingLayer = (TiledMapTileLayer) map.getLayers().get(HorizontalPlatform.buildingImagesMapName);
        if (buildingLayer == null) {
            throw new RuntimeException("Missing " + HorizontalPlatform.buildingImagesMapName + " Tile Layer");
        }

        platformRect =rectangleMapObject.getRectangle();


        // A zero width, or a zero or negative height, is rejected before any tile is removed from
        // the layer.
        if( platformRect.width == 0 || platformRect.height <= 0) {
            System.err.println("Zero size rectangle at "+platformRect.x +", "+platformRect.y);
            throw new RuntimeException( "Zero size rectangle");
        }

        float width = platformRect.width;
        float height = platformRect.height;

            // Platform tiles are 32 pixels wide
            leftRectangle = new Rectangle(platformRect);
            // Example: x 320 with distance 2 gives bounds at x 256 and 384.
            leftRectangle.x = platformRect.x - distance * 32.0F;
            rightRectangle = new Rectangle(platformRect);
            rightRectangle.x = platformRect.x + distance * 32.0F;

	    // Rounded up so a partial tile still counts: a 70 px wide rectangle spans 3 columns.
	    int columns = (int) Math.ceil(width / 32.0F);
	    int rows = (int) Math.ceil(height / 32.0F);

        // A single-tile platform takes the one cell under its lower-left corner; that cell must
        // hold a tile, since it is read without a null check.
        if( columns == 1 && rows == 1) {
            int col =(int) Math.floor(platformRect.x / buildingLayer.getTileWidth());
            int row =(int) Math.floor(platformRect.y / buildingLayer.getTileHeight());

            TiledMapTileLayer.Cell cell = buildingLayer.getCell(col, row);

            Sprite s = new Sprite(cell.getTile().getTextureRegion());
            s.setOriginCenter();
            sprites.add(s);

            createBody();
            // Clearing the cell leaves the moving sprite as the only image of the tile.
            buildingLayer.setCell(col, row, null);
        }
        else {
            // Tile cell the platform starts in
            int startX =(int) Math.floor(platformRect.x / buildingLayer.getTileWidth());
            int startY =(int) Math.floor(platformRect.y / buildingLayer.getTileHeight());

            // Move each covered tile into a sprite and clear it from the layer
            for (int i = 0; i < columns; i++) {
                // Within each column, rows are walked from the top down, which gives the order
                // draw relies on; empty cells are skipped and add no sprite.
                for (int j = rows - 1; j >= 0; j--) {
                    int col = startX + i;
                    int row = startY + j;

                    TiledMapTileLayer.Cell cell = buildingLayer.getCell(col, row);
                    if (cell != null) {
                        TextureRegion region = cell.getTile().getTextureRegion();
                        Sprite s = new Sprite(region);
                        s.setOriginCenter();
                        sprites.add(s);

                        buildingLayer.setCell(col, row, null);
                    }
                }
            }
            createBody();
            buildingLayer.setCell(startX, startY, null);
        }
    }

    private void createBody()
    {
        PolygonShape shape =  getRectangle(rectangleMapObject);

        // Now we need to define the attributes of the object in the world
        // (should be akin to other bodies.)
        BodyDef bodyDef = new BodyDef();

        // A kinematic body moves only by the velocity set in update and is not pushed by employees
        // standing on it.
        bodyDef.type = BodyDef.BodyType.KinematicBody;

        // We set the initial position based on the original rectangle
        // which is in pixels (64 per meter).  We move it by half the width and height.
        Rectangle rect = rectangleMapObject.getRectangle();
        bodyDef.position.x = (rect.x + rect.width * 0.5f) / 64.0F;
        bodyDef.position.y = (rect.y + rect.height * 0.5f) / 64.0F;


        body = world.createBody(bodyDef);

        body.setFixedRotation(true);

        // Now that we have a body,we attach our shape.
        FixtureDef fixtureDef = new FixtureDef();

        fixtureDef.shape = shape;
        fixtureDef.density = 1.0f;
        fixtureDef.friction = 0.6f;

        fixtureDef.filter.categoryBits = GameScreen.CATEGORY_GROUND;
        // Not a sensor, so employees collide with the platform and can stand on it.
        fixtureDef.filter.maskBits = GameScreen.CATEGORY_ALL;

        // Finally, associate this with the body.
        body.createFixture(fixtureDef).setUserData(this);


        body.setGravityScale(0);

        body.setActive(true);
        body.setAwake(true);


        // We can dispose of the shape now.
        shape.dispose();
    }

    /**
     * Builds a box centered on the body with half extents in meters: a 64 by 32 px rectangle gives
     * half extents of 0.5 and 0.25.
     */
    private static PolygonShape getRectangle(RectangleMapObject rectangleObject) {
        Rectangle rectangle = rectangleObject.getRectangle();
        PolygonShape polygon = new PolygonShape();
        Vector2 center = new Vector2(0, 0);

        float halfRectangleWidth = rectangle.width * 0.5f;
        float halfRectangleHeight = rectangle.height * 0.5f;

        polygon.setAsBox(halfRectangleWidth / 64.0F, halfRectangleHeight / 64.0F, center, 0.0F);
        return polygon;
    }

    /**
     * True once cleanUp has dropped the body.
     */
    public boolean isGone() {
        return body == null;
    }

    /**
     * Joins the two bodies at the given anchor, with rotation limited to plus or minus one degree
     * and no collision between them, so the employee rides along with the platform.
     */
    private Joint carryJoint(final Body a, final Body b, float vpBodyX, float vpBodyY) {
        RevoluteJointDef rjd2 = new RevoluteJointDef();
        rjd2.collideConnected = false;
        float degrees = 1;
        rjd2.enableLimit = true;
        rjd2.upperAngle = ((float) Math.toRadians(degrees));
        rjd2.lowerAngle = ((float) Math.toRadians(-degrees));

        rjd2.initialize(a, b, new Vector2(vpBodyX, vpBodyY));
        return world.createJoint(rjd2);
    }

    public void collide(final Employee employee, final Vector2 localPoint) {
        // Only one body is carried at a time; later contacts are ignored while the joint exists.
        if (carryJoint != null) return;

        carryJoint = carryJoint(body, employee.getBody(), localPoint.x, localPoint.y);
    }

    boolean started = false;

    public void update(float delta) {
        long deltaMillis = (long) (delta * 1000);
        // Until start is called, neither the timer nor the body moves.
        if( !started) {
            return;
        }

        if( timer.tickWasTriggered( deltaMillis ) ){
           movingLeft = !movingLeft;
            timer.reset();
            timer.start();
        }

        // The timer's completion fraction drives the interpolation, so the platform covers the
        // whole span between the bounds once per leg.
        float percent = timer.getPercentageComplete(deltaMillis);
        if( movingLeft ) {
            float destX = this.movementInterp.apply(leftRectangle.x, rightRectangle.x, percent);
            platformRect.x = destX;
        }
        else {
            float destX = this.movementInterp.apply(rightRectangle.x, leftRectangle.x, percent);
            platformRect.x = destX;
        }

        platformRect.getCenter(center);
        final Vector2 bodyPos = body.getPosition();

        // Lets try using velocity so we get collisions.
        float desiredCenterX = center.x / 64.0F;
        // Velocity is proportional to the remaining gap: a target of 10 m with the body at 9.9 m
        // gives 3 m/s.
        float XVel = (desiredCenterX - bodyPos.x) * 30F;
        body.setLinearVelocity(XVel, 0f);

        if (carryJoint != null) {
            // getReactionForce takes the inverse time step, here about 60 per second, and returns
            // newtons.
            final Vector2 force = carryJoint.getReactionForce(59.999996F);
            final float len = force.len();
            // A carried employee weighs on the joint with about 35 N; walking (about 45 N) or
            // jumping (200 N and more) off pulls harder and lets go.
            if (len > 40F) {
                world.destroyJoint(carryJoint);
                carryJoint = null;
            }
        }
    }

    public void draw(SpriteBatch batch) {
        // Nothing is drawn once cleanUp has run or when no tiles were collected.
        if( body == null || sprites.size == 0) {
            return;
        }
        platformRect.getCenter(center);

        float currentX = platformRect.x;
        float currentY = platformRect.y;
        // rows must match the count used while collecting. With rows 2, sprite 3 goes to column 1,
        // bottom row, at (x + 32, y).
        int rows = (int) Math.ceil(platformRect.height / 32.0F);

        for(int i = 0; i < sprites.size; i++) {
            Sprite s = sprites.get(i);
            // Sprites are laid as collected, column by column from the platform's lower-left
            // corner, top row first, 32 px apart.
            s.setPosition(currentX + (i / rows) * 32.0F, currentY + (rows - 1 - i % rows) * 32.0F);
            // radians to degrees
            s.setRotation(body.getAngle() * MathUtils.radiansToDegrees);
            s.draw(batch);
        }
    }

    public boolean isContactedOnTop(Employee employee) {
        // Takes the employee's y minus 23 as its top and 47.5 px as its half width, and requires
        // that top above the platform's bottom plus horizontal overlap. Example: an employee at x
        // 100 overlaps a platform at x 60, width 64, since 147.5 > 60 and 52.5 < 124.
        float topEmployee = employee.getY() - 69.0F + 46;
        final float centerEmployee = employee.getX();
        boolean b = topEmployee > platformRect.y &&
                centerEmployee + 47.5F > platformRect.x &&
                centerEmployee - 47.5F < platformRect.x + platformRect.getWidth();

        // A positive result also marks the employee as landed.
        if(b) {
            employee.landed();
        }

        return b;
    }

    public RectangleMapObject getRectangleMapObject() {
        return rectangleMapObject;
    }

    public void start() {
        // Repeated calls are ignored, so starting an already running platform does not restart its
        // timer.
        if( started) {
            return;
        }
        timer.start();
        // Halfway through a leg, the interpolated x is the midpoint of the bounds, which is the
        // map position, so motion begins where the platform was placed.
        timer.setPercentComplete(.5f);
        started =true;
    }

    /**
     * Drops the references to the world, joint and body without destroying them in Box2D;
     * afterwards isGone reports true and draw does nothing.
     */
    public void cleanUp() {
        world = null;
        carryJoint = null;
        body = null;
    }

}
