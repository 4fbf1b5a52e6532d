/*
 * Turns a rectangle from the map into a kinematic Box2D platform that rides up and down between
 * two stops, and draws the tiles it lifted from the Ground layer. The constructor copies the
 * covered tiles into sprites, clears them from the layer and builds the body. start() arms a
 * DeltaTimer of 5000 that update() feeds in milliseconds. update() turns the timer's progress into
 * a target height and steers the body toward it, and draw() places the sprites on the body. An
 * employee that lands on top is pinned by a joint until it pulls away hard enough.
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
import com.badlogic.gdx.physics.box2d.EdgeShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;
import com.badlogic.gdx.utils.Array;

public class VerticalPlatform {
    static String buildingImagesMapName = "Ground";
    Array<Sprite> sprites = new Array<Sprite>();
    Body body;
    Interpolation movementInterp = Interpolation.linear;
    DeltaTimer timer = new DeltaTimer(5000);
    private Vector2 center = new Vector2();
    String name;
    private boolean started = false;
    RectangleMapObject rectangleMapObject;

    protected World world;
    /**
     * Starting direction from the map's "up" property; movingUp flips each time the timer fires.
     */
    boolean up;
    boolean movingUp;
    /**
     * Travel in 32-pixel tiles each way from the map position.
     */
    int distance;
    private Rectangle platformRect;
    Rectangle upRectangle, downRectangle;
    /**
     * Joint pinning the employee being carried; null when there is none, and there is at most one
     * at a time.
     */
    private Joint carryJoint;

    public VerticalPlatform(MapObject mapObject, TiledMap tiledMap, World world) {
        this.rectangleMapObject = (RectangleMapObject) mapObject;
        this.world = world;

        // Both properties must be present, since the casts unbox them directly.
        up = (Boolean)mapObject.getProperties().get("up");
        movingUp = up;
        distance = (Integer)mapObject.getProperties().get("distance");

        TiledMapTileLayer tiledMapTileLayer = (TiledMapTileLayer)tiledMap.getLayers().get(buildingImagesMapName);
        if (tiledMapTileLayer == null) {
            throw new RuntimeException("Missing " + buildingImagesMapName + " Tile Layer");
        }
        platformRect = rectangleMapObject.getRectangle();
        // A zero width or a height of zero or less is rejected before any tile or body is made.
        if (platformRect.width == 0 || platformRect.height <= 0) {
            System.err.println("Zero size rectangle at " + platformRect.x + ", " + platformRect.y);
            throw new RuntimeException("Zero size rectangle");
        }
        float w = platformRect.width;
        float h = platformRect.height;
        
        // With distance 3 and y 320, upRectangle sits at y 416 and downRectangle at 224, so the
        // map position is their midpoint.
        upRectangle = new Rectangle(platformRect);
        upRectangle.y = platformRect.y + distance * 32f;
        downRectangle = new Rectangle(platformRect);
        downRectangle.y = platformRect.y - distance * 32f;

        // A 64 x 32 pixel rect gives 2 by 1 tiles and so takes the multi-tile branch.
        int tilesWide = (int) Math.ceil(w / 32f);
        int tilesHigh = (int) Math.ceil(h / 32f);
        if (tilesWide == 1 && tilesHigh == 1) {
            // do single tile
            int startX = (int) Math.floor(platformRect.x / tiledMapTileLayer.getTileWidth());
            int startY = (int) Math.floor(platformRect.y / tiledMapTileLayer.getTileHeight());
            TiledMapTileLayer.Cell cell = tiledMapTileLayer.getCell(startX, startY);
            Sprite sprite = new Sprite(cell.getTile().getTextureRegion());
            sprite.setOriginCenter();
            sprites.add(sprite);
            createBody();
            // The cell is cleared after its region is copied, so the layer no longer draws the
            // tile and only the moving sprite shows it.
            tiledMapTileLayer.setCell(startX, startY, null);            
        } else {
            int startX = (int) Math.floor(platformRect.x / tiledMapTileLayer.getTileWidth());
            int startY = (int) Math.floor(platformRect.y / tiledMapTileLayer.getTileHeight());
            for (int x = 0; x < tilesWide; x++) {
                // Rows run top down within each column, which fixes the order draw() relies on;
                // empty cells add no sprite.
                for (int y = tilesHigh - 1; y >= 0 ; y--) {
                    int cellXIdx = startX + x;
                    int cellYIdx = startY + y;
                    TiledMapTileLayer.Cell cell = tiledMapTileLayer.getCell(cellXIdx, cellYIdx);
                    if (cell != null) {
                        TextureRegion textureRegion = cell.getTile().getTextureRegion();
                        Sprite sprite = new Sprite(textureRegion);
                        sprite.setOriginCenter();
                        sprites.add(sprite);
                        tiledMapTileLayer.setCell(cellXIdx, cellYIdx, null);
                    }
                }
            }
            createBody();
            tiledMapTileLayer.setCell(startX, startY, null);
        }
    }
    /**
     * Box2D units are pixels divided by 64, so a rect at x 128, y 320 with height 32 puts the body
     * at (2, 5.5), its top-left corner. The only fixture is an edge along the rect's top, and it
     * carries this platform as user data. With a gravity scale of 0 and a kinematic type, only the
     * velocity set in update() moves it.
     */
    private void createBody() {
        PolygonShape bodyShape = getRectangle(rectangleMapObject);
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyDef.BodyType.KinematicBody;
        Rectangle rectangle = rectangleMapObject.getRectangle();
        bodyDef.position.x = (rectangle.x) / 64f;
        bodyDef.position.y = (rectangle.y + rectangle.height) / 64f;

        EdgeShape groundBox = new EdgeShape();
        groundBox.set(0, 0, rectangle.width / 64f, 0);

        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.friction = 0.5f;
        fixtureDef.restitution = 0.5f;
        fixtureDef.shape = groundBox;

        body = world.createBody(bodyDef);
        fixtureDef.density = 1;
        fixtureDef.friction = 0.2f;
        fixtureDef.filter.categoryBits = GameScreen.CATEGORY_GROUND;
        fixtureDef.filter.maskBits = GameScreen.CATEGORY_ALL;
        Fixture bodyFixture = body.createFixture(fixtureDef);
        bodyFixture.setUserData(this);

        body.setGravityScale(0);
        body.setActive(true);
        body.setAwake(true);

        groundBox.dispose();
        bodyShape.dispose();
    }

    /**
     * Half-extents in Box2D units: a 64 x 32 rect gives 0.5 by 0.25, centred on the body origin.
     */
    private static PolygonShape getRectangle(RectangleMapObject rectangleObject) {
        Rectangle rectangle = rectangleObject.getRectangle();
        PolygonShape polygon = new PolygonShape();
        Vector2 size = new Vector2(0, 0);
        polygon.setAsBox(rectangle.width * 0.5f / 64f, rectangle.height * 0.5f / 64f, size, 0.0f);
        return polygon;
    }

    public boolean isGone() {
        return body == null;
    }
    /**
     * Anchored at the given world point and limited to plus or minus one degree so the carried
     * body barely turns; the two bodies do not collide with each other.
     */
    private Joint carryJoint(Body platformBody, Body object, float x, float y) {
        RevoluteJointDef def = new RevoluteJointDef();
        def.collideConnected = false;
        def.enableLimit = true;
        def.upperAngle = (float) Math.toRadians(1);
        def.lowerAngle = (float) Math.toRadians(-1);

        def.initialize(platformBody, object, new Vector2(x, y));
        return world.createJoint(def);       
    }

    /**
     * A joint is made only when none exists; later contacts are ignored until update() releases
     * it.
     */
    public void collide(Employee employee, Vector2 contactPoint) {
        if (carryJoint != null) {
            return;
        }
        carryJoint = carryJoint(body, employee.getBody(), contactPoint.x, contactPoint.y);        
    }
    /**
     * Does nothing before start(). When the timer fires, the direction flips and the timer
     * restarts. Its progress then picks a y between the two stops: at 0.25 while moving up with
     * stops 224 and 416, the target bottom is 272.
     */
    public void update(float delta) {
        if (!started) {
            return;
        }
        long deltaMs = (long)(delta * 1000);
        boolean trigger = timer.tickWasTriggered(deltaMs);
        if (trigger) {
            movingUp = !movingUp;
            timer.reset();
            timer.start();
        }
        float completionPercentage = timer.getPercentageComplete(deltaMs);
        float v;
        if (movingUp) {
            v = movementInterp.apply(downRectangle.y, upRectangle.y, completionPercentage);
            platformRect.y = v;
        } else {
            v = movementInterp.apply(upRectangle.y, downRectangle.y, completionPercentage);
            platformRect.y = v;
        }
        platformRect.getCenter(center);
        Vector2 position = body.getPosition();
        float y = position.y;
        // The body origin is the top edge, so the target is the rectangle's top. The velocity is
        // proportional to the gap between the target and the body, with a gain of 30 per second.
        body.setLinearVelocity(0, ((center.y + platformRect.height / 2) / 64f - y) * 30f);

        // A carried employee weighs on the joint with about 35 N; walking (about 45 N) or jumping
        // (200 N and more) off pulls harder and lets go, so a later landing is carried again.
        if (carryJoint != null && carryJoint.getReactionForce(59.999996f).len() > 40f) {
            world.destroyJoint(carryJoint);
            carryJoint = null;
        }
    }
    /**
     * Skipped once cleanUp() has cleared the body, or when no tiles were collected.
     */
    public void draw(SpriteBatch batch) {
        if (body == null || sprites.size == 0) {
            return;
        }
        platformRect.getCenter(center);

        float x = body.getWorldCenter().x * 64f;
        // Converts the body's top back to pixels, then steps down one rect height to the bottom
        // edge where the lowest sprite row starts.
        float y = body.getWorldCenter().y * 64f - platformRect.height;
        int tilesHigh = (int) Math.ceil(platformRect.height / 32f);
        for (int i = 0; i < sprites.size; i++) {
            Sprite sprite = sprites.get(i);
            // Sprites are laid out as collected: column by column from left to right, top row
            // first, 32 pixels apart.
            sprite.setPosition(x + (i / tilesHigh) * 32f, y + (tilesHigh - 1 - i % tilesHigh) * 32f);
            // radians to degrees
            sprite.setRotation(body.getAngle() * MathUtils.radiansToDegrees);
            sprite.draw(batch);
        }
    }
    /**
     * True when the employee's y minus 69 is above the platform's current bottom y; in that case
     * it also calls landed() on the employee.
     */
    public boolean isContactedOnTop(Employee employee) {
        float y = employee.getY() - 69;
        boolean b = y > platformRect.y;
        if (b) {
            employee.landed();
        }
        return b;
    }
    public RectangleMapObject getRectangleMapObject() {
        return rectangleMapObject;
    }
    /**
     * Calls after the first are ignored. Setting the progress to 50% makes update() begin at the
     * midpoint, the platform's map position, rather than jumping to a stop.
     */
    public void start() {
        if (started) {
            return;
        }
        timer.start();
        timer.setPercentComplete(0.5f);
        started = true;
    }

    /**
     * Drops the references, after which isGone() is true and draw() returns at once.
     */
    public void cleanUp() {
        world = null;
        carryJoint = null;
        body = null;
        rectangleMapObject = null;
    }
}
