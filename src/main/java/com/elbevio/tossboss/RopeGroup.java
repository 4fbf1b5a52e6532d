/*
 * Builds a group of ropes from tiled-map rectangles and then drives them as one unit. The
 * constructor checks each anchor whose corner lies in the group rectangle against each rope
 * object. A rope matches when its corner falls in the area given by the group's x, y, width and
 * height properties and its left edge lies within the anchor's horizontal span. Each match gets
 * its own static anchor body and a Rope sized in world units, where 64 map pixels make one unit.
 * After that, update, draw, cleanUp and start are passed on to every rope in list order, and the
 * grab toggles change every rope except the one passed in.
 */
package com.elbevio.tossboss;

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
import com.badlogic.gdx.utils.Array;

public class RopeGroup implements StartableMovingGeometry {
	Array<Rope> ropes = new Array<Rope>();
	World world;
	String name;
	/**
	 * Boxed so that a missing "start" property can be seen as null and replaced with the default.
	 */
	Boolean autoStart;
	public RopeGroup(TextureAtlas atlas, Array<MapObject> groupAnchors, Array<MapObject> groupRopes, MapObject groupObject, World world) {
		this.world = world;
		Rectangle groupBounds = ((RectangleMapObject)groupObject).getRectangle();
		MapProperties properties = groupObject.getProperties();
		name = groupObject.getName();
		// A group without a "start" property starts on its own.
		autoStart = (Boolean)properties.get("start");
		if (autoStart == null) {
			autoStart = true;
		}
		// The search area for ropes comes from the group's own x, y, width and height properties,
		// not from groupBounds; each must be present as a Float or the unboxing throws.
		Rectangle ropeBounds = new Rectangle(
				((Float)properties.get("x")).floatValue(),
				((Float)properties.get("y")).floatValue(),
				((Float)properties.get("width")).floatValue(),
				((Float)properties.get("height")).floatValue());
		for (MapObject anchorObject:groupAnchors) {
			RectangleMapObject anchor = ((RectangleMapObject)anchorObject);
			float anchorX = anchor.getRectangle().x;
			float anchorY = anchor.getRectangle().y;
			float anchorWidth = anchor.getRectangle().width;
			// Only the anchor's lower-left corner is tested, so an anchor that sticks out of the
			// group rectangle still counts if that corner is inside.
			if (groupBounds.contains(anchorX, anchorY)) {
				for (MapObject ropeObject:groupRopes) {
					RectangleMapObject rope = ((RectangleMapObject)ropeObject);
					float ropeX = rope.getRectangle().x;
					float ropeY = rope.getRectangle().y;					
					if (ropeBounds.contains(ropeX, ropeY)) {
						// The rope's left edge must lie in the anchor's span, inclusive at both
						// ends: an anchor at x=100 with width 32 accepts ropes whose x is from 100
						// to 132. A rope that falls within two anchors gets a Rope for each one.
						if (ropeX >= anchorX && ropeX <= anchorX + anchorWidth) {
							// A separate static body is made for every matched rope, so an anchor
							// holding two ropes gets two bodies in the same place.
							Body body = createAnchorBody(anchor);
							MapProperties ropeProperties = ropeObject.getProperties();
							// Every rope object needs a "reverse" property; a missing one unboxes
							// from null and throws.
							boolean reverse = (Boolean)ropeProperties.get("reverse");
							// Map sizes become world units by dividing by 64: a rope 128 pixels
							// tall has a height of 2. The rope gets this group so it can reach the
							// grab toggles below.
							Rope newRope = new Rope(atlas, body, reverse, rope.getRectangle().width / 64f, rope.getRectangle().height / 64f, this);
							ropes.add(newRope);
						}
					}
				}

			}
		}
	}

	private Body createAnchorBody(RectangleMapObject anchorRectObject) {
		// create the static physics body of the anchor
		Rectangle rect = anchorRectObject.getRectangle();
		BodyDef bodyDef = new BodyDef();
		bodyDef.type = BodyDef.BodyType.StaticBody;
		// Box2D places a body by its centre, so the rectangle's middle is used: x=64 with width 32
		// gives (64+16)/64 = 1.25.
		bodyDef.position.set((rect.x + rect.width * 0.5f) / 64f, (rect.y + rect.height * 0.5f) / 64f);
		Body body = world.createBody(bodyDef);
		PolygonShape shape = getRectangle(anchorRectObject);
		FixtureDef fixtureDef = new FixtureDef();
		fixtureDef.density = 2f;
		fixtureDef.friction = 0f;
		fixtureDef.shape = shape;
		fixtureDef.restitution = 0.98f;
		Fixture fixture = body.createFixture(fixtureDef);
		Filter filter = fixture.getFilterData();
		// A fixture touches another only when each one's category is in the other's mask. The
		// anchor's mask comes from GameScreen.CATEGORY_NONE.
		filter.categoryBits = 2;
		filter.maskBits = GameScreen.CATEGORY_NONE;
		fixture.setFilterData(filter);
		// The fixture keeps its own copy of the shape, so the native shape can be freed once
		// createFixture returns.
		shape.dispose();
		body.setGravityScale(0);
		return body;
	}

	private static PolygonShape getRectangle(RectangleMapObject rectangleObject) {
		Rectangle rectangle = rectangleObject.getRectangle();
		PolygonShape polygon = new PolygonShape();
		Vector2 center = new Vector2(0,0); 
		// setAsBox takes half-extents, centred on the body origin: a 32-pixel-wide anchor gives a
		// half-width of 32*0.5/64 = 0.25.
		polygon.setAsBox(rectangle.width * 0.5f / 64f, rectangle.height * 0.5f / 64f, center, 0.0f);
		return polygon;
	}
	

	/**
	 * Compares by reference, so the given rope keeps its current grab state while every other rope
	 * is set.
	 */
	public void makeOtherRopesGrabable(Rope rope) {
		for (int i = 0; i < ropes.size; i++) {
			if (ropes.get(i) != rope) {
				ropes.get(i).setGrabable(true);				
			}
		}
	}
	public void makeOtherRopesUnGrabable(Rope rope) {
		for (int i = 0; i < ropes.size; i++) {
			if (ropes.get(i) != rope) {
				ropes.get(i).setGrabable(false);				
			}
		}
	}

	public void update(float delta) {
		for (int i = 0; i < ropes.size; i++) {
			ropes.get(i).update(delta);
		}
		
	}
	public void draw(SpriteBatch batch) {
		for (int i = 0; i < ropes.size; i++) {
			ropes.get(i).draw(batch);
		}

	}
	public void cleanUp() {
		for (int i = 0; i < ropes.size; i++) {
			ropes.get(i).cleanUp();
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void start() {
		for (int i = 0; i < ropes.size; i++) {
			ropes.get(i).start();
		}
	}

	/**
	 * Unboxes without a null check; the constructor has already replaced null with true.
	 */
	public boolean isAutoStart() {
		return autoStart;
	}
	
	

}
