/*
 * Plays levels through GameHarness and LevelPlay, checking gameplay by its visible effects: the
 * employee's position and health, the score, HUD label text, and private fields read through
 * LevelPlay.field. Most tests start with LevelPlay.freeMenu and LevelPlay.startLevel. Those that
 * need the full edition's third level use everythingLevel, which sets /currentLevel 2 in freshly
 * wiped preferences. Several tests build game objects directly from rectangles made by mapObject
 * and add them to the running screen's arrays so the screen updates them. The platform and
 * teeter-totter tests run with no game at all, on a world, batch and small tile map of their own.
 */
package com.elbevio.tossboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.maps.tiled.tiles.StaticTiledMapTile;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.ObjectSet;

import org.junit.Test;

/** Playing a level: the start path, controls, tossing, pickups, hazards, pause and the boss rating. */
public class GameplayTest {
	@Test
	public void freeMenuStartLeadsThroughBothPickersIntoTheFirstLevel() {
		GameHarness harness = LevelPlay.freeMenu(0);
		harness.click("start");
		harness.untilScreen(BossPickerScreen.class);
		harness.click("next");
		harness.untilScreen(EmployeePickerScreen.class);
		// Choosing female is stored as /selectedMaleEmployee false.
		harness.click("female");
		harness.click("play");
		harness.untilScreen(LoadingScreen.class);
		GameScreen screen = harness.untilScreen(GameScreen.class);
		// Sixty frames let the employee fall to rest before its height is measured.
		harness.frames(60);

		assertFalse(GameHarness.prefs().getBoolean("/selectedMaleEmployee"));
		assertEquals("Beginner", harness.game.getCurrentLevelName());
		Employee employee = LevelPlay.employee(screen);
		assertNotNull(employee.getBoss());
		// Standing on ground at map y 96 puts the centre half a body above it, body height being
		// in world units of 64 pixels; e.g. a body 1.5 units tall gives 96 + 48 = 144, to within 2
		// pixels.
		assertEquals(96 + employee.getBodyHeight() * 64 / 2, employee.getY(), 2);
		// The gem counter starts at 0 of 3.
		assertTrue(harness.texts().contains("0/3\n"));
	}

	@Test
	public void controlsMoveAndJumpAndTossedBossesScoreOnTheBuilding() {
		GameHarness harness = LevelPlay.freeMenu(0);
		GameScreen screen = LevelPlay.startLevel(harness);
		Employee employee = LevelPlay.employee(screen);

		float x = employee.getX();
		// The same moves are tried with polled keys and with the on-screen buttons, and each must
		// cover more than the margin.
		LevelPlay.hold(harness, Keys.RIGHT, 40);
		assertTrue(employee.getX() > x + 50);
		x = employee.getX();
		LevelPlay.hold(harness, Keys.LEFT, 60);
		assertTrue(employee.getX() < x - 20);
		x = employee.getX();
		LevelPlay.press(harness, harness.button("right"), 40);
		assertTrue(employee.getX() > x + 50);
		x = employee.getX();
		LevelPlay.press(harness, harness.button("left"), 60);
		assertTrue(employee.getX() < x - 20);
		// Thirty frames to come to rest, so the measured ground height is not taken mid-air.
		harness.frames(30);
		float ground = employee.getY();
		LevelPlay.hold(harness, Keys.UP, 3);
		// highest samples 60 frames, so the top of the jump is caught wherever it falls.
		assertTrue(highest(harness, employee) > ground + 30);
		harness.frames(30);
		LevelPlay.press(harness, harness.button("jump"), 3);
		assertTrue(highest(harness, employee) > ground + 30);

		// Two gems lie on the way to the building.
		LevelPlay.holdRightUntil(harness, employee, Keys.RIGHT, 1100);
		harness.frames(30);
		// Collecting the two gems gives 1000 points and a counter of 2/3.
		assertEquals(1000, screen.getScore());
		assertTrue(harness.texts().contains("2/3\n"));

		// SPACE, the Toss button and a drag each throw the held boss; the next one arrives after.
		Boss held = employee.getBoss();
		LevelPlay.hold(harness, Keys.SPACE, 12);
		assertTossed(harness, employee, held);
		held = employee.getBoss();
		LevelPlay.press(harness, harness.button("toss"), 12);
		assertTossed(harness, employee, held);
		held = employee.getBoss();
		LevelPlay.dragToss(harness, screen, 110, 91);
		assertTossed(harness, employee, held);
		harness.frames(60);
		// Bosses hitting the building add to the 1000 from the gems.
		assertTrue(screen.getScore() > 1000);

		String hud = harness.texts();
		assertTrue(hud.contains(screen.getScore() + "\n"));
		assertTrue(hud.contains("Bosses: " + LevelPlay.field(screen, "numBosses") + "\n"));
		// texts() joins labels in actor order, so the time left must be the first visible label.
		assertTrue(hud.startsWith(LevelPlay.field(screen, "lastTimeleft") + "\n"));
		assertTrue(((Image) LevelPlay.field(screen, "lifeImage3")).isVisible());
	}

	@Test
	public void pickupsAct() {
		GameHarness harness = LevelPlay.freeMenu(1);
		GameScreen screen = LevelPlay.startLevel(harness);
		Employee employee = LevelPlay.employee(screen);
		// Teleporting skips the start of level 1 and puts the employee just before its pickups.
		LevelPlay.teleport(harness, screen, 880, 170);
		harness.frames(30);

		LevelPlay.holdRightUntil(harness, employee, Keys.RIGHT, 1100);
		harness.frames(10);
		float hurt = employee.getHealth();
		// The first object passed hurts, so health drops below full; the next, at 1260, raises it
		// again.
		assertTrue(hurt < 1);
		LevelPlay.holdRightUntil(harness, employee, Keys.RIGHT, 1260);
		harness.frames(5);
		assertTrue(employee.getHealth() > hurt);

		LevelPlay.holdRightUntil(harness, employee, Keys.RIGHT, 1420);
		harness.frames(5);
		// One gem on this level gives 750 points.
		assertEquals(750, screen.getScore());
		assertTrue(harness.texts().contains("1/3\n"));

		LevelPlay.holdRightUntil(harness, employee, Keys.RIGHT, 1960);
		harness.frames(5);
		// This power-up makes the employee both fireproof and invisible and shows a HUD label.
		assertTrue(employee.isFireproof());
		assertTrue(employee.isInvisible());
		assertTrue(harness.texts().contains("Fireproof\n"));

		LevelPlay.holdRightUntil(harness, employee, Keys.RIGHT, 2150);
		harness.frames(5);
		// Picking up the launcher takes the boss out of the employee's hands.
		assertNull(employee.getBoss());
		Launcher launcher = (Launcher) LevelPlay.field(screen, "launcher");
		for (int shot = 1; shot <= 3; shot++) {
			LevelPlay.hold(harness, Keys.SPACE, 1);
			// Each tap of SPACE fires exactly one projectile, and 30 frames pass before the next
			// shot.
			assertEquals(1, ((Array<?>) LevelPlay.field(screen, "projectiles")).size);
			harness.frames(30);
		}
		// Three shots leave 7 rounds; the pickup at 2340 raises it to 12.
		assertEquals(7, LevelPlay.field(launcher, "ammo"));
		LevelPlay.holdRightUntil(harness, employee, Keys.RIGHT, 2340);
		harness.frames(5);
		assertEquals(12, LevelPlay.field(launcher, "ammo"));

		LevelPlay.holdRightUntil(harness, employee, Keys.RIGHT, 2460);
		// Passing 2460 takes the launcher away and a boss comes back to hand.
		harness.until(() -> employee.getBoss() != null, 60);
		assertNull(LevelPlay.field(screen, "launcher"));

		LevelPlay.holdRightUntil(harness, employee, Keys.RIGHT, 2580);
		harness.frames(5);
		LevelPlay.hold(harness, Keys.UP, 60);
		// After the pickup at 2580, holding UP lifts the employee above 576, the screen height.
		assertTrue(employee.getY() > 576);
	}

	@Test
	public void npcsAndHazardsHurt() {
		GameHarness harness = LevelPlay.freeMenu(1);
		GameScreen screen = LevelPlay.startLevel(harness);
		Employee employee = LevelPlay.employee(screen);

		LevelPlay.teleport(harness, screen, 2700, 170);
		harness.until(() -> employee.getHealth() < 1, 600);
		float health = employee.getHealth();
		// health is copied into a final local so the lambda below can compare with it.
		LevelPlay.teleport(harness, screen, 1000, 170);
		harness.until(() -> employee.getHealth() < health, 120);

		LevelPlay.teleport(harness, screen, 4448, 170);
		harness.until(() -> harness.texts().contains("You fell into the lava!"), 400);
		// Falling in the lava costs a life, which hides the third life image.
		assertFalse(((Image) LevelPlay.field(screen, "lifeImage3")).isVisible());
	}

	@Test
	public void pauseContinuesRetriesAndQuitsToTheMenu() {
		GameHarness harness = LevelPlay.freeMenu(0);
		GameScreen screen = LevelPlay.startLevel(harness);
		Employee employee = LevelPlay.employee(screen);

		harness.click("pause");
		assertTrue(screen.paused);
		float x = employee.getX();
		LevelPlay.hold(harness, Keys.RIGHT, 30);
		// While paused, a held RIGHT moves the employee by no more than 0.01.
		assertEquals(x, employee.getX(), 0.01);
		assertTrue(harness.texts().contains("Boss rating:"));
		harness.click("continue");
		assertFalse(screen.paused);
		LevelPlay.hold(harness, Keys.RIGHT, 30);
		assertTrue(employee.getX() > x + 30);

		harness.click("pause");
		harness.click("retry");
		harness.untilScreen(LoadingScreen.class);
		GameScreen again = harness.untilScreen(GameScreen.class);
		// Retry builds a new GameScreen through LoadingScreen on the same level.
		assertNotSame(screen, again);
		assertEquals("Beginner", harness.game.getCurrentLevelName());

		harness.click("pause");
		harness.click("quit");
		harness.untilScreen(FreeMenuScreen.class);
	}

	@Test
	public void bossRatingDecidesWhetherAHitBossBleeds() {
		GameHarness harness = LevelPlay.freeMenu(0);
		// Below Average is the rating selected on the free menu's screen.
		assertTrue(harness.textButton("Below Average").isChecked());
		GameScreen screen = LevelPlay.startLevel(harness);
		Employee employee = LevelPlay.employee(screen);
		LevelPlay.holdRightUntil(harness, employee, Keys.RIGHT, 1100);
		harness.frames(30);

		Boss mild = employee.getBoss();
		LevelPlay.hold(harness, Keys.SPACE, 12);
		// A boss tossed under the mild rating shows no blood spurt for 200 frames.
		assertFalse(spurtsWithin(harness, mild, 200));

		harness.click("pause");
		harness.click(harness.textButton("Underachiever"));
		harness.click("continue");
		// Picking Underachiever on the pause screen stores BLOODY.
		assertEquals("BLOODY", GameHarness.prefs().getString("/violenceLevel"));
		LevelPlay.hold(harness, Keys.SPACE, 12);
		// The boss in hand is tossed first; the check is made on the one that arrives after the
		// change.
		harness.until(() -> employee.getBoss() != null, 60);
		Boss bloody = employee.getBoss();
		LevelPlay.hold(harness, Keys.SPACE, 12);
		assertTrue(spurtsWithin(harness, bloody, 200));
	}

	@Test
	public void everythingLevelSetsItsMachineryGoingAndItsBigBossHurts() {
		GameHarness harness = everythingLevel();
		GameScreen screen = (GameScreen) harness.game.getScreen();
		Employee employee = LevelPlay.employee(screen);
		harness.frames(30);

		Array<?> sensors = (Array<?>) LevelPlay.field(screen, "startSensors");
		// The Everything level has exactly three start sensors.
		assertEquals(3, sensors.size);
		for (Object sensor : sensors) {
			float x = (Float) LevelPlay.field(sensor, "x");
			// Each sensor is approached from 120 px to its left and passed by 40 px, and must
			// report started.
			LevelPlay.teleport(harness, screen, x - 120, 170);
			harness.frames(20);
			LevelPlay.holdRightUntil(harness, employee, Keys.RIGHT, x + 40);
			harness.frames(5);
			assertTrue(((StartSensor) sensor).isStarted());
		}
		BossHanger hanger = (BossHanger) ((Array<?>) LevelPlay.field(screen, "bossHangers")).first();
		// Once the machinery runs, the first boss hanger becomes visible within 120 frames.
		harness.until(() -> (Boolean) LevelPlay.field(hanger, "visible"), 120);

		LevelPlay.teleport(harness, screen, 5000, 170);
		// keyDown holds RIGHT for polling until the big boss's hurt shows, and keyUp releases it
		// so the key does not stay pressed.
		harness.keyDown(Keys.RIGHT);
		harness.until(() -> employee.getHealth() < 1, 300);
		harness.keyUp(Keys.RIGHT);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void energyPowerUpsWithoutAnAtlasASpriteOrATypeStillWork() {
		GameHarness harness = LevelPlay.freeMenu(0);
		GameScreen screen = LevelPlay.startLevel(harness);
		Employee employee = LevelPlay.employee(screen);
		World world = (World) LevelPlay.field(screen, "world");

		// An atlas that is not there: no sprite, but the sensor still stands on the map rectangle.
		RectangleMapObject noAtlas = mapObject(600, 200, 32, 32, "atlasName", "nosuch", "spriteName", "density", "powerupType", "Shield");
		// With no atlas the power-up has no sprite, yet still builds its sensor.
		assertNull(new EnergyPowerUp(world, noAtlas, screen).sprite);
		// No sprite at all.
		EnergyPowerUp noSprite = new EnergyPowerUp(world, mapObject(600, 200, 32, 32, "powerupType", "Shield"), screen);
		// The body sits at the rectangle's centre in world units: (600 + 16) / 64 and (200 + 16) /
		// 64.
		assertEquals(new Vector2(616 / 64f, 216 / 64f), noSprite.body.getPosition());

		// No type: touching it applies nothing and it runs its time out.
		EnergyPowerUp untyped = new EnergyPowerUp(world, mapObject(employee.getX() - 32, employee.getY() - 32, 64, 64,
				"atlasName", "items", "spriteName", "density", "TTL", 1), screen);
		((Array<EnergyPowerUp>) LevelPlay.field(screen, "energyPowerUps")).add(untyped);
		// Added to the screen's array, the screen updates it, so it becomes active and then
		// inactive within 90 frames.
		harness.until(untyped::isActive, 30);
		harness.until(() -> !untyped.isActive(), 90);
		assertFalse(employee.isFireproof());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aJetpackThatReappearsAtOnceCanBePickedUpAgain() {
		GameHarness harness = LevelPlay.freeMenu(0);
		GameScreen screen = LevelPlay.startLevel(harness);
		Employee employee = LevelPlay.employee(screen);
		harness.frames(30);
		// One thrust empties it; reappear 0 puts it straight back on its spot under the employee.
		Jetpack jetpack = new Jetpack((World) LevelPlay.field(screen, "world"), mapObject(employee.getX() - 24, employee.getY() - 24, 48, 48,
				"reappear", 0, "fuelConsumptionPercent", 100f), screen,
				(TextureAtlas) LevelPlay.field(screen, "racksAtlas"), (TextureAtlas) LevelPlay.field(screen, "bossAtlas"));
		((Array<Jetpack>) LevelPlay.field(screen, "jetpacks")).add(jetpack);
		harness.until(() -> employee.getJetpack() == jetpack, 30);
		LevelPlay.hold(harness, Keys.UP, 1);
		// One UP thrust spends all its fuel, so the employee drops it.
		harness.until(() -> employee.getJetpack() == null, 30);
		// reappear 0 puts it back under the employee, who picks it up again.
		harness.until(() -> employee.getJetpack() == jetpack, 120);
	}

	@Test
	public void movingPlatformsSitAndDrawTheirTilesOnTheirMapRectangles() {
		// boot only installs the Gdx services; no game runs here.
		GameHarness.boot();
		World world = new World(new Vector2(0, -15f), true);
		SpriteBatch batch = new SpriteBatch();

		// Thirty steps of 1/60 s move the platform for half a second before its position is
		// checked.
		VerticalPlatform vertical = new VerticalPlatform(mapObject(64, 128, 64, 64, "up", true, "distance", 2), groundMap(), world);
		vertical.start();
		for (int i = 0; i < 30; i++) {
			vertical.update(1 / 60f);
			world.step(1 / 60f, 6, 2);
		}
		Rectangle rect = vertical.getRectangleMapObject().getRectangle();
		// The body's origin is its top edge.
		assertEquals(rect.y + rect.height, vertical.body.getPosition().y * 64, 3);
		batch.begin();
		vertical.draw(batch);
		batch.end();
		// A 64 px rectangle holds 64/32 × 64/32 = 4 tiles, each drawn within 3 px of its place.
		assertTilesOn(vertical.sprites, rect, 3);

		HorizontalPlatform horizontal = new HorizontalPlatform(mapObject(64, 128, 64, 64, "leftStart", true, "distance", 2), groundMap(), world);
		horizontal.start();
		for (int i = 0; i < 30; i++) {
			horizontal.update(1 / 60f);
			world.step(1 / 60f, 6, 2);
		}
		rect = horizontal.getRectangleMapObject().getRectangle();
		// The horizontal platform's body origin is its centre on the x axis.
		assertEquals(rect.x + rect.width / 2, horizontal.body.getPosition().x * 64, 3);
		batch.begin();
		horizontal.draw(batch);
		batch.end();
		// The horizontal platform's tiles must sit within 0.01 px, tighter than the vertical one's
		// 3.
		assertTilesOn(horizontal.sprites, rect, 0.01f);
		batch.dispose();
		world.dispose();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void anEmployeeCarriedByAVerticalPlatformCanWalkOff() {
		GameHarness harness = LevelPlay.freeMenu(0);
		GameScreen screen = LevelPlay.startLevel(harness);
		Employee employee = LevelPlay.employee(screen);
		harness.frames(30);
		// The feet are the centre less half the body height, converted to pixels.
		float feet = employee.getY() - employee.getBodyHeight() * 64 / 2;
		// A 96 px platform, centred under the employee, with its top at the feet.
		VerticalPlatform platform = new VerticalPlatform(mapObject(employee.getX() - 48, feet - 32, 96, 32, "up", true, "distance", 1),
				groundMap(), (World) LevelPlay.field(screen, "world"));
		((Array<VerticalPlatform>) LevelPlay.field(screen, "verticalPlatforms")).add(platform);
		platform.start();
		// Landing on it carries the employee from the point at its feet.
		platform.collide(employee, new Vector2(employee.getX() / 64, feet / 64));
		harness.frames(10);
		float x = employee.getX();
		LevelPlay.hold(harness, Keys.RIGHT, 20);
		// After being carried, walking right for 20 frames must still move the employee more than
		// 20 px.
		assertTrue(employee.getX() > x + 20);
	}

	@Test
	public void aTiledTeeterTotterReleasesItsDrawingBatch() {
		GameHarness.boot();
		World world = new World(new Vector2(0, -15f), true);
		// A batch of the test's own gives the app a managed-shader list to count.
		SpriteBatch batch = new SpriteBatch();
		// The count is taken before the teeter-totter builds its batch, so disposing it must bring
		// the count back.
		int shaders = ShaderProgram.getNumManagedShaderPrograms();
		TeeterTotter teeterTotter = new TeeterTotter(mapObject(64, 128, 64, 64, "tileSprite", true), world, null, groundMap());
		teeterTotter.dispose();
		assertEquals(shaders, ShaderProgram.getNumManagedShaderPrograms());
		batch.dispose();
		world.dispose();
	}

	@Test
	public void releasingTossWithoutAHeldBossUsesUpNoBoss() {
		GameHarness harness = LevelPlay.freeMenu(0);
		GameScreen screen = LevelPlay.startLevel(harness);
		Employee employee = LevelPlay.employee(screen);
		LevelPlay.hold(harness, Keys.SPACE, 12);
		// Right after the first toss the employee holds no boss.
		assertNull(employee.getBoss());
		Object left = LevelPlay.field(screen, "numBosses");

		// SPACE and the Toss button released before the next boss arrives toss nothing.
		LevelPlay.hold(harness, Keys.SPACE, 1);
		// The count is compared as an Object, as LevelPlay.field returns it; a toss with no boss
		// in hand must leave it unchanged.
		assertEquals(left, LevelPlay.field(screen, "numBosses"));
		LevelPlay.press(harness, harness.button("toss"), 1);
		assertEquals(left, LevelPlay.field(screen, "numBosses"));
		assertTrue(harness.texts().contains("Bosses: " + left + "\n"));
	}

	@Test
	public void employeeLandsOnATossedBossThatIsTheContactsFirstFixture() {
		GameHarness harness = LevelPlay.freeMenu(0);
		GameScreen screen = LevelPlay.startLevel(harness);
		Employee employee = LevelPlay.employee(screen);
		Boss boss = employee.getBoss();
		LevelPlay.hold(harness, Keys.SPACE, 12);
		assertTrue(boss.isTossed());
		LevelPlay.hold(harness, Keys.UP, 10);
		// Jumping after the toss leaves the employee in the air, not landed.
		assertFalse(employee.isLanded());

		// Box2D makes the fixture with the lower proxy id A; a boss can get one once earlier bodies are gone.
		World world = (World) LevelPlay.field(screen, "world");
		Fixture bossFixture = ((Body) LevelPlay.field(boss, "body1")).getFixtureList().first();
		Fixture employeeFixture = employee.getBody().getFixtureList().first();
		((ContactListener) LevelPlay.field(world, "contactListener")).beginContact(new Contact(world, 0) {
			@Override
			public Fixture getFixtureA() {
				return bossFixture;
			}

			@Override
			public Fixture getFixtureB() {
				return employeeFixture;
			}
		});
		assertTrue(employee.isLanded());
	}

	@Test
	public void buildingBlockThatIsNoTurretLaunchesNothing() {
		GameHarness harness = LevelPlay.freeMenu(0);
		GameScreen screen = LevelPlay.startLevel(harness);
		Building building = (Building) ((Array<?>) LevelPlay.field(screen, "buildings")).first();
		// A map block may carry the turret flag switched off.
		RectangleMapObject object = new RectangleMapObject(0, 0, 64, 64);
		object.getProperties().put("turret", false);
		BuildingBlock block = new BuildingBlock(building, 0, "block", new Sprite(), object, (World) LevelPlay.field(screen, "world"));

		// 1.5 s of update with a view rectangle that contains the block still adds no projectile.
		block.update(1.5f, new Rectangle(-100, -100, 400, 400));
		assertEquals(0, ((Array<?>) LevelPlay.field(screen, "projectiles")).size);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void verticalFlyerIsThrownAgainAfterLeavingTheScreenBand() {
		GameHarness harness = LevelPlay.freeMenu(0);
		GameScreen screen = LevelPlay.startLevel(harness);
		RectangleMapObject object = new RectangleMapObject(LevelPlay.employee(screen).getX() + 400, 200, 8, 8);
		object.getProperties().put("up", true);
		object.getProperties().put("delay", 100);
		FlyingNonPlayerCharacter flyer = new FlyingNonPlayerCharacter((TextureAtlas) LevelPlay.field(screen, "projectileAtlas"),
				(World) LevelPlay.field(screen, "world"), object, null, screen);
		((Array<FlyingNonPlayerCharacter>) LevelPlay.field(screen, "flyingNpcs")).add(flyer);
		// The same body is watched through both throws.
		Body body = flyer.getProjectileBody();

		// Thrown up from y 0, past the top of the band, back to the start, and thrown again.
		harness.until(() -> body.getPosition().y * 64 > 300, 300);
		harness.until(() -> body.getPosition().y * 64 < 100, 300);
		harness.until(() -> body.getPosition().y * 64 > 300, 300);
	}

	@Test
	public void assSuckerHitTwiceInItsLastFrameDiesOnce() {
		GameHarness harness = everythingLevel();
		GameScreen screen = (GameScreen) harness.game.getScreen();
		BigBossNonPlayerCharacter bigBoss = (BigBossNonPlayerCharacter) ((Array<?>) LevelPlay.field(screen, "bigBossNpcs")).first();
		NPCAssSucker sucker = (NPCAssSucker) ((ObjectSet<?>) LevelPlay.field(bigBoss, "assSuckers")).first();
		TextureAtlas atlas = (TextureAtlas) LevelPlay.field(screen, "projectileAtlas");
		World world = (World) LevelPlay.field(screen, "world");

		// The map's sucker takes 2 hits; the third and fourth come in the same frame.
		for (int hit = 1; hit <= 2; hit++) {
			sucker.collide(new Projectile(0, 0, 3000, atlas, world));
			harness.frame();
		}
		sucker.collide(new Projectile(0, 0, 3000, atlas, world));
		sucker.collide(new Projectile(0, 0, 3000, atlas, world));
		harness.frame();
		// Two hits in one frame after the first two count one death, not two.
		assertEquals(1, LevelPlay.field(bigBoss, "numDead"));
	}

	@Test
	public void projectilesTurnATossedBossToBoneInFullViolenceWithoutCrashing() {
		GameHarness harness = LevelPlay.freeMenu(0);
		// Slaughter violence is set before the level starts.
		harness.game.setSlaughterViolence();
		GameScreen screen = LevelPlay.startLevel(harness);
		Boss boss = LevelPlay.employee(screen).getBoss();
		LevelPlay.hold(harness, Keys.SPACE, 12);
		Body torso = (Body) LevelPlay.field(boss, "body1");
		ObjectMap<?, ?> parts = (ObjectMap<?, ?>) LevelPlay.field(boss, "bodyPartToSprite");

		// Each launcher hit turns one part to bone; the last one finds no flesh left.
		for (int hit = 0; hit <= parts.size; hit++) {
			boss.reactToHit(torso, true);
			harness.frame();
		}
		for (Object part : parts.values()) {
			// Every part ends in its skeleton state.
			assertTrue(((Boss.SpriteState) part).isSkelState());
		}
	}

	@Test
	public void bigTurretReleasesItsAtlasWhenTheLevelIsLeft() {
		GameHarness harness = everythingLevel();
		GameScreen screen = (GameScreen) harness.game.getScreen();
		BigBossNonPlayerCharacter bigBoss = (BigBossNonPlayerCharacter) ((Array<?>) LevelPlay.field(screen, "bigBossNpcs")).first();
		NPCBigTurret turret = (NPCBigTurret) ((ObjectSet<?>) LevelPlay.field(bigBoss, "turrets")).first();
		Texture texture = ((TextureAtlas) LevelPlay.field(turret, "atlas")).getTextures().first();
		// While the level runs, the turret's atlas texture has a live GL handle.
		assertTrue(texture.getTextureObjectHandle() != 0);
		// The hanger slides off to its start location a second after loading; quitting before that crashes (BossHanger).
		Object hanger = ((Array<?>) LevelPlay.field(screen, "bossHangers")).first();
		harness.until(() -> (Boolean) LevelPlay.field(hanger, "hiding"), 3000);

		harness.click("pause");
		harness.click("quit");
		// Quitting the full edition's level returns to its LevelScreen, and the disposed atlas's
		// handle is then 0.
		harness.untilScreen(LevelScreen.class);
		assertEquals(0, texture.getTextureObjectHandle());
	}

	/** The full edition's third level, "Everything", with its big boss, started from the mission's level screen. */
	private static GameHarness everythingLevel() {
		GameHarness.wipe();
		// /currentLevel 2 makes Mission 1 start on its third level.
		GameHarness.prefs().putBoolean("/acceptedLicense", true).putLong("/lastMessageDate", Long.MAX_VALUE).putInteger("/currentLevel", 2).flush();
		// No productManager is set here; this relies on FullEditionTest's @After having cleared
		// the static one.
		GameHarness harness = new GameHarness(new TossYourBossFull(), false);
		harness.untilScreen(MenuScreen.class);
		harness.click(harness.textButton("Mission 1"));
		harness.untilScreen(LevelScreen.class);
		harness.click("start");
		harness.untilScreen(BossPickerScreen.class);
		harness.click("next");
		harness.untilScreen(EmployeePickerScreen.class);
		harness.click("play");
		harness.untilScreen(GameScreen.class);
		assertEquals("Everything", harness.game.getCurrentLevelName());
		return harness;
	}

	private static void assertTossed(GameHarness harness, Employee employee, Boss held) {
		assertNotSame(held, employee.getBoss());
		assertTrue(held.isTossed());
		// Waits up to 120 frames for the next boss, then 90 more so it is settled in hand before
		// the next toss.
		harness.until(() -> employee.getBoss() != null, 120);
		harness.frames(90);
	}

	private static float highest(GameHarness harness, Employee employee) {
		float top = employee.getY();
		for (int i = 0; i < 60; i++) {
			harness.frame();
			// Takes the highest y over 60 frames, so the jump's apex is caught.
			top = Math.max(top, employee.getY());
		}
		return top;
	}

	/** Whether any of the boss's blood spurts runs during the next frames. */
	private static boolean spurtsWithin(GameHarness harness, Boss boss, int frames) {
		for (int i = 0; i < frames; i++) {
			harness.frame();
			for (String name : new String[] { "spurtEffect1", "spurtEffect2" }) {
				// Either spurt field may be null until the boss first bleeds.
				Boss.ParticleEffectComplete effect = (Boss.ParticleEffectComplete) LevelPlay.field(boss, name);
				if (effect != null && !effect.complete) {
					return true;
				}
			}
			// Blood spurts kept per body are checked as well as the two fixed ones.
			for (Object effect : ((ObjectMap<?, ?>) LevelPlay.field(boss, "bodyToBloodSpurt")).values()) {
				if (!((Boss.ParticleEffectComplete) effect).complete) {
					return true;
				}
			}
		}
		return false;
	}
	/** A map rectangle in map pixels with the given property names and values, as the map loader makes it. */
	private static RectangleMapObject mapObject(float x, float y, float width, float height, Object... properties) {
		RectangleMapObject object = new RectangleMapObject(x, y, width, height);
		// Width and height are stored as properties too, since game code reads them there as well
		// as from the rectangle.
		object.getProperties().put("width", width);
		object.getProperties().put("height", height);
		// Properties come as pairs, a String name followed by its value.
		for (int i = 0; i < properties.length; i += 2) {
			object.getProperties().put((String) properties[i], properties[i + 1]);
		}
		return object;
	}

	/** A Ground layer of 32 px tiles; the tile in column c, row r (from the bottom) shows the texture at (32c, 32r). */
	private static TiledMap groundMap() {
		// A 320 px square texture gives exactly 10 × 10 tiles of 32 px.
		Texture texture = new Texture(new Pixmap(320, 320, Pixmap.Format.RGBA8888));
		TiledMapTileLayer ground = new TiledMapTileLayer(10, 10, 32, 32);
		ground.setName("Ground");
		for (int c = 0; c < 10; c++) {
			for (int r = 0; r < 10; r++) {
				ground.setCell(c, r, new TiledMapTileLayer.Cell().setTile(new StaticTiledMapTile(new TextureRegion(texture, c * 32, r * 32, 32, 32))));
			}
		}
		TiledMap map = new TiledMap();
		map.getLayers().add(ground);
		return map;
	}

	/** Each sprite of a platform placed at map (64, 128) is drawn where its tile lies in the moved rectangle. */
	private static void assertTilesOn(Array<Sprite> sprites, Rectangle rect, float tolerance) {
		// One sprite per 32 px tile covered, e.g. a 64 × 64 rectangle gives 4.
		assertEquals((int) (rect.width / 32 * rect.height / 32), sprites.size);
		for (Sprite sprite : sprites) {
			// Each region's offset from (64, 128) is its tile's place in the platform, so it must
			// also be its drawn offset from the moved rectangle; e.g. regionX 96 is drawn 32 px
			// right of rect.x.
			assertEquals(sprite.getRegionX() - 64, sprite.getX() - rect.x, tolerance);
			assertEquals(sprite.getRegionY() - 128, sprite.getY() - rect.y, tolerance);
		}
	}
}
