/*
 * Represents the player character as a Box2D body plus a set of sprites. update reads arrow keys
 * or the moving, jumping and thrust flags set through setters, turns them into impulses and forces
 * on the body, and advances the timers for rope release, tossing, low-health blinking and repeated
 * contact damage. draw then picks one sprite from the body's velocity and the hanging, tossing,
 * gun and jetpack flags, flips and tints it, and places it at the body position scaled to pixels
 * by 64. Collision handlers lower health, kept within 0..1, and play sounds; the danger ground and
 * big boss handlers defer their work with Gdx.app.postRunnable. draw shows only the animation time
 * and blink alpha that update has advanced.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;

public class Employee {
	/**
	 * Sprite size in pixels; the physics body is this size divided by 64, e.g. 95 / 64 ≈ 1.48
	 * world units wide.
	 */
	public static final float WIDTH = 95f;
	public static final float HEIGHT = 138f;

	/**
	 * No-op listener so a caller can override only the key events it needs.
	 */
	public static class EmployeeAdapter implements EmployeeListener {
		@Override
		public void rightKeyHit() {
		}

		@Override
		public void leftKeyHit() {
		}

		@Override
		public void upKeyHit() {
		}
	}

	/**
	 * Notified from update: right and left on every frame the move is applied, up once per press.
	 */
	public interface EmployeeListener {
		public void rightKeyHit();

		public void leftKeyHit();

		public void upKeyHit();
	}

	private static final float MAX_Y_SPEED = 2;
	private static final float MAX_X_SPEED = 2;
	/**
	 * Rise in pixels above startJumpY after which holding jump stops adding impulse; doubled with
	 * highjump.
	 */
	private static final float MAX_JUMP_DISTANCE = 27.6f;

	/**
	 * Hit box in pixels centred on (x, y).
	 */
	private final Rectangle collisionRectangle = new Rectangle(0, 0, WIDTH, HEIGHT);
	/**
	 * Same size as the hit box but stacked directly above it; containsPlayerOrBoss tests both.
	 */
	private final Rectangle bossCollisionRectangle = new Rectangle(0, 0, WIDTH, HEIGHT);

	private float x = 0;
	private float y = 0;

	private float xSpeed = 0;
	private float ySpeed = 0;

	/**
	 * Starts true, so no jump is possible until landed() first clears it; jump() sets it again
	 * once the rise limit is passed.
	 */
	private boolean blockJump = true;
	private boolean jumping;

	private float jumpYDistance = 0;
	private float animationTimer;

	/**
	 * -1 means no jump in progress; jump() records the pixel height of its first impulse here.
	 */
	private float startJumpY = -1;

	private boolean rotating = false;

	private DeltaTimer rotateTimer = new DeltaTimer(250);

	/**
	 * Blink period in ms for the low-health flash, which toggles lowEnergyAlpha between the base
	 * value and 1.
	 */
	private DeltaTimer lowEnergyTimer = new DeltaTimer(400);

	float lowEnergyAlpha = 0.4f;
	float lowEnergyAlphaBase = 0.4f;

	private float desiredAngle = 0;
	private double angleIncrement = 10;

	/**
	 * Started when grabbing a rope; when it fires, landed() re-enables jumping, which is what lets
	 * jump() reach its rope-release branch.
	 */
	private DeltaTimer landingTimer = new DeltaTimer(500);

	/**
	 * How long in ms the throw pose stays shown after tossing() is called.
	 */
	private DeltaTimer tossTimer = new DeltaTimer(400);

	private boolean facingRight = true;
	private boolean movingRight = false;
	private boolean movingLeft = false;
	private boolean thrust = false;

	private EmployeeListener listener;

	private boolean stretchingToLaunch = false;

	// true if the player is holding on to a rope
	private boolean hanging = false;

	/**
	 * Damage per tick of the current danger ground, kept so the repeat timer in update can apply
	 * it again.
	 */
	protected float dangerGroundDamage;

	protected float bigBossDamage;

	private boolean allowRightKeyboardInput = true;
	private boolean allowLeftKeyboardInput = true;
	private boolean allowUpKeyboardInput = true;

	private boolean upKeyPressed = false;

	/**
	 * Vertical impulse per jump() call; jump() multiplies it by 1.5 with highjump.
	 */
	float jumpImpulse = 0.7f * 6f;

	/**
	 * Upward force applied each update while thrusting; replaced by the jetpack's own value in
	 * setUseJetpack.
	 */
	float thrustImpulse = 0.3f * 250f;

	private boolean fireproof;

	private boolean highjump = false;

	private boolean invisible = false;

	private boolean shieldsUp = false;

	Color fadeColor = Color.GRAY;

	Color normalColor = Color.WHITE;

	private Color currentColor = normalColor;

	/**
	 * Kept within 0..1 by addHealth and subtractHealth; exactly 0 means dead.
	 */
	private float health = 1;

	private float gemValue;

	private boolean useJetpack = false;

	private boolean holdingGun = false;

	private Jetpack jetpack;

	private Rope rope;

	private Boss boss;

	private boolean tossing;

	private Sound jumpSound;

	private Sound oofSound;

	private Sound heartbeatSound;

	/**
	 * Repeat timers for contact damage; the interval comes from the touching object and they are
	 * reset when contact ends.
	 */
	private DeltaTimer dangerGroundTimer = new DeltaTimer(1000);

	private DeltaTimer bigBossTimer = new DeltaTimer(1000);

	private World world;

	private Array<Sprite> sprites;

	private Array<Sprite> gunSprites;

	private final Animation<Sprite> walking;

	private Animation<Sprite> walkingGun;

	private Sprite standing;

	private Sprite standgun;

	private Sprite tossingSprite;

	private Sprite jumpUp;

	private Sprite jumpDown;

	private Sprite jumpUpGun;

	private Sprite jumpDownGun;

	private Sprite hangingSprite;

	private Fixture fixture;

	private Body body;


	/**
	 * Body size in world units, WIDTH and HEIGHT divided by 64.
	 */
	private float bodyWidth;

	private float bodyHeight;

	private Color healthWarningColor;

	/**
	 * Needs atlas regions named run, rungun, stand1, standgun and throw1, with at least four run
	 * and rungun frames, since frames 1 and 3 double as the jump poses. The physics body is
	 * created in the given world right away.
	 */
	public Employee(TextureAtlas atlas, World world) {
		this.world = world;
		sprites = atlas.createSprites("run");

		for (Sprite s : sprites) {
			s.setSize(WIDTH, HEIGHT);
			s.setOriginCenter();
			s.setPosition(0, 0);
		}

		gunSprites = atlas.createSprites("rungun");

		for (Sprite s : gunSprites) {
			s.setSize(WIDTH, HEIGHT);
			s.setOriginCenter();
			s.setPosition(0, 0);
		}

		walking = new Animation<>(0.125f, sprites, Animation.PlayMode.LOOP);
		walkingGun = new Animation<>(0.125f, gunSprites, Animation.PlayMode.LOOP);

		Sprite s = atlas.createSprite("stand1");
		// Keeps the region's own width but stretches the height to HEIGHT; the origin sits at the
		// horizontal centre so flipping turns about the middle.
		s.setSize(s.getWidth(), HEIGHT);
		s.setOrigin(s.getRegionWidth() / 2f, HEIGHT / 2);
		standing = s;
		s = atlas.createSprite("standgun");
		s.setSize(WIDTH, HEIGHT);
		s.setOriginCenter();
		standgun = s;
		s = atlas.createSprite("throw1");
		s.setSize(s.getWidth(), HEIGHT);
		s.setOrigin(s.getRegionWidth() / 2f, HEIGHT / 2);
		tossingSprite = s;

		jumpUp = sprites.get(1);
		jumpDown = sprites.get(3);
		jumpUpGun = gunSprites.get(1);
		jumpDownGun = gunSprites.get(3);

		// A separate sprite from standing, left at the region's natural size, so its flip and
		// rotation are independent.
		s = atlas.createSprite("stand1");
		s.setOrigin(s.getRegionWidth() / 2f, s.getRegionHeight() / 2);
		hangingSprite = s;

		createBody();

		healthWarningColor = new Color(Color.WHITE);
		// White minus 0.3 on green and blue gives (1, 0.7, 0.7, 1), the red tint used while health
		// is low.
		healthWarningColor.sub(.0f, .3f, .3f, 0f);
	}

	public void setListener(EmployeeListener listener) {
		this.listener = listener;
	}

	/**
	 * Fixed rotation, 1.5x gravity and linear damping 3 shape how the body moves; the start
	 * position puts its lower-left corner at the origin.
	 */
	private void createBody() {
		PolygonShape hull = new PolygonShape();

		Array<Vector2> vertices = new Array<>();

		// Hull in world units: half-width 0.742 and half-height 1.078 match 95 / 64 / 2 and 138 /
		// 64 / 2, and the bottom narrows to the single point (0, -1.078).
		vertices.add(new Vector2(-0.49479166f, 1.078125f));
		vertices.add(new Vector2(-0.7421875f, 0.359375f));
		vertices.add(new Vector2(-0.7421875f, 0));
		vertices.add(new Vector2(0, -1.078125f));
		vertices.add(new Vector2(0.7421875f, 0));
		vertices.add(new Vector2(0.7421875f, 0.359375f));
		vertices.add(new Vector2(0.49479166f, 1.078125f));

		Vector2[] arr = new Vector2[vertices.size];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = vertices.get(i);
		}

		hull.set(arr);

		bodyWidth = WIDTH / 64f;
		bodyHeight = HEIGHT / 64f;

		BodyDef bodyDef = new BodyDef();
		bodyDef.type = BodyDef.BodyType.DynamicBody;
		bodyDef.position.set(WIDTH / 2 / 64, HEIGHT / 64 / 2);

		body = world.createBody(bodyDef);
		body.setFixedRotation(true);
		body.setGravityScale(1.5f);

		fixture = body.createFixture(hull, 0.65f);
		Filter filterData = fixture.getFilterData();
		filterData.categoryBits = GameScreen.CATEGORY_EMPLOYEE;
		filterData.maskBits = 189;

		filterData.groupIndex = 1;
		fixture.setFilterData(filterData);

		body.setLinearDamping(3);

		// Lets code that receives this fixture in a contact get back to this Employee.
		fixture.setUserData(this);
		fixture.setFriction(.09f);

		// Box2D copies the shape into the fixture, so the shape can be disposed once the fixture
		// exists.
		hull.dispose();

	}

	/**
	 * Called on every frame the move is held, so repeated 0.6 impulses build speed until linear
	 * damping balances them.
	 */
	public void moveRight() {
		body.applyLinearImpulse(0.6f, 0, body.getWorldCenter().x, body.getWorldCenter().y, true);
		xSpeed = MAX_X_SPEED;
	}

	public void moveLeft() {
		body.applyLinearImpulse(-0.6f, 0, body.getWorldCenter().x, body.getWorldCenter().y, true);
		xSpeed = -MAX_X_SPEED;
	}

	public void setBoss(Boss boss) {
		this.boss = boss;
	}

	public Boss getBoss() {
		return boss;
	}

	/**
	 * Called every frame while jump is held: the first call records startJumpY, and later calls
	 * keep pushing until the body has risen past the limit or dropped below the start, which sets
	 * blockJump. Example: startJumpY 100 and y 130 give 30 > 27.6, so impulses stop until
	 * landed().
	 */
	public void jump() {
		if (!blockJump) {
			// While hanging, jump only releases the rope and blocks further jumps; no upward
			// impulse is added on this call.
			if (rope != null) {
				letGoOfRope();
				blockJump = true;
				jumpYDistance = 0;
				startJumpY = -1;
				ySpeed = 0;
				return;
			}
			body.applyLinearImpulse(0, highjump ? jumpImpulse * 1.5f : jumpImpulse, body.getWorldCenter().x,
					body.getWorldCenter().y, true);

			// The sound is fetched from the asset manager on first use and cached in the field.
			if (jumpSound == null) jumpSound = TossYourBossGame.assetManager.get("sound/jump.wav");
			SoundSequencer.getInstance().playSound(jumpSound);

			ySpeed = MAX_Y_SPEED;

			if (startJumpY == -1) {
				startJumpY = body.getPosition().y * 64;
			} else {
				// y is the pixel height from the last update, not the position after this impulse.
				float jumpDistance = y - startJumpY;

				if (jumpDistance > (highjump ? MAX_JUMP_DISTANCE * 2 : MAX_JUMP_DISTANCE) || jumpDistance < 0) {
					blockJump = true;
				}
			}
		}
	}

	/**
	 * Applies input impulses and jetpack force, then runs the rope, landing and toss timers,
	 * refreshes the pixel position from the body, and last the repeat damage timers.
	 */
	public void update(float delta) {

		animationTimer += delta;

		// Below 0.31 health the timer runs, and each trigger restarts it and swaps alpha between
		// 0.4 and 1, giving a 400 ms blink; at higher health the timer is reset.
		if (health < 0.31f) {
			if (!lowEnergyTimer.isRunning()) {
				lowEnergyTimer.start();
			}
			if (lowEnergyTimer.tickWasTriggered((long) (delta * 1000))) {
				lowEnergyTimer.start();
				if (lowEnergyAlpha == lowEnergyAlphaBase) {
					lowEnergyAlpha = 1.0f;
				} else {
					lowEnergyAlpha = lowEnergyAlphaBase;
				}
			}
		} else {
			lowEnergyTimer.reset();
		}

		Input input = Gdx.input;

		// Right wins when both directions are active; with neither, xSpeed drops to 0.
		if ((allowRightKeyboardInput) && ((input.isKeyPressed(Input.Keys.RIGHT) || movingRight))) {
			moveRight();
			if (listener != null) {
				listener.rightKeyHit();
			}
		} else if ((allowLeftKeyboardInput) && ((input.isKeyPressed(Input.Keys.LEFT) || movingLeft))) {
			moveLeft();
			if (listener != null) {
				listener.leftKeyHit();
			}
		} else {
			xSpeed = 0;
		}

		if (allowUpKeyboardInput && ((input.isKeyPressed(Input.Keys.UP) || jumping)) && !blockJump) {
			jump();
			// upKeyPressed makes upKeyHit fire once per press rather than on every frame the key
			// is held.
			if ((listener != null) && !upKeyPressed) {
				listener.upKeyHit();
				upKeyPressed = true;
			}
		} else {
			ySpeed = -MAX_Y_SPEED;
			upKeyPressed = false;
		}

		// The thrust flag, or UP with the jetpack equipped, pushes upward only when a jetpack
		// object is set; with neither active the jetpack is stopped.
		if (allowUpKeyboardInput && thrust || allowUpKeyboardInput && useJetpack && input.isKeyPressed(Input.Keys.UP)) {
			if (jetpack != null) {
				jetpack.useJetpack();
				body.applyForceToCenter(0, thrustImpulse, true);
			}
		} else if (jetpack != null && allowUpKeyboardInput && !thrust &&
				allowUpKeyboardInput && useJetpack && !input.isKeyPressed(Input.Keys.UP)) {
			jetpack.stopUsingJetpack();
		}

		updateCollisionRectangle();

		long deltaMilliseconds = (long) (delta * 1000);
		// Runs on the update after letGoOfRope: the body, free to rotate while hanging, is snapped
		// upright and its rotation locked again.
		if (rotating) {
			rotateTimer.tickWasTriggered(deltaMilliseconds);
			body.setTransform(body.getPosition(), 0);
			body.setAngularVelocity(0);
			body.setFixedRotation(true);
			rotating = false;
		}

		if (landingTimer.isRunning()) {
			if (landingTimer.tick(deltaMilliseconds)) {
				landed();
			}
		}

		if (tossing) {
			if (tossTimer.tickWasTriggered(deltaMilliseconds)) {
				tossing = false;
			}
		}

		// World units to pixels; x uses the centre of mass and y the body origin.
		x = body.getWorldCenter().x * 64;
		y = body.getPosition().y * 64;

		// While contact lasts, each trigger deals the stored damage again and restarts the timer,
		// so damage repeats at the object's interval until collisionEnded resets it.
		if (dangerGroundTimer.isRunning()) {
			if (dangerGroundTimer.tick(deltaMilliseconds)) {
				subtractHealth(dangerGroundDamage);

				if (oofSound == null) oofSound = TossYourBossGame.assetManager.get("sound/oof.wav");
				SoundSequencer.getInstance().playSound(oofSound);

				dangerGroundTimer.start();
			}
		}

		if (bigBossTimer.isRunning()) {
			if (bigBossTimer.tick(deltaMilliseconds)) {
				subtractHealth(bigBossDamage);

				if (oofSound == null) oofSound = TossYourBossGame.assetManager.get("sound/oof.wav");
				SoundSequencer.getInstance().playSound(oofSound);

				bigBossTimer.start();
			}
		}
	}

	public void drawDebug(ShapeRenderer shapeRenderer) {
		shapeRenderer.rect(collisionRectangle.x, collisionRectangle.y, collisionRectangle.width, collisionRectangle.height);
		shapeRenderer.circle(x, y, 10);
	}

	/**
	 * Picks a sprite by priority: standing, then walking when speed exceeds 1 either way, then
	 * throw or jump poses, then hanging; jetpack flight off the ground keeps only the throw
	 * override. The chosen sprite is shared, so the flips and rotation applied here persist into
	 * later frames.
	 */
	public void draw(Batch batch) {
		Sprite sprite = (holdingGun ? standgun : standing);
		if (!useJetpack || (useJetpack && isLanded())) {
			if (body.getLinearVelocity().x > 1 || body.getLinearVelocity().x < -1) {
				sprite = (holdingGun ? walkingGun : walking).getKeyFrame(animationTimer);
			}

			if (tossing && !holdingGun) {
				sprite = tossingSprite;
			} else if (!holdingGun) {
				// Jump poses apply while blockJump is set or a jump is in progress: up when vy >
				// 1, down when vy < -1, otherwise the earlier pick stays.
				if (blockJump || startJumpY > 0) {
					if (body.getLinearVelocity().y > 1) {
						sprite = (holdingGun ? jumpUpGun : jumpUp);
					} else if (body.getLinearVelocity().y < -1) {
						sprite = (holdingGun ? jumpDownGun : jumpDown);
					}
				}
			}

			if (hanging && !tossing && !holdingGun) {
				sprite = hangingSprite;
			} else {
				// Turning left needs vx below -5 but turning right only above 0.1, so slow
				// leftward drift keeps the current facing.
				if (!stretchingToLaunch && !hanging) {
					if (body.getLinearVelocity().x < -5) {
						facingRight = false;
					} else if (body.getLinearVelocity().x > 0.1f) {
						facingRight = true;
					}
				}

				if (facingRight) {
					if (sprite.isFlipX()) {
						sprite.flip(true, false);
					}
				} else {
					if (!sprite.isFlipX()) {
						sprite.flip(true, false);
					}
				}
			}
		} else {

			if (tossing && !holdingGun) {
				sprite = tossingSprite;
			}

			if (!stretchingToLaunch && !hanging) {
				// In flight the left threshold is -2 rather than -5.
				if (body.getLinearVelocity().x < -2) {
					facingRight = false;
				} else if (body.getLinearVelocity().x > 0.1f) {
					facingRight = true;
				}
			}

			if (facingRight) {
				if (sprite.isFlipX()) {
					sprite.flip(true, false);
				}
			} else {
				if (!sprite.isFlipX()) {
					sprite.flip(true, false);
				}
			}
		}


		// Adds 10 degrees of rotation on every frame while dead and stops the repeat damage
		// timers; resetHealth clears the rotation.
		if (isDead()) {
			sprite.rotate(-10);
			dangerGroundTimer.reset();
			bigBossTimer.reset();
		}

		x = body.getWorldCenter().x * 64;
		y = body.getPosition().y * 64;

		// Invisible takes precedence over the low-health tint; the blink alpha comes from update.
		if (invisible) {
			sprite.setAlpha(0.5f);
		} else if (health < 0.31f) {
			sprite.setColor(healthWarningColor);
			sprite.setAlpha(lowEnergyAlpha);
		} else {
			sprite.setColor(currentColor);
			sprite.setAlpha(1);
		}

		float offset = 0f;
		if (sprite == tossingSprite) {
			// Shifts the throw pose about 31.7 pixels toward the facing side.
			offset = facingRight ? 190f / 6f : -190f / 6f;
		}
		sprite.setOriginBasedPosition(x + offset, y);
		sprite.draw(batch);
	}

	public boolean isFacingRight() {
		if (hanging) {
			return true;
		}
		return facingRight;
	}

	/**
	 * A still body (vx 0) counts as moving right; only vx at or below -0.2 reads as left.
	 */
	public boolean isMovingRight() {
		return body.getLinearVelocity().x > -0.2f;
	}

	/**
	 * Resets the jump tracking so the next jump() records a new start height.
	 */
	public void landed() {
		blockJump = false;
		jumpYDistance = 0;
		startJumpY = -1;
		ySpeed = 0;
	}

	/**
	 * Example with x 100, y 200: both boxes span 52.5 to 147.5 across, the player box 131 to 269
	 * up and the box above 269 to 407.
	 */
	private void updateCollisionRectangle() {
		collisionRectangle.setPosition(x - WIDTH / 2, y - HEIGHT / 2);
		bossCollisionRectangle.setPosition(x - WIDTH / 2, y + HEIGHT / 2);
	}

	/**
	 * Also moves the body, resetting its angle to 0; x and y are pixels.
	 */
	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
		body.setTransform(x / 64, y / 64, 0);
		updateCollisionRectangle();
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	/**
	 * Refreshes both boxes from the current x and y before testing the pixel point.
	 */
	public boolean containsPlayerOrBoss(float x, float y) {
		updateCollisionRectangle();
		return (collisionRectangle.contains(x, y) || bossCollisionRectangle.contains(x, y));
	}

	public Rectangle getCollisionRectangle() {
		collisionRectangle.setPosition(x - WIDTH / 2, y - HEIGHT / 2);
		return collisionRectangle;
	}

	public Body getBody() {
		return body;
	}

	public float getBodyWidth() {
		return bodyWidth;
	}

	public float getBodyHeight() {
		return bodyHeight;
	}

	/**
	 * Frees rotation so the body can swing on the rope, and blocks jumping until the landing timer
	 * fires.
	 */
	public void hangingOnto(Rope rope) {
		hanging = true;
		this.rope = rope;
		body.setFixedRotation(false);
		rotating = false;
		blockJump = true;
		landingTimer.start();
	}

	public void letGoOfRope() {
		if (rope != null) {
			hanging = false;
			rope.letGo(this);
			rope = null;
			rotating = true;
			rotateTimer.start();

			// Example: velocity (1, 2) becomes (4.8, 10) before the extra (2, 15) impulse throws
			// the body up and to the right.
			body.setLinearVelocity(body.getLinearVelocity().x * 4.8f, body.getLinearVelocity().y * 5);
			body.applyLinearImpulse(2, 15, body.getWorldCenter().x, body.getWorldCenter().y, true);
		}
	}

	public Rope getRope() {
		return rope;
	}

	public boolean isGrabbing() {
		return (rope != null);
	}

	/**
	 * Drops the body, world and related references; methods that touch body cannot run after this.
	 */
	public void cleanUp() {
		boss = null;
		rope = null;
		world = null;
		body = null;
		fixture = null;
	}

	/**
	 * Shows the throw pose for the toss timer, ends any stretch and faces the throw direction.
	 */
	public void tossing(Boss boss, boolean isMovingRight) {
		facingRight = isMovingRight;
		tossing = true;
		stretchingToLaunch = false;
		tossTimer.start();
	}

	/**
	 * Setting one direction clears the other, so the two flags are never both set by these
	 * setters.
	 */
	public void setMovingRight(boolean movingRight) {
		this.movingRight = movingRight;
		movingLeft = false;
	}

	public void setMovingLeft(boolean movingLeft) {
		this.movingLeft = movingLeft;
		movingRight = false;
	}

	public void setJumping(boolean jumping) {
		this.jumping = jumping;
	}

	public void setJetpackThrust(boolean thrust) {
		this.thrust = thrust;
	}

	public void setStretchingToLaunch() {
		stretchingToLaunch = true;
	}

	/**
	 * Facing follows the horizontal drag, with 0 counting as right.
	 */
	public void setStretchDrag(float stretchDragX, float stretchDragY) {
		facingRight = stretchDragX > -0.1f;
	}

	/**
	 * The runnable runs on the render thread at the start of the next frame; shields skip both the
	 * hit and the repeat timer, and an interval of 0 gives a single hit.
	 */
	public void collide(final DangerGround dangerGround) {

		if (!shieldsUp) {
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					dangerGroundDamage = dangerGround.getDamage();

					subtractHealth(dangerGroundDamage);

					if (oofSound == null) {
						oofSound = TossYourBossGame.assetManager.get("sound/oof.wav");
					}

					SoundSequencer.getInstance().playSound(oofSound);

					if (dangerGround.getDamageInterval() != 0) {
						dangerGroundTimer.setTriggerDeltaTime(dangerGround.getDamageInterval());
						dangerGroundTimer.start();
					}
				}
			});
		}
	}

	/**
	 * Same flow as danger ground, but applied even with shields up.
	 */
	public void collide(final BigBossNonPlayerCharacter npc) {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				bigBossDamage = npc.getDamage();

				subtractHealth(bigBossDamage);

				if (oofSound == null) {
					oofSound = TossYourBossGame.assetManager.get("sound/oof.wav");
				}

				SoundSequencer.getInstance().playSound(oofSound);

				if (npc.getDamageInterval() != 0) {
					bigBossTimer.setTriggerDeltaTime(npc.getDamageInterval());
					bigBossTimer.start();
				}
			}
		});
	}

	public void collisionEnded(final DangerGround dangerGround) {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				dangerGroundTimer.reset();
			}
		});
	}

	public void collisionEnded(final BigBossNonPlayerCharacter npc) {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				bigBossTimer.reset();
			}
		});
	}

	/**
	 * A single immediate hit, skipped with shields up.
	 */
	public void collide(Windmill windmill) {
		if (!shieldsUp) {
			subtractHealth(windmill.getDamage());

			if (oofSound == null) {
				oofSound = TossYourBossGame.assetManager.get("sound/oof.wav");
			}

			SoundSequencer.getInstance().playSound(oofSound);
		}
	}

	public void collide(SpikeRack spikeRack) {
		if (!shieldsUp) {
			subtractHealth(spikeRack.getDamage());

			if (oofSound == null) {
				oofSound = TossYourBossGame.assetManager.get("sound/oof.wav");
			}

			SoundSequencer.getInstance().playSound(oofSound);
		}
	}

	/**
	 * Only projectiles not moving right hit; projectile.collide runs even with shields up, but
	 * then health is kept.
	 */
	public void collide(Projectile projectile) {
		if (!isDead()) {
			if (!projectile.isMovingRight()) {
				projectile.collide(this);

				if (!shieldsUp) {
					subtractHealth(projectile.getDamage());

					if (oofSound == null) {
						oofSound = TossYourBossGame.assetManager.get("sound/oof.wav");
					}

					SoundSequencer.getInstance().playSound(oofSound);
				}
			}
		}
	}

	/**
	 * Ignored once dead; the npc is told of the contact before damage is taken, which shields
	 * block.
	 */
	public void collide(FlyingNonPlayerCharacter npc, Body body) {
		if (isDead()) {
			return;
		}
		npc.collide(this, body);

		if (!shieldsUp) {
			subtractHealth(npc.getDamage());

			if (oofSound == null) {
				oofSound = TossYourBossGame.assetManager.get("sound/oof.wav");
			}

			SoundSequencer.getInstance().playSound(oofSound);
		}
	}

	/**
	 * Top of the body in pixels, centre y plus half of HEIGHT: a centre of 2 world units gives 128
	 * + 69 = 197.
	 */
	public float getBossY() {
		return (body.getWorldCenter().y + getBodyHeight() / 2f) * 64;
	}

	public boolean isLanded() {
		return !blockJump;
	}

	public void dispose() {

	}

	public void setFacingRight() {
		facingRight = true;
	}

	public void setFacingLeft() {
		facingRight = false;
	}

	public void setAllowRightKeyboardInput(boolean allowKeyboard) {
		allowRightKeyboardInput = allowKeyboard;
	}

	public void setAllowLeftKeyboardInput(boolean allowKeyboard) {
		allowLeftKeyboardInput = allowKeyboard;
	}

	public void setAllowUpKeyboardInput(boolean allowKeyboard) {
		allowUpKeyboardInput = allowKeyboard;
	}

	public void setFireproof(boolean fireproof) {
		this.fireproof = fireproof;
	}

	public boolean isFireproof() {
		return fireproof;
	}

	public void setHighjump(boolean highjump) {
		this.highjump = highjump;
	}

	public void setInvisible(boolean invisible) {
		this.invisible = invisible;
	}

	public boolean isInvisible() {
		return invisible;
	}

	/**
	 * Switches the fixture between two collision masks and mirrors the shield state on the boss,
	 * if one is set.
	 */
	public void setShieldsUp(boolean shieldsUp) {
		this.shieldsUp = shieldsUp;

		Filter filterData = fixture.getFilterData();
		if (boss != null) {
			boss.setShieldsUp(shieldsUp);
		}
		if (this.shieldsUp) {
			filterData.maskBits = 141;
		} else {
			filterData.maskBits = 189;
		}
		fixture.setFilterData(filterData);
	}

	public boolean isShieldsUp() {
		return shieldsUp;
	}

	public void addHealth(float healthPlus) {
		health += healthPlus;

		if (health > 1) {
			health = 1;
		}
	}

	/**
	 * Clamping at 0 lets isDead compare exactly; the heartbeat plays on each hit that leaves
	 * health above 0 but below 0.31.
	 */
	public void subtractHealth(float healthMinus) {
		health -= healthMinus;

		if (health < 0) {
			health = 0;
		}

		if (health > 0 && health < 0.31f) {
			if (heartbeatSound == null) heartbeatSound = TossYourBossGame.assetManager.get("sound/heartbeat.wav");
			SoundSequencer.getInstance().playSound(heartbeatSound);
		}
	}

	public float getHealth() {
		return health;
	}

	public boolean isDead() {
		return (health == 0);
	}

	public void die() {
		health = 0;
	}

	/**
	 * Undoes the rotation draw adds while dead, on every sprite draw could have chosen.
	 */
	public void resetHealth() {
		health = 1;

		standing.setRotation(0);
		standgun.setRotation(0);
		tossingSprite.setRotation(0);
		hangingSprite.setRotation(0);
		jumpUp.setRotation(0);
		jumpDown.setRotation(0);
		jumpUpGun.setRotation(0);
		jumpDownGun.setRotation(0);

		for (Sprite s : sprites) {
			s.setRotation(0);
		}
		for (Sprite s : gunSprites) {
			s.setRotation(0);
		}
	}

	public void addGemValue(float value) {
		gemValue += value;
	}

	public float getGemValue() {
		return gemValue;
	}

	public void setFadeSpriteColor() {
		currentColor = fadeColor;
	}

	public void setNormalSpriteColor() {
		currentColor = normalColor;
	}

	/**
	 * Disabling clears the jetpack but leaves thrustImpulse at its last value.
	 */
	public void setUseJetpack(boolean useJetpack, Jetpack jetpack) {
		this.useJetpack = useJetpack;
		if (useJetpack) {
			this.jetpack = jetpack;
			thrustImpulse = jetpack.getThrustImpulse();
		} else {
			this.jetpack = null;
		}
	}

	public boolean isUseJetpack() {
		return useJetpack;
	}

	public Jetpack getJetpack() {
		return jetpack;
	}

	public void setHoldingGun(boolean holdingGun) {
		this.holdingGun = holdingGun;
	}
}
