/*
 * Builds a static Box2D sensor rectangle from a Tiled map rectangle object and, unless the object
 * is hidden, a looping sprite animation from a named atlas. A boss or employee contact, if the
 * matching property allows it, posts a call to collide for a later frame through
 * Gdx.app.postRunnable. On the first such call collide starts the linked startGroup, plays the
 * gears sound and clears the fixture's filter so no more contacts are reported. setStartGroup must
 * be called before any trigger, or collide returns without doing anything. draw shows the first
 * frame until started, then the animation timed by update.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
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
import com.badlogic.gdx.utils.Disposable;

public class StartSensor implements Disposable
{
	/**
	 * Static sensor body built by createBody; its first fixture carries this sensor as user data
	 * and is the one collide refilters.
	 */
	protected Body body;

	protected StartableMovingGeometry startGroup;

	/**
	 * Set once by collide; it blocks repeated starts and switches draw from the still frame to the
	 * animation.
	 */
	boolean started = false;

	/**
	 * Seconds summed by update, used as the animation's state time.
	 */
	private float animationTimer = 0;

	private boolean employeeStart;

	private boolean bossStart;

	World world;

	protected String startGroupName;

	private boolean hidden;

	private float x;

	private float y;

	GameScreen gameScreen;

	private TextureAtlas atlas;

	private Animation<Sprite> animation;

	Sprite targetSprite;

	private Sound startSound;

	public StartSensor(RectangleMapObject ro, TextureAtlas atlas, World world, GameScreen gameScreen)
	{
		this.world = world;
		MapProperties props = ro.getProperties();

		// Defaults mean a boss contact triggers the sensor and an employee contact does not,
		// unless the map says otherwise.
		bossStart = props.get("bossStart", true, Boolean.class);

		employeeStart = props.get("employeeStart", false, Boolean.class);

		// No default is given, so this is null when the map object has no startGroup property.
		startGroupName = props.get("startGroup", String.class);

		hidden = props.get("hidden", false, Boolean.class);

		createBody(ro, world);

		// createBody divided pixel positions by 64, so multiplying by 64 returns map pixels; for
		// x=128 and width=64 the centre is (128+32)/64=2.5, giving x=160.
		x = body.getWorldCenter().x * 64;
		y = body.getWorldCenter().y * 64;

		Rectangle rect = ro.getRectangle();
		float width = rect.getWidth();
		float height = rect.getHeight();

		this.gameScreen = gameScreen;

		if (!hidden)
		{
			String animationName = ro.getProperties().get("animationName", String.class);
			String atlasName = ro.getProperties().get("atlasName", String.class);
			// The atlas belongs to this sensor and is released in dispose.
			this.atlas = new TextureAtlas(Gdx.files.internal("atlas/" + atlasName + ".atlas"));
			Array<Sprite> sprites = this.atlas.createSprites(animationName);
			// Every frame gets the map rectangle's size and is centred on the body centre, so all
			// frames draw at the same place.
			for (Sprite sprite : sprites)
			{
				sprite.setSize(width, height);
				sprite.setOriginCenter();
				sprite.setOriginBasedPosition(x, y);
			}
			// Each frame lasts 0.125 seconds and the sequence repeats.
			animation = new Animation<>(0.125f, sprites, Animation.PlayMode.LOOP);
			targetSprite = sprites.first();
			targetSprite.setOriginBasedPosition(x, y);
		}
	}

	private void createBody(RectangleMapObject ro, World world)
	{
		// These are unboxed from Float, so a missing width or height property throws a
		// NullPointerException.
		float width = ro.getProperties().get("width", Float.class);
		float height = ro.getProperties().get("height", Float.class);

		PolygonShape shape = new PolygonShape();

		Vector2 startPos = new Vector2(0, 0);
		float hwidth = width * 0.5f;
		float hheight = height * 0.5f;
		// Half extents in metres, with the box centred on the body origin.
		shape.setAsBox(hwidth/64f, hheight/64f, startPos, 0);

		BodyDef bodyDef = new BodyDef();
		bodyDef.type = BodyDef.BodyType.StaticBody;

		MapProperties props = ro.getProperties();
		float x = props.get("x", Float.class);
		float y = props.get("y", Float.class);

		// The box is centred on the body, so half the size is added to the stored corner; x=128,
		// width=64 gives (128+32)/64=2.5 metres.
		bodyDef.position.x = (x + hwidth) / 64f;
		bodyDef.position.y = (y + hheight) /64f;

		body = world.createBody(bodyDef);
		body.setFixedRotation(true);

		FixtureDef fixtureDef = new FixtureDef();
		fixtureDef.shape = shape;
		fixtureDef.density = 1.0f;
		fixtureDef.friction = 1.0f;
		fixtureDef.filter.categoryBits = GameScreen.CATEGORY_GROUND;
		fixtureDef.filter.maskBits = GameScreen.CATEGORY_ALL;

		// As a sensor the fixture reports contacts but pushes nothing.
		fixtureDef.isSensor = true;

		Fixture f = body.createFixture(fixtureDef);
		// The sensor itself is the fixture's user data, so contact handling can reach it from the
		// fixture.
		f.setUserData(this);

		body.setGravityScale(0);
		body.setActive(true);
		body.setAwake(true);

		// Box2D copies the shape into the fixture, so the native shape can be freed here.
		shape.dispose();

	}

	public void setStartGroup(StartableMovingGeometry startGroup)
	{
		this.startGroup = startGroup;
	}

	public String getStartGroupName()
	{
		return startGroupName;
	}

	public void update(float delta)
	{
		animationTimer += delta;
	}

	/**
	 * draw the start sensor to the screen.
	 *
	 * @param batch
	 *            - the sprite batch
	 */
	public void draw(SpriteBatch batch)
	{
		// Hidden sensors never load a sprite or animation, so drawing must stop here.
		if (hidden)
			return;

		if (!started)
		{
			targetSprite.setOriginBasedPosition(x, y);
			targetSprite.draw(batch);
		}
		else
		{
			animation.getKeyFrame(animationTimer).draw(batch);
		}
	}

	/**
	 * Called when boss collides with this object
	 */
	public void collidedBoss()
	{
		if (bossStart)
		{
			// The call is deferred so that collide's filter change happens outside the physics
			// step that reported the contact.
			Gdx.app.postRunnable(new Runnable()
				{

					@Override
					public void run()
					{
						collide();
					}

				});

		}
	}

	/**
	 * Called when an employee collides with this object
	 */
	public void collidedEmployee()
	{
		if (employeeStart)
		{
			Gdx.app.postRunnable(new Runnable()
				{

					@Override
					public void run()
					{
						collide();
					}

				});

		}
	}

	private void collide()
	{
		// Several posted calls from one contact sequence are harmless, since only the first gets
		// past this check.
		if (started || startGroup == null)
			return;
		startGroup.start();
		started = true;

		if (startSound == null)
		{
			// Fetched from the asset manager on first use; the sound must already be loaded there.
			startSound = TossYourBossGame.assetManager.get("sound/gears.wav");
		}
		SoundSequencer.getInstance().playSound(startSound);

		// set category bits and mask bits to 0 so further collisions are not
		// detected
		Filter filterData = body.getFixtureList().get(0).getFilterData();
		filterData.categoryBits = GameScreen.CATEGORY_NONE;
		filterData.maskBits = GameScreen.CATEGORY_NONE;
		body.getFixtureList().get(0).setFilterData(filterData);
		// refilter makes Box2D re-evaluate existing contacts against the new empty filter.
		body.getFixtureList().get(0).refilter();

	}

	/**
	 * Only drops references; the body stays in the world and the atlas is not released.
	 */
	public void cleanUp()
	{
		world = null;
		gameScreen = null;
	}

	public boolean isStarted()
	{
		return started;
	}

	@Override
	public void dispose()
	{
		// An atlas exists only for sensors that are not hidden; nulling it makes a second dispose
		// do nothing.
		if (atlas != null)
		{
			atlas.dispose();
			atlas = null;
		}
	}

}
