/*
 * A pickup placed from a tile-map rectangle that grants a timed effect on the game screen. The
 * constructor reads optional properties for atlas, sprite, timers, type and text, then builds a
 * static sensor body over the rectangle. collided registers the pickup with the screen and uses
 * postRunnable to defer deactivating the body, applying the effect and starting the timers. update
 * ticks two timers: one reactivates the pickup after its reappear time, and the other reverses the
 * effect when its lifetime ends and hides the label and progress bar given by setOutputChannel.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Disposable;

public class EnergyPowerUp implements Disposable{
	protected Body body;
	private boolean hasOutputChannel;
	private Label powerupLabel;
	private ProgressBar progressBar;
	protected boolean collided = false;
	/**
	 * Both timers are ticked in milliseconds and start with 5000; a map property in seconds can
	 * replace either value.
	 */
	DeltaTimer reappearTimer = new DeltaTimer(5000);
	private DeltaTimer timeToLive = new DeltaTimer(5000);
	private GameScreen gameScreen;
	TextureAtlas atlas;
	Sprite sprite;
	private Rectangle rect;
	private int reappearSeconds;
	private String powerUpType = "";
	private String description;
	private String message;
	protected World world;
	private RectangleMapObject tileObject;

	public EnergyPowerUp(World _world, RectangleMapObject tileObject, GameScreen _gameScreen){
		gameScreen = _gameScreen;
		MapProperties properties = tileObject.getProperties();

		if (properties.containsKey("atlasName")) {
			String atlasName = (String) properties.get("atlasName");

			// A missing atlas file leaves atlas null, which also skips the sprite, so draw shows
			// nothing.
			if(Gdx.files.internal("atlas/" + atlasName + ".atlas").exists()) {
				atlas = new TextureAtlas(Gdx.files.internal("atlas/" + atlasName + ".atlas"));
			}
		}

		rect = tileObject.getRectangle();
		if (properties.containsKey("spriteName") && atlas != null) {
			String spriteName = (String) properties.get("spriteName");
			sprite = atlas.createSprite(spriteName);
			float width = rect.getWidth();
			float height = rect.getHeight();
			sprite.setSize(width, height);
			sprite.setOriginCenter();
			sprite.setPosition(rect.getX(), rect.getY());

		}

		if (properties.containsKey("reappear")) {
			// The property is unboxed as an int, so it must be stored as an integer; 10 seconds
			// becomes a trigger of 10000 ms.
			reappearSeconds = (int) properties.get("reappear");
			reappearTimer.setTriggerDeltaTime(reappearSeconds * 1000);
		}

		if (properties.containsKey("TTL")) {
			int ttlSeconds = (int) properties.get("TTL");
			timeToLive.setTriggerDeltaTime(ttlSeconds * 1000);
		}

		if (properties.containsKey("powerupType")) {
			powerUpType = (String) properties.get("powerupType");
		}

		if (properties.containsKey("description")) {
			description = (String) properties.get("description");
		}

		if (properties.containsKey("message")) {
			message = (String) properties.get("message");
		}

		world = _world;
		this.tileObject = tileObject;
		createBody();
	}

	public void draw(Batch batch) {
		if (!collided && sprite != null) {
			sprite.draw(batch);
		}
	}

	private void createBody() {
		// Relies on rect, which the constructor sets before this runs.
		float width = (float) tileObject.getProperties().get("width");
		float height = (float) tileObject.getProperties().get("height");

		PolygonShape shape = new PolygonShape();

		Vector2 center = new Vector2(0,0);
		float hw = width * .5f;
		float hh = height * .5f;

		// Half extents are divided by 64 to turn map pixels into physics units; a 64 by 64
		// rectangle gives a box of half-size 0.5.
		shape.setAsBox(hw / 64f, hh / 64f, center, 0);

		// create a Body Definition with Static type
		BodyDef bodyDef = new BodyDef();
		bodyDef.type = BodyDef.BodyType.StaticBody;

		// Box2D places a body by its centre, while the rectangle's x and y are a corner; with x
		// 128 and width 64, the centre is (128 + 32) / 64 = 2.5.
		bodyDef.position.x = (rect.x + hw) / 64f;
		bodyDef.position.y = (rect.y + hh) / 64f;

		body = world.createBody(bodyDef);

		body.setFixedRotation(true);
		// create a fixture definition to apply our shape to
		FixtureDef fixtureDef = new FixtureDef();
		fixtureDef.shape = shape;
		fixtureDef.density = 1f;
		fixtureDef.friction = 1f;
		fixtureDef.filter.categoryBits = GameScreen.CATEGORY_GROUND;
		fixtureDef.filter.maskBits = GameScreen.CATEGORY_ALL;
		// As a sensor it reports contacts without pushing other bodies; the user data set below
		// ties a contact back to this object.
		fixtureDef.isSensor = true;

		body.createFixture(fixtureDef).setUserData(this);
		body.setGravityScale(0);

		body.setActive(true);

		body.setAwake(true);

		shape.dispose();
	}

	public void update(float deltaTime) {
		// Seconds become whole milliseconds, truncated, so 0.0167 becomes 16.
		long deltaTimeMillis = (long)(deltaTime * 1000);
		if(reappearTimer.tickWasTriggered(deltaTimeMillis)){
			reappearTimer.reset();
			collided = false;
			body.setActive(true);
			// When the pickup returns while the effect is no longer running but the label and bar
			// are still held, they are hidden and released.
			if(!timeToLive.isRunning() && hasOutputChannel){
				hasOutputChannel = false;
				if(powerupLabel != null) {
					powerupLabel.setVisible(false);
					powerupLabel = null;
				}
				if(progressBar != null) {
					progressBar.setVisible(false);
					progressBar = null;
				}
			}
		}

		// When the lifetime ends, the effect is reversed; if this object holds the label and bar,
		// it hides them and tells the game screen it is finished.
		if(timeToLive.tickWasTriggered(deltaTimeMillis)){
			timeToLive.reset();
			unApplyPowerUp();
			if(hasOutputChannel){
				powerupLabel.setVisible(false);
				powerupLabel = null;
				progressBar.setVisible(false);
				progressBar = null;
				hasOutputChannel = false;
				gameScreen.doneWithEnergyPowerup(this);
			}
		} else {
			if (hasOutputChannel && progressBar != null) {
				// The bar shows the share of lifetime still left: a completion of 0.25 shows 0.75.
				progressBar.setValue(1 - getTimeToLivePercent(deltaTime));
			}

		}
	}
	public String getPowerUpType(){
		return powerUpType;
	}

	public void collided() {
		// Repeated contacts are ignored, because collided is set at once, before the posted
		// runnable runs; the screen can also refuse a pickup already in use.
		if (collided) return;

		if(gameScreen.isUsingEnergyPowerup(this)) return;

		gameScreen.pickedUpEnergyPowerup(this);
		collided = true;

		// Body changes and effects are deferred so they run outside the code that reported the
		// contact, since Box2D does not allow bodies to change while the world is stepping.
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {

				body.setActive(false);
				applyPowerUp();
				if(message != null) {
					gameScreen.showMessage(message);
				}
				// Only a positive reappear value restarts the pickup; without one, the body stays
				// inactive after use.
				if(reappearSeconds > 0) {
					reappearTimer.start();
				}
				timeToLive.start();
			}
		});

	}

	@Override
	public void dispose() {
		if(atlas != null){
			atlas.dispose();
			atlas = null;
		}
	}

	/**
	 * Drops the links to the world, screen and output widgets; only dispose frees the atlas.
	 */
	public void cleanUp(){
		world = null;
		gameScreen = null;
		hasOutputChannel = false;
		powerupLabel = null;
		progressBar = null;
	}

	public String getDescription() {
		return description;
	}

	public String getMessage() {
		return message;
	}

	public float getTimeToLivePercent(float deltaTime) {
		return timeToLive.getPercentageCompleteNoTick((long)(deltaTime * 1000));
	}

	public boolean isActive() {
		return timeToLive.isRunning();
	}

	private void applyPowerUp(){
		// Unrecognized types apply nothing. A missing powerupType property leaves powerUpType
		// empty.
		if(powerUpType.equals("HighDensityBoss")){
			gameScreen.setHighDensityBoss(true);
		} else if(powerUpType.equals("Fireproof")){
			gameScreen.setEmployeeFireproof(true);
		} else if(powerUpType.equals("Highjump")){
			gameScreen.setEmployeeHighjump(true);
		} else if(powerUpType.equals("Invisible")){
			gameScreen.setEmployeeInvisible(true);
		} else if(powerUpType.equals("Shield")){
			gameScreen.setEmployeeShield(true);
		}
	}
	/**
	 * Mirrors applyPowerUp with false, so each recognised type is switched off the same way it was
	 * switched on.
	 */
	private void unApplyPowerUp(){
		if(powerUpType.equals("HighDensityBoss")){
			gameScreen.setHighDensityBoss(false);
		} else if(powerUpType.equals("Fireproof")){
			gameScreen.setEmployeeFireproof(false);
		} else if(powerUpType.equals("Highjump")){
			gameScreen.setEmployeeHighjump(false);
		} else if(powerUpType.equals("Invisible")){
			gameScreen.setEmployeeInvisible(false);
		} else if(powerUpType.equals("Shield")){
			gameScreen.setEmployeeShield(false);
		}
	}
	public boolean hasOutputChannel(){
		return hasOutputChannel;
	}

	public void setOutputChannel(Label _powerupLabel, ProgressBar _progressBar){
		this.powerupLabel = _powerupLabel;
		this.progressBar = _progressBar;
		powerupLabel.setVisible(true);
		powerupLabel.setText(getDescription());
		progressBar.setVisible(true);
		progressBar.setValue(1);
		// The bar sits 10 units right of the label's preferred width and is centred on the label
		// vertically: label y 100, height 20 and bar height 10 give y 105.
		progressBar.setPosition((powerupLabel.getPrefWidth() +10),
								powerupLabel.getY() + ((powerupLabel.getHeight() /2) - progressBar.getPrefHeight() / 2));
		hasOutputChannel = true;
	}


}
