/*
 * A collectible jetpack placed from a rectangle on the tile map, backed by a static Box2D sensor
 * body so a touching employee triggers pickup without being blocked. collide defers the pickup to
 * the next frame, and the jetpack then follows its carrier: draw pins the sprite and flame to the
 * employee's body. useJetpack burns fuel and keeps the thrust flame alive, and update stops the
 * flame when thrust calls stop. update also drops the jetpack when fuel runs out and refreshes the
 * HUD bar. dropped returns it to its map spot, hidden until the reappear timer fires.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

public class Jetpack {
	private World world;
	private Body body;
	private GameScreen gameScreen;

	private Sprite sprite;
	private Rectangle rect;
	private ParticleEffect jetEffect;

	private DeltaTimer timeToLive = new DeltaTimer(1000);
	private Label powerupLabel;
	private ProgressBar progressBar;

	/**
	 * Remaining fuel as a fraction of a full tank; pickup and dropped refill it to 1.0, and update
	 * drops the jetpack once it is zero or below.
	 */
	private float fuel = 1.0f;
    /**
     * Fraction of a full tank burned per useJetpack call, not per second, so the drain rate
     * depends on how often the caller invokes it.
     */
    private float fuelConsumption = 0.001f;
    private float thrustImpulse = 0.75f;

	/**
	 * collided stays true from pickup until dropped and chooses which sprite draw shows; active is
	 * set with it but is cleared when fuel runs out, which hides the carried sprite.
	 */
	private boolean collided = false;
	private boolean active = false;
	private boolean facingRight;

	/**
	 * True only while the label and bar from setOutputChannel are held; each path that hides them
	 * also nulls them and clears this flag.
	 */
	private boolean hasOutputChannel = false;

    /**
     * Restarted by every useJetpack call; when it fires in update, thrust calls have stopped, so
     * the flame is switched off.
     */
    private DeltaTimer thrustTimer = new DeltaTimer(100);
    private boolean thrusting = false;

    /**
     * While this runs after a drop, the body stays inactive and draw hides the map sprite, so the
     * jetpack cannot be seen or picked up.
     */
    private DeltaTimer reappearTimer = new DeltaTimer(1000);

    private int ttl;

    private Sound jetpackSound;

    public Jetpack(World world, RectangleMapObject object,
                   GameScreen gameScreen, TextureAtlas atlas, TextureAtlas jetTextureAtlas) {
    	this.world = world;
    	this.gameScreen = gameScreen;

    	MapProperties props = object.getProperties();
        this.sprite = atlas.createSprite(props.get("sprite", "highjump", String.class));
        this.rect = object.getRectangle();
        float width = rect.getWidth();
        float height = rect.getHeight();
        sprite.setSize(width, height);
        sprite.setOriginCenter();
        sprite.setPosition(rect.getX(), rect.getY());

        ttl = props.get("TTL", 0, Integer.class);
        timeToLive.setTriggerDeltaTime(ttl * 1000);

        // The map gives a percentage per call, e.g. 0.5 becomes 0.005, so a full tank lasts 200
        // useJetpack calls; the default 0.01 gives 10000.
        float fuelConsumptionPercent = props.get("fuelConsumptionPercent", 0.01f, Float.class);
        fuelConsumption = fuelConsumptionPercent / 100.0f;

        thrustImpulse = props.get("thrustImpulse", 75.0f, Float.class);

        // The map value is in seconds, scaled to milliseconds, e.g. the default 40 becomes 40000;
        // a value of 0 makes dropped reactivate the body at once.
        reappearTimer.setTriggerDeltaTime(props.get("reappear", 40, Integer.class) * 1000);

        String particlePath = props.get("particleName", "spurt3.p", String.class);
        jetEffect = new ParticleEffect();
        jetEffect.load(Gdx.files.internal(particlePath), jetTextureAtlas);

        // Overrides each emitter's high angle range with fixed values and makes it loop before the
        // effect is first started.
        for (ParticleEmitter e : jetEffect.getEmitters()) {
            ParticleEmitter.ScaledNumericValue angle = e.getAngle();
            angle.setHighMin(280);
            angle.setHighMax(260);

            e.setContinuous(true);
        }

        jetEffect.start();

        createBody();
    }

    /**
     * Map rectangles are in pixels and Box2D uses 64 pixels per unit, with body positions at the
     * box centre: a 128x64 rectangle at (256, 320) gives half-extents 1 x 0.5 and a centre at (5,
     * 5.5).
     */
    private void createBody() {
        float width = rect.width;
        float height = rect.height;
        PolygonShape shape = new PolygonShape();
        Vector2 center = new Vector2(0.0f, 0.0f);
        width *= 0.5f;
        height *= 0.5f;
        shape.setAsBox(width / 64.0f, height / 64.0f, center, 0.0f);
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyDef.BodyType.StaticBody;
        bodyDef.position.x = (rect.x + width) / 64.0f;
        bodyDef.position.y = (rect.y + height) / 64.0f;

        body = world.createBody(bodyDef);
        body.setFixedRotation(true);

        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = shape;
        fixtureDef.density = 1.0f;
        fixtureDef.friction = 1f;
        fixtureDef.filter.categoryBits = GameScreen.CATEGORY_GROUND;
        fixtureDef.filter.maskBits = GameScreen.CATEGORY_ALL;
        // A sensor reports contacts but exerts no force, so the employee passes through while the
        // contact still reaches collide through the fixture's user data.
        fixtureDef.isSensor = true;
        Fixture fixture = body.createFixture(fixtureDef);
        fixture.setUserData(this);

        body.setGravityScale(0);
        body.setActive(true);
        body.setAwake(true);

        shape.dispose();

    }

    /**
     * Runs every frame with elapsedTime in seconds, converted to milliseconds for the timers.
     */
    public void update(float elapsedTime) {
    	if (fuel <= 0) {
            sprite.setPosition(rect.getX(), rect.getY());
            gameScreen.dropJetpack(this);
            active = false;
            if (hasOutputChannel) {
                powerupLabel.setVisible(false);
                powerupLabel = null;
                progressBar.setVisible(false);
                progressBar = null;
                hasOutputChannel = false;
            }
        } else {

            // Switching emitters to one-shot and restarting ends the looping flame set up by
            // useJetpack; thrusting false then stops update and draw from using it.
            if (thrustTimer.tick((long) (elapsedTime * 1000))) {
                for (ParticleEmitter e : jetEffect.getEmitters()) {
                    e.setContinuous(false);
                }
                jetEffect.start();
                thrusting = false;
            }

            if (thrusting) {
                // The effect advances with the graphics frame delta rather than the elapsedTime
                // argument.
                jetEffect.update(Gdx.graphics.getDeltaTime());
            }

            if (hasOutputChannel) {
                if (progressBar != null) {
                    progressBar.setValue(fuel);
                }
            }
        }

        // Once the reappear time has passed, the body is reactivated so the sensor can detect a
        // pickup again, and the reset timer lets draw show the map sprite.
        if (reappearTimer.isRunning()) {
            if (reappearTimer.tick((long) (elapsedTime * 1000))) {
                body.setActive(true);
                body.setAwake(true);
                reappearTimer.reset();
            }
        }
    }

    /**
     * Before pickup, the map sprite is drawn unless a reappear wait is running; after pickup, the
     * jetpack is drawn only while active, attached to the given employee.
     */
    public void draw(Batch spriteBatch, Employee employee) {
    	if (!collided) {
            if (sprite != null && !reappearTimer.isRunning()) {
                sprite.draw(spriteBatch);
            }
        } else {
            if (active) {
                facingRight = employee.isFacingRight();
                // Flips only when the flip state disagrees with the facing, because flip toggles
                // rather than sets.
                if (facingRight) {
                    if (sprite.isFlipX()) {
                        sprite.flip(true, false);
                    }
                } else {
                    if (!sprite.isFlipX()) {
                        sprite.flip(true, false);
                    }
                }

                // Facing right, the sprite's left edge sits on the body's left edge; facing left,
                // its right edge sits on the body's right edge; in both cases it is centred
                // vertically on the body.
                Vector2 center = employee.getBody().getWorldCenter();
                if (employee.isFacingRight()) {
                    sprite.setPosition((center.x - employee.getBodyWidth() / 2.0f) * 64.0f,
                            (center.y * 64.0f - sprite.getHeight() / 2.0f));
                    sprite.draw(spriteBatch);
                } else {
                    sprite.setPosition((center.x + employee.getBodyWidth() / 2.0f) * 64.0f - sprite.getWidth(),
                            (center.y * 64.0f - sprite.getHeight() / 2.0f));
                    sprite.draw(spriteBatch);
                }

                // The flame sits a quarter of the sprite width in from the edge behind the
                // employee: at x + w/4 facing right, x + 3w/4 facing left.
                if (thrusting) {
                    if (facingRight) {
                        jetEffect.setPosition(sprite.getX() + sprite.getWidth() / 4.0f,
                                sprite.getY());
                    } else {
                        jetEffect.setPosition(sprite.getX() + sprite.getWidth() / 4.0f * 3.0f,
                                sprite.getY());
                    }
                    jetEffect.draw(spriteBatch);
                }
            }
        }
    }

    /**
     * Call only once the jetpack will no longer be updated, collided with or dropped, since those
     * paths read gameScreen and rect.
     */
    public void cleanUp() {
    	world = null;
    	gameScreen = null;
    	rect = null;
    }

    /**
     * Contact from the employee's own current jetpack is ignored; the facing and jetpack state are
     * captured now, at contact time, for the deferred work.
     */
    public void collide(Employee employee) {
        final boolean usingJetpack = employee.isUseJetpack();
        final Jetpack employeeJetpack = employee.getJetpack();
        if (employeeJetpack == this) {
            return;
        }
        // Posting defers the body change and pickup to the next frame, outside any physics step
        // that may be delivering this contact.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // Several contacts can queue runnables before the first one runs; only the first
                // one picks the jetpack up.
                if (collided) {
                    return;
                }
                // If you are using a jetpack, and has over 35% fuel left, just ignore it.
                if (usingJetpack && (employeeJetpack != null)) {
                    if (employeeJetpack.fuel > 0.35f) {
                        return;
                    }
                    gameScreen.dropJetpack(employeeJetpack);
                    employeeJetpack.stopUsingJetpack();
                }
                body.setActive(false);

                gameScreen.pickedUpJetpack(Jetpack.this);
                collided = true;
                active = true;
                fuel = 1.0f;
            }
        });
    }

    /**
     * Returns the fuel fraction; the elapsed time is not used.
     */
    public float getTimeToLivePercent(float elapsedTime) {
        return fuel;
    }

    public boolean isActive() {
        return active;
    }

    public boolean hasOutputChannel() {
        return hasOutputChannel;
    }

    /**
     * The bar is placed 10 pixels right of the label's preferred width and centred on it
     * vertically: label y 20, height 30 and bar height 10 give y = 20 + 15 - 5 = 30.
     */
    public void setOutputChannel(Label powerupLabel, ProgressBar progressBar) {
        this.powerupLabel = powerupLabel;
        this.progressBar = progressBar;
        powerupLabel.setVisible(true);
        powerupLabel.setText("Jetpack");
        progressBar.setVisible(true);
        progressBar.setValue(1.0f);
        progressBar.setPosition(powerupLabel.getPrefWidth() + 10, powerupLabel.getY() + (powerupLabel.getHeight() / 2.0f) - (progressBar.getPrefHeight() / 2.0f));
        hasOutputChannel = true;
    }

    /**
     * Consumes fuel and starts the thrust sound and particle effect.
     */
    public void useJetpack() {
        // Fuel is not checked here; it may go below zero and update handles the empty case on the
        // next frame.
        fuel -= fuelConsumption;

        // The sound is fetched from the asset manager on first use only; later calls replay it
        // through the sequencer.
        if (jetpackSound == null) {
            jetpackSound = TossYourBossGame.assetManager.get("sound/jetpack.wav");
            SoundSequencer.getInstance().playSound(jetpackSound, "jetpack");
            SoundSequencer.getInstance().getSoundItem(jetpackSound).setDuration(1900);
        } else {
            SoundSequencer.getInstance().playSound(jetpackSound, "jetpack");
        }

        // Restarting on each call keeps the flame alive while calls keep coming; see update.
        thrustTimer.start();
        // Only the first call of a burst positions the flame and resets the emitters into
        // continuous mode, so repeated calls do not restart the effect.
        if (thrusting == false) {
            if (facingRight) {
                jetEffect.setPosition(sprite.getX() + sprite.getWidth() / 4.0f,
                        sprite.getY());
            } else {
                jetEffect.setPosition(sprite.getX() + sprite.getWidth() / 4.0f * 3.0f,
                        sprite.getY());
            }

            for (ParticleEmitter e : jetEffect.getEmitters()) {
                e.setContinuous(true);
            }
            jetEffect.reset();

            thrusting = true;
        }
    }

    public float getThrustImpulse() {
        return thrustImpulse;
    }

    /**
     * Stops the thrust effect and pauses the jetpack sound.
     */
    public void stopUsingJetpack() {
        // Has no effect unless thrusting, so calling it on an idle jetpack leaves the timer and
        // sound as they are.
        if (thrusting) {
            for (ParticleEmitter e : jetEffect.getEmitters()) {
                e.setContinuous(false);
            }
            jetEffect.start();

            thrusting = false;

            thrustTimer.reset();
            if (jetpackSound != null) {
                SoundSequencer.getInstance().pauseSound(jetpackSound);
            }
        }
    }

    /**
     * Puts the jetpack back at its map position and refuels it.
     */
    public void dropped() {
        // If a reappear delay is configured, the body is left inactive until update's reappear
        // timer fires; otherwise it can be picked up again immediately.
        stopUsingJetpack();
        if (reappearTimer.getTriggerDeltaTime() > 0) {
            reappearTimer.start();
        } else {
            body.setActive(true);
        }
        collided = false;
        sprite.setPosition(rect.getX(), rect.getY());
        active = false;
        fuel = 1.0f;

        if (hasOutputChannel) {
            powerupLabel.setVisible(false);
            powerupLabel = null;
            progressBar.setVisible(false);
            progressBar = null;
            hasOutputChannel = false;
        }
    }

}
