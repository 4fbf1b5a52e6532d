/*
 * Builds and runs a spinning hazard in a Box2D world: a round spindle body with one, two or four
 * rectangular fins, pinned by a revolute joint to a static anchor at its center. Both constructors
 * fill the size and behavior fields and then call createWindmill, which makes the bodies, fixtures
 * and joint. Map sizes in pixels are divided by 64 into world units, and drawing multiplies by 64
 * again. Each frame, update drives the spin and may break the pin by force or by how many joints
 * hang on the body, reporting points once. Afterwards the body is destroyed when it leaves view,
 * and draw places sprites using the spoke order createWindmill creates.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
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
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJoint;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;
import com.badlogic.gdx.physics.box2d.joints.WeldJointDef;
import com.badlogic.gdx.utils.Array;

public class Windmill {

	/**
	 * Number of fins; createWindmill and draw both rely on it to know how many spokes exist and in
	 * what order.
	 */
	public enum SpokeConfiguration {
		ONE, TWO, FOUR
	};

	private Body windmillAnchor;
	private Body windmillBody;
	private World world;
	private RevoluteJoint windmillJoint;
	private boolean kinematic;
	/**
	 * World units (pixels divided by 64): the center, the spindle radius and the half sizes of one
	 * fin.
	 */
	private float windmillRadius, windmillX,
	windmillY, finHalfHeight, finHalfWidth;
	private Fixture spindleFixture;
	
	/**
	 * Fin fixtures in creation order: down fin first, then the left fin (FOUR only), then the up
	 * fin (TWO or FOUR), then the right fin (FOUR only); draw indexes into this order.
	 */
	private Array<Fixture> spokes = new Array<Fixture>();
	private Sprite sprite, spriteSpindle;
	private Texture texture, textureSpindle;
	private SpokeConfiguration spokeConfig;
	private Vector2 v = new Vector2();
	/**
	 * Angular speed in radians per second, applied by update each frame; its sign flips at the
	 * angle limits.
	 */
	private float velocity = 0;
	private Array<Joint> hangingJoints = new Array<Joint>();
	private float letGoTime = 0;
	private boolean allowImpale = true;
	/**
	 * Seconds counted toward the start delay, compared in milliseconds against startDelay.
	 */
	private float currentStart = 0;
	private boolean nonStick;
	private Boolean collideEmployee = false, angleLimits = false, breakable = false;
	/**
	 * Angle limits are in degrees with 90 added at load; breakForce holds the square of the map
	 * value.
	 */
	private Float lowerAngle, upperAngle, damage, breakForce;
	private Sound breakSound;
	private int startDelay, maxKlingons, points;
	private GameScreen gameScreen;
	/**
	 * Set once, in the frame the pin joint is destroyed; after that no break checks run.
	 */
	private boolean broken = false;
	
	public Windmill(RectangleMapObject r, World world, TextureAtlas a, GameScreen gameScreen) {
		
		this.gameScreen = gameScreen;		
		this.world = world;
		Rectangle rect = r.getRectangle();
		MapProperties m = r.getProperties();
		// Each default applies when the map object lacks that key; spokeConfig must exactly match
		// an enum constant or valueOf throws.
		spokeConfig = SpokeConfiguration.valueOf(m.get("spokeConfig", "FOUR", String.class));
		// Example: radius 64 pixels gives 1 world unit; the default 5 gives 0.078125.
		windmillRadius = m.get("radius", 5f, Float.class) / 64f;
		velocity = m.get("speed", 0f, Float.class);
		kinematic = m.get("kinematic", false, Boolean.class);
		nonStick = m.get("nonStick", false, Boolean.class);
		collideEmployee = m.get("collideEmployee", false, Boolean.class);
		angleLimits = m.get("angleLimits", false, Boolean.class);
		lowerAngle = m.get("lowerAngle", 0f, Float.class) + 90;
		upperAngle = m.get("upperAngle", 0f, Float.class) + 90;
		startDelay = m.get("startDelay", 0, Integer.class);
		breakForce = m.get("breakForce", 0f, Float.class);
		// Squared so testForBreakJoint can compare it with len2 and skip a square root.
		breakForce = breakForce * breakForce;
		maxKlingons = m.get("maxKlingons", 5, Integer.class);
		breakable = m.get("breakable", false, Boolean.class);
		damage = m.get("damage", 0f, Float.class);
		points = m.get("points", 1000, Integer.class);
		// Each fin fills the space from the spindle edge to the rectangle's half height. Example:
		// height 320 px and radius 1 gives (2.5 - 1) / 2 = 0.75, so a fin spans 1 to 2.5 units
		// from center.
		finHalfHeight = (((rect.getHeight() / 2) / 64f) - windmillRadius) / 2;
		finHalfWidth = (windmillRadius) / 2;
		Vector2 center = new Vector2();
		rect.getCenter(center);
		windmillX = center.x / 64f;
		windmillY = center.y / 64f;
		// Sprites come from the atlas, so the texture fields stay null and dispose frees nothing
		// for this constructor.
		sprite = a.createSprite(m.get("spokeSprite", "arms", String.class));
		spriteSpindle = a.createSprite(m.get("spindleSprite", "skull", String.class));
		createWindmill();				
	}	
	
	/**
	 * Takes world-unit values directly; finHalfHeight here is the full fin length and is halved
	 * below. Collision, limit and break settings keep their field defaults.
	 */
	public Windmill(SpokeConfiguration spokeConfig, World world,
			boolean kinematic, float windmillX,
			float windmillY, float windmillRadius, float finHalfHeight) {
		this.spokeConfig = spokeConfig;
		this.world = world;
		this.kinematic = kinematic;
		this.windmillX = windmillX;
		this.windmillY = windmillY;
		this.windmillRadius = windmillRadius;
		finHalfWidth = (windmillRadius) / 2;
		this.finHalfHeight = finHalfHeight / 2;

		texture = new Texture("arms.png");
		sprite = new Sprite(texture);
		textureSpindle = new Texture("skull.png");
		spriteSpindle = new Sprite(textureSpindle);
		createWindmill();	
	}
	
	/**
	 * Destroys the joint when its reaction force exceeds the threshold, which must already be
	 * squared. A kinematic body is switched to dynamic first so it can fall once unpinned.
	 */
	private boolean testForBreakJoint(Joint j, float forceSquared) {
		
		if (j == null || broken)
			return false;
		
		// The argument is the inverse time step that scales the joint's reaction impulse into a
		// force.
		if (j.getReactionForce(59.999996f).len2() > forceSquared && world != null) {
			if (kinematic) {
    			windmillBody.setType(BodyDef.BodyType.DynamicBody);
    			kinematic = false;
			}
			world.destroyJoint(j);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Breaks the pin when more joints are attached to the body than maxKlingons. The count
	 * includes the pin itself, so with maxKlingons 5 it breaks once five other joints hang on.
	 */
	private boolean testForWeight() {
		if (windmillJoint == null)
			return false;

		if (windmillBody.getJointList().size > maxKlingons && world != null) {
			if (kinematic) {
    			windmillBody.setType(BodyDef.BodyType.DynamicBody);
    			kinematic = false;
			}
			world.destroyJoint(windmillJoint);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Call once per frame with the frame time in seconds and the visible area in pixels.
	 */
	public void update(float delta, Rectangle viewBounds) {
		
		if (windmillBody == null)
			return;
		
		Vector2 pos = windmillBody.getWorldCenter();
		
		// A broken windmill stays until its center leaves view; once windmillBody is null, update
		// and draw return at once.
		if (broken && !viewBounds.contains(pos.x * 64f, pos.y * 64f)) {
			world.destroyBody(windmillBody);
			windmillBody = null;
			return;
		}
		
		// Example: startDelay 1500 waits until currentStart reaches 1.5 seconds; until then spin
		// is not set.
		if (startDelay == 0 || currentStart * 1000 >= startDelay) {
			// Setting the velocity directly every frame keeps the spin constant even for a
			// kinematic body, which has no motor.
			windmillBody.setAngularVelocity(velocity);			
			if (angleLimits) {
				// The body angle is in radians, so it is converted before comparing; a flip
				// changes only the field, so the new direction applies next frame.
				if (windmillBody.getAngle() * MathUtils.radiansToDegrees > upperAngle && velocity > 0) {
					velocity = -velocity;
				}
				if (windmillBody.getAngle() * MathUtils.radiansToDegrees < lowerAngle && velocity < 0) {
					velocity = -velocity;
				}
			}
		} else {
			currentStart += delta;
		}
		
		letGoTime += delta;
		
		// Every 5 seconds all hanging joints are destroyed and the list emptied.
		if (letGoTime > 5) {
			for (Joint j : hangingJoints) {
				world.destroyJoint(j);
			}
			hangingJoints.clear();
			letGoTime = 0;
		} else {
			allowImpale = true;
		}
		
		// The force test runs first; if it breaks the pin, windmillJoint becomes null and
		// testForWeight returns false, so recordPoints runs only once.
		if (breakable && !broken) {
			if (breakForce != 0) {
				if (testForBreakJoint(windmillJoint, breakForce)) {
					windmillJoint = null;
					broken = true;
					recordPoints();
				}
			}
			if (testForWeight()) {
				windmillJoint = null;
				broken = true;
				recordPoints();
			}
			// Reached only in the frame that sets broken, since later frames skip this block. The
			// sound is fetched from the asset manager on first use and given a duration of 1100.
			if (broken) {
				if (breakSound == null) {
					breakSound = TossYourBossGame.assetManager.get("sound/windmillbreak.wav");
					SoundSequencer.getInstance().playSound(breakSound, "break");
					SoundSequencer.getInstance().getSoundItem(breakSound).setDuration(1100);
				} else {
					SoundSequencer.getInstance().playSound(breakSound, "break");
				}
			}
		}
		
	}

	private void recordPoints() {
		gameScreen.windmillDestroyed(windmillX * 64, windmillY * 64, points);		
	}

	public void setVelocity(float velocity) {
		this.velocity = velocity;
	}
	
	public float getVelocity() {
		return velocity;
	}
	
	/**
	 * Fin sprites have their origin at a corner, so each is placed at a fin vertex turned into
	 * world coordinates and rotated with the body to stay on its fin.
	 */
	public void draw(SpriteBatch b) {
		
		if (windmillBody == null)
			return;
        
        switch (spokeConfig) {
		case FOUR: 
			((PolygonShape) spokes.get(0).getShape()).getVertex(0, v);
			Vector2 pos = windmillBody.getWorldPoint(v);
	        sprite.setPosition(pos.x * 64f, pos.y * 64f);
	        sprite.setRotation((float) Math.toDegrees(windmillBody.getAngle()));
	        sprite.draw(b);
	        
	        ((PolygonShape) spokes.get(1).getShape()).getVertex(0, v);
	        pos = windmillBody.getWorldPoint(v);
	        sprite.setPosition(pos.x * 64f, pos.y * 64f);
	        // The left fin lies across, so its sprite turns a further 90 degrees.
	        sprite.setRotation((float) Math.toDegrees(windmillBody.getAngle()) + 90);
	        sprite.draw(b);
	        
	        ((PolygonShape) spokes.get(2).getShape()).getVertex(2, v);
	        pos = windmillBody.getWorldPoint(v);
	        sprite.setPosition(pos.x * 64f, pos.y * 64f);
	        sprite.setOrigin(0,0);
	        sprite.setRotation((float) Math.toDegrees(windmillBody.getAngle()));
	        sprite.draw(b);
	        
	        ((PolygonShape) spokes.get(3).getShape()).getVertex(2, v);
	        pos = windmillBody.getWorldPoint(v);
	        sprite.setPosition(pos.x * 64f, pos.y * 64f);
	        sprite.setRotation((float) Math.toDegrees(windmillBody.getAngle()) + 90);
	        sprite.draw(b);
	        
	        break;
		// With two spokes, index 1 is the up fin, because the left fin is made only for FOUR.
		case TWO: 
			((PolygonShape) spokes.get(1).getShape()).getVertex(2, v);
			pos = windmillBody.getWorldPoint(v);
			sprite.setPosition(pos.x * 64f, pos.y * 64f);
			sprite.setRotation((float) Math.toDegrees(windmillBody.getAngle()));
			sprite.draw(b);
			// falls through: the first spoke is drawn as well
		case ONE: 
			((PolygonShape) spokes.get(0).getShape()).getVertex(0, v);
			pos = windmillBody.getWorldPoint(v);
	        sprite.setPosition(pos.x * 64f, pos.y * 64f);
	        sprite.setRotation((float) Math.toDegrees(windmillBody.getAngle()));
	        sprite.draw(b);
	        break;
		default:
			break;
        }

        // Subtracting half its size centers the spindle sprite on the body; its origin is its
        // center, so it spins in place.
        spriteSpindle.setPosition(windmillBody.getPosition().x * 64f - spriteSpindle.getWidth() / 2, 
        		windmillBody.getPosition().y * 64f - spriteSpindle.getHeight() / 2);
        spriteSpindle.setRotation((float) Math.toDegrees(windmillBody.getAngle()));
        spriteSpindle.draw(b);
        		
	}
	
	/**
	 * Creates the spinning body with spindle and fins, then a static anchor at the same point and
	 * the pin joint between them. Returns the anchor, which the constructors ignore.
	 */
	private Body createWindmill() {
		//Central circle		
			
	    CircleShape spindleShape = new CircleShape();
	    spindleShape.setRadius(windmillRadius);
	    
	    BodyDef bodyDef = new BodyDef();
	    if (kinematic) {
	    	bodyDef.type = BodyDef.BodyType.KinematicBody;
	    } else {
	    	bodyDef.type = BodyDef.BodyType.DynamicBody;
	    }
	    bodyDef.position.set(windmillX, windmillY);
	    bodyDef.angle = 0;
	    bodyDef.angularDamping = 0;
	    bodyDef.fixedRotation = false;
	    bodyDef.linearDamping = 0;
	    windmillBody = world.createBody(bodyDef);
	    // Sleeping is disabled so Box2D never stops simulating the body while it spins.
	    windmillBody.setSleepingAllowed(false);
        windmillBody.setAwake(true);
        windmillBody.setActive(true);
        
        FixtureDef fixtureDef = new FixtureDef();
        // The spindle is almost massless next to the fins at 0.9, so the fins carry the inertia.
        fixtureDef.density = 0.01f;  
        fixtureDef.restitution = 0.0f;
        fixtureDef.friction = 0.0f;  
        fixtureDef.shape = spindleShape;
        fixtureDef.filter.categoryBits = GameScreen.CATEGORY_WINDMILL;
        if (collideEmployee) {
        	// Mask 6 includes bit value 2 besides the 4 used otherwise, so collideEmployee widens
        	// what the windmill collides with.
        	fixtureDef.filter.maskBits = 6;
        } else {
        	fixtureDef.filter.maskBits = 4;
        }

        //Create our fixture and attach it to the body  
        Fixture fixture = windmillBody.createFixture(fixtureDef);  
        fixture.setRestitution(0);
        fixture.setFriction(0);
        // User data points back to this object so a fixture found in contact handling leads to its
        // windmill.
        fixture.setUserData(this);
	    spindleFixture = fixture;
	    spindleShape.dispose();
	    spriteSpindle.setSize(windmillRadius * 2 * 1.1f * 64f, windmillRadius * 2 * 1.1f * 64f);
	    spriteSpindle.setOriginCenter();
	    
	  //Fins
		PolygonShape finShape = new PolygonShape();  
        // The first fin hangs straight down, centered one radius plus one half length below the
        // spindle center, so it starts at the spindle edge.
        finShape.setAsBox(finHalfWidth, finHalfHeight, new Vector2(0, -(windmillRadius + finHalfHeight)), 0.0f);  
        
        FixtureDef fixtureDef2 = new FixtureDef();  
        fixtureDef2.filter.categoryBits = GameScreen.CATEGORY_WINDMILL;
        if (collideEmployee) {
        	fixtureDef2.filter.maskBits = 6;
        } else {
        	fixtureDef2.filter.maskBits = 4;
        }
        fixtureDef2.shape = finShape;  
        fixtureDef2.density = 0.9f;
  
        //Create our fixture and attach it to the body  
        Fixture fixtureFan = windmillBody.createFixture(fixtureDef2);
        fixtureFan.setRestitution(0); 
        fixtureFan.setFriction(0);
        fixtureFan.setUserData(this);
        spokes.add(fixtureFan);
        
        // In pixels, the fin sprite is twice as wide as the fin and exactly as long.
        sprite.setSize(finHalfWidth * 2 * 64  * 2, finHalfHeight * 2 * 64);
        sprite.setOrigin(0,0);
        
        if (spokeConfig == SpokeConfiguration.FOUR) { //Configuration of 4 spokes
        	// The shape is reused: setAsBox replaces its vertices before each createFixture, which
        	// copies the shape into the new fixture.
        	finShape.setAsBox(finHalfWidth, finHalfHeight, new Vector2(-(windmillRadius + finHalfHeight), 0), MathUtils.HALF_PI); 
        	fixtureFan = windmillBody.createFixture(fixtureDef2); 
        	fixtureFan.setRestitution(0);
        	fixtureFan.setFriction(0);
        	fixtureFan.setUserData(this);
        	spokes.add(fixtureFan);
        }
        
        if (spokeConfig != SpokeConfiguration.ONE) { //Opposing spoke, for 2 or 4 spokes
	        finShape.setAsBox(finHalfWidth, finHalfHeight, new Vector2(0, windmillRadius + finHalfHeight), MathUtils.PI); 
	        fixtureFan = windmillBody.createFixture(fixtureDef2); 
	        fixtureFan.setRestitution(0);
	        fixtureFan.setFriction(0);
	        fixtureFan.setUserData(this);
	        spokes.add(fixtureFan);
        }
        
        if (spokeConfig == SpokeConfiguration.FOUR) { //Configuration of 4 spokes
	        // 4.712389 radians is three quarters of a turn, placing this fin on the right.
	        finShape.setAsBox(finHalfWidth, finHalfHeight, new Vector2((windmillRadius + finHalfHeight), 0), 4.712389f); 
	        fixtureFan = windmillBody.createFixture(fixtureDef2); 
	        fixtureFan.setRestitution(0);
	        fixtureFan.setFriction(0);
	        fixtureFan.setUserData(this);
	        spokes.add(fixtureFan);
        }
        
       finShape.dispose();

        // bodyDef is reused for the anchor, so only type, position and angle are reset; damping
        // and rotation settings carry over.
        bodyDef.type = BodyDef.BodyType.StaticBody;
        bodyDef.position.set(windmillX, windmillY);
        bodyDef.angle = 0;
        windmillAnchor = world.createBody(bodyDef);
        windmillAnchor.setSleepingAllowed(false);
        windmillAnchor.setAwake(true);
        windmillAnchor.setActive(true);
	    
	    // A kinematic body gets a plain pin with no motor, because update sets its spin; a dynamic
	    // body also gets a motor at velocity with torque capped at 9000.
	    if (kinematic) {
		    RevoluteJointDef revoluteJointDef = new RevoluteJointDef();
		    revoluteJointDef.enableLimit = false;
		    revoluteJointDef.enableMotor = false;
		    revoluteJointDef.collideConnected = false;
		    revoluteJointDef.initialize(windmillAnchor, windmillBody, new Vector2(windmillX, windmillY));
	        windmillJoint = (RevoluteJoint) world.createJoint(revoluteJointDef);
	    } else {	    
		    RevoluteJointDef revoluteJointDef = new RevoluteJointDef();
		    revoluteJointDef.motorSpeed = velocity;
		    revoluteJointDef.enableLimit = false;
		    revoluteJointDef.maxMotorTorque = 9000f;
		    revoluteJointDef.enableMotor = true;
		    revoluteJointDef.collideConnected = false;
		    revoluteJointDef.initialize(windmillAnchor, windmillBody, new Vector2(windmillX, windmillY));
	        windmillJoint = (RevoluteJoint) world.createJoint(revoluteJointDef);
	    }
	    
	    return windmillAnchor;
	}
	
	/**
	 * Frees only the textures this object loaded itself.
	 */
	public void dispose() {
		if (texture != null) {
			texture.dispose();
			texture = null;
		}
		if (textureSpindle != null) {
			textureSpindle.dispose();
			textureSpindle = null;
		}
	}

	/**
	 * After this the world is null, so both break tests return false.
	 */
	public void cleanUp() {
		dispose();
		world = null;
		gameScreen = null;
	}
	
	/**
	 * Pins a body to the windmill with rotation limited to one degree either way, so it hangs
	 * almost rigidly.
	 */
	private Joint carryJointRevolute(Body windmillBody, Body bdy, Vector2 anchor) {
		
		RevoluteJointDef revoluteJointDef = new RevoluteJointDef();
		revoluteJointDef.collideConnected = false;
		revoluteJointDef.enableLimit = true;
		revoluteJointDef.upperAngle = (float) Math.toRadians(1); 
		revoluteJointDef.lowerAngle = (float) Math.toRadians(-1);
		revoluteJointDef.initialize(windmillBody, bdy, anchor);
        return world.createJoint(revoluteJointDef);
	}
	
	/**
	 * Welds a body to the windmill; frequency 0 makes the weld rigid rather than springy.
	 */
	private Joint carryJointWeld(Body windmillBody, Body bdy, Vector2 anchor) {
		WeldJointDef w = new WeldJointDef();
		w.collideConnected = false;
		w.frequencyHz = 0;
		w.dampingRatio = 1;		
		w.initialize(windmillBody, bdy, anchor);
		return world.createJoint(w);
	}

	public Body getWindmillBody() {
		return windmillBody;
	}

	/**
	 * The spindle never impales; with nonStick set, no fixture does.
	 */
	public boolean canImpale(Fixture f) {

		return f != spindleFixture && !nonStick;
	}

	public float getDamage() {
		return damage;
	}

}
