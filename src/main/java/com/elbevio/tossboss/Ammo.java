/*
 * Turns a tiled-map rectangle into a collectible ammo pickup. It reads amount, reappear delay and
 * sprite name from the map properties, puts a sprite over the rectangle, and adds a static sensor
 * box to the physics world at 1/64 scale. When an Employee touches it and the game screen allows
 * pickup, it is marked collided at once. A posted runnable then deactivates the body and reports
 * the pickup. While collided it is not drawn, and update counts down the reappear timer with frame
 * time in milliseconds to bring it back.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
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

public class Ammo {
  private Body body;
  private World world;
  private GameScreen gameScreen;
  /**
   * Set inside collide before the body is deactivated, so further contacts in the same physics
   * step are ignored and hidden pickups are skipped by draw.
   */
  private boolean collided = false;
  private int amount;
  /**
   * Delay in milliseconds before the pickup returns; the map default of 0 means the timer is never
   * started on pickup.
   */
  private int reappearMillis;
  private Sprite sprite;
  private Rectangle rect;
  /**
   * The 1000 ms trigger given here is replaced in the constructor by the map's reappear value.
   */
  private DeltaTimer reappearTimer = new DeltaTimer(1000);

  public Ammo(World world, RectangleMapObject rectMapObj, GameScreen gameScreen, TextureAtlas objectAtlas) {
    this.world = world;
    this.gameScreen = gameScreen;
    MapProperties properties = rectMapObj.getProperties();
    this.amount = properties.get("amount", 0, Integer.class);
    this.reappearMillis = properties.get("reappear", 0, Integer.class);
    reappearTimer.setTriggerDeltaTime(reappearMillis);
    this.sprite = objectAtlas.createSprite(properties.get("sprite", "dense", String.class));
    this.rect = rectMapObj.getRectangle();
    sprite.setSize(rect.getWidth(), rect.getHeight());
    sprite.setOriginCenter();
    sprite.setPosition(rect.getX(), rect.getY());
    createBody();
  }

  private void createBody() {
    float width = rect.width;
    float height = rect.height;
    PolygonShape box = new PolygonShape();
    Vector2 center = new Vector2(0.0f, 0.0f);
    float theta = 0.0f;
    width *= 0.5f;
    height *= 0.5f;
    // setAsBox takes half extents, and the division by 64 turns pixels into world units; a 32x32
    // rectangle gives half extents of 0.25.
    box.setAsBox(width / 64, height / 64, center, theta);
    BodyDef bd = new BodyDef();
    bd.type = BodyDef.BodyType.StaticBody;
    // Box2D positions a body at its center, so half the width is added to the map corner; x=128
    // with width 32 gives (128+16)/64 = 2.25.
    bd.position.x = (rect.x + width) / 64;
    bd.position.y = (rect.y + height) / 64;
    body = world.createBody(bd);
    body.setFixedRotation(true);
    FixtureDef fixtureDef = new FixtureDef();
    fixtureDef.shape = box;
    fixtureDef.density = 1.0f;
    fixtureDef.friction = 1.0f;
    fixtureDef.filter.categoryBits = GameScreen.CATEGORY_GROUND;
    fixtureDef.filter.maskBits = GameScreen.CATEGORY_ALL;
    // A sensor reports contacts but pushes nothing, so the employee walks through the pickup.
    fixtureDef.isSensor = true;
    Fixture fixture = body.createFixture(fixtureDef);
    // The fixture's user data points back to this Ammo, so code holding the fixture from a contact
    // can reach it.
    fixture.setUserData(this);
    body.setGravityScale(0.0f);
    body.setActive(true);
    body.setAwake(true);
    // The fixture keeps its own copy of the shape, so the native shape can be freed here.
    box.dispose();
  }

  public void collide(final Employee employee) {
    if (collided) return;
    // If pickup is refused, collided stays false, and a later contact can try again.
    if (gameScreen.canPickupAmmo()) {
      collided = true;
      // deactivate body outside the physics step
      Gdx.app.postRunnable(new Runnable() {
        @Override
        public void run() {
          if (reappearMillis > 0) {
            // The timer only starts for a positive delay.
            reappearTimer.start();
          }
          body.setActive(false);
          gameScreen.pickedUpAmmo(Ammo.this);
        }
      });
    }
  }

  public void cleanUp() {
    world = null;
    gameScreen = null;
    rect = null;
  }

  public void draw(SpriteBatch batch) {
    if (!collided && sprite != null) sprite.draw(batch);
  }

  public void update(float delta) {
    // add back if collectible regenerates
    if (collided && reappearTimer.tickWasTriggered((long) (delta * 1000))) {
      // The timer is reset before the pickup is re-enabled, so the next pickup starts counting
      // from zero.
      reappearTimer.reset();
      collided = false;
      body.setActive(true);
    }
  }

  public int getAmount() {
    return amount;
  }
}
