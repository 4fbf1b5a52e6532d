package com.elbevio.tossboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;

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
		harness.click("female");
		harness.click("play");
		harness.untilScreen(LoadingScreen.class);
		GameScreen screen = harness.untilScreen(GameScreen.class);
		harness.frames(60);

		assertFalse(GameHarness.prefs().getBoolean("/selectedMaleEmployee"));
		assertEquals("Beginner", harness.game.getCurrentLevelName());
		Employee employee = LevelPlay.employee(screen);
		assertNotNull(employee.getBoss());
		assertEquals(96 + employee.getBodyHeight() * 64 / 2, employee.getY(), 2);
		assertTrue(harness.texts().contains("0/3\n"));
	}

	@Test
	public void controlsMoveAndJumpAndTossedBossesScoreOnTheBuilding() {
		GameHarness harness = LevelPlay.freeMenu(0);
		GameScreen screen = LevelPlay.startLevel(harness);
		Employee employee = LevelPlay.employee(screen);

		float x = employee.getX();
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
		harness.frames(30);
		float ground = employee.getY();
		LevelPlay.hold(harness, Keys.UP, 3);
		assertTrue(highest(harness, employee) > ground + 30);
		harness.frames(30);
		LevelPlay.press(harness, harness.button("jump"), 3);
		assertTrue(highest(harness, employee) > ground + 30);

		// Two gems lie on the way to the building.
		LevelPlay.holdRightUntil(harness, employee, Keys.RIGHT, 1100);
		harness.frames(30);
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
		assertTrue(screen.getScore() > 1000);

		String hud = harness.texts();
		assertTrue(hud.contains(screen.getScore() + "\n"));
		assertTrue(hud.contains("Bosses: " + LevelPlay.field(screen, "numBosses") + "\n"));
		assertTrue(hud.startsWith(LevelPlay.field(screen, "lastTimeleft") + "\n"));
		assertTrue(((Image) LevelPlay.field(screen, "lifeImage3")).isVisible());
	}

	@Test
	public void pickupsAct() {
		GameHarness harness = LevelPlay.freeMenu(1);
		GameScreen screen = LevelPlay.startLevel(harness);
		Employee employee = LevelPlay.employee(screen);
		LevelPlay.teleport(harness, screen, 880, 170);
		harness.frames(30);

		LevelPlay.holdRightUntil(harness, employee, Keys.RIGHT, 1100);
		harness.frames(10);
		float hurt = employee.getHealth();
		assertTrue(hurt < 1);
		LevelPlay.holdRightUntil(harness, employee, Keys.RIGHT, 1260);
		harness.frames(5);
		assertTrue(employee.getHealth() > hurt);

		LevelPlay.holdRightUntil(harness, employee, Keys.RIGHT, 1420);
		harness.frames(5);
		assertEquals(750, screen.getScore());
		assertTrue(harness.texts().contains("1/3\n"));

		LevelPlay.holdRightUntil(harness, employee, Keys.RIGHT, 1960);
		harness.frames(5);
		assertTrue(employee.isFireproof());
		assertTrue(employee.isInvisible());
		assertTrue(harness.texts().contains("Fireproof\n"));

		LevelPlay.holdRightUntil(harness, employee, Keys.RIGHT, 2150);
		harness.frames(5);
		assertNull(employee.getBoss());
		Launcher launcher = (Launcher) LevelPlay.field(screen, "launcher");
		for (int shot = 1; shot <= 3; shot++) {
			LevelPlay.hold(harness, Keys.SPACE, 1);
			assertEquals(1, ((Array<?>) LevelPlay.field(screen, "projectiles")).size);
			harness.frames(30);
		}
		assertEquals(7, LevelPlay.field(launcher, "ammo"));
		LevelPlay.holdRightUntil(harness, employee, Keys.RIGHT, 2340);
		harness.frames(5);
		assertEquals(12, LevelPlay.field(launcher, "ammo"));

		LevelPlay.holdRightUntil(harness, employee, Keys.RIGHT, 2460);
		harness.until(() -> employee.getBoss() != null, 60);
		assertNull(LevelPlay.field(screen, "launcher"));

		LevelPlay.holdRightUntil(harness, employee, Keys.RIGHT, 2580);
		harness.frames(5);
		LevelPlay.hold(harness, Keys.UP, 60);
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
		LevelPlay.teleport(harness, screen, 1000, 170);
		harness.until(() -> employee.getHealth() < health, 120);

		LevelPlay.teleport(harness, screen, 4448, 170);
		harness.until(() -> harness.texts().contains("You fell into the lava!"), 400);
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
		assertNotSame(screen, again);
		assertEquals("Beginner", harness.game.getCurrentLevelName());

		harness.click("pause");
		harness.click("quit");
		harness.untilScreen(FreeMenuScreen.class);
	}

	@Test
	public void bossRatingDecidesWhetherAHitBossBleeds() {
		GameHarness harness = LevelPlay.freeMenu(0);
		assertTrue(harness.textButton("Below Average").isChecked());
		GameScreen screen = LevelPlay.startLevel(harness);
		Employee employee = LevelPlay.employee(screen);
		LevelPlay.holdRightUntil(harness, employee, Keys.RIGHT, 1100);
		harness.frames(30);

		Boss mild = employee.getBoss();
		LevelPlay.hold(harness, Keys.SPACE, 12);
		assertFalse(spurtsWithin(harness, mild, 200));

		harness.click("pause");
		harness.click(harness.textButton("Underachiever"));
		harness.click("continue");
		assertEquals("BLOODY", GameHarness.prefs().getString("/violenceLevel"));
		LevelPlay.hold(harness, Keys.SPACE, 12);
		harness.until(() -> employee.getBoss() != null, 60);
		Boss bloody = employee.getBoss();
		LevelPlay.hold(harness, Keys.SPACE, 12);
		assertTrue(spurtsWithin(harness, bloody, 200));
	}

	@Test
	public void everythingLevelSetsItsMachineryGoingAndItsBigBossHurts() {
		GameHarness.wipe();
		GameHarness.prefs().putBoolean("/acceptedLicense", true).putLong("/lastMessageDate", Long.MAX_VALUE).putInteger("/currentLevel", 2).flush();
		GameHarness harness = new GameHarness(new TossYourBossFull(), false);
		harness.untilScreen(MenuScreen.class);
		harness.click(harness.textButton("Mission 1"));
		harness.untilScreen(LevelScreen.class);
		harness.click("start");
		harness.untilScreen(BossPickerScreen.class);
		harness.click("next");
		harness.untilScreen(EmployeePickerScreen.class);
		harness.click("play");
		GameScreen screen = harness.untilScreen(GameScreen.class);
		assertEquals("Everything", harness.game.getCurrentLevelName());
		Employee employee = LevelPlay.employee(screen);
		harness.frames(30);

		Array<?> sensors = (Array<?>) LevelPlay.field(screen, "startSensors");
		assertEquals(3, sensors.size);
		for (Object sensor : sensors) {
			float x = (Float) LevelPlay.field(sensor, "x");
			LevelPlay.teleport(harness, screen, x - 120, 170);
			harness.frames(20);
			LevelPlay.holdRightUntil(harness, employee, Keys.RIGHT, x + 40);
			harness.frames(5);
			assertTrue(((StartSensor) sensor).isStarted());
		}
		BossHanger hanger = (BossHanger) ((Array<?>) LevelPlay.field(screen, "bossHangers")).first();
		harness.until(() -> (Boolean) LevelPlay.field(hanger, "visible"), 120);

		LevelPlay.teleport(harness, screen, 5000, 170);
		harness.keyDown(Keys.RIGHT);
		harness.until(() -> employee.getHealth() < 1, 300);
		harness.keyUp(Keys.RIGHT);
	}

	private static void assertTossed(GameHarness harness, Employee employee, Boss held) {
		assertNotSame(held, employee.getBoss());
		assertTrue(held.isTossed());
		harness.until(() -> employee.getBoss() != null, 120);
		harness.frames(90);
	}

	private static float highest(GameHarness harness, Employee employee) {
		float top = employee.getY();
		for (int i = 0; i < 60; i++) {
			harness.frame();
			top = Math.max(top, employee.getY());
		}
		return top;
	}

	/** Whether any of the boss's blood spurts runs during the next frames. */
	private static boolean spurtsWithin(GameHarness harness, Boss boss, int frames) {
		for (int i = 0; i < frames; i++) {
			harness.frame();
			for (String name : new String[] { "spurtEffect1", "spurtEffect2" }) {
				Boss.ParticleEffectComplete effect = (Boss.ParticleEffectComplete) LevelPlay.field(boss, name);
				if (effect != null && !effect.complete) {
					return true;
				}
			}
			for (Object effect : ((ObjectMap<?, ?>) LevelPlay.field(boss, "bodyToBloodSpurt")).values()) {
				if (!((Boss.ParticleEffectComplete) effect).complete) {
					return true;
				}
			}
		}
		return false;
	}
}
