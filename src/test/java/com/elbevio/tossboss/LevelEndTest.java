/*
 * Plays levels through the game's real screens with GameHarness and LevelPlay, then checks what
 * follows a level's end: the Finish time bonus, lost lives, the replay and menu choices, and
 * top-ten name entry. Every test begins at LevelPlay.freeMenu with a chosen level index and steps
 * frames until the expected screen appears. The private helpers teleport the employee to the
 * Finish or below the map, and tap on-screen keyboard keys.
 */
package com.elbevio.tossboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;

import org.junit.Test;

/** How a level ends: reaching Finish, running out of lives, finishing the free game. */
public class LevelEndTest {
	@Test
	public void finishAddsTheTimeBonusAndTheNextLevelCarriesTheScore() {
		GameHarness harness = LevelPlay.freeMenu(0);
		GameScreen screen = LevelPlay.startLevel(harness);
		reachFinish(harness, screen);
		assertTrue(harness.texts().contains("Level Completed!"));
		long before = screen.getScore();
		// The seconds left are read right at completion, before the bonus is counted into the
		// score.
		long secondsLeft = (Long) LevelPlay.field(screen, "lastTimeleft");
		// The bonus is counted up over frames: after 30 frames the score has risen but is still
		// short of the full secondsLeft * 100 (40 seconds left gives 4000 points), and it must
		// arrive within 600 frames.
		harness.frames(30);
		assertTrue(screen.getScore() > before);
		assertTrue(screen.getScore() < before + secondsLeft * 100);
		harness.until(() -> screen.getScore() == before + secondsLeft * 100, 600);

		harness.untilScreen(CallToActionScreen.class);
		assertTrue(harness.texts().contains("Upgrade to these full version features:"));
		harness.click("next");
		harness.untilScreen(GameOverScreen.class);
		harness.frames(60);
		long score = before + secondsLeft * 100;
		assertTrue(harness.texts().contains("Level Completed!"));
		assertTrue(harness.texts().contains("Score: " + score));
		harness.click(harness.textButton("No"));
		harness.frames(30);
		harness.click("next");
		GameScreen next = harness.untilScreen(GameScreen.class);
		// Finishing level 0 moves to Gauntlet and carries the whole score, shown on screen as a
		// text line ending in a newline.
		assertEquals("Gauntlet", harness.game.getCurrentLevelName());
		harness.frames(5);
		assertEquals(score, next.getScore());
		assertTrue(harness.texts().contains(score + "\n"));
	}

	@Test
	public void fourDeathsEndTheLevelAgainReplaysItAndMenuLeaves() {
		GameHarness harness = LevelPlay.freeMenu(0);
		GameScreen screen = LevelPlay.startLevel(harness);
		// Each of the first three falls hides one life image, from 3 down to 1; the 260-frame wait
		// lets the level settle before the next fall, and the fourth fall ends the level.
		String[] lives = { "lifeImage3", "lifeImage2", "lifeImage1" };
		for (String life : lives) {
			fall(harness, screen);
			assertFalse(((Image) LevelPlay.field(screen, life)).isVisible());
			harness.frames(260);
		}
		fall(harness, screen);
		harness.untilScreen(LevelIncompleteScreen.class);
		assertTrue(harness.texts().contains("Level Incomplete"));

		harness.click("again");
		harness.untilScreen(LoadingScreen.class);
		// Again passes through LoadingScreen and reloads the same level with its lives restored.
		GameScreen again = harness.untilScreen(GameScreen.class);
		assertEquals("Beginner", harness.game.getCurrentLevelName());
		assertTrue(((Image) LevelPlay.field(again, "lifeImage3")).isVisible());
		// Falling before the employee holds a boss again would not match the state startLevel
		// waits for.
		harness.until(() -> LevelPlay.employee(again).getBoss() != null, 120);
		for (int death = 0; death < 4; death++) {
			fall(harness, again);
			harness.frames(260);
		}
		harness.untilScreen(LevelIncompleteScreen.class);
		harness.click("menu");
		harness.untilScreen(FreeMenuScreen.class);
	}

	@Test
	public void finishingTheLastFreeLevelTakesATopTenNameThenRetryStartsOver() {
		GameHarness harness = LevelPlay.freeMenu(1);
		GameOverScreen over = finishTheFreeGame(harness);
		assertTrue(harness.texts().contains("You Finished the SAMPLE Game!!!"));
		assertTrue(harness.texts().contains("Top Ten Score! Enter your name:"));
		// Level 1 is the free game's last, so the game-over screen offers no Next.
		assertNull(harness.button("next"));
		OnScreenKeyboard keyboard = (OnScreenKeyboard) LevelPlay.field(over, "keyboard");
		// Lowercase taps give "Ann" on the score screen, so the keyboard capitalises the first
		// letter.
		for (String key : new String[] { "a", "n", "n" }) {
			tap(harness, keyboard, key);
		}
		long score = (Long) LevelPlay.field(over, "score");

		harness.click("menu");
		harness.untilScreen(ScoreScreen.class);
		assertTrue(harness.texts().contains("Ann\n"));
		assertTrue(harness.texts().contains(score + "\n"));
		harness.click("back");
		harness.untilScreen(FreeMenuScreen.class);
		harness.click("retry");
		harness.untilScreen(BossPickerScreen.class);
		// Retry resets both the stored level and the stored score to zero.
		assertEquals(0, GameHarness.prefs().getInteger("/currentLevel"));
		assertEquals(0, GameHarness.prefs().getLong("/currentScore"));
	}

	@Test
	public void failingWithATopTenScoreTakesAName() {
		GameHarness harness = LevelPlay.freeMenu(0);
		GameScreen screen = LevelPlay.startLevel(harness);
		for (int death = 0; death < 4; death++) {
			fall(harness, screen);
			harness.frames(260);
		}
		harness.untilScreen(LevelIncompleteScreen.class);
		assertTrue(harness.texts().contains("Top Ten Score! Enter your name:"));
		harness.type("Bob");
		harness.click("menu");
		harness.untilScreen(FreeMenuScreen.class);
		// Bob's entry is stored in the first score slot.
		assertEquals("Bob", GameHarness.prefs().getString("/scoreName0"));
	}

	@Test
	public void theNameKeyboardShownAgainStartsWithOneCapital() {
		GameHarness harness = LevelPlay.freeMenu(1);
		GameOverScreen over = finishTheFreeGame(harness);
		OnScreenKeyboard keyboard = (OnScreenKeyboard) LevelPlay.field(over, "keyboard");
		// Enter hides the keyboard; clicking the name field shows it again, and the first tap
		// after that is capitalised again, so "an" then "ne" become "AnNe".
		for (String key : new String[] { "a", "n", "enter" }) {
			tap(harness, keyboard, key);
		}
		assertFalse(keyboard.isShowing());
		TextField name = (TextField) LevelPlay.field(over, "nameEntry");
		harness.click(name);
		assertTrue(keyboard.isShowing());
		for (String key : new String[] { "n", "e" }) {
			tap(harness, keyboard, key);
		}
		assertEquals("AnNe", name.getText());
	}

	/** Walks the last stretch onto the Finish checkpoint. */
	private static void reachFinish(GameHarness harness, GameScreen screen) {
		Employee employee = LevelPlay.employee(screen);
		// The employee starts at rest 150 map pixels left of the Finish and at height 170, gets 30
		// frames to settle, then walks right for at most 300 frames.
		LevelPlay.teleport(harness, screen, LevelPlay.finishX(screen) - 150, 170);
		harness.frames(30);
		harness.keyDown(Keys.RIGHT);
		harness.until(() -> harness.texts().contains("Level Completed!"), 300);
		harness.keyUp(Keys.RIGHT);
	}

	/** Plays the free game's last level to its Finish and on to the game-over screen. */
	private static GameOverScreen finishTheFreeGame(GameHarness harness) {
		reachFinish(harness, LevelPlay.startLevel(harness));
		harness.untilScreen(CallToActionScreen.class);
		harness.click("next");
		GameOverScreen over = harness.untilScreen(GameOverScreen.class);
		harness.frames(60);
		return over;
	}

	/** Drops the employee below the bottom of the map, which is a death. */
	private static void fall(GameHarness harness, GameScreen screen) {
		// x 400 with y -100 puts the employee below the map's bottom; the single frame lets the
		// game notice the death.
		LevelPlay.teleport(harness, screen, 400, -100);
		harness.frame();
	}

	private static void tap(GameHarness harness, OnScreenKeyboard keyboard, String key) {
		for (Actor actor : keyboard.getStage().getActors()) {
			// Only a visible KeyboardTouchButton whose target key matches, ignoring case, is
			// clicked; if none matches, the AssertionError fails the test.
			if (actor.isVisible() && actor instanceof KeyboardTouchButton && ((KeyboardTouchButton) actor).getTargetKey().equalsIgnoreCase(key)) {
				harness.click(actor);
				return;
			}
		}
		throw new AssertionError("no key " + key);
	}
}
