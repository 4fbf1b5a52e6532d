/*
 * Builds a jointed ragdoll out of thirteen Box2D bodies and draws a sprite over each body. The
 * bodies are one circle head, four stacked torso boxes, and arms and legs of two box segments
 * each, linked by angle-limited revolute joints. The constructors create the sprites from the
 * atlas and then call createSkeleton. createSkeleton sizes every body and sprite from multiplier,
 * can lay the figure on its side, and leaves all bodies inactive behind a shared collision filter,
 * so activate must run before the figure simulates. Each frame, draw converts body positions from
 * world units to pixels with the same factor of 64 that createSkeleton uses to convert the spawn
 * point.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;
import com.badlogic.gdx.utils.Array;

import java.util.Random;

public class SplashBoss {
	/**
	 * Holds every part in the order head, torso 1–4, arms 1–4, legs 1–4; indices into
	 * originalDensities follow this order.
	 */
	Array<Body>	bodyParts		= new Array<Body>();

	/**
	 * Shared by every instance; only used to pick the sign of the spin given to a rotated figure.
	 */
	static Random rand = new Random();

	/**
	 * Scale of the whole figure: createSkeleton derives scaler = 50 / multiplier from it, so
	 * larger values give larger bodies and sprites.
	 */
	float multiplier = 0.6f;
	Vector2 drawDelta = new Vector2();

	/**
	 * Pivot for the 90 degree turn in createSkeleton, roughly the middle of the upright figure.
	 */
	Vector2	bodyCenter;

	boolean fellIntoAbyss = false;
	boolean dismembered = false;
	boolean decapitated = false;
	boolean oblitherated = false;
	boolean buildingBlockHit = false;
	boolean npcBossHit = false;
	
	private Body head;
	private Body body1;
	private Body body2;
	private Body body3;
	private Body body4;

	private Body arm1;
	private Body arm2;
	private Body arm3;
	private Body arm4;

	private Body leg1;
	private Body leg2;
	private Body leg3;
	private Body leg4;

	private Sprite		headSprite;
	private Sprite		arm1Sprite;
	private Sprite		arm2Sprite;
	private Sprite		arm3Sprite;
	private Sprite		arm4Sprite;
	private Sprite		leg1Sprite;
	private Sprite		leg2Sprite;
	private Sprite		leg3Sprite;
	private Sprite		leg4Sprite;
	private Sprite		body1Sprite;
	private Sprite		body2Sprite;
	private Sprite		body3Sprite;
	private Sprite		body4Sprite;

	/**
	 * Spawn point in world units, which is the pixel position divided by 64.
	 */
	private float basic_y;
	private float basic_x;

	/**
	 * Head circle radius in world units, kept so containsPoint can hit-test the head.
	 */
	private float headRadius;

	boolean initialRotate;
	private String bossHeadName;
	
	/**
	 * Fixture densities saved just before the rotated setup overrides them with 0.3; without
	 * initialRotate every entry stays 0.
	 */
	float[] originalDensities;
	/**
	 * When false, draw returns at once, so the whole figure is hidden, not only the head.
	 */
	private boolean drawHeadSprite = true;
	
	Color fadeColor = Color.GRAY;
	Color normalColor = Color.WHITE;
	/**
	 * Scratch vector reused by containsPoint so each call avoids an allocation.
	 */
	Vector3 headPosition = new Vector3();

	World world;
	private TextureAtlas atlas;

	public SplashBoss(float x, float y, TextureAtlas atlas, World world, Sprite headSprite, boolean initialRotate, float multiplier) {

		this.initialRotate = initialRotate;

		this.atlas = atlas;
		this.headSprite = headSprite;

		this.arm1Sprite = atlas.createSprite("upperleftarm1");
		this.arm2Sprite = atlas.createSprite("lowerleftarm1");
		this.arm3Sprite = atlas.createSprite("upperrightarm1");
		this.arm4Sprite = atlas.createSprite("lowerrightarm1");

		this.leg1Sprite = atlas.createSprite("upperleftleg1");
		this.leg2Sprite = atlas.createSprite("lowerleftleg1");
		this.leg3Sprite = atlas.createSprite("upperrightleg1");
		this.leg4Sprite = atlas.createSprite("lowerrightleg1");

		this.body1Sprite = atlas.createSprite("torsoa1");
		this.body2Sprite = atlas.createSprite("torsoa2");
		this.body3Sprite = atlas.createSprite("torsoa3");
		this.body4Sprite = atlas.createSprite("torsoa4");

		// Must be set before createSkeleton, because circle, square and joint all create their
		// bodies and joints in this world.
		this.world = world;

		// A rotated figure ignores the argument and keeps the default 0.6; only upright figures
		// take the caller's scale.
		if (!initialRotate) {
			this.multiplier = multiplier;

		}

		createSkeleton(x, y);
	}

	/**
	 * Delegates with initialRotate true, so the figure starts on its side at multiplier 0.6.
	 */
	public SplashBoss(float x, float y, TextureAtlas atlas, World world, String bossHeadName) {
		this(x, y, atlas, world, bossHeadName, true);
	}

	public SplashBoss(float x, float y, TextureAtlas atlas, World world, String bossHeadName, boolean initialRotate) {
		// A null name falls back to the "bosshead2" region, but bossHeadName is still stored as
		// null. The multiplier of 1 passed here only applies when initialRotate is false.
		this(x, y, atlas, world, bossHeadName != null ? atlas.createSprite(bossHeadName) : atlas.createSprite("bosshead2"), initialRotate, 1);
		this.bossHeadName = bossHeadName;
	}

	/**
	 * Draws legs, then torso, then arms, and the head last, so the head covers the parts below it.
	 * Each sprite is centred on its body's world centre times 64 and rotated by the body angle in
	 * degrees. The rotation pivots on the sprite centre because createSkeleton sets each origin to
	 * the centre.
	 */
	public void draw(SpriteBatch batch) {
		if (!drawHeadSprite) {
			return;
		}

		if (this.leg1Sprite != null) {
			this.leg1Sprite.setPosition(64f * this.leg1.getWorldCenter().x - this.leg1Sprite.getWidth() / 2, 64f * this.leg1.getWorldCenter().y - this.leg1Sprite.getHeight() / 2);
			this.leg1Sprite.setRotation((float) Math.toDegrees(this.leg1.getAngle()));
			this.leg1Sprite.draw(batch);
		}

		if (this.leg2Sprite != null) {
			this.leg2Sprite.setPosition(64f * this.leg2.getWorldCenter().x - this.leg2Sprite.getWidth() / 2, 64f * this.leg2.getWorldCenter().y - this.leg2Sprite.getHeight() / 2);
			this.leg2Sprite.setRotation((float) Math.toDegrees(this.leg2.getAngle()));
			this.leg2Sprite.draw(batch);
		}

		if (this.leg3Sprite != null) {
			this.leg3Sprite.setPosition(64f * this.leg3.getWorldCenter().x - this.leg3Sprite.getWidth() / 2, 64f * this.leg3.getWorldCenter().y - this.leg3Sprite.getHeight() / 2);
			this.leg3Sprite.setRotation((float) Math.toDegrees(this.leg3.getAngle()));
			this.leg3Sprite.draw(batch);
		}

		if (this.leg4Sprite != null) {
			this.leg4Sprite.setPosition(64f * this.leg4.getWorldCenter().x - this.leg4Sprite.getWidth() / 2, 64f * this.leg4.getWorldCenter().y - this.leg4Sprite.getHeight() / 2);
			this.leg4Sprite.setRotation((float) Math.toDegrees(this.leg4.getAngle()));
			this.leg4Sprite.draw(batch);
		}

		if (this.body1Sprite != null) {
			this.body1Sprite.setPosition(64f * this.body1.getWorldCenter().x - this.body1Sprite.getWidth() / 2, 64f * this.body1.getWorldCenter().y - this.body1Sprite.getHeight() / 2);
			this.body1Sprite.setRotation((float) Math.toDegrees(this.body1.getAngle()));
			this.body1Sprite.draw(batch);
		}

		if (this.body2Sprite != null) {
			this.body2Sprite.setPosition(64f * this.body2.getWorldCenter().x - this.body2Sprite.getWidth() / 2, 64f * this.body2.getWorldCenter().y - this.body2Sprite.getHeight() / 2);
			this.body2Sprite.setRotation((float) Math.toDegrees(this.body2.getAngle()));
			this.body2Sprite.draw(batch);
		}

		if (this.body3Sprite != null) {
			this.body3Sprite.setPosition(64f * this.body3.getWorldCenter().x - this.body3Sprite.getWidth() / 2, 64f * this.body3.getWorldCenter().y - this.body3Sprite.getHeight() / 2);
			this.body3Sprite.setRotation((float) Math.toDegrees(this.body3.getAngle()));
			this.body3Sprite.draw(batch);
		}

		if (this.body4Sprite != null) {
			this.body4Sprite.setPosition(64f * this.body4.getWorldCenter().x - this.body4Sprite.getWidth() / 2, 64f * this.body4.getWorldCenter().y - this.body4Sprite.getHeight() / 2);
			this.body4Sprite.setRotation((float) Math.toDegrees(this.body4.getAngle()));
			this.body4Sprite.draw(batch);
		}

		if (this.arm1Sprite != null) {
			this.arm1Sprite.setPosition(64f * this.arm1.getWorldCenter().x - this.arm1Sprite.getWidth() / 2, 64f * this.arm1.getWorldCenter().y - this.arm1Sprite.getHeight() / 2);
			this.arm1Sprite.setRotation((float) Math.toDegrees(this.arm1.getAngle()));
			this.arm1Sprite.draw(batch);
		}

		if (this.arm2Sprite != null) {
			this.arm2Sprite.setPosition(64f * this.arm2.getWorldCenter().x - this.arm2Sprite.getWidth() / 2, 64f * this.arm2.getWorldCenter().y - this.arm2Sprite.getHeight() / 2);
			this.arm2Sprite.setRotation((float) Math.toDegrees(this.arm2.getAngle()));
			this.arm2Sprite.draw(batch);
		}

		if (this.arm3Sprite != null) {
			this.arm3Sprite.setPosition(64f * this.arm3.getWorldCenter().x - this.arm3Sprite.getWidth() / 2, 64f * this.arm3.getWorldCenter().y - this.arm3Sprite.getHeight() / 2);
			this.arm3Sprite.setRotation((float) Math.toDegrees(this.arm3.getAngle()));
			this.arm3Sprite.draw(batch);
		}

		if (this.arm4Sprite != null) {
			this.arm4Sprite.setPosition(64f * this.arm4.getWorldCenter().x - this.arm4Sprite.getWidth() / 2, 64f * this.arm4.getWorldCenter().y - this.arm4Sprite.getHeight() / 2);
			this.arm4Sprite.setRotation((float) Math.toDegrees(this.arm4.getAngle()));
			this.arm4Sprite.draw(batch);
		}

		if (headSprite != null && drawHeadSprite) {
			headSprite.setPosition(64f * head.getWorldCenter().x - headSprite.getWidth() / 2, 64f * head.getWorldCenter().y - headSprite.getHeight() / 2);
			headSprite.setRotation((float) Math.toDegrees(head.getAngle()));
			headSprite.draw(batch);
		}

	}
	
	/**
	 * Tints all thirteen sprites with fadeColor (gray); setNormalSpriteColor undoes it with white.
	 */
	public void setFadeSpriteColor() {
	
		arm1Sprite.setColor(fadeColor);
		arm2Sprite.setColor(fadeColor);
		arm3Sprite.setColor(fadeColor);
		arm4Sprite.setColor(fadeColor);	
		leg1Sprite.setColor(fadeColor);
		leg2Sprite.setColor(fadeColor);
		leg3Sprite.setColor(fadeColor);
		leg4Sprite.setColor(fadeColor);
		body1Sprite.setColor(fadeColor);
		body2Sprite.setColor(fadeColor);
		body3Sprite.setColor(fadeColor);
		body4Sprite.setColor(fadeColor);
		headSprite.setColor(fadeColor);

	}

	public void setNormalSpriteColor() {
	
		arm1Sprite.setColor(normalColor);
		arm2Sprite.setColor(normalColor);
		arm3Sprite.setColor(normalColor);
		arm4Sprite.setColor(normalColor);	
		leg1Sprite.setColor(normalColor);
		leg2Sprite.setColor(normalColor);
		leg3Sprite.setColor(normalColor);
		leg4Sprite.setColor(normalColor);
		body1Sprite.setColor(normalColor);
		body2Sprite.setColor(normalColor);
		body3Sprite.setColor(normalColor);
		body4Sprite.setColor(normalColor);
		headSprite.setColor(normalColor);

	}

	private void createSkeleton(float x, float y) {

		// Worked sizes: at multiplier 1, scaler is 50, mediumSize is 0.6, torsoSize is 0.18 and
		// headSize is 0.3. At the default 0.6, scaler is about 83.3, mediumSize is 0.36, torsoSize
		// is 0.108 and headSize is 0.18.
		float scaler = 50 / multiplier;
		float mediumSize = 30 / scaler;
		float torsoSize = 9 / scaler;
		float headSize = 15 / scaler;

		float density;
		float friction;
		float restitution;

		// Pixels to world units at 64 pixels per unit, the inverse of the factor draw uses.
		Vector2 center = new Vector2(x / 64f, y / 64f);

		basic_x = center.x;
		basic_y = center.y;

		// ################DEFINE BODY DIMENSIONS AND POSITIONS FROM END POINTS
		// AND ADJUST IF NEEDED TO FIT SHAPE OF BODY###################

		headRadius = headSize;
		// The head density is fixed at 1. The other parts use density, which is 1.8 / multiplier:
		// 3.0 at multiplier 0.6, 1.8 at multiplier 1.
		head = circle(1, 0.4f, 0.3f, basic_x, basic_y, headSize, 65535f);
		// The head sprite's longer side is made equal to 128 * mediumSize pixels while its aspect
		// ratio is kept. At multiplier 1 that side is 76.8 px; a sprite twice as wide as tall
		// becomes 76.8 x 38.4.
		if (headSprite != null) {
			float aspectRatio = headSprite.getWidth() / headSprite.getHeight();

			float spriteHeight = 64f * mediumSize * 2;
			float spriteWidth = spriteHeight * aspectRatio;
			if (aspectRatio > 1) {
				spriteHeight = spriteHeight / aspectRatio;
				spriteWidth = spriteHeight * aspectRatio;
			}

			headSprite.setSize(spriteWidth, spriteHeight);
			headSprite.setOriginCenter();
		}
		
		density = (1f / multiplier) * 1.8f;
		friction = 0.7f;
		restitution = 0f;

		// Torso boxes have half-extents 2*torsoSize by torsoSize and sit 14/scaler apart. At
		// scaler 50 that spacing is 0.28 while each box is 0.36 tall, so neighbours overlap
		// slightly.
		body1 = square(density, friction, restitution, basic_x, basic_y - 26f / scaler, torsoSize * 2, torsoSize, 65535f, true);
		body2 = square(density, friction, restitution, basic_x, basic_y - 40f / scaler, torsoSize * 2, torsoSize, 65535f, true);
		body3 = square(density, friction, restitution, basic_x, basic_y - 54f / scaler, torsoSize * 2, torsoSize, 65535f, true);
		body4 = square(density, friction, restitution, basic_x, basic_y - 68f / scaler, torsoSize * 2, torsoSize, 65535f, true);

		if (body1Sprite != null) {
			// Sprite sizes are set in pixels apart from the physics boxes, but both scale linearly
			// with multiplier.
			body1Sprite.setSize(2.4f * 32f * multiplier, 0.84f * 32f * multiplier);
			body1Sprite.setOriginCenter();
		}
		if (body2Sprite != null) {
			body2Sprite.setSize(2.4f * 32f * multiplier, 0.84f * 32f * multiplier);
			body2Sprite.setOriginCenter();
		}
		if (body3Sprite != null) {
			body3Sprite.setSize(2.4f * 32f * multiplier, 0.84f * 32f * multiplier);
			body3Sprite.setOriginCenter();
		}
		if (body4Sprite != null) {
			body4Sprite.setSize(2.4f * 32f * multiplier, 0.84f * 32f * multiplier);
			body4Sprite.setOriginCenter();
		}

		// Arm segments sit 25/scaler either side of centre, with half-extents 0.25 and 0.6 of
		// mediumSize. They use restitution 0.2, whereas the torso uses 0.
		arm1 = square(density, friction, 0.2f, basic_x - 25f / scaler, basic_y - 30f / scaler, mediumSize * 0.25f, mediumSize * 0.6f, 65535f, true);
		if (arm1Sprite != null) {
			arm1Sprite.setSize(0.7f * 32f * multiplier, 1.2f * 32f * multiplier);
			arm1Sprite.setOriginCenter();
		}
		arm2 = square(density, friction, 0.2f, basic_x - 25f / scaler, basic_y - 60f / scaler, mediumSize * 0.25f, mediumSize * 0.6f, 65535f, true);
		if (arm2Sprite != null) {
			arm2Sprite.setSize(0.9f * 32f * multiplier, 1.6f * 32f * multiplier);
			arm2Sprite.setOriginCenter();
		}
		arm3 = square(density, friction, 0.2f, basic_x + 25f / scaler, basic_y - 30f / scaler, mediumSize * 0.25f, mediumSize * 0.6f, 65535f, true);
		if (arm3Sprite != null) {
			arm3Sprite.setSize(0.7f * 32f * multiplier, 1.2f * 32f * multiplier);
			arm3Sprite.setOriginCenter();
		}
		arm4 = square(density, friction, 0.2f, basic_x + 25f * (1f / scaler), basic_y - 60f / scaler, mediumSize * 0.25f, mediumSize * 0.6f, 65535f, true);
		if (arm4Sprite != null) {
			arm4Sprite.setSize(0.9f * 32f * multiplier, 1.6f * 32f * multiplier);
			arm4Sprite.setOriginCenter();
		}

		// Legs sit 10/scaler either side of centre. The upper pair is centred 88/scaler below the
		// spawn point and the lower pair 115/scaler below it.
		leg1 = square(density, friction, 0.2f, basic_x - 10f / scaler, basic_y - 88f / scaler, mediumSize * 0.3f, mediumSize * 0.5f, 65535f, true);
		leg2 = square(density, friction, 0.2f, basic_x - 10f / scaler, basic_y - 115f / scaler, mediumSize * 0.3f, mediumSize * 0.5f, 65535f, true);
		leg3 = square(density, friction, 0.2f, basic_x + 10f / scaler, basic_y - 88f / scaler, mediumSize * 0.3f, mediumSize * 0.5f, 65535f, true);
		leg4 = square(density, friction, 0.2f, basic_x + 10f / scaler, basic_y - 115f / scaler, mediumSize * 0.3f, mediumSize * 0.5f, 65535f, true);

		if (leg1Sprite != null) {
			leg1Sprite.setSize(1.1f * 32f * multiplier, 1.3f * 32f * multiplier);
			leg1Sprite.setOriginCenter();
		}
		if (leg2Sprite != null) {
			leg2Sprite.setSize(0.7f * 32f * multiplier, 1.5f * 32f * multiplier);
			leg2Sprite.setOriginCenter();
		}
		if (leg3Sprite != null) {
			leg3Sprite.setSize(1.1f * 32f * multiplier, 1.3f * 32f * multiplier);
			leg3Sprite.setOriginCenter();
		}
		if (leg4Sprite != null) {
			leg4Sprite.setSize(0.7f * 32f * multiplier, 1.5f * 32f * multiplier);
			leg4Sprite.setOriginCenter();
		}

		// ############## CONNECT JOINTS ##################

		bodyParts.add(head);
		// The order of these adds fixes the indices used by originalDensities and by the loops
		// below.
		bodyParts.add(body1);
		bodyParts.add(body2);
		bodyParts.add(body3);
		bodyParts.add(body4);
		bodyParts.add(arm1);
		bodyParts.add(arm2);
		bodyParts.add(arm3);
		bodyParts.add(arm4);
		bodyParts.add(leg1);
		bodyParts.add(leg2);
		bodyParts.add(leg3);
		bodyParts.add(leg4);

		// Anchors are world points; the limits are in degrees and joint converts them to radians.
		// The neck anchor is at the bottom of the head circle.
		joint(head, body1, -40f, 40f, basic_x, basic_y - headSize);
		joint(body1, body2, -10f, 10f, basic_x, basic_y - mediumSize);
		joint(body2, body3, -10f, 10f, basic_x, basic_y - 45f / scaler);
		joint(body3, body4, -10f, 10f, basic_x, basic_y - 60f / scaler);
		joint(body1, arm1, -85f, 160f, basic_x - 25f / scaler, basic_y - 20f / scaler);
		joint(arm1, arm2, -130f, 10f, basic_x - 25f / scaler, basic_y - 40f / scaler);
		// Here arm3 is the first body, so these limits bound the torso's angle relative to the
		// arm, the reverse of the left arm's joint.
		joint(arm3, body1, -160f, 185f, basic_x + 25f / scaler, basic_y - 20f / scaler);
		joint(arm3, arm4, -10f, 130f, basic_x + 25f / scaler, basic_y - 40f / scaler);

		// Hips sit 8/scaler either side of centre on the lowest torso box; knees sit at 100/scaler
		// below the spawn point.
		joint(body4, leg1, -25f, 40f, basic_x - 8f / scaler, basic_y - 72f / scaler);
		joint(leg1, leg2, -25f, 60f, basic_x - 10f / scaler, basic_y - 100f / scaler);
		joint(body4, leg3, -45f, 25f, basic_x + 8f / scaler, basic_y - 72f / scaler);
		joint(leg3, leg4, -75f, 25f, basic_x + 10f / scaler, basic_y - 100f / scaler);

		// At multiplier 1 this is (115/50 + 0.72 + 0.3) / 2 = 1.66 units below the spawn point.
		bodyCenter = new Vector2(basic_x, basic_y - (115f / scaler + 1.2f * mediumSize + headSize) / 2);
		// Set rotation of all body parts to be horizontal
		Vector2 workingVector2 = body1.getWorldCenter();

		new Vector2(workingVector2).sub(bodyCenter);

		// The same quarter turn that delta.rotate(90) applies below, which takes degrees.
		float newRotation = (float) Math.toRadians(90);

		originalDensities = new float[bodyParts.size];
		
		// Each part's position is turned 90 degrees counter-clockwise around bodyCenter, and every
		// angle is set to 90 degrees. Because all parts turn together, the relative angles the
		// joints measured when they were created stay 0. Example: the head, 1.66 above the pivot
		// at multiplier 1, ends up 1.66 to its left.
		if (initialRotate) {
			for (Body bodyPart : bodyParts) {
				workingVector2 = bodyPart.getWorldCenter();
				Vector2 delta = new Vector2(workingVector2).sub(bodyCenter);
				delta.rotate(90);
				delta.add(bodyCenter);
				bodyPart.setTransform(delta, newRotation);
			}

			// Shifts each part 0.7 units (44.8 px) to the right and drops its density to 0.3.
			// resetMassData makes the new density take effect on the body's mass.
			for (int s = 0; s < bodyParts.size; s++) {
				Body bodyPart = bodyParts.get(s);
				workingVector2 = bodyPart.getWorldCenter();
				bodyPart.setTransform(new Vector2(workingVector2).add(.7f, 0), bodyPart.getAngle());
				originalDensities[s] = bodyPart.getFixtureList().get(0).getDensity();
				bodyPart.getFixtureList().get(0).setDensity(0.3f);

				bodyPart.getFixtureList().get(0).setRestitution(0);
				bodyPart.resetMassData();

			}

		}

		// Every part gets category 32 and mask 17. Since 32 & 17 is 0, parts of this figure never
		// collide with each other, only with fixtures in categories 1 or 16. Inactive bodies take
		// no part in the simulation until activate is called.
		for (int s = 0; s < bodyParts.size; s++) {
			Body bodyPart = bodyParts.get(s);
			Filter filter = bodyPart.getFixtureList().get(0).getFilterData();
			filter.categoryBits = 32;
			filter.maskBits = 17;
			bodyPart.getFixtureList().get(0).setFilterData(filter);
			bodyPart.setActive(false);

		}
		
		if (initialRotate){
			// The force (1, 1) is applied at the centre of mass, so it adds no torque. The angular
			// impulse of ±0.5 picks the spin direction at random.
			body2.applyForce(1, 1, body2.getWorldCenter().x, body2.getWorldCenter().y, true);
			body2.applyAngularImpulse(rand.nextBoolean() ? -.5f : .5f, true);
		}
	}

	/**
	 * Sets density 0.5, gravity scale 0.7 and angular damping 1 on every part, then recomputes
	 * mass. originalDensities is left unchanged.
	 */
	public void makeVeryLight() {
		for (int s = 0; s < bodyParts.size; s++) {
			Body bodyPart = bodyParts.get(s);
			bodyPart.getFixtureList().get(0).setDensity(0.5f);
			bodyPart.getFixtureList().get(0).setRestitution(0);
			bodyPart.setGravityScale(.7f);
			bodyPart.setAngularDamping(1f);
			bodyPart.resetMassData();
		}
		
		
	}

	public void activate() {
		for (Body bodyPart : bodyParts) {
			bodyPart.setActive(true);
		}
	}

	/**
	 * Destroying a body in Box2D also destroys the joints attached to it. Clearing the list
	 * afterwards makes getTotalMass return 0.
	 */
	public void removeBodies() {
		for (Body bodyPart : bodyParts) {
			world.destroyBody(bodyPart);
		}
		bodyParts.clear();
	}

	/**
	 * The fixture's user data is this object, so contact handling can map a touched fixture back
	 * to its figure. The shape is disposed once the fixture has been built from it.
	 */
	private Body circle(float density, float friction, float restitution,
			float x, float y, float radius, float colBits) {
		BodyDef bodyDef = new BodyDef();
		FixtureDef fixtureDef = new FixtureDef();
		CircleShape circle = new CircleShape();

		fixtureDef.density = density;
		fixtureDef.friction = friction;
		fixtureDef.restitution = restitution;
		fixtureDef.shape = circle;

		circle.setRadius(radius);

		bodyDef.type = BodyDef.BodyType.DynamicBody;
		bodyDef.position.set(x, y);

		Body body = world.createBody(bodyDef);
		body.createFixture(fixtureDef).setUserData(this);
		circle.dispose();
		return body;
	}

	/**
	 * The dynamic flag chooses a dynamic or a static body; every call in createSkeleton passes
	 * true.
	 */
	private Body square(float density, float friction, float restitution,
			float x, float y, float halfWidth, float halfHeight, float colBits,
			boolean dynamic) {
		BodyDef bodyDef = new BodyDef();
		FixtureDef fixtureDef = new FixtureDef();
		PolygonShape square = new PolygonShape();

		fixtureDef.density = density;
		fixtureDef.friction = friction;
		fixtureDef.restitution = restitution;

		bodyDef.position.set(x, y);

		square.setAsBox(halfWidth, halfHeight);
		fixtureDef.shape = square;

		if (dynamic) {
			bodyDef.type = BodyDef.BodyType.DynamicBody;
		} else {
			bodyDef.type = BodyDef.BodyType.StaticBody;
		}

		Body body = world.createBody(bodyDef);
		body.createFixture(fixtureDef).setUserData(this);
		square.dispose();

		return body;
	}

	private Joint joint(Body body1, Body body2, float angleLimitMin,
			float angleLimitMax, float x, float y) {
		RevoluteJointDef jointDef = new RevoluteJointDef();
		jointDef.collideConnected = false;
		jointDef.enableLimit = true;
		// 57.2957... is the number of degrees in one radian, so this converts the degree limits to
		// radians.
		jointDef.lowerAngle = (float) (angleLimitMin / 57.29577951308232);
		jointDef.upperAngle = (float) (angleLimitMax / 57.29577951308232);
		// initialize computes the local anchors and reference angle from the bodies' current
		// poses, which is why joints are made before the figure is rotated.
		jointDef.initialize(body1, body2, new Vector2(x, y));
		return world.createJoint(jointDef);

	}

	/**
	 * Clears the part list and drops the world reference; the bodies themselves are not destroyed
	 * here.
	 */
	public void cleanUp() {

		bodyParts.clear();

		world = null;
	}

	public Body getHead() {
		return head;
	}

	public Sprite getHeadSprite() {
		return headSprite;
	}

	/**
	 * Applies the same sizing as createSkeleton: the longer side becomes 128 * mediumSize pixels
	 * at the current multiplier.
	 */
	public void setHeadSprite(Sprite headSprite) {
		this.headSprite = headSprite;
		if (headSprite != null) {
			float scaler = 50 / multiplier;
			float mediumSize = 30 / scaler;

			float aspectRatio = headSprite.getWidth() / headSprite.getHeight();

			float spriteHeight = 64f * mediumSize * 2;
			float spriteWidth = spriteHeight * aspectRatio;
			if (aspectRatio > 1) {
				spriteHeight = spriteHeight / aspectRatio;
				spriteWidth = spriteHeight * aspectRatio;
			}

			headSprite.setSize(spriteWidth, spriteHeight);
			headSprite.setOriginCenter();

		}

	}

	public void dispose() {

	}

	public void setDrawHeadSprite(boolean drawHeadSprite) {
		this.drawHeadSprite  = drawHeadSprite;
	}

	/**
	 * Compares pixel distance from the head centre with the head radius in pixels; at multiplier 1
	 * that radius is 19.2 px. Both z values are forced to 1 so only x and y count, which also
	 * changes the caller's vector.
	 */
	public boolean containsPoint(Vector3 vector3) {
		float x = this.head.getWorldCenter().x * 64f;
		float y = this.head.getWorldCenter().y * 64f;
		headPosition.set(x, y, 1);
		vector3.z = 1;
		return headPosition.dst(vector3) < this.headRadius * 64f;
	}

	public String getBossHeadName() {
		return this.bossHeadName;
	}

	public void setBossHeadName(String bossHeadName) {
		this.bossHeadName = bossHeadName;
	}

	/**
	 * Sums the mass of each body still in bodyParts, so it returns 0 after removeBodies or
	 * cleanUp.
	 */
	public float getTotalMass() {
		float totalMass = 0f;
		for (int i = 0; i < this.bodyParts.size; ++i) {
			Body body = this.bodyParts.get(i);
			totalMass += body.getMass();
		}
		return totalMass;
	}

}
