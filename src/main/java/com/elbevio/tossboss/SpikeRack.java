/*
 * Turns a rectangle map object into a kinematic Box2D box with a sprite, configured from the
 * object's map properties, and can make it break under load. When the rack is breakable, each
 * update counts the joints attached to its body. Once that count exceeds maxKlingons, the body
 * becomes dynamic, a break sound plays, and after its centre leaves the given boundary the body is
 * destroyed. After that, update and draw return at once. Sizes and positions are map pixels
 * divided by 64 to get metres. canImpale and getDamage expose map settings to the code that
 * handles contacts.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.JointEdge;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;

public class SpikeRack {

    private World world;
    private Rectangle rectangle;
    private Body body;
    private Sprite sprite;
    private Boolean breakable;
    private boolean broken = false;
    private Integer maxKlingons;
    private Sound breakSound;
    private float rotation;
    private Boolean collideEmployee;
    private float damage;
    private Boolean nonStick;

    public SpikeRack(RectangleMapObject rectangleMapObject, World world, TextureAtlas atlas) {
        this.world = world;
        rectangle = rectangleMapObject.getRectangle();
        MapProperties props = rectangleMapObject.getProperties();
        collideEmployee = props.get("collideEmployee", false, Boolean.class);
        nonStick = props.get("nonStick", false, Boolean.class);

        float rotationDegrees = props.get("rotation", 0.0f, Float.class);
        // Example: a map rotation of 90 gives 360 - 90 = 270 degrees, about 4.71 radians, which
        // points the same way as 90 degrees clockwise.
        rotation = (360 - rotationDegrees) * MathUtils.degreesToRadians;//we are reverseing because this is a clockwise rotation, box2d is counterclockwise
        String rackSpriteName = props.get("rackSprite", "arms", String.class);
        sprite = atlas.createSprite(rackSpriteName);
        breakable = props.get("breakable", false, Boolean.class);
        // With the default of 5, five attached joints keep the rack in place and a sixth breaks
        // it.
        maxKlingons = props.get("maxKlingons",5, Integer.class);
        damage = props.get("damage",0.0f, Float.class);
        this.createBody();

    }

    private void createBody() {
        PolygonShape boxShape = new PolygonShape();
        Vector2 colPoint = new Vector2(0, 0);

        // setAsBox takes half extents in metres, so a 128 x 32 pixel rectangle gives half sizes of
        // 1.0 and 0.25.
        boxShape.setAsBox(rectangle.width * .5f / 64f, rectangle.height * .5f / 64f, colPoint, 0);

        BodyDef bd = new BodyDef();
        bd.type = BodyDef.BodyType.KinematicBody;

        // Box2D places a body by its centre, so the rectangle's corner is moved by half its size
        // before converting to metres.
        bd.position.x = (rectangle.x + (rectangle.width / 2)) / 64f;
        bd.position.y = (rectangle.y + (rectangle.height / 2)) / 64f;

        bd.angle = rotation;

        body = world.createBody(bd);
        // The sprite stays in pixels and is centred on its origin, so the rotation set in draw
        // turns it about its middle.
        sprite.setSize(rectangle.getWidth(), rectangle.getHeight());
        sprite.setOriginCenter();

        FixtureDef fdef = new FixtureDef();
        fdef.restitution = .5f;
        fdef.shape = boxShape;
        fdef.density = 1f;
        fdef.friction = .2f;
        // collideEmployee adds bit 2 to the mask: 6 is bits 2 and 4, while 4 is bit 4 alone.
        if(collideEmployee){
            fdef.filter.maskBits = 6;
        }else{
            fdef.filter.maskBits = 4;
        }
        fdef.filter.categoryBits = 128;
        // The fixture carries this rack as user data, so code that inspects the fixture can reach
        // it.
        body.createFixture(fdef).setUserData(this);

        // Box2D copies the shape into the fixture, so the native shape can be freed once the
        // fixture exists.
        boxShape.dispose();
    }

    /**
     * Returns true when the joint count passes the limit and, in that case, switches the body to
     * dynamic. resetMassData gives it a mass from the fixture density of 1 so it can fall.
     */
    private boolean testForWeight(){
        if(broken){
            return false;
        }

        Array<JointEdge> weights = body.getJointList();
        if (weights.size > maxKlingons) {
            body.setType(BodyDef.BodyType.DynamicBody);
            body.resetMassData();
            return true;
        }

        return false;
    }

    public void update(float delta, Rectangle boundary){
        if(body == null){
            return;
        }

        if(breakable && !broken) {
            if (testForWeight()) {
                broken = true;
                // On the first break, the sound is loaded from the asset manager, played under the
                // "break" key, and its sequencer duration is set to 1100 ms.
                if(breakSound==null){
                    breakSound = TossYourBossGame.assetManager.get("sound/windmillbreak.wav");
                    SoundSequencer.getInstance().playSound(breakSound,"break");
                    SoundSequencer.getInstance().getSoundItem(breakSound).setDuration(1100L);
                }else {
                    SoundSequencer.getInstance().playSound(breakSound, "break");
                }
            }
        }
        Vector2 bodyPosition = body.getWorldCenter();
        // The boundary is in pixels, so the metre centre is scaled by 64 first. Only broken racks
        // are removed, and clearing body makes later update and draw calls return early.
        if(broken && !boundary.contains(bodyPosition.x * 64f,bodyPosition.y * 64f)){
            world.destroyBody(body);
            body = null;
            return;
        }
    }

    public void draw(SpriteBatch spriteBatch){
        if(body==null){
            return;
        }
        Vector2 bodyPosition = body.getWorldCenter();
        // Moves the sprite's bottom-left corner by half its size so that its centre sits on the
        // body centre; the angle is converted from radians.
        sprite.setPosition(bodyPosition.x * 64f -sprite.getWidth()/2,bodyPosition.y * 64f-sprite.getHeight()/2);
        sprite.setRotation((float) Math.toDegrees(body.getAngle()));
        sprite.draw(spriteBatch);
    }

    /**
     * nonStick defaults to false, so racks impale unless the map says otherwise.
     */
    public boolean canImpale(){
        return !nonStick;
    }

    public float getDamage(){
        return damage;
    }
}
