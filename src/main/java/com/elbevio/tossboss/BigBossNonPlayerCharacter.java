/*
 * Runs a large map boss that advances left in steps, snarls, and can be shot down. It is built
 * from a map rectangle whose properties set hits, movement, damage, points and zoom. Its kinematic
 * body at first collides only with employees. The body becomes hittable once every attached ass
 * sucker has died, or at once if it has none. Hits from bosses and projectiles are applied in
 * posted runnables. When hits reach maxHits, the body is swapped for a spinning dynamic body that
 * is removed once it leaves the player's range. Update also drives camera zoom, sounds, health
 * recovery and the attached ass suckers and turrets.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.math.RandomXS128;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJoint;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectSet;

import java.util.Map;

public class BigBossNonPlayerCharacter {
  private Body body;
  private int maxHits;
  private GameScreen gameScreen;
  private ObjectSet<NPCAssSucker> assSuckers = new ObjectSet<NPCAssSucker>();
  private ObjectSet<NPCBigTurret> turrets = new ObjectSet<NPCBigTurret>();
  /**
   * Counts assSuckerDead calls and is compared with the size of assSuckers.
   */
  private int numDead = 0;
  private int hits = 0;
  private World world;
  private Sprite sprite;
  private boolean dead = false;
  private boolean shouldDraw = true;
  private DeltaTimer moveForwardTimer = new DeltaTimer(1000);
  private int moveForwardInterval;
  private int damageInterval;
  /**
   * Each Boss counts as a hit only once, no matter how many contacts it makes.
   */
  private ObjectSet<Boss> bossHits = new ObjectSet<Boss>();
  private boolean inRange;
  private DeltaTimer snarlDelay = new DeltaTimer(4000);
  private RandomXS128 rand = new RandomXS128();
  private int numMoveIntervals;
  private float intervalBump;
  private Rectangle rect;
  private Animation<Sprite> animation;
  private float animationTimer = 0;
  private boolean setZeroAss = false;
  /**
   * Map x in pixels where forward movement ends; set by setForwardLimit.
   */
  private float forwardLimitX;
  /**
   * Pixel x the boss drives toward during the current move step; velocity is zeroed once getX
   * drops below it.
   */
  private float nextXLimit;
  private Color fadeColor = Color.GRAY;
  private Color normalColor = Color.WHITE;
  private Color currentColor = normalColor;
  private Color healthWarningColor;
  /**
   * Alpha used for the low-health flash; it switches between this base value and 1.
   */
  private float lowEnergyAlpha = 0.4f;
  private float lowEnergyAlphaBase = 0.4f;
  private DeltaTimer lowEnergyTimer = new DeltaTimer(400);
  private DeltaTimer recoveryTimer = new DeltaTimer(1000);
  private int recoveryTimeMillis;
  private Sound snarlSound;
  private Sound deathSound;
  private boolean canRecover = false;
  private float zoomFactor;
  private int pointsAwarded;
  private float damage;
  private RevoluteJoint anchorJoint;
  private Body anchorBody;
  private BigBossNonPlayerCharacter bigBoss;

  public BigBossNonPlayerCharacter(World world, TextureAtlas objectAtlas, RectangleMapObject rectMapObj, Map<String, BigBossNonPlayerCharacter> bigBosss, GameScreen gameScreen) {
    this.gameScreen = gameScreen;
    this.world = world;
    MapProperties properties = rectMapObj.getProperties();
    this.rect = rectMapObj.getRectangle();
    float width = rect.getWidth();
    float height = rect.getHeight();
    String spriteStr = properties.get("animation", null, String.class);
    if (spriteStr != null) {
      Array<Sprite> sprites = objectAtlas.createSprites(spriteStr);
      for (Sprite sprite : sprites) {
        sprite.setSize(width, height);
        sprite.setOriginCenter();
      }
      // Each frame shows for 0.067 s, and the timer for it is animationTimer, which advances in
      // update.
      animation = new Animation<Sprite>(0.067f, sprites, Animation.PlayMode.LOOP);
    } else {
      this.sprite = objectAtlas.createSprite(properties.get("sprite", "ramora", String.class));
      sprite.setSize(width, height);
      sprite.setOriginCenter();
      sprite.setPosition(rect.getX(), rect.getY());
    }
    this.maxHits = properties.get("hits", 5, Integer.class);
    // The map value is in seconds; the default of 5 becomes 5000 ms.
    this.moveForwardInterval = properties.get("moveForwardInterval", 5, Integer.class) * 1000;
    moveForwardTimer.setTriggerDeltaTime(moveForwardInterval);
    this.numMoveIntervals = properties.get("numMoveIntervals", 3, Integer.class);
    this.damage = properties.get("damage", 0f, Float.class);
    this.damageInterval = properties.get("damageInterval", 0, Integer.class);
    this.pointsAwarded = properties.get("pointsAwarded", 0, Integer.class);
    this.zoomFactor = properties.get("zoomFactor", 0f, Float.class);
    createBody(rect);
    nextXLimit = rect.x;
    healthWarningColor = new Color(Color.WHITE);
    // The subtraction leaves (1, 0.7, 0.7, 1), a reddish tint for low health.
    healthWarningColor.sub(0f, 0.3f, 0.3f, 0f);
    recoveryTimeMillis = properties.get("recoveryTime", 0, Integer.class);
    recoveryTimer.setTriggerDeltaTime(recoveryTimeMillis);
    // A recoveryTime of 0 turns off hit recovery altogether.
    canRecover = recoveryTimeMillis != 0;
  }

  private void createBody(Rectangle rect) {
    float width = rect.width;
    float height = rect.height;
    PolygonShape box = new PolygonShape();
    Vector2 center = new Vector2(0.0f, 0.0f);
    float theta = 0.0f;
    width *= 0.5f;
    height *= 0.5f;
    box.setAsBox(width / 64, height / 64, center, theta);
    BodyDef bd = new BodyDef();
    bd.type = BodyDef.BodyType.KinematicBody;
    bd.position.x = (rect.x + width) / 64;
    bd.position.y = (rect.y + height) / 64;
    bd.linearDamping = 0.0f;
    body = world.createBody(bd);
    FixtureDef fixtureDef = new FixtureDef();
    fixtureDef.shape = box;
    fixtureDef.density = 20.0f;
    fixtureDef.friction = 0.01f;
    fixtureDef.filter.categoryBits = GameScreen.CATEGORY_NPC;
    // At first only employees collide with the boss; the mask is widened later in assSuckerDead or
    // update.
    fixtureDef.filter.maskBits = GameScreen.CATEGORY_EMPLOYEE;
    Fixture fixture = body.createFixture(fixtureDef);
    fixture.setUserData(this);
    body.setGravityScale(2.0f);
    body.setActive(true);
    body.setAwake(true);
    box.dispose();
  }

  private void createDynamicBody(float x, float y) {
    PolygonShape box = new PolygonShape();
    // Half extents of 0.5 give a 1x1 world-unit box (64x64 pixels), whatever the boss rectangle's
    // size.
    box.setAsBox(0.5f, 0.5f, new Vector2(0.0f, 0.0f), 0.0f);
    BodyDef bd = new BodyDef();
    bd.type = BodyDef.BodyType.DynamicBody;
    bd.position.x = x;
    bd.position.y = y;
    bd.linearDamping = 0.0f; // no air resistance
    body = world.createBody(bd);
    FixtureDef fixtureDef = new FixtureDef();
    fixtureDef.shape = box;
    fixtureDef.density = 10.0f;
    fixtureDef.friction = 0.01f;
    fixtureDef.filter.categoryBits = GameScreen.CATEGORY_NONE;
    fixtureDef.filter.maskBits = GameScreen.CATEGORY_NONE;
    Fixture fixture = body.createFixture(fixtureDef);
    fixture.setUserData(this);
    // This is a dynamic body with gravity scale 1, so after death it falls under world gravity.
    body.setGravityScale(1.0f);
    body.setActive(true);
    body.setAwake(true);
    box.dispose();
  }

  public void addTurret(NPCBigTurret turret) {
    turrets.add(turret);
  }

  public Body getBody() {
    return body;
  }

  public void setBossPhysics(RectangleMapObject bossPhysics) {
    // The replacement body takes its shape from another rectangle, but rect itself is unchanged,
    // so sprite size and range checks still use the original.
    world.destroyBody(body);
    createBody(bossPhysics.getRectangle());
  }

  public void setForwardLimit(RectangleMapObject limit) {
    forwardLimitX = limit.getRectangle().x;
    // The distance to the limit is split into equal steps; rect.x 3200, limit 2000 and 3 intervals
    // give 400 pixels per step.
    intervalBump = (rect.x - forwardLimitX) / numMoveIntervals;
  }

  public float getX() {
    // Converts the body center from world units to pixels.
    return body.getWorldCenter().x * 64;
  }

  public float getY() {
    return body.getWorldCenter().y * 64;
  }

  public float getBottomLeftX() {
    // Animation frames have no fixed position; draw places them with setOriginBasedPosition, so
    // this reads where the current frame was last drawn.
    return (sprite != null) ? sprite.getX() : animation.getKeyFrame(animationTimer).getX();
  }

  public float getBottomLeftY() {
    return (sprite != null) ? sprite.getY() : animation.getKeyFrame(animationTimer).getY();
  }

  public void draw(SpriteBatch batch) {
    if (shouldDraw) {
      Sprite sprite = (this.sprite != null) ? this.sprite : animation.getKeyFrame(animationTimer);
      if (dead) {
        // While dead, the sprite shrinks by 0.01 of scale on every drawn frame.
        sprite.scale(-0.01f);
      } else if (((float) hits / maxHits) > 0.7f) {
        sprite.setColor(healthWarningColor);
        sprite.setAlpha(lowEnergyAlpha);
      } else {
        sprite.setColor(currentColor);
        sprite.setAlpha(1f);
      }
      sprite.setRotation((float) Math.toDegrees(body.getAngle()));
      sprite.setOriginBasedPosition(body.getWorldCenter().x * 64, body.getWorldCenter().y * 64);
      sprite.draw(batch);
      for (NPCAssSucker assSucker : assSuckers) {
        assSucker.draw(batch);
      }
    }
  }

  public void addAssSucker(NPCAssSucker assSucker) {
    assSuckers.add(assSucker);
  }

  public void assSuckerDead(NPCAssSucker assSucker) {
    if (dead) return;
    numDead++;
    // The fixture is refiltered only when the count reaches the number of attached ass suckers;
    // refilter makes Box2D re-evaluate contacts with the new mask.
    if (numDead < assSuckers.size) return;
    Filter filterData = body.getFixtureList().get(0).getFilterData();
    filterData.categoryBits = GameScreen.CATEGORY_NPC;
    filterData.maskBits = 38;
    body.getFixtureList().get(0).setFilterData(filterData);
    body.getFixtureList().get(0).refilter();
  }

  public void update(float delta, Rectangle playerRangeRect, Rectangle playerForwardRect) {
    if (body == null) return;
    if (dead) {
      // Once the body center, raised by a third of the rectangle height, leaves the player range,
      // the body is destroyed. Later calls then return at the null check, so the ass suckers and
      // turrets stop updating from then on.
      if (!playerRangeRect.contains(getX(), getY() + rect.height/3.0f)) {
        gameScreen.setBigBossZoomFactor(0f);
        shouldDraw = false;
        world.destroyBody(body);
        body = null;
        return;
      }
    } else {
      if (canRecover) {
        // recovery timer started from last hit
        if (hits > 0 && recoveryTimer.tick((long) (delta * 1000))) {
          // Each time the recovery interval passes without a hit, one hit is healed; with
          // recoveryTime 2000 and three hits, health is full after 6 s.
          hits--;
          if (hits > 0) {
            recoveryTimer.start();
          } else {
            recoveryTimer.reset();
          }
        }
      }
      if (((float) hits / maxHits) > 0.7f) {
        if (!lowEnergyTimer.isRunning()) {
          lowEnergyTimer.start();
        }
        // Every 400 ms the flash alpha switches between 0.4 and 1, and draw applies it.
        if (lowEnergyTimer.tickWasTriggered((long) (delta * 1000))) {
          lowEnergyTimer.start();
          if (lowEnergyAlpha == lowEnergyAlphaBase) {
            lowEnergyAlpha = 1f;
          } else {
            lowEnergyAlpha = lowEnergyAlphaBase;
          }
        }
      } else {
        lowEnergyTimer.reset();
      }
      if (assSuckers.size == 0 && !setZeroAss) {
        // without ass suckers the boss can be hit right away
        setZeroAss = true;
        Filter filterData = body.getFixtureList().get(0).getFilterData();
        filterData.categoryBits = GameScreen.CATEGORY_NPC;
        filterData.maskBits = 38;
        body.getFixtureList().get(0).setFilterData(filterData);
        body.getFixtureList().get(0).refilter();
      }
      animationTimer += delta;
      if (playerRangeRect.contains(getBottomLeftX() + rect.getWidth() / 2f, getBottomLeftY() + rect.getHeight() / 2f)) {
        // if in range, apply camera zoom
        gameScreen.setBigBossZoomFactor(zoomFactor);
        if (!inRange) {
          inRange = true;
          // snarl on entering range
          if (snarlSound == null) {
            snarlSound = TossYourBossGame.assetManager.get("sound/bigboss1.wav");
            SoundSequencer.getInstance().playSound(snarlSound, "snarl");
            // The sound is loaded on first use, and its duration is set only then.
            SoundSequencer.getInstance().getSoundItem(snarlSound).setDuration(3380);
          } else {
            SoundSequencer.getInstance().playSound(snarlSound, "snarl");
          }
          snarlDelay.start();
        }
      } else if (inRange) {
        inRange = false;
        if (snarlSound != null) {
          SoundSequencer.getInstance().stop(snarlSound);
        }
        gameScreen.setBigBossZoomFactor(0f);
        snarlDelay.reset();
      }
      // if 0 move forward interval, big boss doesn't move
      if (moveForwardInterval > 0 &&  playerForwardRect.contains(getBottomLeftX(), getBottomLeftY())) {
        // starts boss off when player moves into forward rect
        if (!moveForwardTimer.isRunning()) {
          // The timer starts only once; after that, moving forward is driven by the timer firing.
          moveForwardTimer.start();
          if (snarlSound == null) {
            snarlSound = TossYourBossGame.assetManager.get("sound/bigboss1.wav");
            SoundSequencer.getInstance().playSound(snarlSound, "snarl");
            SoundSequencer.getInstance().getSoundItem(snarlSound).setDuration(3380);
            snarlDelay.start();
          } else {
            SoundSequencer.getInstance().playSound(snarlSound, "snarl");
          }
        }
      }
      // snarl delay
      if (snarlDelay.tick((long) (delta * 1000))) {
        SoundSequencer.getInstance().playSound(snarlSound, "snarl");
        // After the first snarl, each later one comes a random 4000 to 6999 ms after the last.
        snarlDelay.setTriggerDeltaTime(rand.nextInt(3000) + 4000);
        snarlDelay.start();
      }
      // move forward
      if (playerForwardRect.contains(getBottomLeftX(), getBottomLeftY()) && moveForwardTimer.tickWasTriggered((long) (delta * 1000))) {
        body.setActive(true);
        // Velocity is -1 world unit per second, so the boss moves left 64 pixels per second.
        body.setLinearVelocity(-1f, 0f);
        if (getX() > forwardLimitX) {
          // keep moving as long as not at end
          moveForwardTimer.start();
        } else {
          // turn off if reached end
          moveForwardTimer.reset();
          // With the interval at 0, the start check above can no longer restart the timer.
          moveForwardInterval = 0;
        }
        // Starting at x 3200 with a 400-pixel step, the boss stops near 2800, about 6.25 s later.
        nextXLimit = getX() - intervalBump;
      }
      // move forward until next limit reached, and then stay in place
      if (getX() < nextXLimit) {
        body.setLinearVelocity(0f, 0f);
      }
    }
    // keep updating ass suckers even after death
    for (NPCAssSucker assSucker : assSuckers) {
      assSucker.update(delta, playerRangeRect);
    }
    for (NPCBigTurret turret : turrets) {
      turret.update(delta, playerRangeRect);
    }
  }

  public void cleanUp() {
    // Only the ass suckers are cleaned up and dropped; the turrets and the body are left as they
    // are.
    for (NPCAssSucker assSucker : assSuckers) {
      assSucker.cleanUp();
    }
    assSuckers.clear();
  }

  public void collide(final Boss boss) {
    // The hit is applied in a runnable posted to the app, not inside the contact callback.
    Gdx.app.postRunnable(new Runnable() {
      @Override
      public void run() {
        if (dead) return;
        if (bossHits.contains(boss)) {
          return;
        }
        bossHits.add(boss);
        processHit();
      }
    });
  }

  protected void processHit() {
    hits++;
    if (hits >= maxHits) {
      dead = true;
      float x = body.getPosition().x;
      float y = body.getPosition().y;
      for (NPCBigTurret turret : turrets) {
        turret.setDead();
      }
      // The kinematic body is swapped for a small dynamic one at the same position. The negative
      // angular impulse starts it spinning clockwise as it falls.
      world.destroyBody(body);
      createDynamicBody(x, y);
      body.applyAngularImpulse(-4.f, true);
      moveForwardInterval = 0; // stop moving forward
      moveForwardTimer.reset();
      // The reported position is the center of the new dynamic body, in pixels.
      gameScreen.destroyedBigBoss(body.getWorldCenter().x * 64, body.getWorldCenter().y * 64, pointsAwarded);
      if (deathSound == null) {
        if (snarlSound != null) {
          // The death sound cuts off any snarl.
          SoundSequencer.getInstance().stop(snarlSound);
        }
        deathSound = TossYourBossGame.assetManager.get("sound/bigbossdeath.wav");
        SoundSequencer.getInstance().playSound(deathSound, "death");
        SoundSequencer.getInstance().getSoundItem(deathSound).setDuration(1900);
      } else {
        SoundSequencer.getInstance().playSound(deathSound, "death");
      }
    } else {
      // Each hit that is not fatal restarts the recovery timer, so healing waits a full interval
      // after the latest hit.
      recoveryTimer.start();
    }
  }

  public void collide(final Projectile projectile) {
    // The coordinates are read before posting, so the explosion appears where the contact
    // happened. Unlike Boss hits, every projectile contact counts as a hit.
    final float projectileX = projectile.getX();
    final float projectileY = projectile.getY();
    Gdx.app.postRunnable(new Runnable() {
      @Override
      public void run() {
        if (dead) return;
        processHit();
        gameScreen.showExplosion(projectileX, projectileY);
        projectile.collide(BigBossNonPlayerCharacter.this);
      }
    });
  }

  public int getDamageInterval() {
    return damageInterval;
  }

  public float getDamage() {
    return damage;
  }
}
