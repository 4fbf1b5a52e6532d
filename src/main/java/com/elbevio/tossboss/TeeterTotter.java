/*
 * Builds a turning plank from a Tiled rectangle: a box body joined by a motor-driven revolute
 * joint to a small kinematic fulcrum at the plank's left edge, centre or right edge. Map
 * properties set the angle limits, speeds, torque and start mode. The plank is either dynamic with
 * its motor running at negSpeed at once, or kinematic and still until start makes it dynamic with
 * the motor at posSpeed. update compares the angle with the limits each frame, sets the motor
 * speed and, for one-shot planks, freezes it. The sprite comes from the atlas or is baked from the
 * Ground tiles under the rectangle, and draw places it at the body's centre and angle.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJoint;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

public class TeeterTotter implements StartableMovingGeometry, Disposable
{

	public enum PivotLocation
	{
		LEFT, CENTER, RIGHT
	};

	private Body ttBody;
	private Body ttFulcrum;
	private RevoluteJoint ttJoint;

	/**
	 * Limits in degrees; the joint gets them in radians, and update compares them with getAngle's
	 * degrees.
	 */
	private float ttUpperLimit = 20f;
	private float ttLowerLimit = -40f;

	/**
	 * Only created for tile sprites; it owns the sprite's texture and is released in dispose.
	 */
	private FrameBuffer frameBuffer1;

	private World world;

	private Sprite sprite;

	private Texture texture;

	private String name;

	private float ttX;

	private float ttY;

	private float ttWidth;

	private float ttHeight;

	private PivotLocation pivotLocation;

	private float negSpeed;

	private float posSpeed;

	/**
	 * Used only when the pivot is CENTER; other pivots start level.
	 */
	private Float startAngle;

	/**
	 * When true the plank is built kinematic with its motor off and waits for start.
	 */
	private boolean sensorStart;

	private boolean collideEmployee;

	private float maxTorque;

	private boolean tileSprite;

	/**
	 * When true, passing either limit stops the motor and turns the plank kinematic at its current
	 * angle.
	 */
	private boolean oneShot;
	
	private boolean reverseLimits;

	/**
	 * Create the teeter totter object
	 *
	 * @param ro
	 *            - the rectangle object containing the teeter totter data
	 * @param world
	 *            - the box2D World
	 * @param atlas
	 *            - the texture atlas
	 * @param map
	 *            - the tile map
	 */
	public TeeterTotter(RectangleMapObject ro, World world, TextureAtlas atlas, TiledMap map)
	{
		this.world = world;
		Rectangle rect = ro.getRectangle();
		MapProperties props = ro.getProperties();
		Vector2 center = new Vector2();
		rect.getCenter(center);

		name = ro.getName();
		// Pixels become metres by dividing by 64; a 128-pixel-wide rectangle becomes a 2-metre
		// plank.
		ttX = center.x / 64;
		ttY = center.y / 64;
		ttWidth = rect.getWidth() / 64;
		ttHeight = rect.getHeight() / 64;
		// valueOf throws IllegalArgumentException unless the property is exactly LEFT, CENTER or
		// RIGHT.
		pivotLocation = PivotLocation.valueOf(props.get("pivotLocation", PivotLocation.CENTER.toString(), String.class));
		negSpeed = props.get("negSpeed", -1f, Float.class);
		posSpeed = props.get("posSpeed", 1f, Float.class);

		ttUpperLimit = props.get("upperLimit", 20f, Float.class);
		ttLowerLimit = props.get("lowerLimit", -40f, Float.class);
		startAngle = props.get("startAngle", 0f, Float.class);
		sensorStart = props.get("sensorStart", false, Boolean.class);
		collideEmployee = props.get("collideEmployee", false, Boolean.class);

		maxTorque = props.get("maxTorque", 10000f, Float.class);

		tileSprite = props.get("tileSprite", false, Boolean.class);
		
		oneShot = props.get("oneShot", false, Boolean.class);
		
		reverseLimits = props.get("reverseLimits", false, Boolean.class);

		if (!tileSprite)
		{
			String spriteName = props.get("sprite", "arms", String.class);
			sprite = atlas.createSprite(spriteName);
		}
		else
		{
			setupTileSprite(map, rect);
		}
		// Sign checks only print a warning; the speeds are used as given.
		if (negSpeed > 0)
		{
			System.err.println("Negative speed is positive: " + negSpeed);
		}
		if (posSpeed < 0)
		{
			System.err.println("Positive speed is negative: " + posSpeed);
		}

		createTeeterTotter();
	}

	private void setupTileSprite(TiledMap map, Rectangle r)
	{
		// The frame buffer's size matches the rectangle in pixels, so one buffer pixel is one map
		// pixel.
		frameBuffer1 = new FrameBuffer(Pixmap.Format.RGBA8888, (int) r.width, (int) r.height, false);

		texture = frameBuffer1.getColorBufferTexture();
		TextureRegion textureRegion = new TextureRegion(texture);
		// Frame buffer textures come out upside down in OpenGL, so the region is flipped back.
		textureRegion.flip(false, true);

		ScreenViewport viewport = new ScreenViewport();
		// Centering the camera puts (0,0) at the buffer's bottom-left corner, where tile (0,0) is
		// drawn.
		viewport.update(frameBuffer1.getWidth(), frameBuffer1.getHeight(), true);
		viewport.apply();
		TiledMapTileLayer layer = (TiledMapTileLayer) map.getLayers().get("Ground");

		// Counts and draw offsets use fixed 32-pixel tiles, while the start cell uses the layer's
		// tile size; a 96-pixel rectangle at x=320 with 32-pixel tiles covers 3 tiles from column
		// 10.
		int tileWidth = 32;
		int tileHeight = 32;
		int numberOfTilesWide = (int) Math.ceil(r.width / tileWidth);
		int numberOfTilesHigh = (int) Math.ceil(r.height / tileHeight);
		int startX = (int) Math.floor(r.x / layer.getTileWidth());
		int startY = (int) Math.floor(r.y / layer.getTileHeight());

		SpriteBatch batch = new SpriteBatch();
		frameBuffer1.begin();
		// Pixels that no tile covers stay opaque green.
		Gdx.gl.glClearColor(0, 1, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		batch.setProjectionMatrix(viewport.getCamera().projection);
		batch.setTransformMatrix(viewport.getCamera().view);
		batch.begin();
		for (int x = 0; x < numberOfTilesWide; x++)
		{
			for (int y = numberOfTilesHigh - 1; y >= 0; y--)
			{
				TiledMapTileLayer.Cell cell = layer.getCell(startX + x, startY + y);
				if (cell != null)
				{
					batch.draw(cell.getTile().getTextureRegion(), x * tileWidth, y * tileHeight);
					// Each copied cell is removed from the layer, so the tile is drawn only as
					// part of the moving plank.
					layer.setCell(startX + x, startY + y, null);
				}
			}
		}
		batch.end();
		frameBuffer1.end();
		batch.dispose();

		sprite = new Sprite(textureRegion);
		sprite.setOriginCenter();
		layer.setCell(startX, startY, null);
	}

	private void createTeeterTotter()
	{
		BodyDef bdT = new BodyDef();
		// A kinematic body ignores forces and stays put until start makes it dynamic.
		if (!sensorStart)
		{
			bdT.type = BodyDef.BodyType.DynamicBody;
		}
		else
		{
			bdT.type = BodyDef.BodyType.KinematicBody;
		}
		bdT.position.set(ttX, ttY);
		bdT.angle = pivotLocation==PivotLocation.CENTER?startAngle:0;
		bdT.angularDamping = 0;
		bdT.fixedRotation = false;
		bdT.linearDamping = 0;
		// With zero gravity the plank turns only under the motor and contacts.
		bdT.gravityScale = 0;

		PolygonShape pd = new PolygonShape();

		pd.setAsBox(ttWidth / 2f, ttHeight / 2f, new Vector2(0, 0), 0);

		ttBody = world.createBody(bdT);
		ttBody.setSleepingAllowed(false);
		ttBody.setAwake(true);
		ttBody.setActive(true);

		FixtureDef fd = new FixtureDef();
		// collideEmployee adds bit 2 to the mask; otherwise only bit 4 is collided with.
		fd.filter.categoryBits = 128;
		if (collideEmployee)
			fd.filter.maskBits = 2 + 4;
		else
			fd.filter.maskBits = 4;
		fd.shape = pd;
		fd.density = .01f;

		Fixture fixture = ttBody.createFixture(fd);

		fixture.setRestitution(0);
		fixture.setFriction(0);
		fixture.setUserData(this);
		pd.dispose();

		if (!tileSprite)
		{
			sprite.setSize(ttWidth * 64, ttHeight * 64);
			sprite.setOriginCenter();
		}

		// The plank's BodyDef is reused for the fulcrum, made kinematic, keeping ttY and the
		// copied angle.
		bdT.type = BodyDef.BodyType.KinematicBody;

		CircleShape fulcrumShape = new CircleShape();
		fulcrumShape.setRadius(.25f);

		// The fulcrum sits at the plank's centre or edge; with ttX=5 and ttWidth=2, LEFT gives x=4
		// and RIGHT x=6.
		switch (pivotLocation)
		{
			case CENTER:
				bdT.position.x = ttX;
			break;
			case LEFT:
				bdT.position.x = ttX - ttWidth / 2f;
			break;
			case RIGHT:
				bdT.position.x = ttX + ttWidth / 2f;
			break;
		}

		ttFulcrum = world.createBody(bdT);

		// The fulcrum's fixture has no category and no mask, so it collides with nothing.
		fd.filter.categoryBits = GameScreen.CATEGORY_NONE;
		fd.filter.maskBits = GameScreen.CATEGORY_NONE;
		fd.shape = fulcrumShape;
		fd.density = .01f;

		fixture = ttFulcrum.createFixture(fd);
		fixture.setRestitution(0);
		fixture.setFriction(0);
		fixture.setUserData(this);
		fulcrumShape.dispose();

		RevoluteJointDef mjt = new RevoluteJointDef();
		// Degrees are converted to radians for the joint definition.
		mjt.upperAngle = ttUpperLimit * MathUtils.degRad;
		mjt.lowerAngle = ttLowerLimit * MathUtils.degRad;

		mjt.maxMotorTorque = maxTorque;
		// Without sensorStart the motor turns at negSpeed from the first step; otherwise it stays
		// off until start.
		if (!sensorStart)
		{
			mjt.enableMotor = true;
			mjt.motorSpeed = negSpeed;
		}
		mjt.collideConnected = false;

		// The anchor is on the plank's bottom edge, at the same x as the fulcrum; initialize turns
		// this world point into each body's local anchor.
		switch (pivotLocation)
		{
			case CENTER:
				mjt.initialize(ttBody, ttFulcrum,
						new Vector2(ttBody.getWorldCenter().x, ttBody.getWorldCenter().y - this.ttHeight / 2));
			break;
			case LEFT:
				mjt.initialize(ttBody, ttFulcrum, new Vector2(ttBody.getWorldCenter().x - this.ttWidth / 2,
						ttBody.getWorldCenter().y - this.ttHeight / 2));
			break;
			case RIGHT:
				mjt.initialize(ttBody, ttFulcrum, new Vector2(ttBody.getWorldCenter().x + this.ttWidth / 2,
						ttBody.getWorldCenter().y - this.ttHeight / 2));
			break;
		}

		ttJoint = (RevoluteJoint) world.createJoint(mjt);

	}

	@Override
	public String getName()
	{
		return name;
	}

	/**
	 * Get the angle in degrees of the teeter totter
	 *
	 * @return - the angle
	 */
	private float getAngle()
	{
		return ttBody.getAngle() * MathUtils.radDeg;
	}

	public void start()
	{
		// Body type and motor changes are posted to a later frame, so they never run inside a
		// physics step.
		Gdx.app.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				ttBody.setType(BodyDef.BodyType.DynamicBody);
				ttJoint.enableMotor(true);
				ttJoint.setMotorSpeed(posSpeed);
			}
		});
		
	}

	/**
	 * Update the teeter totter
	 *
	 * @param delta
	 *            - the delta time between cycles
	 */
	public void update(float delta)
	{
		float ttAngle = getAngle();

		// With the default negSpeed of -1 this sets the motor to negSpeed; posSpeed is used only
		// when negSpeed was set positive. For example, an angle of -45 against the default limit
		// of -40 sets the speed to -1.
		if (ttAngle < ttLowerLimit)
		{
			if (negSpeed > 0)
				ttJoint.setMotorSpeed(posSpeed);
			else
				ttJoint.setMotorSpeed(negSpeed);
			// Stopping the motor, clearing velocities and making the body kinematic leaves the
			// plank fixed at its current angle.
			if (oneShot)
			{
				ttJoint.enableMotor(false);
				ttJoint.setMotorSpeed(0);
				ttBody.setAngularVelocity(0);
				ttBody.setLinearVelocity(0, 0);
				ttBody.setType(BodyDef.BodyType.KinematicBody);
			}
		}
		// With a positive posSpeed the motor is set to posSpeed; otherwise it is set to negSpeed.
		if (ttAngle > ttUpperLimit)
		{
			if (posSpeed > 0)
				ttJoint.setMotorSpeed(posSpeed);
			else
				ttJoint.setMotorSpeed(negSpeed);
			if (oneShot)
			{
				ttJoint.enableMotor(false);
				ttJoint.setMotorSpeed(0);
				ttBody.setAngularVelocity(0);
				ttBody.setLinearVelocity(0, 0);
				ttBody.setType(BodyDef.BodyType.KinematicBody);
			}
		}
	}

	/**
	 * Draw the teeter totter to the screen
	 *
	 * @param batch
	 *            - the sprite batch to use
	 */
	public void draw(SpriteBatch batch)
	{
		// The sprite's origin is its centre, so its corner is the body centre in pixels minus half
		// its size.
		sprite.setPosition(ttBody.getWorldCenter().x * 64 - sprite.getWidth() / 2,
				ttBody.getWorldCenter().y * 64 - sprite.getHeight() / 2);
		sprite.setRotation((float) Math.toDegrees(ttBody.getAngle()));
		sprite.draw(batch);
	}

	public boolean isSensorStart()
	{
		return sensorStart;
	}

	/**
	 * clean up references.
	 */
	public void cleanUp()
	{
		// Only drops the world reference; the bodies and joint are not destroyed here.
		world = null;
	}

	@Override
	public void dispose()
	{
		// Only the frame buffer, which owns the baked texture, is freed; atlas sprites belong to
		// the atlas.
		if (frameBuffer1 != null)
		{
			frameBuffer1.dispose();
			frameBuffer1 = null;
		}
	}

}
