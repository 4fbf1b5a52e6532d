/*
 * Builds a ragdoll of thirteen Box2D bodies joined by limited revolute joints. It draws each body
 * with a sprite that can swap to a skeleton, and plays blood and flesh particle effects chosen by
 * the game's violence level. A boss either stands at a given point or lies sideways on an
 * employee, pinned there by a carry joint. touchDown, touchDrag and toss(Vector2) turn a drag into
 * a mouse joint and then a clamped force. collision, reactToHit and impale break joints, turn
 * parts to bone or weld the boss, posting world changes through Gdx.app.postRunnable, while update
 * runs the timers, effects and removal checks each frame.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.MassData;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.DistanceJointDef;
import com.badlogic.gdx.physics.box2d.joints.MouseJoint;
import com.badlogic.gdx.physics.box2d.joints.MouseJointDef;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJoint;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;
import com.badlogic.gdx.physics.box2d.joints.RopeJointDef;
import com.badlogic.gdx.physics.box2d.joints.WeldJointDef;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.OrderedMap;

import java.util.Iterator;
import java.util.Random;

public class Boss {

	/**
	 * Counts down to removal once the boss is both tossed and collided; update removes the bodies
	 * when its tick reports a trigger. Spurts and hits call start on it again, and
	 * setDisappearTimerTimeout changes its 5000 setting.
	 */
	DeltaTimer disappearTimer = new DeltaTimer(5000);
	/**
	 * Paces the decay after impalement: each trigger turns one more queued part into a skeleton.
	 * It is only started when flesh effects are on.
	 */
	DeltaTimer impaleTimer = new DeltaTimer(1000);
	/**
	 * Started on toss; once it triggers after a collision has been recorded, update sets every
	 * part's collision mask to 0x0073.
	 */
	DeltaTimer categoryTimer = new DeltaTimer(1000);

	/**
	 * Particle effect with a latched completion flag. It begins as complete, so an effect that was
	 * never started is skipped by update and draw; start or reset clear the flag, and it sets
	 * again when the library reports the effect finished. fleshEffect marks the effects that play
	 * when a part turns to bone: they ignore start angles and are drawn above the sprites.
	 */
	static class ParticleEffectComplete extends ParticleEffect {

		boolean complete = true;
		boolean fleshEffect = false;

		@Override
		public void start() {
			super.start();
			complete = false;
		}

		@Override
		public void reset() {
			super.reset();
			complete = false;
		}

		@Override
		public boolean isComplete() {
			boolean isComplete = super.isComplete();

			// Latch: once the library reports completion, the flag stays true until the next start
			// or reset.
			if (!complete && isComplete) {
				complete = true;
			}

			return complete;
		}

		public void setStartAngle(float angle) {
			// Flesh effects keep the angles from their effect file.
			if (fleshEffect)
				return;
			
			for (ParticleEmitter emitter : getEmitters()) {
				ParticleEmitter.ScaledNumericValue angleValue = emitter.getAngle();
				// Sets each emitter's high angle range from angle down to angle minus 40; for
				// example, angle 130 gives 130 to 90.
				angleValue.setHighMin(angle);
				angleValue.setHighMax(angle-40);
			}
		}

		public void setFleshEffect(boolean fleshEffect) {
			this.fleshEffect = fleshEffect;
		}

		public boolean isFleshEffect() {
			return fleshEffect;
		}

	}

	/**
	 * All thirteen bodies in creation order: head, body1 to body4, arm1 to arm4, leg1 to leg4.
	 * originalDensities uses the same indices, and removeBodies empties this list.
	 */
	Array<Body> bodyParts = new Array<Body>();

	/**
	 * Tracks which sprite one body part shows: the cloth sprite until hits switch it to the
	 * skeleton sprite, which exists only when flesh effects are on. draw positions and rotates
	 * whichever sprite is current, so a switch changes the drawn image on the next frame.
	 */
	class SpriteState {
		Sprite currentSprite;
		Sprite skelSprite;
		int hitCount = 0;
		ParticleEffectComplete fleshEffect;

		public SpriteState(Sprite currentSprite, Sprite skelSprite) {
			this.currentSprite = currentSprite;
			this.skelSprite = skelSprite;

			// Skeleton sprites are sized from the current sprite, so they must be built after
			// createSkeleton has sized the cloth sprites. The skull gets 70 percent and other
			// bones 120 percent; a 46.08 by 16.128 torso gives a 55.296 by 19.3536 bone.
			if (skelSprite != null) {
				// Identity check against the outer headSkel, which initializeBodySprites has
				// already loaded when this runs.
				if (skelSprite == headSkel) {
					this.skelSprite.setSize(currentSprite.getWidth() * .7f, currentSprite.getHeight() * .7f);
				} else {
					this.skelSprite.setSize(currentSprite.getWidth() * 1.2f, currentSprite.getHeight() * 1.2f);
				}
				// The setRotation call in draw turns the sprite about this centered origin.
				this.skelSprite.setOriginCenter();
			}
		}

		public void setFleshEffect(ParticleEffectComplete fleshEffect) {
			this.fleshEffect = fleshEffect;
		}

		public ParticleEffectComplete getFleshEffect() {
			return fleshEffect;
		}

		/**
		 * Switches at once and sets hitCount past the threshold, so later setSkelState calls
		 * change nothing. Without a skeleton sprite it returns without change.
		 */
		public void setSkelStateImmediate() {
			if (skelSprite == null)
				return;

			hitCount = 3;
			currentSprite = skelSprite;
		}

		public void setSkelState() {
			if (skelSprite == null)
				return;

			// The first two calls raise hitCount from 0 to 2 and the third switches to the
			// skeleton, so a part survives two qualifying impacts.
			if (hitCount < 2) {
				hitCount += 1;
			} else {
				currentSprite = skelSprite;
			}
		}

		public float getWidth() {
			return currentSprite.getWidth();
		}

		public float getHeight() {
			return currentSprite.getHeight();
		}

		public void setPosition(float x, float y) {
			currentSprite.setPosition(x, y);
		}

		public void setRotation(float degrees) {
			currentSprite.setRotation(degrees);
		}

		public void draw(Batch batch) {
			currentSprite.draw(batch);
		}

		/**
		 * Without a skeleton sprite this stays false while a current sprite exists, so callers
		 * keep treating the part as flesh.
		 */
		public boolean isSkelState() {
			return currentSprite == skelSprite;
		}
	}

	/**
	 * Maps each body to its SpriteState in insertion order: legs, torso, arms, head. draw follows
	 * that order, so the head is drawn last, and reactToHit converts flesh parts in that order.
	 */
	private OrderedMap<Body, SpriteState> bodyPartToSprite;

	Employee employee;

	/**
	 * Mouse joint target in world units. touchDrag updates each axis only while the pull stays
	 * under 60.
	 */
	private Vector2 currentMouse = new Vector2();

	/**
	 * Scales every toss force and both force limits alike.
	 */
	final float multiplier = 0.6f;
	private float basic_x;
	private float basic_y;
	/**
	 * Set by setInAbyss; while it is true, leaving the box no longer removes a tossed boss.
	 */
	private boolean inAbyss = false;
	/**
	 * Pivot used to lay an attached boss on its side.
	 */
	private Vector2 bodyCenter;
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
	/**
	 * headJoint and the four limb joints are set to null as soon as they are destroyed, so
	 * testForBreakJoint and destroyJoint skip them afterwards.
	 */
	private Joint headJoint;
	/**
	 * Locks body2 to the employee while the boss is carried; drop, touchDown or the posted toss
	 * runnable destroy it.
	 */
	private RevoluteJoint carryJoint;
	/**
	 * Joint handed in through setHangingJoint; destroyHangingJoint removes it when a hanging boss
	 * is released.
	 */
	private Joint hangingJoint;

	private Joint leftArmJoint;
	private Joint rightArmJoint;
	private Joint leftLegJoint;
	private Joint rightLegJoint;

	World world;
	/**
	 * Together with tossed, this lets update run the category and disappear timers.
	 */
	private boolean collided = false;
	private boolean tossed = false;
	/**
	 * Set once the bodies are gone or cleanUp ran; update then returns at once and
	 * testForBreakJoint stops touching joints.
	 */
	private boolean goodAndDead = false;
	private Random rand = new Random();
	private MouseJoint mouseJoint;
	/**
	 * Shuffled copy of bodyParts, consumed one part per impaleTimer trigger, with decayIndex as
	 * the next position.
	 */
	Array<Body> partsToDecay = new Array<Body>();
	int decayIndex;
	/**
	 * Squared reaction-force limits: 90000 is 300 squared for the neck, and the limb limit is 170
	 * squared, 28900.
	 */
	private float maxHeadJointForceSq = 90000;

	private float maxOtherJointForceSq = 170f * 170f;

	/**
	 * Reused scratch vector for drawTargetTrajectory.
	 */
	Vector2 drawDelta = new Vector2();

	/**
	 * Outcome flags read through the getters below; the code only ever sets them to true.
	 */
	boolean fellIntoAbyss = false;
	boolean dismembered = false;
	boolean decapitated = false;
	boolean oblitherated = false;
	boolean buildingBlockHit = false;
	boolean npcBossHit = false;

	/**
	 * The getters return both vectors by reference, so callers see later updates.
	 */
	Vector2 touchDownLocation = new Vector2();
	Vector2 spriteTouchPosition = new Vector2();

	// overall character balance
	private boolean highDensity = false;
	/**
	 * highDensity multiplies body density by 7, and the toss force and its limits by 5.
	 */
	private float highDensityMultiplier = 7f;
	private float tossMultiplier = 5f;
	/**
	 * Densities that toss restores, indexed like bodyParts. createSkeleton fills them from the
	 * fixtures only for a boss attached to an employee, and setHighDensity overwrites them.
	 */
	float[] originalDensities;

	/**
	 * Per-body short blood spurt. When a part becomes a skeleton, its entry is replaced by that
	 * part's flesh effect, and update drops the entry once the flesh effect finishes, so the flesh
	 * effect plays once.
	 */
	private ObjectMap<Body, ParticleEffectComplete> bodyToBloodSpurt = new ObjectMap<Body, ParticleEffectComplete>();
	protected Sound squishSound;
	protected Sound squishSound2;
	private boolean showBloodSpurt = false;
	private boolean showFleshSpurt = false;

	/**
	 * Tints used by setFadeSpriteColor and setNormalSpriteColor.
	 */
	Color fadeColor = Color.GRAY;
	Color normalColor = Color.WHITE;
	/**
	 * Set synchronously by impale, so a second impale call is ignored before the posted runnable
	 * runs.
	 */
	boolean impaled = false;

	protected Joint impaleJoint;
	protected Joint impaleJoint2;

	private Sprite uLeftArmCloth;
	private Sprite uLeftArmSkel;
	private Sprite uLeftArmSprite;

	private Sprite lLeftArm2Cloth;
	private Sprite lLeftArm2Skel;
	private Sprite lLeftArm2Sprite;

	private Sprite uRightArmCloth;
	private Sprite uRightArmSkel;
	private Sprite uRightArmSprite;

	private Sprite lRightArmCloth;
	private Sprite lRightArmSkel;
	private Sprite lRightArmSprite;

	private Sprite uLeftLegCloth;
	private Sprite uLeftLegSkel;
	private Sprite uLeftLegSprite;

	private Sprite lLeftLegCloth;
	private Sprite lLeftLegSkel;
	private Sprite lLeftLegSprite;

	private Sprite uRightLegCloth;
	private Sprite uRightLegSkel;
	private Sprite uRightLegSprite;

	private Sprite lRightLegCloth;
	private Sprite lRightLegSkel;
	private Sprite lRightLegSprite;

	private Sprite body1Cloth;
	private Sprite body1Skel;
	private Sprite body1Sprite;

	private Sprite body2Cloth;
	private Sprite body2Skel;
	private Sprite body2Sprite;

	private Sprite body3Cloth;
	private Sprite body3Skel;
	private Sprite body3Sprite;

	private Sprite body4Cloth;
	private Sprite body4Skel;
	private Sprite body4Sprite;

	/**
	 * Bodies whose finished flesh effects update removes after its loop, so the map is not changed
	 * while it is being walked.
	 */
	private Array<Body> removalList = new Array<Body>();

	/**
	 * Drag anchor in drawing units. It is non-null only between touchDown and toss(Vector2), and
	 * it gates both the trajectory drawing and the drag toss.
	 */
	private Vector2 unProjectedTouchDown;

	private Sprite headSkel;
	
	private GameScreen gameScreen;

	private BossHanger bossHanger;

	private Array<Joint> allJoints = new Array<Joint>();

	private TextureAtlas atlas;

	private Sprite headSprite;

	/**
	 * spurtEffect is the neck spurt in use, picked at random from these two loaded variants.
	 */
	private ParticleEffectComplete spurtEffect1;

	private ParticleEffectComplete spurtEffect2;
	
	private ParticleEffectComplete spurtEffect;
	
	/**
	 * Creates a free-standing boss with its head at (basicX, basicY) in world units and no
	 * employee. Sprites load first because createSkeleton sizes them. Bodies must exist before the
	 * blood spurts and the SpriteState map are keyed by them. Each SpriteState comes after
	 * createSkeleton, so skeleton sizes follow the cloth sizes.
	 */
	public Boss(TextureAtlas atlas, World world, float basicX, float basicY,
			Sprite headSprite, boolean highDensity, GameScreen gameScreen) {
		this.gameScreen = gameScreen;
		this.highDensity = highDensity;
		this.atlas = atlas;
		
		// MILD shows no effects, BLOODY blood spurts only, SLAUGHTER both blood and flesh; with no
		// gameScreen, both stay off.
		if (gameScreen != null) {
			switch (gameScreen.getTossBossGame().getViolenceLevel()) {
			case MILD:
				showBloodSpurt = false;
				showFleshSpurt = false;
				break;
			case BLOODY:
				showBloodSpurt = true;
				showFleshSpurt = false;
				break;
			case SLAUGHTER:
				showFleshSpurt = true;
				showBloodSpurt = true;
				break;
			}
		}
		if (showBloodSpurt) {
			spurtEffect1 = new ParticleEffectComplete();
			spurtEffect1.load(Gdx.files.internal("spurt2.p"), atlas);
			
			spurtEffect2 = new ParticleEffectComplete();
			spurtEffect2.load(Gdx.files.internal("spurt3.p"), atlas);
			
			spurtEffect = spurtEffect1;
		}
		initializeBodySprites();

		// Assigned before createSkeleton, which fits this sprite to the head size.
		this.headSprite = headSprite;

		this.world = world;
		createSkeleton(basicX, basicY);
		if (showBloodSpurt) {
			initializeBloodSpurts();
		}

		bodyPartToSprite = new OrderedMap<Body, SpriteState>();
		bodyPartToSprite.put(leg1, new SpriteState(uLeftLegCloth, uLeftLegSkel));
		bodyPartToSprite.put(leg2, new SpriteState(lLeftLegCloth, lLeftLegSkel));
		bodyPartToSprite.put(leg3, new SpriteState(uRightLegCloth, uRightLegSkel));
		bodyPartToSprite.put(leg4, new SpriteState(lRightLegCloth, lRightLegSkel));

		bodyPartToSprite.put(body1, new SpriteState(body1Cloth, body1Skel));
		bodyPartToSprite.put(body2, new SpriteState(body2Cloth, body2Skel));
		bodyPartToSprite.put(body3, new SpriteState(body3Cloth, body3Skel));
		bodyPartToSprite.put(body4, new SpriteState(body4Cloth, body4Skel));

		bodyPartToSprite.put(arm1, new SpriteState(uLeftArmCloth, uLeftArmSkel));
		bodyPartToSprite.put(arm2, new SpriteState(lLeftArm2Cloth, lLeftArm2Skel));
		bodyPartToSprite.put(arm3, new SpriteState(uRightArmCloth, uRightArmSkel));
		bodyPartToSprite.put(arm4, new SpriteState(lRightArmCloth, lRightArmSkel));

		bodyPartToSprite.put(head, new SpriteState(headSprite, headSkel));

		// Each part gets its own flesh effect instance, all loaded from the same file.
		if (showFleshSpurt) {
			for (SpriteState spriteState : bodyPartToSprite.values()) {
				ParticleEffectComplete particleEffectComplete = new ParticleEffectComplete();
				particleEffectComplete.load(Gdx.files.internal("bodypartspurt1.p"), atlas);
				particleEffectComplete.setFleshEffect(true);
				
				spriteState.setFleshEffect(particleEffectComplete);
			}
		}
	}

	/**
	 * Creates a boss carried by employee. createSkeleton reads the employee's body to place the
	 * boss across it and pin it with the carry joint. The employee is told about the boss last,
	 * once bodies and sprites exist.
	 */
	public Boss(TextureAtlas atlas, World world, Employee employee,
			Sprite headSprite, boolean highDensity, GameScreen gameScreen) {
		this.gameScreen = gameScreen;
		this.highDensity = highDensity;
		this.atlas = atlas;
		
		if (gameScreen != null) {
			switch (gameScreen.getTossBossGame().getViolenceLevel()) {
			case MILD:
				showBloodSpurt = false;
				showFleshSpurt = false;
				break;
			case BLOODY:
				showBloodSpurt = true;
				showFleshSpurt = false;
				break;
			case SLAUGHTER:
				showFleshSpurt = true;
				showBloodSpurt = true;
				break;
			}
		}
		if (showBloodSpurt) {
			spurtEffect1 = new ParticleEffectComplete();
			spurtEffect1.load(Gdx.files.internal("spurt2.p"), atlas);
			
			spurtEffect2 = new ParticleEffectComplete();
			spurtEffect2.load(Gdx.files.internal("spurt3.p"), atlas);
			
			spurtEffect = spurtEffect1;
		}
		initializeBodySprites();

		this.headSprite = headSprite;

		this.world = world;
		// Must be set before createSkeleton(), which branches on employee being non-null.
		this.employee = employee;
		createSkeleton();
		if (showBloodSpurt) {
			initializeBloodSpurts();
		}

		bodyPartToSprite = new OrderedMap<Body, SpriteState>();
		bodyPartToSprite.put(leg1, new SpriteState(uLeftLegCloth, uLeftLegSkel));
		bodyPartToSprite.put(leg2, new SpriteState(lLeftLegCloth, lLeftLegSkel));
		bodyPartToSprite.put(leg3, new SpriteState(uRightLegCloth, uRightLegSkel));
		bodyPartToSprite.put(leg4, new SpriteState(lRightLegCloth, lRightLegSkel));

		bodyPartToSprite.put(body1, new SpriteState(body1Cloth, body1Skel));
		bodyPartToSprite.put(body2, new SpriteState(body2Cloth, body2Skel));
		bodyPartToSprite.put(body3, new SpriteState(body3Cloth, body3Skel));
		bodyPartToSprite.put(body4, new SpriteState(body4Cloth, body4Skel));

		bodyPartToSprite.put(arm1, new SpriteState(uLeftArmCloth, uLeftArmSkel));
		bodyPartToSprite.put(arm2, new SpriteState(lLeftArm2Cloth, lLeftArm2Skel));
		bodyPartToSprite.put(arm3, new SpriteState(uRightArmCloth, uRightArmSkel));
		bodyPartToSprite.put(arm4, new SpriteState(lRightArmCloth, lRightArmSkel));

		bodyPartToSprite.put(head, new SpriteState(headSprite, headSkel));
		
		if (showFleshSpurt) {
			Iterator<SpriteState> spriteIt = bodyPartToSprite.values().iterator();
			while (spriteIt.hasNext()) {
				SpriteState spriteState = spriteIt.next();

				ParticleEffectComplete particleEffectComplete = new ParticleEffectComplete();
				particleEffectComplete.load(Gdx.files.internal("bodypartspurt1.p"), atlas);
				particleEffectComplete.setFleshEffect(true);

				spriteState.setFleshEffect(particleEffectComplete);
			}
		}

		
		employee.setBoss(this);
	}

	/**
	 * Loads the cloth sprites always, and the skeleton sprites only when flesh effects are on;
	 * otherwise the skeleton fields stay null and SpriteState never switches. The *Sprite fields
	 * point at the same cloth objects, so sizing or tinting them changes the cloth sprites.
	 */
	private void initializeBodySprites() {
		if (showFleshSpurt) {
			uLeftArmSkel = atlas.createSprite("uleftarmskel");
			lLeftArm2Skel = atlas.createSprite("lleftarmskel");
			uRightArmSkel = atlas.createSprite("urightarmskel");
			lRightArmSkel = atlas.createSprite("lrightarmskel");
			uLeftLegSkel = atlas.createSprite("uleftlegskel");
			lLeftLegSkel = atlas.createSprite("lleftlegskel");
			uRightLegSkel = atlas.createSprite("urightlegskel");
			lRightLegSkel = atlas.createSprite("lrightlegskel");
	
			body1Skel = atlas.createSprite("torsoa1skel");
			body2Skel = atlas.createSprite("torsoa2skel");
			body3Skel = atlas.createSprite("torsoa3skel");
			body4Skel = atlas.createSprite("torsoa4skel");
	
			headSkel = atlas.createSprite("skull");
		}
		
		uLeftArmCloth = atlas.createSprite("upperleftarm1");
		lLeftArm2Cloth = atlas.createSprite("lowerleftarm1");
		uRightArmCloth = atlas.createSprite("upperrightarm1");
		lRightArmCloth = atlas.createSprite("lowerrightarm1");
		uLeftLegCloth = atlas.createSprite("upperleftleg1");
		lLeftLegCloth = atlas.createSprite("lowerleftleg1");
		uRightLegCloth = atlas.createSprite("upperrightleg1");
		lRightLegCloth = atlas.createSprite("lowerrightleg1");

		body1Cloth = atlas.createSprite("torsoa1");
		body2Cloth = atlas.createSprite("torsoa2");
		body3Cloth = atlas.createSprite("torsoa3");
		body4Cloth = atlas.createSprite("torsoa4");

		uLeftArmSprite = uLeftArmCloth;
		lLeftArm2Sprite = lLeftArm2Cloth;
		uRightArmSprite = uRightArmCloth;
		lRightArmSprite = lRightArmCloth;
		uLeftLegSprite = uLeftLegCloth;
		lLeftLegSprite = lLeftLegCloth;
		uRightLegSprite = uRightLegCloth;
		lRightLegSprite = lRightLegCloth;

		body1Sprite = body1Cloth;
		body2Sprite = body2Cloth;
		body3Sprite = body3Cloth;
		body4Sprite = body4Cloth;
	}

	/**
	 * Gives each body its own short spurt. It must run after createSkeleton, because bodyParts is
	 * empty before that.
	 */
	private void initializeBloodSpurts() {
		for (Body body : bodyParts) {
			ParticleEffectComplete particleEffectComplete = new ParticleEffectComplete();
			particleEffectComplete.load(Gdx.files.internal("shortspurt1.p"), atlas);

			bodyToBloodSpurt.put(body, particleEffectComplete);
		}
	}

	/**
	 * Joins the two body centers with a rigid distance joint (frequency 0) whose length is the
	 * employee's body height, so employee must be set.
	 */
	private void createDistanceJoint(Body A, Body B) {
		DistanceJointDef djd = new DistanceJointDef();
		djd.bodyA = A;
		djd.bodyB = B;
		djd.collideConnected = true;
		djd.localAnchorA.set(A.getLocalCenter());
		djd.localAnchorB.set(B.getLocalCenter());
		djd.frequencyHz = 0;
		djd.length = employee.getBodyHeight();
		world.createJoint(djd);
	}

	private void createRevoluteJoint(Body A, Body B) {
		RevoluteJointDef rjd = new RevoluteJointDef();
		rjd.bodyA = A;
		rjd.bodyB = B;
		rjd.collideConnected = true;
		rjd.initialize(A, B, employee.getBody().getWorldCenter().add(0, employee.getBodyHeight()));
	}

	private void createRopeJoint(Body A, Body B) {
		RopeJointDef ropeJointDef = new RopeJointDef();
		ropeJointDef.bodyA = A;
		ropeJointDef.bodyB = B;
		ropeJointDef.collideConnected = false;
		ropeJointDef.localAnchorA.set(A.getLocalCenter());
		ropeJointDef.localAnchorB.set(B.getLocalCenter());
		ropeJointDef.maxLength = 1;
	}

	/**
	 * Releases the boss from the employee without any force; a second call does nothing, since
	 * carryJoint is then null.
	 */
	public void drop() {
		if (carryJoint != null) {
			world.destroyJoint(carryJoint);
			carryJoint = null;
		}
	}

	/**
	 * Runs once; tossed is set synchronously, so repeat calls are ignored even before the posted
	 * runnable applies the force. Example: force 6600 is scaled to 6600 × 0.6 = 3960, under the
	 * 5400 x-limit.
	 */
	public void toss(final float requestedForceX, final float requestedForceY) {
		if (tossed)
			return;

		float forceX = requestedForceX;
		float forceY = requestedForceY;

		// High-density bodies are seven times denser, so the requested force is raised fivefold;
		// for example, 2000 becomes 10000 before scaling.
		if (highDensity) {
			forceX *= tossMultiplier;
			forceY *= tossMultiplier;
		}

		// Started here, but it only acts in update once a collision has also been recorded.
		categoryTimer.start();

		// These are forces scaled by multiplier, later passed to applyForce.
		final float scaledForceX = forceX * multiplier;
		final float scaledForceY = forceY * multiplier;

		for (int i = 0; i < bodyParts.size; i++) {
			Body body = bodyParts.get(i);

			// Only the first fixture is touched; circle and square give each part exactly one.
			Filter filterData = body.getFixtureList().get(0).getFilterData();
			filterData.categoryBits = GameScreen.CATEGORY_BOSS;
			filterData.maskBits = 0x00f5;
			body.getFixtureList().get(0).setFilterData(filterData);
			body.getFixtureList().get(0).refilter();

			// give different amount of resistence to throw.
			// this is not a realistic number
			// it gives the illusion that some body parts are slightly heavier
			// than others as they respond differently to all the forces in the
			// physics system
			body.getFixtureList().get(0).setDensity(originalDensities[i]);
			// touchDown switched gravity off and cut the density. Restoring both and recomputing
			// the mass readies each part for flight.
			body.setGravityScale(1);
			body.resetMassData();
		}

		disappearTimer.start();
		// Cleared so that only collisions after the toss let update start removing the boss.
		collided = false;

		// Tells the employee the throw direction, with forceX > 0 meaning rightward; employee must
		// be set.
		employee.tossing(Boss.this, forceX > 0);

		// The carry joint removal and the force are posted to run later on the application thread,
		// outside the current call.
		Gdx.app.postRunnable(new Runnable() {

			@Override
			public void run() {
				// cleanUp sets world to null; a runnable that runs after it does nothing.
				if (world == null) {
					return;
				}
				
				if (carryJoint != null) {
					world.destroyJoint(carryJoint);
					carryJoint = null;
				}

				// The force goes to body2, body3 or body1 at random, so the launch point varies
				// between tosses.
				int launchPart = rand.nextInt(3);

				// Limits scale like the force: 9000 and 5000 become 5400 and 3000, or 27000 and
				// 15000 with high density.
				float maxForce = 9000;
				float maxForceY = 5000;
				if (highDensity) {
					maxForce *= tossMultiplier;
					maxForceY *= tossMultiplier;
				}
				maxForce *= multiplier;
				maxForceY *= multiplier;

				// Each axis is clamped to plus or minus its limit; for example, forceY 6000 scales
				// to 3600 and is cut to 3000.
				float clampedForceX = scaledForceX;
				float clampedForceY = scaledForceY;
				if (scaledForceX > maxForce) {
					clampedForceX = maxForce;
				}
				if (scaledForceX < -maxForce) {
					clampedForceX = -maxForce;
				}
				if (scaledForceY > maxForceY) {
					clampedForceY = maxForceY;
				}
				if (scaledForceY < -maxForceY) {
					clampedForceY = -maxForceY;
				}

				switch (launchPart) {
				case 0:
					// Force at the center of mass adds no torque, and the final true wakes the
					// body.
					body2.applyForce(clampedForceX, clampedForceY, body2.getWorldCenter().x, body2.getWorldCenter().y, true);
					break;
				case 1:
					body3.applyForce(clampedForceX, clampedForceY, body3.getWorldCenter().x, body3.getWorldCenter().y, true);
					break;
				case 2:
					body1.applyForce(clampedForceX, clampedForceY, body1.getWorldCenter().x, body1.getWorldCenter().y, true);
					break;
				}
			}

		});

		// Set after posting but before the runnable runs, so the next frame already sees a tossed
		// boss.
		tossed = true;
	}

	/**
	 * Destroys the joint and marks the boss dismembered when the joint's reaction force exceeds
	 * the squared limit. Null joints and removed bosses return false. After true the joint object
	 * is gone, so callers must null their reference. Example: a force of (150, 100) has squared
	 * length 32500, which breaks a limb joint (28900) but holds the neck (90000).
	 */
	private boolean testForBreakJoint(Joint joint, float maxForceSq) {
		if (joint != null) {
			if (goodAndDead)
				return false;
			
			// getReactionForce takes the inverse time step, so this value, close to 60, turns the
			// joint's last impulse into a force.
			if (joint.getReactionForce(59.999996f).len2() > maxForceSq) {
				if (world != null) {
					world.destroyJoint(joint);
					dismembered = true;
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Restarts the blood spurt mapped to hitBody at that body, with a random start angle of 100 to
	 * 179 and a duration of 150 to 249. It then plays a squish and restarts the disappear timer. A
	 * body with no mapped effect returns at once, as every body does when blood is off.
	 */
	private void spurtJointBlood(Body hitBody) {
		ParticleEffectComplete particleEffectComplete = bodyToBloodSpurt.get(hitBody);
		if (particleEffectComplete == null)
			return;

		// World positions are multiplied by 64 into the coordinates that sprites and effects are
		// drawn in.
		particleEffectComplete.setPosition(hitBody.getWorldCenter().x * 64, hitBody.getPosition().y * 64);
		float startAngle = rand.nextInt(80) + 100;
		particleEffectComplete.setStartAngle(startAngle);
		particleEffectComplete.setDuration(rand.nextInt(100) + 150);
		// A finished effect is reset and a running one started again; both clear the completion
		// latch.
		if (particleEffectComplete.isComplete()) {
			particleEffectComplete.reset();
		} else {
			particleEffectComplete.start();
		}

            // Sounds are fetched from the asset manager on first use, so they must already be
            // loaded there before any hit.
            if ( squishSound == null ){
                squishSound = TossYourBossGame.assetManager.get("sound/squish.wav");
                squishSound2 = TossYourBossGame.assetManager.get("sound/squish2.wav");
            }
		SoundSequencer.getInstance().playSound(squishSound);
		disappearTimer.start();
	}

	/**
	 * Handles a hit on bodyCollidedWith in a posted runnable. With flesh effects, a fast or
	 * projectile hit turns the part to bone; a projectile striking bone converts the next flesh
	 * part, or releases a hanging boss when none is left. Without flesh effects, a hanging boss
	 * loses one joint per hit and then falls. A boss that is not hanging also runs the joint-break
	 * tests, with a halved limb limit for projectiles.
	 */
	protected void reactToHit(final Body bodyCollidedWith, final boolean projectileHit) {
		Gdx.app.postRunnable(new Runnable() {

			@Override
			public void run() {
				if (world == null) {
					return;
				}

				// Nothing to do once removeBodies has run.
				if (bodyParts.size == 0) 
					return;
				
				if (showFleshSpurt) {
                    if ( squishSound == null ){
                        squishSound = TossYourBossGame.assetManager.get("sound/squish.wav");
                        squishSound2 = TossYourBossGame.assetManager.get("sound/squish2.wav");
                    }
					SoundSequencer.getInstance().playSound(squishSound2);
				
					// len2 > 1 means a speed above 1 world unit per second.
					if (bodyCollidedWith.getLinearVelocity().len2() > 1 || projectileHit) {
						
						SpriteState spriteState = bodyPartToSprite.get(bodyCollidedWith);
						if (spriteState != null && !spriteState.isSkelState()) {
							// The game screen is told that a hung boss lost flesh before the part
							// switches.
							if (bossHanger != null) gameScreen.destroyedHungBossFlesh(bossHanger);
							spriteState.setSkelStateImmediate();
							
							// With flesh effects on, every part has a skeleton sprite, so this
							// holds right after the immediate switch.
							if (spriteState.isSkelState()) {
								// make skeleton bleed
								ParticleEffectComplete particleEffectSkel = bodyToBloodSpurt.get(bodyCollidedWith);
								// Replacing the map entry makes spurtJointBlood play this part's
								// flesh effect. The isFleshEffect check keeps later hits from
								// restarting it.
								if (particleEffectSkel != null && !particleEffectSkel.isFleshEffect()) {
									bodyToBloodSpurt.put(bodyCollidedWith, spriteState.getFleshEffect());
									spurtJointBlood(bodyCollidedWith);
								}
							}
						}
						
						if (projectileHit && spriteState.isSkelState()) {
							boolean fleshConverted = false;
							// Walks the parts in map order, legs first and head last, and converts
							// only the first part still in flesh, so each projectile strike on
							// bone strips one more part.
							Iterator<ObjectMap.Entry<Body, SpriteState>> it = bodyPartToSprite.entries().iterator();
							while (it.hasNext()) {
								ObjectMap.Entry<Body, SpriteState> entry = it.next();
								SpriteState spriteStateSkel = entry.value;
								if (!spriteStateSkel.isSkelState()) {
									
									if (bossHanger != null) gameScreen.destroyedHungBossFlesh(bossHanger);
									spriteStateSkel.setSkelStateImmediate();
									
									// make skeleton bleed
									ParticleEffectComplete particleEffectSkel = bodyToBloodSpurt.get(entry.key);
									if (particleEffectSkel != null && ! particleEffectSkel.isFleshEffect()) {
										bodyToBloodSpurt.put(entry.key, spriteStateSkel.getFleshEffect());
										spurtJointBlood(entry.key);
									}
									
									fleshConverted = true;
									break;
								}
							}
							
							// no flesh left, so release the hanging boss
							if (!fleshConverted && bossHanger != null) {
								tossed = true;
								collided = true;
								
								destroyHangingJoint();
								gameScreen.destroyedHungBoss(bossHanger);
								disappearTimer.start();
							}
							
						}
						
						if (projectileHit)
							disappearTimer.reset();
					}
				} else if (bossHanger != null) {
					// a hanging boss loses one joint per hit
					if (allJoints.size > 0) {
						// Pops from the end of allJoints, so joints go in the reverse of
						// createSkeleton's order: the leg3 to leg4 joint first and the neck last.
						Joint joint = allJoints.pop();
				
						if (showBloodSpurt)
							spurtJointBlood(joint.getBodyA());

						if (world != null) {
							world.destroyJoint(joint);
							dismembered = true;
						}

						// The named references are cleared so the break tests and posted joint
						// destruction never touch a destroyed joint.
						if (joint == headJoint)
							headJoint = null;
						if (joint == leftArmJoint)
							leftArmJoint = null;
						if (joint == rightArmJoint)
							rightArmJoint = null;
						if (joint == leftLegJoint)
							leftLegJoint = null;
						if (joint == rightLegJoint)
							rightLegJoint = null;
					} else {
						// With every joint gone, the boss is released; tossed and collided let
						// update run the disappear timer.
						tossed = true;
						collided = true;
						
						destroyHangingJoint();
						gameScreen.destroyedHungBoss(bossHanger);
						disappearTimer.start();
					}
				}
				
				// The joint-break tests apply only to a boss that is not hanging.
				if (bossHanger == null) {
					if (testForBreakJoint(headJoint, maxHeadJointForceSq)) {

						decapitated = true;

						headJoint = null;

						// A new neck spurt starts only after the previous one has finished. It
						// picks one of the two variants, with a start angle of 100 to 179 and a
						// duration of 100 to 299.
						if (showBloodSpurt && spurtEffect.isComplete()) {
							spurtEffect = rand.nextBoolean() ? spurtEffect1 : spurtEffect2;
							spurtEffect.setPosition(head.getWorldCenter().x * 64, head.getPosition().y * 64);
							float startAngle = rand.nextInt(80) + 100;
							spurtEffect.setStartAngle(startAngle);
							spurtEffect.setDuration(rand.nextInt(200) + 100);
							if (spurtEffect.isComplete()) {
								spurtEffect.reset();
							} else {
								spurtEffect.start();
							}
							
							disappearTimer.start();
						}
					}

					// Projectile hits halve the squared limit from 28900 to 14450, so a force
					// above about 120 instead of 170 tears a limb.
					float maxForce = projectileHit ? maxOtherJointForceSq / 2 : maxOtherJointForceSq;
					if (testForBreakJoint(leftArmJoint, maxForce)) {
						leftArmJoint = null;
						// Each limb bleeds from its upper part, the one that was joined to the
						// torso.
						spurtJointBlood(arm1);
					}
					if (testForBreakJoint(rightArmJoint, maxForce)) {
						rightArmJoint = null;
						spurtJointBlood(arm3);
					}
					if (testForBreakJoint(leftLegJoint, maxForce)) {
						leftLegJoint = null;
						spurtJointBlood(leg1);
					}
					if (testForBreakJoint(rightLegJoint, maxForce)) {
						rightLegJoint = null;
						spurtJointBlood(leg3);
					}
				}
			}
		});
	}

	public void setHangingJoint(Joint hangingJoint) {
		this.hangingJoint = hangingJoint;
	}

	/**
	 * Destroys the hanging joint, if any, and notifies the hanger; bossHanger must be non-null,
	 * which both callers check first.
	 */
	protected void destroyHangingJoint() {
		if (hangingJoint != null) {
			world.destroyJoint(hangingJoint);
			hangingJoint = null;
		}
		
		bossHanger.bossDestroyed(this);
	}
	
	/**
	 * Sorts out the entity that touched bossBodyCollidedWith; checks run in order and the first
	 * match returns. An untossed boss ignores flying NPCs and NPCAssSucker. A tossed boss is
	 * obliterated by NPCAssSucker, BigBossNonPlayerCharacter or a flying NPC's projectile body. A
	 * projectile moving right counts as a hit at any time. Otherwise, a tossed boss striking
	 * blocks, StartSensor, the string Ground or an NPC gets deferred skeleton and joint-break
	 * handling.
	 */
	public void collision(Object entity, final Body bossBodyCollidedWith, final Body entityBodyCollidedWith) {
		if (!tossed && entity instanceof FlyingNonPlayerCharacter) {
			return;
		}
		
		if (!tossed && entity instanceof NPCAssSucker) {
			return;
		}

		if (tossed && entity instanceof NPCAssSucker) {
			NPCAssSucker npc = (NPCAssSucker) entity;
			npc.collide(Boss.this);

			// The outcome flags are set at once; only the joint destruction waits for the
			// runnable.
			collided = true;
			oblitherated = true;
			dismembered = true;
			decapitated = true;
			
			// The joints are destroyed later on the application thread, keeping world changes out
			// of any physics step in progress.
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					if (world == null) {
						return;
					}

					destroyJoint(headJoint);
					headJoint = null;
					destroyJoint(leftArmJoint);
					leftArmJoint = null;
					destroyJoint(rightArmJoint);
					rightArmJoint = null;
					destroyJoint(leftLegJoint);
					leftLegJoint = null;
					destroyJoint(rightLegJoint);
					rightLegJoint = null;
				}
			});

			return;
		}

		if (tossed && entity instanceof BigBossNonPlayerCharacter) {
			BigBossNonPlayerCharacter npc = (BigBossNonPlayerCharacter) entity;
			npc.collide(Boss.this);

			collided = true;
			oblitherated = true;
			dismembered = true;
			decapitated = true;
			
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					if (world == null) {
						return;
					}

					destroyJoint(headJoint);
					headJoint = null;
					destroyJoint(leftArmJoint);
					leftArmJoint = null;
					destroyJoint(rightArmJoint);
					rightArmJoint = null;
					destroyJoint(leftLegJoint);
					leftLegJoint = null;
					destroyJoint(rightLegJoint);
					rightLegJoint = null;
				}
			});

			return;
		}
		
		if (tossed && (entity instanceof FlyingNonPlayerCharacter)) {
			FlyingNonPlayerCharacter npc = (FlyingNonPlayerCharacter) entity;
			
			// Only the NPC's projectile body obliterates the boss; touching any of its other
			// bodies goes to collideTurret and just records the collision.
			if (npc.getProjectileBody() == entityBodyCollidedWith) {

				oblitherated = true;
				dismembered = true;
				decapitated = true;
				
				gameScreen.showExplosion(body1.getWorldCenter().x * 64, body1.getWorldCenter().y * 64);

				npc.collide(Boss.this, entityBodyCollidedWith);
				
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						if (world == null) {
							return;
						}

						destroyJoint(headJoint);
						headJoint = null;
						destroyJoint(leftArmJoint);
						leftArmJoint = null;
						destroyJoint(rightArmJoint);
						rightArmJoint = null;
						destroyJoint(leftLegJoint);
						leftLegJoint = null;
						destroyJoint(rightLegJoint);
						rightLegJoint = null;
					}
				});
			} else {
				npc.collideTurret(Boss.this, entityBodyCollidedWith);					
			}

			collided = true;
			return;
		}
		
		// Checked before the tossed test, so a projectile moving right hits even a carried boss.
		if (entity instanceof Projectile) {
			Projectile p = (Projectile) entity;
			if (p.isMovingRight()) {
				p.collide(Boss.this);
				
				reactToHit(bossBodyCollidedWith, true);
				collided = true;
				return;
			}
		}
		
		if (tossed && entity != null) {
			boolean buildingBlock = entity instanceof BuildingBlock;
			// Matches an entity that is the string Ground, alongside the typed entities.
			if (buildingBlock || entity instanceof StartSensor || entity.equals("Ground") || entity instanceof NonPlayerCharacter) {
				if (buildingBlock) {
					buildingBlockHit = true;
				}
				if (entity instanceof NonPlayerCharacter) {
					npcBossHit = true;
					NonPlayerCharacter npc = (NonPlayerCharacter) entity;
					npc.collideBoss(Boss.this);
				}
				
				Gdx.app.postRunnable(new Runnable() {

					@Override
					public void run() {
						if (world == null) {
							return;
						}
						
						if (bodyParts.size == 0) 
							return;

						if (showFleshSpurt) {
							// Only a part moving faster than 1 unit per second counts, and
							// setSkelState needs three such impacts before the part shows bone.
							if (bossBodyCollidedWith.getLinearVelocity().len2() > 1) {
								SpriteState spriteState = bodyPartToSprite.get(bossBodyCollidedWith);
								if (spriteState != null && !spriteState.isSkelState()) {
									
                                    if ( squishSound == null ){
                                        squishSound = TossYourBossGame.assetManager.get("sound/squish.wav");
                                        squishSound2 = TossYourBossGame.assetManager.get("sound/squish2.wav");
                                    }

									SoundSequencer.getInstance().playSound(squishSound2);
									                
									spriteState.setSkelState();
									
									if (spriteState.isSkelState()) {
										// make skeleton bleed
										ParticleEffectComplete particleEffectSkel = bodyToBloodSpurt.get(bossBodyCollidedWith);
										if (particleEffectSkel != null && ! particleEffectSkel.isFleshEffect()) {
											bodyToBloodSpurt.put(bossBodyCollidedWith, spriteState.getFleshEffect());
											spurtJointBlood(bossBodyCollidedWith);
										}
									}

								}
								disappearTimer.start();
							}
						}

						if (testForBreakJoint(headJoint, maxHeadJointForceSq)) {

							decapitated = true;

							headJoint = null;

							if (showBloodSpurt && spurtEffect.isComplete()) {
								spurtEffect = rand.nextBoolean() ? spurtEffect1 : spurtEffect2;
								spurtEffect.setPosition(head.getWorldCenter().x * 64, head.getPosition().y * 64);
								float startAngle = rand.nextInt(80) + 100;

								spurtEffect.setStartAngle(startAngle);
								spurtEffect.setDuration(rand.nextInt(200) + 100);
								if (spurtEffect.isComplete()) {
									spurtEffect.reset();
								} else {
									spurtEffect.start();
								}
								
								disappearTimer.start();
							}
						}

						// Impacts with terrain and NPCs use the full limb limit of 28900.
						if (testForBreakJoint(leftArmJoint, maxOtherJointForceSq)) {
							leftArmJoint = null;
							spurtJointBlood(arm1);
						}
						if (testForBreakJoint(rightArmJoint, maxOtherJointForceSq)) {
							rightArmJoint = null;
							spurtJointBlood(arm3);
						}
						if (testForBreakJoint(leftLegJoint, maxOtherJointForceSq)) {
							leftLegJoint = null;
							spurtJointBlood(leg1);
						}
						if (testForBreakJoint(rightLegJoint, maxOtherJointForceSq)) {
							rightLegJoint = null;
							spurtJointBlood(leg3);
						}
					}
				});
			} else if (entity instanceof Projectile) {
				// Reached only for a projectile not moving right, since rightward ones returned
				// earlier; such a hit obliterates a tossed boss outright.
				Projectile p = (Projectile) entity;
				p.collide(Boss.this);
				
				oblitherated = true;
				dismembered = true;
				decapitated = true;
				
				if (showBloodSpurt) {
					// Unlike the break path, this restarts a neck spurt even if one is still
					// playing, keeping its previous angle and duration.
					spurtEffect = rand.nextBoolean() ? spurtEffect1 : spurtEffect2;
					spurtEffect.setPosition(head.getWorldCenter().x * 64, head.getPosition().y * 64);
					if (spurtEffect.isComplete()) {
						spurtEffect.reset();
					} else {
						spurtEffect.start();
					}
					spurtJointBlood(body1);
					disappearTimer.start();
				}

				gameScreen.showExplosion(body1.getWorldCenter().x * 64, body1.getWorldCenter().y * 64);
				
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						if (world == null) {
							return;
						}

						destroyJoint(headJoint);
						headJoint = null;
						destroyJoint(leftArmJoint);
						leftArmJoint = null;
						destroyJoint(rightArmJoint);
						rightArmJoint = null;
						destroyJoint(leftLegJoint);
						leftLegJoint = null;
						destroyJoint(rightLegJoint);
						rightLegJoint = null;
					}
				});
			}
		}

		// Every path that does not return early records a collision, including null entities and
		// unlisted types.
		collided = true;
	}

	public boolean isCollided() {
		return collided;
	}

	/**
	 * Requires world to be non-null; the runnables that call this check it first.
	 */
	private void destroyJoint(Joint joint) {
		if (joint != null) {
			world.destroyJoint(joint);
		}
	}

	public boolean isGoodAndDead() {
		return goodAndDead;
	}

	/**
	 * Destroys every body, which in Box2D also destroys the joints attached to them. The joint
	 * fields are therefore nulled so later code never touches them, and goodAndDead stops update.
	 */
	public void removeBodies() {
		for (final Body body : bodyParts) {
			world.destroyBody(body);
		}
		
		bodyParts.clear();
		goodAndDead = true;

		headJoint = null;
		leftArmJoint = null;
		rightArmJoint = null;
		leftLegJoint = null;
		rightLegJoint = null;
	}

	/**
	 * Shows the explosion now and removes the bodies later on the application thread;
	 * fellIntoAbyss is set at once, so callers see the outcome before the removal.
	 */
	public void die() {
		if (goodAndDead){
			return;
		}
		
		gameScreen.showExplosion(body1.getWorldCenter().x * 64, body1.getWorldCenter().y * 64);
		
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				removeBodies();
			}
		});

		fellIntoAbyss = true;
	}

	/**
	 * Per-frame step. It advances the impale decay, moves and advances the particle effects, and
	 * runs the post-collision category and disappear timers. It also removes a boss that left box
	 * or whose head sprite went below zero, and does nothing after removal.
	 */
	public void update(float delta, Rectangle box) {


		if (goodAndDead) {
			return;
		}

		// DeltaTimer is fed whole milliseconds, so 0.0167 seconds becomes 16 and the fraction is
		// dropped.
		long millisDelta = (long) (delta * 1000);

		// One part per trigger, so thirteen triggers turn the whole boss to bone.
		if (impaleTimer.tick(millisDelta)) {
			// turn the next impaled part into a skeleton
			Body body = partsToDecay.get(decayIndex);
			SpriteState spriteState = bodyPartToSprite.get(body);
			if (spriteState != null && !spriteState.isSkelState()) {
				
				spriteState.setSkelStateImmediate();
				
				if (spriteState.isSkelState()) {
					// make skeleton bleed
					ParticleEffectComplete particleEffectSkel = bodyToBloodSpurt.get(body);
					if (particleEffectSkel != null && !particleEffectSkel.isFleshEffect()) {
						bodyToBloodSpurt.put(body, spriteState.getFleshEffect());
						spurtJointBlood(body);
					}
				}
			}

			// After the last part, collisions come back with a fixed filter and the weld to the
			// impaling object is destroyed. The boss is then marked tossed and collided, so the
			// disappear timer can finish it.
			decayIndex += 1;
			if (decayIndex >= partsToDecay.size) {
				impaleTimer.reset();
				disappearTimer.start();
				partsToDecay.clear();
				for (int i = 0; i < bodyParts.size; i++) {
					Body b = bodyParts.get(i);
					
					Filter filterData = b.getFixtureList().get(0).getFilterData();
					filterData.categoryBits = 0x0010;
					filterData.maskBits = 0x0001;
					b.getFixtureList().get(0).setFilterData(filterData);
					b.getFixtureList().get(0).refilter();
				}
				world.destroyJoint(impaleJoint);
				tossed = true;
				collided = true;
			} else {
				impaleTimer.start();
			}
		}
		
		if (showBloodSpurt) {
			// The neck spurt follows the head while it plays. Effects advance by the graphics
			// delta, not by the delta argument.
			if (!spurtEffect.isComplete()) {
				spurtEffect.setPosition(head.getWorldCenter().x * 64, head.getPosition().y * 64);
				spurtEffect.update(Gdx.graphics.getDeltaTime());
			}
	
			for (ObjectMap.Entry<Body, ParticleEffectComplete> entry : bodyToBloodSpurt.entries()) {
				ParticleEffectComplete particleEffectComplete = entry.value;
				if (!particleEffectComplete.isComplete()) {
					particleEffectComplete.setPosition(entry.key.getWorldCenter().x * 64, entry.key.getPosition().y * 64);
					particleEffectComplete.update(Gdx.graphics.getDeltaTime());
				} else {
					// A finished flesh effect is dropped, leaving that part without an entry, so
					// no further spurts play on it.
					if (showFleshSpurt && particleEffectComplete.isFleshEffect())
						removalList.add(entry.key);
				}
			}
			for (Body bodyEffect : removalList) {
				bodyToBloodSpurt.remove(bodyEffect);
			}
			removalList.clear();
		}

		if (tossed && collided) {

			// Once categoryTimer triggers, every part's mask becomes 0x0073.
			if (categoryTimer.tick(millisDelta)) {
				for (int i = 0; i < bodyParts.size; i++) {
					Body body = bodyParts.get(i);

					Filter filterData = body.getFixtureList().get(0).getFilterData();
					filterData.maskBits = 0x0073;
					body.getFixtureList().get(0).setFilterData(filterData);
				}
			}

			if (disappearTimer.tick(millisDelta)) {
				
				gameScreen.showExplosion(body1.getWorldCenter().x * 64, body1.getWorldCenter().y * 64);

				removeBodies();
				return;
			}
		}
		
		// A hanging boss is tracked by its head, a free one by body1.
		if (!goodAndDead) {
			Body tracked;
			if (bossHanger != null) {
				tracked = head;
			} else {
				tracked = body1;
			}
			float x = tracked.getWorldCenter().x * 64;
			float y = tracked.getWorldCenter().y * 64;
			// && binds tighter than ||. A head sprite below y 0 removes the boss in any state,
			// while leaving box counts only for a tossed boss not marked as in the abyss. draw
			// updates headSprite's position only while the head still shows it.
			if (headSprite.getY() < 0 || !inAbyss && tossed && !box.contains(x, y)) {
				
				gameScreen.showExplosion(x, y);

				removeBodies();
				fellIntoAbyss = true;
			}
		}
	}

	public boolean isFellIntoAbyss() {
		return fellIntoAbyss;
	}

	public boolean isDismembered() {
		return dismembered;
	}

	public boolean isDecapitated() {
		return decapitated;
	}

	public boolean isOblitherated() {
		return oblitherated;
	}

	public boolean isBuildingBlockHit() {
		return buildingBlockHit;
	}

	public boolean isNpcBossHit() {
		return npcBossHit;
	}

	/**
	 * Draws three layers: blood spurts under the body, then each part sprite, then flesh effects
	 * on top. Each sprite is centered on its body's world center scaled by 64 and rotated to the
	 * body angle.
	 */
	public void draw(Batch batch) {
		if (showBloodSpurt) {
			if (!spurtEffect.isComplete()) {
				spurtEffect.draw(batch);
			}
	
			for (ParticleEffectComplete particleEffectComplete : bodyToBloodSpurt.values()) {
				if (!particleEffectComplete.isComplete() && !particleEffectComplete.isFleshEffect()) {
					particleEffectComplete.draw(batch);
				}
			}
		}

		for (ObjectMap.Entry<Body, SpriteState> entry : bodyPartToSprite.entries()) {
			Body body = entry.key;
			SpriteState spriteState = entry.value;

			if (spriteState == null)
				continue;

			spriteState.setPosition(
					body.getWorldCenter().x * 64 - spriteState.getWidth() / 2,
					body.getWorldCenter().y * 64 - spriteState.getHeight() / 2);
			spriteState.setRotation((float) Math.toDegrees(body.getAngle()));
			spriteState.draw(batch);
		}

		if (showFleshSpurt) {
			for (ParticleEffectComplete particleEffectComplete : bodyToBloodSpurt.values()) {
				if (!particleEffectComplete.isComplete() && particleEffectComplete.isFleshEffect()) {
					particleEffectComplete.draw(batch);
				}
			}
		}
	}

	/**
	 * Moves the drag anchor to the top middle of the employee's body, scaled by 64; a center of
	 * (3, 2) with height 1 gives (192, 160).
	 */
	protected void updateProjectedTouchDown() {
		if (employee == null || unProjectedTouchDown == null)
			return;

		unProjectedTouchDown.x = employee.getBody().getWorldCenter().x * 64;
		unProjectedTouchDown.y = (employee.getBody().getWorldCenter().y + employee.getBodyHeight() / 2) * 64;
	}

	/**
	 * Draws a white line of width 5 from body3 to the drag anchor, extended 50 past the anchor in
	 * the same direction; nothing is drawn outside a drag.
	 */
	public void drawTargetTrajectory(ShapeRenderer rend) {

		if (unProjectedTouchDown == null)
			return;

		updateProjectedTouchDown();

		rend.begin(ShapeRenderer.ShapeType.Line);

		float body3x = body3.getPosition().x * 64f;
		float body3y = body3.getPosition().y * 64f;

		drawDelta.set(unProjectedTouchDown.x - body3x, unProjectedTouchDown.y - body3y);
		// nor then scl(50): a gap of (300, 400) becomes (30, 40).
		drawDelta = drawDelta.nor().scl(50f);
		rend.setColor(Color.WHITE);

		rend.rectLine(body3x,
				body3y,
				unProjectedTouchDown.x + drawDelta.x,
				unProjectedTouchDown.y + drawDelta.y, 5);
		rend.end();
	}

	/**
	 * With employee set, the position comes from the employee, so these zeros are not used.
	 */
	private void createSkeleton() {
		createSkeleton(0, 0);
	}

	/**
	 * Creates the 13 bodies and 12 joints around the head point basic_x, basic_y. The torso boxes
	 * hang below the head, the arms sit 0.3 to each side and the legs 0.12, with each joint placed
	 * between the parts it links. An attached boss is then turned onto its side, shifted, made
	 * nearly weightless and pinned to the employee.
	 */
	private void createSkeleton(float basicX, float basicY) {
		
		boolean attached = employee != null;
		Vector2 basicPoint;
		
		if (employee != null) {
			// Starts from the employee's center, raised by a full body height.
			Vector2 emLoc = new Vector2(employee.getBody().getWorldCenter().x, employee.getBody().getWorldCenter().y + employee.getBodyHeight());
	
			// head starting point has offset based on size of boss head
			basicPoint = new Vector2(emLoc.x - 0.3f, emLoc.y + 0.2f);
			basic_x = basicPoint.x;
			basic_y = basicPoint.y;
		} else {
			basicPoint = new Vector2(basicX, basicY);
			basic_x = basicPoint.x;
			basic_y = basicPoint.y;
		}
		// The head is a circle of radius 0.3 with density 1, lighter per area than the other
		// parts.
		head = circle(1, 0.4f, 0.3f, basic_x, basic_y, 0.3f, 65535f);
		
		if (headSprite != null) {
			// Fits the head sprite inside a 64.512 square, keeping its aspect: 200 by 100 gives
			// 64.512 by 32.256, and 100 by 200 gives 32.256 by 64.512.
			float aspectRatio = headSprite.getWidth() / headSprite.getHeight();
			float width, height;
			if (aspectRatio > 1) {
				height = 64.512f / aspectRatio;
				width = 64.512f;
			} else {
				width = 64.512f * aspectRatio;
				height = 64.512f;
			}
	
			headSprite.setSize(width, height);
			headSprite.setOriginCenter();
		}
		
		// 1.8 times 5/3 gives density 3, or 21 with high density.
		float density = highDensity ? 1.8f * highDensityMultiplier : 1.8f;
		boolean instansiateDensity = true;
		density *= 5f / 3f;
		
		// The torso boxes are 0.432 by 0.216, with centers 0.168 apart starting 0.312 below the
		// head; their sprites are 46.08 by 16.128.
		body1 = square(density, 0.7f, 0.0f, basic_x, basic_y - 0.312f, 0.21600002f, 0.10800001f, 65535f, instansiateDensity);
		body2 = square(density, 0.7f, 0.2f, basic_x, basic_y - 0.48000002f, 0.21600002f, 0.10800001f, 65535f, instansiateDensity);
		body3 = square(density, 0.7f, 0.2f, basic_x, basic_y - 0.64800006f, 0.21600002f, 0.10800001f, 65535f, instansiateDensity);
		body4 = square(density, 0.7f, 0.2f, basic_x, basic_y - 0.81600004f, 0.21600002f, 0.10800001f, 65535f, instansiateDensity);

		if (body1Sprite != null) {
			body1Sprite.setSize(46.08f, 16.128f);
			body1Sprite.setOriginCenter();
		}
		
		if (body2Sprite != null) {
			body2Sprite.setSize(46.08f, 16.128f);
			body2Sprite.setOriginCenter();
		}
		
		if (body3Sprite != null) {
			body3Sprite.setSize(46.08f, 16.128f);
			body3Sprite.setOriginCenter();
		}
		
		if (body4Sprite != null) {
			body4Sprite.setSize(46.08f, 16.128f);
			body4Sprite.setOriginCenter();
		}
		
		
		// Arm segments are 0.18 wide and 0.432 tall, centered 0.36 and 0.72 below the head point.
		arm1 = square(density, 0.7f, 0.2f, basic_x - 0.3f, basic_y - 0.36f, 0.09f, 0.21600002f, 65535f, instansiateDensity);
		if (uLeftArmSprite != null) {
			uLeftArmSprite.setSize(13.440001f, 23.04f);
			uLeftArmSprite.setOriginCenter();
		}
		
		arm2 = square(density, 0.7f, 0.2f, basic_x - 0.3f, basic_y - 0.72f, 0.09f, 0.21600002f, 65535f, instansiateDensity);
		if (lLeftArm2Sprite != null) {
			lLeftArm2Sprite.setSize(17.28f, 30.720001f);
			lLeftArm2Sprite.setOriginCenter();
		}
		
		arm3 = square(density, 0.7f, 0.2f, basic_x + 0.3f, basic_y - 0.36f, 0.09f, 0.21600002f, 65535f, instansiateDensity);
		if (uRightArmSprite != null) {
			uRightArmSprite.setSize(13.440001f, 23.04f);
			uRightArmSprite.setOriginCenter();
		}
		
		arm4 = square(density, 0.7f, 0.2f, basic_x + 0.3f, basic_y - 0.72f, 0.09f, 0.21600002f, 65535f, instansiateDensity);
		if (lRightArmSprite != null) {
			lRightArmSprite.setSize(17.28f, 30.720001f);
			lRightArmSprite.setOriginCenter();
		}
		
		// Leg segments are 0.216 by 0.36, upper ones 1.056 and lower ones 1.38 below the head
		// point.
		leg1 = square(density, 0.7f, 0.2f, basic_x - 0.120000005f, basic_y - 1.0560001f, 0.10800001f, 0.18f, 65535f, instansiateDensity);
		leg2 = square(density, 0.7f, 0.2f, basic_x - 0.120000005f, basic_y - 1.3800001f, 0.10800001f, 0.18f, 65535f, instansiateDensity);
		leg3 = square(density, 0.7f, 0.2f, basic_x + 0.120000005f, basic_y - 1.0560001f, 0.10800001f, 0.18f, 65535f, instansiateDensity);
		leg4 = square(density, 0.7f, 0.2f, basic_x + 0.120000005f, basic_y - 1.3800001f, 0.10800001f, 0.18f, 65535f, instansiateDensity);

		if (uLeftLegSprite != null) {
			uLeftLegSprite.setSize(21.12f, 24.960001f);
			uLeftLegSprite.setOriginCenter();
		}
		if (lLeftLegSprite != null) {
			lLeftLegSprite.setSize(13.440001f, 28.800001f);
			lLeftLegSprite.setOriginCenter();
		}
		if (uRightLegSprite != null) {
			uRightLegSprite.setSize(21.12f, 24.960001f);
			uRightLegSprite.setOriginCenter();
		}
		if (lRightLegSprite != null) {
			lRightLegSprite.setSize(13.440001f, 28.800001f);
			lRightLegSprite.setOriginCenter();
		}

		// originalDensities is indexed by this order.
		bodyParts.add(head);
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

		// Limits are in degrees: the neck swings 40 each way and the torso links 10.
		headJoint = joint(head, body1, -40, 40, basic_x, basic_y - 0.18f);

		Joint j2 = joint(body1, body2, -10, 10, basic_x, basic_y - 0.36f);
		Joint j3 = joint(body2, body3, -10, 10, basic_x, basic_y - 0.54f);
		Joint j4 = joint(body3, body4, -10, 10, basic_x, basic_y - 0.72f);

		leftArmJoint = joint(body1, arm1, -85, 160, basic_x - 0.30f, basic_y - 0.24000001f);
		Joint j5 = joint(arm1, arm2, -130, 10, basic_x - 0.30f, basic_y - 0.48000002f);

		// arm3 is bodyA here, unlike the left arm, so this range is measured from arm3 toward
		// body1.
		rightArmJoint = joint(arm3, body1, -160, 185, basic_x + 0.30f, basic_y - 0.24000001f);
		Joint j6 = joint(arm3, arm4, -10, 130, basic_x + 0.30f, basic_y - 0.48000002f);

		leftLegJoint = joint(body4, leg1, -25, 40, basic_x - 0.09600001f, basic_y - 0.8640001f);
		Joint j7 = joint(leg1, leg2, -25, 60, basic_x - 0.120000005f, basic_y - 1.20f);
		rightLegJoint = joint(body4, leg3, -45, 25, basic_x + 0.09600001f, basic_y - 0.8640001f);
		Joint j8 = joint(leg3, leg4, -75, 25, basic_x + 0.120000005f, basic_y - 1.20f);

		// reactToHit pops from the end of this list, so j8 goes first and headJoint last.
		allJoints.add(headJoint);
		allJoints.add(j2);
		allJoints.add(j3);
		allJoints.add(j4);
		allJoints.add(leftArmJoint);
		allJoints.add(rightArmJoint);
		allJoints.add(j5);
		allJoints.add(j6);
		allJoints.add(leftLegJoint);
		allJoints.add(rightLegJoint);
		allJoints.add(j7);
		allJoints.add(j8);

		// Pivot 0.996 below the head point, between body4 and the upper legs.
		bodyCenter = new Vector2(basic_x, basic_y - 0.99600005f);

		Vector2 direction = body1.getWorldCenter().cpy().sub(bodyCenter);
		float quarterTurn = (float) Math.toRadians(90);
		originalDensities = new float[bodyParts.size];
		
		// Rotates each body 90 degrees about bodyCenter and sets its angle to a quarter turn, so
		// the boss lies on its side.
		if (attached) {
			// lay the boss on its side across the employee
			Iterator<Body> iterator = bodyParts.iterator();
			while (iterator.hasNext()) {
				Body body = iterator.next();
				
				if (attached) {
					direction = body.getWorldCenter().cpy().sub(bodyCenter);
					direction.rotate(90);
					direction = direction.add(bodyCenter);
					
					body.setTransform(direction, quarterTurn);
				}
			}
			
			for (int i = 0; i < bodyParts.size; i++) {
				Body body = bodyParts.get(i);
				
				// Shifts each part 0.7 to the right, stores its density for toss, then drops it to
				// 0.01 so the carried boss adds very little mass to the employee.
				body.setTransform(body.getWorldCenter().cpy().add(.7f, 0), body.getAngle());
				originalDensities[i] = body.getFixtureList().get(0).getDensity();
				
				body.getFixtureList().get(0).setDensity(.01f);
				body.resetMassData();
			}
		}
		
		// Every body, attached or not, starts in the boss category with mask 0x0073.
		for (int i = 0; i < bodyParts.size; i++) {
			Body body = bodyParts.get(i);

			Filter filterData = body.getFixtureList().get(0).getFilterData();
			filterData.categoryBits = GameScreen.CATEGORY_BOSS;
			filterData.maskBits = 0x0073;
			body.getFixtureList().get(0).setFilterData(filterData);
			body.getFixtureList().get(0).refilter();
		}
		
		if (employee != null) {
			// Pins body2 at the top middle of the employee's body with a revolute joint whose
			// limits are both 1 degree, so it cannot turn.
			carryJoint = carryJoint(body2, employee.getBody(), employee.getBody().getWorldCenter().x, employee.getBody().getWorldCenter().y + employee.getBodyHeight() / 2);
		}
	}

	/**
	 * Dynamic circle body with one fixture whose user data is this Boss, so a contacted fixture
	 * leads back to its boss.
	 */
	private Body circle(float density, float friction, float restitution, float x, float y, float radius, float maskBits) {
		BodyDef bd = new BodyDef();
		FixtureDef fDef = new FixtureDef();
		CircleShape circle = new CircleShape();

		fDef.density = density;
		fDef.friction = friction;
		fDef.restitution = restitution;
		fDef.shape = circle;
		circle.setRadius(radius);
		bd.type = BodyDef.BodyType.DynamicBody;
		bd.position.set(x, y);
		Body b = world.createBody(bd);
		b.createFixture(fDef).setUserData(this);
		// The fixture keeps its own copy of the shape, so the shape can be disposed here.
		circle.dispose();
		return b;
	}

	/**
	 * Box body built from half extents, dynamic when instansiateDensity is true and static
	 * otherwise, with one fixture whose user data is this Boss.
	 */
	private Body square(float density, float friction, float restitution,
			float x, float y, float halfWidth, float halfHeight, float maskBits,
			boolean instansiateDensity) {
		
		BodyDef bd = new BodyDef();
		FixtureDef fDef = new FixtureDef();
		PolygonShape sd = new PolygonShape();

		fDef.density = density;
		fDef.friction = friction;
		fDef.restitution = restitution;
		bd.position.set(x, y);
		sd.setAsBox(halfWidth, halfHeight);

		fDef.shape = sd;
		
		if (instansiateDensity)
			bd.type = BodyDef.BodyType.DynamicBody;
		else
			bd.type = BodyDef.BodyType.StaticBody;
		
		Body b = world.createBody(bd);
		b.createFixture(fDef).setUserData(this);
		sd.dispose();
		return b;
	}

	/**
	 * Limited revolute joint anchored at world point (x, y); min and max are in degrees, so -85
	 * becomes about -1.4835 radians. Linked parts do not collide with each other.
	 */
	private Joint joint(Body A, Body B, float min, float max, float x, float y) {
		RevoluteJointDef rjd = new RevoluteJointDef();
		rjd.collideConnected = false;
		rjd.enableLimit = true;
		// degrees to radians
		rjd.lowerAngle = (float) (min / 57.29577951308232);
		rjd.upperAngle = (float) (max / 57.29577951308232);
		rjd.initialize(A, B, new Vector2(x, y));
		return world.createJoint(rjd);
	}

	private RevoluteJoint carryJoint(Body A, Body B, float x, float y) {
		RevoluteJointDef rjd = new RevoluteJointDef();
		rjd.collideConnected = false;
		rjd.enableLimit = true;
		rjd.lowerAngle = (float) Math.toRadians(1f);
		rjd.upperAngle = (float) Math.toRadians(1f);
		rjd.initialize(A, B, new Vector2(x, y));
		return (RevoluteJoint) world.createJoint(rjd);
	}

	/**
	 * Mouse joint pulling body3 toward (x, y) in world units, with the employee as bodyA. maxForce
	 * is 1000 times the summed mass at call time; touchDown lowers the density to 0.001 first, so
	 * the cap stays small.
	 */
	private MouseJoint carryMouseJoint(float x, float y) {
		MouseJointDef mid = new MouseJointDef();
		mid.collideConnected = false; 
		mid.bodyA = employee.getBody();
		mid.bodyB = body3;
		mid.target.x = x;
		mid.target.y = y;

		float totalMass = 0;
		for (int i = 0; i < bodyParts.size; i++) {
			totalMass += bodyParts.get(i).getMass();
		}

		mid.maxForce = totalMass * 1000;

		return (MouseJoint) world.createJoint(mid);
	}

	/**
	 * Stores body3's position scaled by 64; getUnprojectedDragToToss returns this same vector.
	 */
	public void updateTouchDownLocation() {
		touchDownLocation.x = body3.getWorldCenter().x * 64;
		touchDownLocation.y = body3.getWorldCenter().y * 64;
	}
	
	/**
	 * Starts a drag at body3, as if the player had touched it there.
	 */
	public void dragToToss() {
		touchDownLocation.x = body3.getWorldCenter().x * 64;
		touchDownLocation.y = body3.getWorldCenter().y * 64;

		touchDown(touchDownLocation);
	}

	/**
	 * Begins a drag. All parts become nearly massless and ignore gravity, the carry joint is
	 * replaced by a mouse joint on body3, and the collision mask is narrowed to 0x0071. screenXY
	 * is overwritten with body3's position, so the caller's touch point is discarded.
	 */
	public void touchDown(Vector2 screenXY) {
		for (int i = 0; i < bodyParts.size; i++) {
			Body body = bodyParts.get(i);

			body.getFixtureList().get(0).setDensity(0.001f);
			body.setGravityScale(0);
			body.resetMassData();
		}

		screenXY.x = body3.getWorldCenter().x * 64;
		screenXY.y = body3.getWorldCenter().y * 64;
		spriteTouchPosition.set(screenXY);
		
		// When an employee is set, updateProjectedTouchDown immediately replaces this value with
		// the employee anchor.
		unProjectedTouchDown = new Vector2(screenXY);
		updateProjectedTouchDown();

		if (carryJoint != null) {
			world.destroyJoint(carryJoint);
			carryJoint = null;
		}
		
		float screenX = screenXY.x;
		float screenY = screenXY.y;
		// The target starts at body3 itself, so the joint applies no pull until touchDrag moves
		// it.
		currentMouse.x = screenX / 64f;
		currentMouse.y = screenY / 64f;
		mouseJoint = carryMouseJoint(currentMouse.x, currentMouse.y);

		for (int i = 0; i < bodyParts.size; i++) {
			Body body = bodyParts.get(i);

			Filter filterData = body.getFixtureList().get(0).getFilterData();
			filterData.maskBits = 0x0071;
			body.getFixtureList().get(0).setFilterData(filterData);
			body.getFixtureList().get(0).refilter();
		}

		employee.setStretchingToLaunch();
	}

	/**
	 * Moves the mouse target with the finger and reports the pull to the employee. Each axis
	 * follows only while its pull from the anchor is under 60; beyond that the target keeps its
	 * last value on that axis. Example: anchor (500, 300), touch (430, 280): pullX 70 leaves x
	 * alone, and pullY 20 sets y to 4.375.
	 */
	public void touchDrag(Vector2 screenXY) {

		if (mouseJoint == null || screenXY == null)
			return;

		spriteTouchPosition.set(screenXY);
		
		float screenX = screenXY.x;
		float screenY = screenXY.y;
		
		updateProjectedTouchDown();
		float pullX = unProjectedTouchDown.x - screenX;
		float pullY = unProjectedTouchDown.y - screenY;
		employee.setStretchDrag(pullX, pullY);
		if (Math.abs(pullX) < 60) {
			currentMouse.x = screenX / 64f;
		}
		if (Math.abs(pullY) < 60) {
			currentMouse.y = screenY / 64f;
		}
		mouseJoint.setTarget(new Vector2(currentMouse.x, currentMouse.y));
	}

	/**
	 * Ends a drag. The force is the pull from the anchor to the release point, scaled by 66
	 * horizontally and 42 vertically, so a pull of (100, 50) gives (6600, 2100). Without a
	 * preceding touchDown nothing happens; the return value is true either way.
	 */
	public boolean toss(Vector2 screenXY) {
		if (unProjectedTouchDown != null) {

			updateProjectedTouchDown();
			float screenX = screenXY.x;
			float screenY = screenXY.y;
			
			float forceX = unProjectedTouchDown.x - screenX;
			float forceY = unProjectedTouchDown.y - screenY;

			if (mouseJoint != null) {
				world.destroyJoint(mouseJoint);
				mouseJoint = null;
			}

			toss(forceX * 66f, forceY * 42f);

			// Cleared so that a repeated release does nothing.
			unProjectedTouchDown = null;
		}

		return true;
	}

	public boolean isTossed() {
		return tossed;
	}

	/**
	 * Frees the two neck spurt variants and every effect held in bodyToBloodSpurt, then empties
	 * that map.
	 */
	public void dispose() {
		if (spurtEffect1 != null) {
			spurtEffect1.dispose();
		}
		if (spurtEffect2 != null) {
			spurtEffect2.dispose();
		}
		spurtEffect = null;

		for (ParticleEffect particleEffectComplete : bodyToBloodSpurt.values()) {
			particleEffectComplete.dispose();
		}
		bodyToBloodSpurt.clear();
	}

	/**
	 * Detaches the boss without destroying its bodies: effects are disposed, references cleared
	 * and goodAndDead set. update then returns at once, and every posted runnable returns on the
	 * null world.
	 */
	public void cleanUp() {
		dispose();
		
		bodyParts.clear();
		
		headJoint = null;
		leftArmJoint = null;
		rightArmJoint = null;
		leftLegJoint = null;
		rightLegJoint = null;
		
		world = null;
		employee = null;
		
		goodAndDead = true;
		
		gameScreen = null;
		
		partsToDecay.clear();
		
		bossHanger = null;
	}
	
	public Body getHead() {
		return head;
	}

	/**
	 * Left edge of the head sprite in drawing units, or 0 before the head exists.
	 */
	public float getX() {
		if (head == null) {
			return 0;
		}
		
		return head.getWorldCenter().x * 64 - headSprite.getWidth() / 2;
	}

	public float getY() {
		if (head == null) {
			return 0;
		}

		return head.getWorldCenter().y * 64 - headSprite.getHeight() / 2;
	}

	public Vector2 getUnprojectedDragToToss() {
		return touchDownLocation;
	}

	public Vector2 getSpriteTouchPosition() {
		return spriteTouchPosition;
	}

	public void setDisappearTimerTimeout(int timeoutMillis) {
		disappearTimer.setTriggerDeltaTime(timeoutMillis);
	}

	public void setInAbyss(boolean inAbyss) {
		this.inAbyss = inAbyss;
	}

	/**
	 * Changes only the densities that toss restores, not the current fixtures; every entry, head
	 * included, becomes 3 or 21. An unchanged value returns early.
	 */
	public void setHighDensity(boolean highDensity) {
		if (this.highDensity == highDensity)
			return;

		this.highDensity = highDensity;
		float density = highDensity ? 1.8f * highDensityMultiplier : 1.8f;
		density *= 5f / 3f;

		for (int i = 0; i < originalDensities.length; i++) {
			originalDensities[i] = density;
		}
	}

	/**
	 * Sets every part's density to 0.0001 with damping 1, or to 0.01 with no damping, and
	 * recomputes the mass; the highDensity field is left unchanged.
	 */
	public void setHighDensityAndDampen(boolean dampen) {
		for (int i = 0; i < bodyParts.size; i++) {
			Body body = bodyParts.get(i);

			body.getFixtureList().get(0).setDensity(dampen ? 0.0001f : 0.01f);

			body.setLinearDamping(dampen ? 1 : 0);
			body.setAngularDamping(dampen ? 1 : 0);

			body.resetMassData();
		}
	}

	public void setDensity(float density) {

		for (int i = 0; i < bodyParts.size; i++) {
			Body body = bodyParts.get(i);

			body.getFixtureList().get(0).setDensity(density);

			body.resetMassData();
		}
	}

	/**
	 * Overrides each part's mass while keeping the center and rotational inertia read from
	 * getMassData.
	 */
	public void setMass(float mass) {
		for (int i = 0; i < bodyParts.size; i++) {
			Body body = bodyParts.get(i);
			MassData massData = body.getMassData();
			massData.mass = mass;
			body.setMassData(massData);
		}
	}

	public void setBodyType(BodyDef.BodyType type) {
		for (int i = 0; i < bodyParts.size; i++) {
			Body body = bodyParts.get(i);
			body.setType(type);
		}
	}

	/**
	 * Swaps the mask between 0x0043 with shields up and the default 0x0073; the category stays
	 * boss either way.
	 */
	public void setShieldsUp(boolean shieldsUp) {
		if (shieldsUp) {
			for (int i = 0; i < bodyParts.size; i++) {
				Body body = bodyParts.get(i);

				Filter filterData = body.getFixtureList().get(0).getFilterData();
				filterData.categoryBits = GameScreen.CATEGORY_BOSS;
				filterData.maskBits = 0x0043;
				body.getFixtureList().get(0).setFilterData(filterData);
				body.getFixtureList().get(0).refilter();
			}
		} else {
			for (int i = 0; i < bodyParts.size; i++) {
				Body body = bodyParts.get(i);

				Filter filterData = body.getFixtureList().get(0).getFilterData();
				filterData.categoryBits = GameScreen.CATEGORY_BOSS;
				filterData.maskBits = 0x0073;
				body.getFixtureList().get(0).setFilterData(filterData);
				body.getFixtureList().get(0).refilter();
			}
		}
	}

	/**
	 * Tints the cloth sprites and the head sprite; skeleton sprites keep their color.
	 */
	public void setFadeSpriteColor() {
		uLeftArmSprite.setColor(fadeColor);
		lLeftArm2Sprite.setColor(fadeColor);
		uRightArmSprite.setColor(fadeColor);
		lRightArmSprite.setColor(fadeColor);
		uLeftLegSprite.setColor(fadeColor);
		lLeftLegSprite.setColor(fadeColor);
		uRightLegSprite.setColor(fadeColor);
		lRightLegSprite.setColor(fadeColor);
		body1Sprite.setColor(fadeColor);
		body2Sprite.setColor(fadeColor);
		body3Sprite.setColor(fadeColor);
		body4Sprite.setColor(fadeColor);
		headSprite.setColor(fadeColor);
	}

	public void setNormalSpriteColor() {
		uLeftArmSprite.setColor(normalColor);
		lLeftArm2Sprite.setColor(normalColor);
		uRightArmSprite.setColor(normalColor);
		lRightArmSprite.setColor(normalColor);
		uLeftLegSprite.setColor(normalColor);
		lLeftLegSprite.setColor(normalColor);
		uRightLegSprite.setColor(normalColor);
		lRightLegSprite.setColor(normalColor);
		body1Sprite.setColor(normalColor);
		body2Sprite.setColor(normalColor);
		body3Sprite.setColor(normalColor);
		body4Sprite.setColor(normalColor);
		headSprite.setColor(normalColor);
	}

	/**
	 * Welds a tossed boss to a windmill fixture at anchor, at most once. With flesh effects on,
	 * all collisions are switched off and the parts are queued in random order for update to turn
	 * to bone, one per impaleTimer trigger, while the disappear and category timers are reset.
	 */
	public void impale(final Windmill windmill, final Fixture fixture, final Vector2 anchor) {
		if (!tossed || impaled || !windmill.canImpale(fixture))
			return;

		impaled = true;

		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				
				// Marked collided so that, even without flesh effects, update's disappear timer
				// can still remove the welded boss.
				collided = true;

				if (showFleshSpurt) {
					partsToDecay.clear();
					// disable all collisions
					for (int i = 0; i < bodyParts.size; i++) {
						Body body = bodyParts.get(i);

						Filter filterData = body.getFixtureList().get(0).getFilterData();
						filterData.categoryBits = 0;
						filterData.maskBits = 0;
						body.getFixtureList().get(0).setFilterData(filterData);
						body.getFixtureList().get(0).refilter();
						partsToDecay.add(body);
					}
					partsToDecay.shuffle();
					decayIndex = 0;
				}

				// body2 is welded to the impaling body at anchor; update destroys this joint when
				// the decay ends.
				impaleJoint = carryJointWeld(body2, fixture.getBody(), anchor);

				if (showBloodSpurt) {
					spurtJointBlood(body2);
				}

				// start decay
				if (showFleshSpurt) {
					disappearTimer.reset();
					categoryTimer.reset();
					impaleTimer.start();
				}
			}
		});
	}
	
	/**
	 * Same as the windmill overload, except that the spike rack decides through canImpale()
	 * without the fixture.
	 */
	public void impale(final SpikeRack spikeRack, final Fixture fixture, final Vector2 anchor) {
		if (!tossed || impaled || !spikeRack.canImpale())
			return;

		impaled = true;

		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				
				collided = true;

				if (showFleshSpurt) {
					partsToDecay.clear();
					// disable all collisions
					for (int i = 0; i < bodyParts.size; i++) {
						Body body = bodyParts.get(i);

						Filter filterData = body.getFixtureList().get(0).getFilterData();
						filterData.categoryBits = 0;
						filterData.maskBits = 0;
						body.getFixtureList().get(0).setFilterData(filterData);
						body.getFixtureList().get(0).refilter();
						partsToDecay.add(body);
					}
					partsToDecay.shuffle();
					decayIndex = 0;
				}

				impaleJoint = carryJointWeld(body2, fixture.getBody(), anchor);

				if (showBloodSpurt) {
					spurtJointBlood(body2);
				}

				// start decay
				if (showFleshSpurt) {
					disappearTimer.reset();
					categoryTimer.reset();
					impaleTimer.start();
				}
			}
		});
	}

	/**
	 * Rigid weld, since frequency 0 turns off the soft spring.
	 */
	private Joint carryJointWeld(Body A, Body B, Vector2 anchor) {
		WeldJointDef wjd = new WeldJointDef();
		wjd.collideConnected = false;
		wjd.frequencyHz = 0;
		wjd.dampingRatio = 5;
		wjd.initialize(A, B, anchor);
		return world.createJoint(wjd);
	}

	
	private Joint carryJointDistance(Body A, Body B, Vector2 anchor) {
	    DistanceJointDef djd = new DistanceJointDef();
	    djd.collideConnected = false;
	    djd.frequencyHz = 30;
	    djd.dampingRatio = 5;
	    djd.initialize(A, B, anchor, anchor);
	    return world.createJoint(djd);
	}

	
	private Joint carryJointRope(Body A, Body B, Vector2 anchor) {
		
		RopeJointDef ropeJointDef = new RopeJointDef();
		ropeJointDef.collideConnected = false;
		ropeJointDef.maxLength = 0;
		ropeJointDef.bodyA = A;
		ropeJointDef.bodyB = B;
		
		return world.createJoint(ropeJointDef);
	}

	/**
	 * Moves every part to the hanging-boss category with mask 50.
	 */
	public void collideWithBosses() {
		for (int i = 0; i < bodyParts.size; i++) {
			Body body = bodyParts.get(i);

			Filter filterData = body.getFixtureList().get(0).getFilterData();
			filterData.categoryBits = GameScreen.CATEGORY_HANGINGBOSS;
			filterData.maskBits = 50;
			body.getFixtureList().get(0).setFilterData(filterData);
			body.getFixtureList().get(0).refilter();
		}
	}

	/**
	 * A zero category and mask make every part collide with nothing.
	 */
	public void collideWithNone() {
		for (int i = 0; i < bodyParts.size; i++) {
			Body body = bodyParts.get(i);

			Filter filterData = body.getFixtureList().get(0).getFilterData();
			filterData.categoryBits = 0;
			filterData.maskBits = 0;
			body.getFixtureList().get(0).setFilterData(filterData);
			body.getFixtureList().get(0).refilter();
		}
	}

	/**
	 * A non-null hanger marks the boss as hanging: reactToHit then drops joints per hit, and
	 * update tracks the head.
	 */
	public void setBossHanger(BossHanger bossHanger) {
		this.bossHanger = bossHanger;
	}

	/**
	 * Sums the current masses, which reflect any density changes made by touchDown, toss or the
	 * setters.
	 */
	public float getTotalMass() {
		float totalMass = 0;
		
		Iterator<Body> it = bodyParts.iterator();
		while (it.hasNext()) {
			Body body = it.next();
			
			totalMass += body.getMass();
		}
		
		return totalMass;
	}

	public Vector2 getAverageLinearVelocity() {
		Vector2 average = new Vector2();

		Iterator<Body> it = bodyParts.iterator();
		while (it.hasNext()) {
			Body body = it.next();

			average.add(body.getLinearVelocity());
		}

		average.scl(1f / bodyParts.size);

		return average;
	}

	public void setFixedRotation(boolean fixedRotation) {
		Iterator<Body> it = bodyParts.iterator();
		while (it.hasNext()) {
			Body body = it.next();
			
			body.setFixedRotation(fixedRotation);
		}
	}

	/**
	 * Inactive bodies take no part in simulation or contacts until they are activated again.
	 */
	public void setActive(boolean active) {
		Iterator<Body> it = bodyParts.iterator();
		while (it.hasNext()) {
			Body body = it.next();

			body.setActive(active);
		}
	}
}
