/*
 * JUnit tests that walk the boss picker as a user would. They spin the head wheel with synthetic
 * drags, name a custom boss, clear one custom slot, choose an employee, and check the disposal
 * report for nested objects. atPicker, spinTo and textureFile are shared with the builder tests. A
 * head's identity is checked by comparing its texture file and region bounds against a freshly
 * loaded atlas. Preferences and local files are read directly to see what was stored.
 */
package com.elbevio.tossboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FileTextureData;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.TextArea;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.PropertiesUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Reader;

import org.junit.After;
import org.junit.Test;

/** The boss picker wheel, custom bossiers, Clear, and the employee picker, as the free (and paid) user meets them. */
public class BossPickerTest {
	@After
	public void unpaid() {
		// In this class only the Clear test sets a paid product manager; resetting it after each
		// test keeps later harnesses unpaid.
		GameHarness.productManager = null;
	}

	/** Free menu → Start → the boss picker. */
	static GameHarness atPicker() {
		GameHarness harness = FreeEditionTest.atMenu();
		harness.click("start");
		harness.untilScreen(BossPickerScreen.class);
		return harness;
	}

	static String selected(GameHarness harness) {
		// Casts the current screen, so calling this away from the picker throws
		// ClassCastException.
		return ((BossPickerScreen) harness.game.getScreen()).selectedCarouselBoss.getBossHeadName();
	}

	/**
	 * Drags the wheel along its lower rim (radius 200 px about its hub at the top edge), in sweeps
	 * of 120 degrees, until the head at the bottom is the named one. Left to right brings the heads
	 * on the left down; right to left those on the right.
	 */
	static void spinTo(GameHarness harness, String name, boolean leftToRight) {
		// Events go straight to the input processor, so touchDown, each drag step and touchUp are
		// separate events with frames run between them.
		InputProcessor input = Gdx.input.getInputProcessor();
		// At most six sweeps, stopping early once the named head is selected; the final assert
		// fails if six were not enough.
		for (int sweep = 0; sweep < 6 && !name.equals(selected(harness)); sweep++) {
			// Example: left to right starts at 150 degrees, point (82, about 100), and moves -0.5
			// degrees per frame. After 240 steps, or 120 degrees, it reaches 30 degrees at (429,
			// about 100). Right to left runs the other way.
			float angle = leftToRight ? 150 : 30;
			float step = leftToRight ? -0.5f : 0.5f;
			input.touchDown(rimX(angle), rimY(angle), 0, 0);
			for (int i = 0; i < 240 && !name.equals(selected(harness)); i++) {
				angle += step;
				input.touchDragged(rimX(angle), rimY(angle), 0);
				harness.frame();
			}
			// Holds the last drag point for 60 frames, releases, then runs 60 more before the next
			// selection check.
			harness.frames(60);
			input.touchUp(rimX(angle), rimY(angle), 0, 0);
			harness.frames(60);
		}
		assertEquals(name, selected(harness));
	}

	private static int rimX(float degrees) {
		// Screen y grows downward, so positive sines put these points below the hub on the top
		// edge.
		return (int) (256 + 200 * Math.cos(Math.toRadians(degrees)));
	}

	private static int rimY(float degrees) {
		return (int) (200 * Math.sin(Math.toRadians(degrees)));
	}

	/** Employee picker → Play → the level. */
	static GameScreen play(GameHarness harness) {
		harness.click("play");
		return harness.untilScreen(GameScreen.class);
	}

	static String textureFile(TextureRegion region) {
		// Assumes a file-loaded texture; any other TextureData fails the cast.
		return ((FileTextureData) region.getTexture().getTextureData()).getFileHandle().path();
	}

	/** True if the region is the named region of atlas/body1.atlas. */
	static boolean isBody1Region(TextureRegion region, String name) {
		// The atlas is loaded only to read the expected bounds and is disposed in finally. The
		// match is by file path and region rectangle, not by object identity.
		TextureAtlas atlas = new TextureAtlas(Gdx.files.internal("atlas/body1.atlas"));
		try {
			AtlasRegion expected = atlas.findRegion(name);
			return textureFile(region).equals("atlas/body1.png") && region.getRegionX() == expected.getRegionX()
					&& region.getRegionY() == expected.getRegionY() && region.getRegionWidth() == expected.getRegionWidth()
					&& region.getRegionHeight() == expected.getRegionHeight();
		} finally {
			atlas.dispose();
		}
	}

	@Test
	public void pickedHeadShowsItsBossierAndGoesIntoTheLevel() throws Exception {
		GameHarness harness = atPicker();
		assertEquals("bosshead2", selected(harness));
		spinTo(harness, "bitch", false);

		ObjectMap<String, String> bossiers = new ObjectMap<String, String>();
		Reader reader = Gdx.files.internal("bossiers.properties").reader();
		PropertiesUtils.load(bossiers, reader);
		reader.close();
		// The properties value holds two lines joined by '@', and each half must appear on screen
		// with a trailing newline.
		String[] bossier = bossiers.get("bitch").split("@");
		assertTrue(harness.texts().contains(bossier[0] + "\n"));
		assertTrue(harness.texts().contains(bossier[1] + "\n"));
		BossPickerScreen picker = (BossPickerScreen) harness.game.getScreen();
		assertEquals(768, picker.selectedCarouselBoss.getHeadSprite().getX(), 0);
		assertTrue(isBody1Region(picker.selectedCarouselBoss.getHeadSprite(), "bitch"));

		harness.click("next");
		harness.untilScreen(EmployeePickerScreen.class);
		// Next must already have stored the chosen head before the employee picker shows.
		assertEquals("bitch", GameHarness.prefs().getString("/bossHeadName"));
		GameScreen level = play(harness);
		assertTrue(isBody1Region(level.getBossHeadSprite(), "bitch"));
	}

	@Test
	public void customBossierIsNamedAndKept() {
		GameHarness harness = atPicker();
		spinTo(harness, "customFree", true);
		// A tap at this point is expected to open the naming dialog with one TextField and one
		// TextArea.
		harness.touch(800, 300);
		harness.frames(30);
		TextArea description = null;
		TextField name = null;
		for (Actor actor : harness.actors()) {
			// TextArea is tested first because it extends TextField; the other order would put the
			// area into name.
			if (actor instanceof TextArea) {
				description = (TextArea) actor;
			} else if (actor instanceof TextField) {
				name = (TextField) actor;
			}
		}
		assertNotNull(name);
		harness.click(name);
		// selectAll makes the typed text replace whatever the field held.
		name.selectAll();
		harness.type("Big Cheese");
		harness.click(description);
		description.selectAll();
		harness.type("Eats lunch at his desk.");
		harness.click(harness.textButton("OK"));
		harness.frames(30);
		assertTrue(harness.texts().contains("Big Cheese\n"));
		assertTrue(harness.texts().contains("Eats lunch at his desk.\n"));
		assertEquals("Big Cheese", GameHarness.prefs().getString("/customBosses/customFree/name"));

		harness.click("back");
		harness.untilScreen(FreeMenuScreen.class);
		harness.click("play");
		harness.untilScreen(BossPickerScreen.class);
		// The name is not expected on screen until customFree is the selected head again.
		assertFalse(harness.texts().contains("Big Cheese"));
		spinTo(harness, "customFree", true);
		assertTrue(harness.texts().contains("Big Cheese\n"));
		assertTrue(harness.texts().contains("Eats lunch at his desk.\n"));
	}

	@Test
	public void clearingCustom1LeavesCustom10AndCustom11() throws Exception {
		GameHarness.wipe();
		// A wiped store with the licence accepted and the largest possible last message date, so
		// neither the EULA nor a message screen comes first.
		GameHarness.prefs().putBoolean("/acceptedLicense", true).putLong("/lastMessageDate", Long.MAX_VALUE);
		// The three names share prefixes, so clearing custom1 must not touch the keys or files of
		// custom10 and custom11.
		for (String boss : new String[] { "custom1", "custom10", "custom11" }) {
			GameHarness.prefs().putFloat("/customBosses/" + boss + "/headEarOffset", 20).putString("/customBosses/" + boss + "/name", boss + " name");
			Pixmap head = new Pixmap(64, 80, Pixmap.Format.RGBA8888);
			head.setColor(Color.ORANGE);
			head.fill();
			PixmapIO.writePNG(Gdx.files.local("tossbossheads/" + boss + ".png"), head);
			head.dispose();
		}
		GameHarness.prefs().flush();
		GameHarness.productManager = new PaidProductManager(true);
		GameHarness harness = new GameHarness(new TossYourBossBilling(), false);
		harness.untilScreen(MenuScreen.class);
		harness.click(harness.textButton("Mission 1"));
		harness.untilScreen(LevelScreen.class);
		harness.click("start");
		harness.untilScreen(BossPickerScreen.class);
		Button nextRack = null;
		for (Actor actor : harness.actors()) {
			// Matches the exact Button class, leaving out subclasses such as TextButton and
			// ImageButton, and keeps the right-most one as the next-rack button.
			if (actor.getClass() == Button.class && (nextRack == null || actor.getX() > nextRack.getX())) {
				nextRack = (Button) actor;
			}
		}
		harness.click(nextRack);
		harness.frames(60);
		assertEquals("custom11", selected(harness));
		spinTo(harness, "custom1", true);
		assertTrue(harness.texts().contains("custom1 name"));

		harness.click(harness.textButton("Clear"));
		harness.frames(30);
		harness.click(harness.textButton("Yes"));
		harness.frames(30);
		assertFalse(Gdx.files.local("tossbossheads/custom1.png").exists());
		assertFalse(GameHarness.prefs().contains("/customBosses/custom1/headEarOffset"));
		assertFalse(GameHarness.prefs().contains("/customBosses/custom1/name"));
		BossPickerScreen picker = (BossPickerScreen) harness.game.getScreen();
		assertTrue(isBody1Region(picker.selectedCarouselBoss.getHeadSprite(), "blankhead"));
		assertNotNull(harness.textButton("Create..."));
		assertNull(harness.textButton("Clear"));
		// A cleared slot shows the blank head and offers Create... in place of Clear, with no next
		// button.
		assertNull(harness.button("next"));
		for (String boss : new String[] { "custom10", "custom11" }) {
			assertTrue(Gdx.files.local("tossbossheads/" + boss + ".png").exists());
			assertEquals(20, GameHarness.prefs().getFloat("/customBosses/" + boss + "/headEarOffset"), 0);
			assertEquals(boss + " name", GameHarness.prefs().getString("/customBosses/" + boss + "/name"));
		}
	}

	@Test
	public void employeeIsPickedByButtonOrFigureAndPlaysTheLevel() {
		GameHarness harness = atPicker();
		harness.click("next");
		EmployeePickerScreen employees = harness.untilScreen(EmployeePickerScreen.class);
		harness.frames(120);
		// Tints show the choice: white for the chosen employee, gray for the other, whether chosen
		// by button or by tapping the figure.
		assertEquals(Color.WHITE, harness.button("male").getColor());
		harness.click("female");
		assertEquals(Color.WHITE, harness.button("female").getColor());
		assertEquals(Color.GRAY, harness.button("male").getColor());
		tapFigure(harness, employees.maleEmployee);
		assertEquals(Color.WHITE, harness.button("male").getColor());
		assertEquals(Color.GRAY, harness.button("female").getColor());
		tapFigure(harness, employees.femaleEmployee);

		GameScreen level = play(harness);
		assertFalse(GameHarness.prefs().getBoolean("/selectedMaleEmployee"));
		Texture employeeTexture = ((TextureAtlas) LevelPlay.field(level, "employeeAtlas")).getTextures().first();
		assertEquals("atlas/femrun.png", ((FileTextureData) employeeTexture.getTextureData()).getFileHandle().path());
	}

	private static void tapFigure(GameHarness harness, Employee employee) {
		Vector2 centre = employee.getCollisionRectangle().getCenter(new Vector2());
		// Touch y counts downward, so the figure's centre y is flipped by subtracting it from 576.
		harness.touch((int) centre.x, 576 - (int) centre.y);
	}

	/** A game object held by the report's root, and what it holds. */
	static class Rack {
		/**
		 * Rack holds a Wheel that holds a TextureAtlas, giving the report a two-level field path
		 * to find.
		 */
		Wheel wheel = new Wheel();
	}

	static class Wheel {
		TextureAtlas atlas = new TextureAtlas();
	}

	@Test
	public void disposalReportListsWhatANestedObjectHolds() {
		PrintStream err = System.err;
		ByteArrayOutputStream report = new ByteArrayOutputStream();
		// The report is printed to System.err, so err is captured with autoflush and restored in
		// finally.
		System.setErr(new PrintStream(report, true));
		try {
			DisposeScanner.generateDisposalReport(new Rack());
		} finally {
			System.setErr(err);
		}
		// The expected line names the nested path wheel/atlas followed by its dispose call.
		assertTrue(report.toString().contains("wheel/atlas.dispose();"));
	}
}
