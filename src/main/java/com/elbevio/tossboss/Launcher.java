/*
 * A map-placed weapon pickup, either a LAUNCHER with its own atlas sprite or a BOSS using a copy
 * of the screen's boss head sprite, backed by a static Box2D sensor. collide asks the GameScreen
 * whether pickup is allowed, marks it taken, then defers the body deactivation and pickup notice
 * to the next frame. Use is limited either by a time-to-live in seconds, which allows unlimited
 * shots, or, when that is 0, by an ammo count. update drives the reappear and time-to-live timers
 * and keeps the HUD progress bar in step. drop returns the launcher to the map.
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
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

public class Launcher {

    private Body body;
    /**
     * Trigger comes straight from the map's reappear value in milliseconds; 0 disables reappearing
     * after pickup.
     */
    private DeltaTimer reappearTimer = new DeltaTimer(1000);
    /**
     * The map TTL is in seconds, so TTL 10 becomes 10000 ms; TTL 0 switches the launcher to ammo
     * mode.
     */
    private DeltaTimer timeToLive = new DeltaTimer(5000);
    private boolean collided = false;
    private GameScreen gameScreen;
    private Sprite sprite;
    private Rectangle rect;
    private String animationName;
    private int reappearMillis, ttl;
    public enum LauncherType {
        LAUNCHER,
        BOSS
    }
    private LauncherType launcherType;
    private String description, message;
    /**
     * ammoClip is the capacity and ammo the current count, which starts full; ammo only limits
     * firing when TTL is 0.
     */
    private int ammoClip, ammo;
    private boolean animated;
    private float rotateRate, velocity;
    
    private Label powerupLabel;
    private ProgressBar progressBar;
    private boolean hasOutputChannel = false;
	private World world;
    
    public Launcher(World world, RectangleMapObject object,
                    GameScreen gameScreen, TextureAtlas atlas) {
        this.gameScreen = gameScreen;
        MapProperties props = object.getProperties();
        // valueOf throws IllegalArgumentException unless the property is exactly LAUNCHER or BOSS.
        launcherType = LauncherType.valueOf(props.get("launcherType", "BOSS", String.class));
        switch (launcherType) {
            case LAUNCHER:
                sprite = atlas.createSprite(props.get("sprite", "simple1", String.class));
                break;
            case BOSS:
                sprite = new Sprite(gameScreen.getBossHeadSprite());
                break;
            default:
        }
        rect = object.getRectangle();
        float width = rect.getWidth();
        float height = rect.getHeight();
        sprite.setSize(width, height);
        sprite.setOriginCenter();
        sprite.setPosition(rect.getX(), rect.getY());
        animationName = props.get("launcherSprite", "computer", String.class);
        reappearMillis = props.get("reappear", 0, Integer.class);
        reappearTimer.setTriggerDeltaTime(reappearMillis);
        ttl = props.get("TTL", 0, Integer.class);
        timeToLive.setTriggerDeltaTime(ttl * 1000);
        description = props.get("description", "Launcher", String.class);
        message = props.get("message", null, String.class);

        ammoClip = props.get("ammoClip", 0, Integer.class);
        ammo = ammoClip;
        animated = props.get("animated", false, Boolean.class);
        rotateRate = props.get("rotateRate", -5f, Float.class);
        velocity = props.get("velocity", 1f, Float.class);
        this.world = world;
        createBody();
    }
    
    /**
     * Same pixel-to-unit conversion as the other pickups: half-extents and centre divided by 64.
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
        fixtureDef.isSensor = true;
        Fixture fixture = body.createFixture(fixtureDef);
        fixture.setUserData(this);

        body.setGravityScale(0);
        body.setActive(true);
        body.setAwake(true);

        shape.dispose();

    }
    
    /**
     * Without a collided guard and the screen's permission, pickup is ignored.
     */
    public void collide(Employee employee) {
        if (collided) {
            return;
        }

        if (!gameScreen.canPickUpLauncher(this)) {
            return;
        }

        // Set before posting, so further contacts during the same step return early instead of
        // queuing a second pickup.
        collided = true;
        if (reappearMillis > 0) {
            reappearTimer.start();
        }
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                body.setActive(false);

                gameScreen.pickedUpLauncher(Launcher.this);

                if (message != null) {
                    gameScreen.showMessage(message);
                }
                if (ttl != 0) {
                    timeToLive.start();
                }
            }
        });

    }

    public LauncherType getLauncherType() {
        return launcherType;
    }

    /**
     * Runs every frame; elapsedTime in seconds is converted once to milliseconds for both timers.
     */
    public void update(float elapsedTime) {
        long elapsedMillis = (long) (1000.0f * elapsedTime);

        if (collided) {
            // The reappear timer starts at pickup, so once it fires the launcher shows and becomes
            // collidable on the map again, even while it is still held.
            if (reappearTimer.tickWasTriggered(elapsedMillis)) {
                reappearTimer.reset();
                collided = false;
                body.setActive(true);
                // If we had an outputChannel, and we have expired, than we need
                // to remove the outputChannel.
                if ((ttl != 0) && (!timeToLive.isRunning()) && (hasOutputChannel == true)) {
                    hasOutputChannel = false;
                    if (powerupLabel != null) {
                        powerupLabel.setVisible(false);
                        powerupLabel = null;
                    }
                    if (progressBar != null) {
                        progressBar.setVisible(false);
                        progressBar = null;
                    }
                }
            }
        }
        // On expiry the drop is posted for the next frame, while the HUD is hidden at once.
        if ((ttl != 0) && timeToLive.tickWasTriggered(elapsedMillis)) {
            timeToLive.reset();
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    gameScreen.dropLauncher(Launcher.this);
                }
            });

            if (hasOutputChannel) {
                powerupLabel.setVisible(false);
                powerupLabel = null;
                progressBar.setVisible(false);
                progressBar = null;
                hasOutputChannel = false;
            }
        } else {
            if (hasOutputChannel) {
                if (progressBar != null) {
                    // The bar shows what remains: in ammo mode with a clip of 5 and 3 rounds left,
                    // the percent is 0.4 and the bar is 0.6.
                    progressBar.setValue(1.0f - getTimeToLivePercent(elapsedTime));
                }
            }
        }

    }

    public void draw(Batch spriteBatch) {
        if (!collided) {
            if (sprite != null) {
                sprite.draw(spriteBatch);
            }
        }
    }

    public void cleanUp() {
    	world = null;
    	body = null;
        gameScreen = null;
        
    }

    public String getAnimationName() {
        return animationName;
    }

    /**
     * In TTL mode, reads the timer's completed fraction without advancing it; in ammo mode,
     * returns the spent fraction, 1 - ammo/ammoClip.
     */
    public float getTimeToLivePercent(float elapsedTime) {
        if (ttl != 0) {
            return timeToLive.getPercentageCompleteNoTick((long) (elapsedTime * 1000));
        } else {
            return 1.0f - ( (float)ammo / ammoClip);
        }
    }

    /**
     * In TTL mode, active means the countdown is running; in ammo mode, it means the launcher is
     * held.
     */
    public boolean isActive() {
        if (ttl != 0) {
            return timeToLive.isRunning();
        } else {
            if (collided) {
                return true;
            } else {
                return false;
            }
        }
    }

    public boolean hasOutputChannel() {
        return hasOutputChannel;
    }

    public void setOutputChannel(Label powerupLabel, ProgressBar progressBar) {
        this.powerupLabel = powerupLabel;
        this.progressBar = progressBar;
        powerupLabel.setVisible(true);
        powerupLabel.setText(description);
        progressBar.setVisible(true);
        progressBar.setValue(1.0f);
        progressBar.setPosition(powerupLabel.getPrefWidth() + 10, powerupLabel.getY() + (powerupLabel.getHeight() / 2.0f) - (progressBar.getPrefHeight() / 2.0f));
        hasOutputChannel = true;
    }

    /**
     * TTL mode fires without limit; ammo mode uses one round per shot and returns false when
     * empty.
     */
    public boolean fireLauncher() {
        if (ttl != 0) {
            return true;
        }
        if (ammo > 0) {
            ammo--;
            return true;
        }

        return false;
    }

    /**
     * Adds the full amount without capping, so a clip of 5 holding 4 that receives 3 holds 7;
     * canPickupAmmo only checks that ammo is below the clip.
     */
    public void addAmmo(Ammo ammo) {
        this.ammo += ammo.getAmount();
    }

    public boolean canPickupAmmo() {
        return this.ammo < ammoClip;
    }

    /**
     * Makes the launcher collidable again at once, without refilling ammo, and restarts the
     * reappear timer when one is configured.
     */
    public void drop() {
        timeToLive.reset();
        gameScreen.dropLauncher(this);

        if (hasOutputChannel) {
            powerupLabel.setVisible(false);
            powerupLabel = null;
            progressBar.setVisible(false);
            progressBar = null;
            hasOutputChannel = false;
        }

        collided = false;
        reappearTimer.reset();
        body.setActive(true);

        if (reappearMillis > 0) {
            reappearTimer.start();
        }
    }

    public float getRotateRate() {
        return rotateRate;
    }

    public float getVelocity() {
        return velocity;
    }

    public boolean getAnimated() {
        return this.animated;
    }
}
