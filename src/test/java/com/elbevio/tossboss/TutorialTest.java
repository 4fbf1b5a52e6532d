/*
 * Plays the tutorial through GameHarness frame by frame, reading each lesson from the Label on the
 * tutorial's own stage and moving on with its visible Next button. waitForControls brings each
 * lesson up, and then its task is done with keys, clicks or drags until the message changes. The
 * other tests leave through Quit mid-lesson and force a graphics-context loss while the tutorial
 * is shown.
 */
package com.elbevio.tossboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Array;

import org.junit.Test;

/** The tutorial map driven by the Tutorial class: its lessons, Quit, and the way out. */
public class TutorialTest {
	@Test
	public void lessonsAdvanceAsTheirTasksAreDoneAndTheEndReturnsToTheMenu() {
		GameHarness harness = LevelPlay.freeMenu(0);
		harness.click("tutorial");
		GameScreen screen = harness.untilScreen(GameScreen.class);
		Employee employee = LevelPlay.employee(screen);
		// A few frames let the first message reach the tutorial stage before message() reads it.
		harness.frames(10);
		assertTrue(message(screen).startsWith("This is a short tutorial"));
		next(harness, screen);

		waitForControls(harness, screen, "Press the Left button");
		LevelPlay.hold(harness, Keys.LEFT, 20);
		assertTrue(message(screen).startsWith("Great!"));
		next(harness, screen);

		waitForControls(harness, screen, "Press the Right button");
		harness.click("right");
		assertTrue(message(screen).startsWith("Good! That moves the Employee right."));
		next(harness, screen);

		waitForControls(harness, screen, "Lets move to the right a bit");
		harness.keyDown(Keys.RIGHT);
		// This lesson ends on distance, so Right stays down until its closing message appears.
		harness.until(() -> message(screen).startsWith("That's far enough"), 1200);
		harness.keyUp(Keys.RIGHT);
		next(harness, screen);

		waitForControls(harness, screen, "There are two ways to toss your boss");
		// After each toss the test waits until the Employee holds a fresh, untossed boss, so the
		// next Space press has one to throw; three tosses finish the lesson.
		for (int toss = 0; toss < 3; toss++) {
			LevelPlay.hold(harness, Keys.SPACE, 12);
			harness.until(() -> employee.getBoss() != null && !employee.getBoss().isTossed(), 120);
		}
		assertTrue(message(screen).startsWith("Good job!"));
		next(harness, screen);

		harness.until(() -> message(screen).startsWith("The second way to toss"), 300);
		next(harness, screen);
		harness.until(() -> message(screen).equals("Now you give it a try!"), 300);
		harness.until(() -> employee.getBoss() != null, 120);
		harness.frames(30);
		LevelPlay.dragToss(harness, screen, 110, 91);
		harness.until(() -> message(screen).startsWith("That's it! try a few more"), 120);
		next(harness, screen);

		waitForControls(harness, screen, "Lets try jumping");
		// Jumps are retried up to six times and stop as soon as the Press Next text shows, so the
		// number needed may vary.
		for (int jump = 0; jump < 6 && !message(screen).startsWith("Press Next"); jump++) {
			LevelPlay.hold(harness, Keys.UP, 3);
			harness.frames(90);
		}
		assertTrue(message(screen).startsWith("Press Next to continue"));
		next(harness, screen);

		waitForControls(harness, screen, "Keep moving forward");
		// Tossed bosses knock the building loose; its blocks vanish once hit hard, clearing the way.
		Building building = (Building) ((Array<?>) LevelPlay.field(screen, "buildings")).first();
		LevelPlay.holdRightUntil(harness, employee, Keys.RIGHT, 850);
		// Tosses at most 12 times, stopping once the building is demolished or has not been hit;
		// the 200 frames after each toss let it play out.
		for (int toss = 0; toss < 12 && building.buildingHit && !building.isBuildingDemolished(); toss++) {
			LevelPlay.hold(harness, Keys.SPACE, 12);
			harness.frames(200);
		}
		harness.keyDown(Keys.RIGHT);
		harness.until(() -> message(screen).startsWith("You got pretty far!"), 1500);
		harness.keyUp(Keys.RIGHT);
		next(harness, screen);
		harness.untilScreen(FreeMenuScreen.class);
	}

	@Test
	public void quitLeavesTheTutorialAtAnyLesson() {
		GameHarness harness = LevelPlay.freeMenu(0);
		harness.click("tutorial");
		GameScreen screen = harness.untilScreen(GameScreen.class);
		harness.frames(10);
		next(harness, screen);
		waitForControls(harness, screen, "Press the Left button");
		// While the tutorial is shown, the game screen offers no pause button, only the tutorial's
		// Quit.
		assertNull(harness.button("pause"));
		harness.click("quit");
		harness.untilScreen(FreeMenuScreen.class);
		assertEquals(false, harness.game.isShowingTutorial());
	}

	@Test
	public void dimmingTextureReloadsAfterTheGraphicsContextIsLost() {
		GameHarness harness = LevelPlay.freeMenu(0);
		// Only this test's textures: an earlier start in this JVM may have left screens shown.
		Texture.clearAllTextures(Gdx.app);
		harness.click("tutorial");
		harness.untilScreen(GameScreen.class);
		// A context loss uploads every managed texture again from its data: the tutorial's and the
		// game screen's dimming pixels among them.
		Texture.invalidateAllTextures(Gdx.app);
		// Two frames render with the reuploaded textures, so a texture that cannot reload its data
		// fails here.
		harness.frames(2);
	}

	/**
	 * Returns the text of the first Label on the tutorial stage, which is the lesson message; a
	 * stage without one fails the test.
	 */
	private static String message(GameScreen screen) {
		for (Actor actor : screen.tutorial.getStage().getActors()) {
			if (actor instanceof Label) {
				return ((Label) actor).getText().toString();
			}
		}
		throw new AssertionError("no tutorial message");
	}

	/** Taps the tutorial's Next button, which lives on the tutorial's own stage. */
	private static void next(GameHarness harness, GameScreen screen) {
		// The first visible TouchButtonNoFade is taken as Next; hidden buttons are skipped, and if
		// none is visible the test fails.
		for (Actor actor : screen.tutorial.getStage().getActors()) {
			if (actor instanceof TouchButtonNoFade && actor.isVisible()) {
				harness.click(actor);
				return;
			}
		}
		throw new AssertionError("no Next button");
	}

	/** A lesson shows its text first and turns its controls on two seconds later. */
	private static void waitForControls(GameHarness harness, GameScreen screen, String lesson) {
		// Waits for the lesson text, then 130 frames so its controls are live before input is
		// sent.
		harness.until(() -> message(screen).contains(lesson), 300);
		harness.frames(130);
	}
}
