package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.maps.MapObjects;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTile;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.ObjectSet;

/**
 * Container for a collection of BuildingBlock entities. First it identifies the blocks within the map's Physics_Buildings
 * layer and then associates them with the ID's of tile map sprites. Passed into a constructor is a tiled map
 * and the name of the building blocks. Extracts tile map regions marked as building with parts.
 */
public class Building implements Disposable {
    /**
     * Multiplies widths and heights into half extents, because Box2D boxes are given as half
     * sizes.
     */
    private static final float HALF = 0.5f;
    // Name of tile layers need for extracting building blocks.
    static String buildingImagesMapName = "Ground";
    /**
     * A block rectangle on this layer carries the building's name. The one named with the
     * "Overall" suffix describes the whole building.
     */
    static String physicsBuildingsMapName = "Physics_Buildings";
    // Friends: World (used for Box2D)
    private World world;
    // Building blocks.
    Array<BuildingBlock> buildingBlocks = new Array<>();
    // True if building has been hit by an Employee object.
    boolean buildingHit = false;
    private boolean buildingDemolished = false;
    // Name of building taken from the map.
    String name;
    // For building level animations - like explosions.
    private GameScreen gameScreen;
    // Texture atlases per building.
    private TextureAtlas atlas;
    // Animation map.
    private ObjectMap<String, Animation<Sprite>> animationMap = new ObjectMap<>();
    // The one body to rule them all.
    private Body body;
    // The density of the building overall.
    float density = 3.8f;
    /**
     * These defaults apply when the overall rectangle omits the property. The constructor also
     * resets hardImpactVelocity and gravityScale to these same values when they are absent.
     */
    private float friction = 0.2f;
    private float hardImpactVelocity = 3;
    private float gravityScale = 1f;

    // -----------------------------------------------------------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------------------------------------------------------
    public Building(GameScreen gameScreen, String name, TiledMap map, World world) {
        this.gameScreen = gameScreen;
        this.name = name;
        this.world = world;
        // Capture the physics layer.
        MapLayer physicsLayer = map.getLayers().get(physicsBuildingsMapName);
        // Capture the level tileset.
        TiledMapTileLayer ground = (TiledMapTileLayer) map.getLayers().get(buildingImagesMapName);
        // Throw exception if sanity check fails.
        if (physicsLayer == null)
            throw new RuntimeException("Missing " + physicsBuildingsMapName + " map");
        if (ground == null)
            throw new RuntimeException("Missing " + buildingImagesMapName + " Tile Layer");
        // Capture objects from physics layer.
        MapObjects physicsBuildings = physicsLayer.getObjects();
        // For example, name "Tower" gives "TowerOverall". That object supplies the physics
        // properties and the static sensor body.
        String nameOverall = name + "Overall";
        // Look for building density info.
        for (MapObject physicsBuilding : physicsBuildings) {
            // This pass must finish before any BuildingBlock is built, because block bodies read
            // density, friction and gravity scale from this building when they are created.
            // Because of the break, only the first matching object counts.
            if (physicsBuilding.getName().equals(nameOverall)) {
                RectangleMapObject rectBuildingObject = (RectangleMapObject) physicsBuilding;
                MapProperties props = rectBuildingObject.getProperties();
                if (props.containsKey("density")) {
                    density = props.get("density", Float.class);
                }
                if (props.containsKey("friction")) {
                    friction = props.get("friction", Float.class);
                }
                hardImpactVelocity = props.get("hardImpactVelocity", 3f, Float.class);
                gravityScale = props.get("gravityScale", 1f, Float.class);
                break;
            }
        }
        // Extract sprites from rectangles, creating hte individual building blocks.
        for (MapObject mapObject : physicsBuildings) {
            // Check for aligned name.
            if (mapObject.getName().equals(name)) {
                // Get rectangle.
                RectangleMapObject rectBuildingObject = (RectangleMapObject) mapObject;
                Rectangle rect = rectBuildingObject.getRectangle();
                // A rectangle with no area is logged and produces no block.
                if (rect.width == 0 || rect.height <= 0) {
                    System.err.println("Zero size rectangle at " + rect.x + ", " + rect.y);
                    continue;
                }
                // Constants.
                float w = rect.width;
                float h = rect.height;
                // Tile counts use a fixed 32-pixel tile and round up. A 40 by 64 rectangle gives
                // nx 2 and ny 2; only a rectangle within 32 by 32 takes the single-tile path.
                int tileW = 32;
                int tileH = 32;
                // Number of tiles.
                int nx = (int) Math.ceil(w / tileW);
                int ny = (int) Math.ceil(h / tileH);
                // Create a sprite from a single square tiled region.
                if (nx == 1 && ny == 1) {
                    // Tile location.
                    int idxX = (int) Math.floor(rect.x / ground.getTileWidth());
                    int idxY = (int) Math.floor(rect.y / ground.getTileHeight());
                    // Get matching tile
                    TiledMapTileLayer.Cell cell = ground.getCell(idxX, idxY);
                    if (cell == null) {
                        System.err.println("Null cell at x: " + idxX + " y: " + idxY);
                        continue;
                    }
                    // The tile potentially holding a sprite image.
                    TiledMapTile tile = cell.getTile();

                    if (tile == null) {
                        System.err.println("Null Tile at cell x: " + idxX + " y: " + idxY);
                        continue;
                    }
                    // Extract sprite from tile.
                    TextureRegion region = tile.getTextureRegion();
                    if (region != null) {
                        Sprite sprite = new Sprite(region);
                        sprite.setOriginCenter();
                        // Instantiate building block.
                        BuildingBlock buildingBlock = new BuildingBlock(this, buildingBlocks.size, name, sprite, rectBuildingObject, world);
                        // Add to collection.
                        buildingBlocks.add(buildingBlock);
                        // Remove tile (it has been converted to a Sprite)
                        ground.setCell(idxX, idxY, null);
                    } else
                        System.err.println("Error at location " + rect);

                    // Combine multiple tiles into a single sprite
                } else { // First combine drawable tiles to provide a single TextureRegion
                    // Tile location.
                    int idxX = (int) Math.floor(rect.x / ground.getTileWidth());
                    int idxY = (int) Math.floor(rect.y / ground.getTileHeight());
                    // The accumulator of the region parts.
                    TextureRegion regionAccumulator = null;
                    // Loop over all tiles within the given overall rectangle
                    for (int x = 0; x < nx; x++) {
                        // Columns run left to right and rows from the top down, so the first
                        // non-empty cell found is the top cell of the leftmost column that has any
                        // tile. Only that cell's region is copied; the others are just cleared.
                        for (int y = ny - 1; y >= 0; y--) {
                            // Afix to index
                            int locX = idxX + x;
                            int locY = idxY + y;
                            // Get matching tile
                            TiledMapTileLayer.Cell cell = ground.getCell(locX, locY);
                            if (cell != null) {
                                // The tile potentially holding drawable image.
                                TextureRegion region = cell.getTile().getTextureRegion();
                                // If we don't have one...
                                if (regionAccumulator == null) {
                                    // ...then allocate by copying region from tile.
                                    regionAccumulator = new TextureRegion(region);

                                }
                                // Remove tile (it has been copied to a TextureRegion)
                                ground.setCell(locX, locY, null);
                            }
                        }
                    }
                    // Did we find valid tiles?
                    if (regionAccumulator != null) {
                        // Set true dimensions matching the overall physics rectangle.
                        regionAccumulator.setRegionWidth((int) rect.width);
                        regionAccumulator.setRegionHeight((int) rect.height);
                        // Construct sprite from previously constructed texture region.
                        Sprite sprite = new Sprite(regionAccumulator);
                        sprite.setOriginCenter();
                        BuildingBlock buildingBlock = new BuildingBlock(this, buildingBlocks.size, name, sprite, rectBuildingObject, world);
                        buildingBlocks.add(buildingBlock);
                        // Remove the first tile found
                        ground.setCell(idxX, idxY, null);
                    } else
                        System.err.println("Error at location " + rect);
                }
            } else if (mapObject.getName().equals(nameOverall)) {
                RectangleMapObject rectBuildingObject = (RectangleMapObject) mapObject;
                Rectangle rect = rectBuildingObject.getRectangle();
                if (rect.width == 0 || rect.height <= 0) {
                    System.err.println("Zero size rectangle at " + rect.x + ", " + rect.y);
                    continue;
                }
                // This is a static sensor body: it reports contacts but pushes nothing.
                createBody(rectBuildingObject, world);
            }
        }

        // Create the array of animation names.
        ObjectSet<String> animationNames = new ObjectSet<>();
        // Loop thru all blocks and get their animation names.
        for (BuildingBlock buildingBlock : buildingBlocks) {
            // Only turret blocks contribute names, and the set drops duplicates so each animation
            // is built once.
            if (buildingBlock.isTurret()) {
                animationNames.addAll(buildingBlock.getProjectileAnimationNames());
            }
        }
        // Create texture atlas if there are animations...
        if (animationNames.size > 0) {
            // The atlas is loaded only when some turret names animations, which is why dispose()
            // checks it for null.
            atlas = new TextureAtlas(Gdx.files.internal("atlas/projectiles.atlas"));
            // Loop thru animation names, creating sprites per frame.
            for (String animationName : animationNames) {
                Array<Sprite> animatedSprites = atlas.createSprites(animationName);
                for (Sprite sprite : animatedSprites) {
                    // Frames of "chair" are sized 128 by 128 pixels; all other animations are
                    // sized 64 by 64.
                    if(animationName.equals("chair"))
                        sprite.setSize(128, 128);
                    else
                        sprite.setSize(64, 64);
                    sprite.setOriginCenter();
                }
                // 0.067 seconds per frame is about 15 frames per second, looping.
                Animation<Sprite> animation = new Animation<>(0.067f, animatedSprites, Animation.PlayMode.LOOP);
                animationMap.put(animationName, animation);
            }
        }
    }

    public float getDensity() {
        return density;
    }

    // -----------------------------------------------------------------------------------------------------------------------
    //	createBody
    // -----------------------------------------------------------------------------------------------------------------------
    public void createBody(RectangleMapObject rectangleMapObject, World world) {
        // This body will be used to signify a collision.
        PolygonShape r = getRectangle(rectangleMapObject);
        // Describe the static body to be created
        BodyDef bodyDef = new BodyDef();
        // A static sensor never moves and never blocks anything, so the fixture density of 1.0 has
        // no effect. Its user data lets contact handling find this Building.
        bodyDef.type = BodyDef.BodyType.StaticBody;
        // Actually create body in physics world.
        body = world.createBody(bodyDef);
        Fixture fixture = body.createFixture(r, 1.0f);
        fixture.setSensor(true);
        fixture.setUserData(this);
        // Box2D system will create a copy, so dispose the PolygonShape
        r.dispose();
    }

    // -----------------------------------------------------------------------------------------------------------------------
    //	getRectangle
    // -----------------------------------------------------------------------------------------------------------------------
    private static PolygonShape getRectangle(RectangleMapObject rectangleObject) {
        // 64 pixels per meter. A rectangle at 128, 64 sized 64 by 128 gives a center of 2.5, 2.0
        // and half extents of 0.5, 1.0 meters. The box is offset by that center while the body
        // stays at its default origin.
        final float PIXELS_PER_METER = 64f;
        Rectangle rectangle = rectangleObject.getRectangle();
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
     * Draws all the building blocks.
     *
     * @param batch
     */
    public void draw(SpriteBatch batch) {
        for (int i = 0; i < buildingBlocks.size; i++) {
            BuildingBlock buildingBlock = buildingBlocks.get(i);
            buildingBlock.draw(batch);
        }
    }

    /**
     * Update all blocks.
     *
     * @param delta
     */
    public void update(float delta, Rectangle worldBounds) {
        // Loop through all blocks.
        boolean stillHasAtLeastOneBlock = false;
        // A building with no blocks is marked demolished on the first update. Nothing here ever
        // clears the flag.
        for (int i = 0; i < buildingBlocks.size; i++) {
            BuildingBlock buildingBlock = buildingBlocks.get(i);
            buildingBlock.update(delta, worldBounds);
            if(!buildingBlock.isGone()) {
                stillHasAtLeastOneBlock = true;
            }
        }
        // If there are no blocks remaining, then we are done.
        if(!stillHasAtLeastOneBlock) {
            buildingDemolished = true;
        }
    }

    public boolean isBuildingDemolished() {
        return buildingDemolished;
    }

    public void collided() {
        // Once it is hit by an employee, it is destroyed.
        // Considered dead even though blocks may remain.
        if(buildingHit) {
            return;
        }
        // Destroy the one building body.
        Gdx.app.postRunnable( new Runnable() {
            @Override
            public void run() {
                world.destroyBody(body);
                body = null;
            }
        });
        buildingHit = true;
        // Propogate the collision to all the blocks.
        Gdx.app.postRunnable( new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < buildingBlocks.size; i++) {
                    buildingBlocks.get(i).collided();
                }
            }
        });
    }

    /**
     * Used to clean-up circular references.
     */
    public void cleanUp() {
        // After this, update, collided, and the launch and explosion calls must not be made, since
        // they reach through world, gameScreen or each block's building.
        world = null;
        for (int i = 0; i < buildingBlocks.size; i++) {
            buildingBlocks.get(i).cleanUp();
        }
        gameScreen = null;
    }

    @Override
    public void dispose() {
        // Only the atlas is released here; the physics bodies stay in the world.
        if (atlas != null)
            atlas.dispose();
    }

    public void drawDebug(ShapeRenderer shapeRenderer) {
        for (BuildingBlock buildingBlock : buildingBlocks) {
            buildingBlock.drawDebug(shapeRenderer);
        }
    }

    private int numGone;
    public void blockGone(BuildingBlock buildingBlock, int idxBlock ){
        numGone++;
    }

    public void launchProjectile(BuildingBlock buildingBlock, String animationName, float damage) {
        // Be sure we have the animation...
        if(animationMap.containsKey(animationName)) {
            Animation<Sprite> animation = animationMap.get(animationName);
            gameScreen.launchProjectile(buildingBlock, animation, damage);
        }
    }

    public void showExplosion(float x, float y) {
        gameScreen.showExplosion(x, y);

    }

    public float getFriction() {
        return friction;
    }


    public void launchSpriteProjectile(BuildingBlock buildingBlock, String spriteName, float damage, float width, float height) {
        gameScreen.launchProjectile(buildingBlock, spriteName, damage, width, height);
    }

    public float getHardImpactVelocity() {
        return hardImpactVelocity;
    }

    public float getGravityScale() {
        return gravityScale;
    }
}
