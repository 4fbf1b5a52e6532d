/*
 * A turret placed from a rectangle map object is tied to a named boss and fires projectiles
 * through GameScreen while its rectangle lies wholly inside the visible map rectangle. It works in
 * one of two modes. If "atlas" and "animation" are set, it loads the projectile atlas, builds a
 * looping animation for each comma-separated name and picks one at random per shot. Otherwise it
 * fires one named sprite of a configured size. The launch interval can shrink by a fixed step at a
 * fixed period down to a minimum. Each live update moves the turret horizontally with its boss;
 * setDead stops it, and dispose frees the atlas it loaded.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.math.RandomXS128;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.ObjectSet;

import java.util.Map;

public class NPCBigTurret implements Disposable {
    private GameScreen gameScreen;
    private Rectangle rectangle;
    /**
     * Starts with a 1000 ms period, which the "interval" property replaces.
     */
    private DeltaTimer launchTimer = new DeltaTimer(1000);
    private String atlasName;
    private ObjectSet<String> projectileAnimationNamesSet = new ObjectSet<>();
    private Array<String> projectileAnimationNames = new Array<>();
    /**
     * Current milliseconds between launches; it is both the launch timer's period and the value
     * the decrease steps down from.
     */
    private int interval = 1000;
    private TextureAtlas atlas;
    private float turretDamage;
    private RandomXS128 rand = new RandomXS128();
    private ObjectMap<String, Animation<Sprite>> animationMap = new ObjectMap<>();
    private BigBossNonPlayerCharacter bigBoss;
    private float bossOffset = 0f;
    private DeltaTimer decreaseTimer = new DeltaTimer(1000);

    private String spriteName;
    private float spriteWidth;
    private float spriteHeight;
    private boolean dead = false;
    private int decreaseDelay;
    private int intervalDecrease;
    private int intervalMinimum;

    /**
     * "damage" must be stored as a Float and "interval" as an Integer, because the casts unbox
     * from Object and throw ClassCastException otherwise. Damage defaults to 0.1 only in animation
     * mode.
     */
    public NPCBigTurret(World world, TextureAtlas bossAtlas, RectangleMapObject rectangleMapObject, Map<String, BigBossNonPlayerCharacter> bigBossMap, GameScreen gameScreen) {
        this.gameScreen = gameScreen;
        rectangle = rectangleMapObject.getRectangle();

        MapProperties mapProperties = rectangleMapObject.getProperties();
        if (mapProperties.containsKey("atlas")) {
            if (mapProperties.containsKey("animation")) {
                atlasName = (String) mapProperties.get("atlas");

                String animationHint = (String) mapProperties.get("animation");
                String[] anims = animationHint.split(",");

                // The same split names fill both the set and the ordered array.
                projectileAnimationNamesSet.addAll(anims, 0, anims.length);
                projectileAnimationNames.addAll(anims);

                turretDamage = 0.1f;
                if (mapProperties.containsKey("damage")) {
                    turretDamage = (float) mapProperties.get("damage");
                }
            }
        }

        if (mapProperties.containsKey("interval")) {
            interval = (int) mapProperties.get("interval");
            launchTimer.setTriggerDeltaTime(interval);
        }

        if (projectileAnimationNames.size > 0) {
            // Loaded only in animation mode; this turret owns the atlas and releases it in
            // dispose.
            atlas = new TextureAtlas(Gdx.files.internal("atlas/projectiles.atlas"));

            for (String name : projectileAnimationNames) {
                Array<Sprite> animationSprites = atlas.createSprites(name);
                for (Sprite sprite : animationSprites) {
                    // Frames named "chair" are sized 128 by 128; every other animation uses 64 by
                    // 64, all with a centred origin.
                    if (name.equals("chair")) {
                        sprite.setSize(128, 128);
                    } else {
                        sprite.setSize(64, 64);
                    }
                    sprite.setOriginCenter();
                }

                // Each frame lasts 0.067 seconds and the animation loops.
                Animation<Sprite> projectileAnimation = new Animation<>(0.067f, animationSprites, Animation.PlayMode.LOOP);
                animationMap.put(name, projectileAnimation);
            }
        } else {
            // Sprite mode defaults are "shield" at 64 by 64.
            spriteName = mapProperties.get("sprite", "shield", String.class);
            spriteWidth = mapProperties.get("spriteWidth", 64f, Float.class);
            spriteHeight = mapProperties.get("spriteHeight", 64f, Float.class);
        }

        // The boss lookup throws exactly as in NPCAssSucker, so the boss must already be in
        // bigBossMap.
        String bossName = mapProperties.get("bossName", null, String.class);
        if (bossName == null) {
            throw new RuntimeException("Boss name must be set");
        }
        bigBoss = bigBossMap.get(bossName);
        if (bigBoss == null) {
            throw new RuntimeException("Boss " + bossName + " not found");
        }

        bigBoss.addTurret(this);

        // Horizontal offset kept so the turret moves along with its boss
        bossOffset = rectangle.x - bigBoss.getX();

        // Seconds become milliseconds, e.g. 5 becomes 5000; the default 0 means update never
        // starts the decrease timer.
        decreaseDelay = (mapProperties.get("decreaseDelaySecs", 0, Integer.class) * 1000);
        decreaseTimer.setTriggerDeltaTime(decreaseDelay);
        intervalDecrease = mapProperties.get("intervalDecrease", 0, Integer.class);
        // The interval never falls below this floor, 200 ms by default.
        intervalMinimum = mapProperties.get("intervalMinimum", 200, Integer.class);
    }

    /**
     * The first frame with the rectangle fully on screen only starts the timers and fires nothing.
     * Later frames fire when the launch timer triggers and then restart it. Off screen, no timer
     * is ticked. A dead turret returns before the final line, so it also stops following the boss.
     */
    public void update(float delta, Rectangle mapScreenRect) {
        if (dead) return;

        if (mapScreenRect.contains(rectangle)) {
            if (!launchTimer.isRunning()) {
                launchTimer.start();
                if (decreaseDelay != 0) {
                    decreaseTimer.start();
                }
            } else if (launchTimer.tickWasTriggered((long) (delta*1000f))) {

                if (spriteName != null) {
                    gameScreen.launchProjectile(this, spriteName, turretDamage, spriteWidth, spriteHeight);
                } else {
                    // Any index from 0 up to the set's size minus one is chosen with equal chance.
                    int index = rand.nextInt(projectileAnimationNamesSet.size);
                    String name = projectileAnimationNames.get(index);
                    // The name check skips a shot when no animation is stored under that name.
                    if (animationMap.containsKey(name)) {
                        Animation<Sprite> animation = animationMap.get(name);
                        gameScreen.launchProjectile(this, animation, turretDamage);
                    }
                }
                launchTimer.start();
            }

            // The decrease timer is ticked on every on-screen frame with the same truncated
            // millisecond count the launch timer gets.
            long deltaMillis = (long) (delta * 1000f);
            if (decreaseTimer.tickWasTriggered(deltaMillis)) {
                decreaseTimer.start();

                // E.g. 2000 with a decrease of 100 gives 1900, 1800, … down to the minimum.
                // Without an "interval" property the decrease starts from the 1000 default.
                interval -= intervalDecrease;
                if (interval < intervalMinimum) {
                    interval = intervalMinimum;
                }
                launchTimer.setTriggerDeltaTime(interval);
            }
        }
        // Only x follows the boss, using the offset captured at construction; y stays as placed in
        // the map.
        rectangle.x = bigBoss.getX() + bossOffset;
    }

    public float getY() {
        return rectangle.y;
    }

    public float getX() {
        return rectangle.x;
    }

    /**
     * Read at the top of update, so from here on no projectile is launched and no repositioning
     * happens.
     */
    public void setDead() {
        dead = true;
    }

    @Override
    public void dispose() {
        // Only the projectile atlas this turret loaded itself is released here.
        if (atlas != null) {
            atlas.dispose();
            atlas = null;
        }
    }
}
