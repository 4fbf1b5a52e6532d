/*
 * Drives the game's full edition end to end through GameHarness, with a PaidProductManager placed
 * in the harness's static productManager so startup sees the edition as paid, or in the purchase
 * test as unpaid until the upgrade. Each test wipes or seeds the shared preferences before
 * building a harness, because the harness starts on preferences and local files as they stand.
 * atFullMenu and atFullMenuKeepingPrefs pre-accept the license and set /lastMessageDate so startup
 * is expected to reach MenuScreen directly. The @After method resets the static state all
 * harnesses share.
 */
package com.elbevio.tossboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.elbevio.tossboss.standin.NoAdManager;


import org.junit.After;
import org.junit.Test;

/** The full edition, reached through a test store that answers paid: start, purchase, menus, rating, reset. */
public class FullEditionTest {
	/**
	 * Matched against GameHarness.openedUris, which the harness's Net override fills instead of
	 * opening anything; the menu's rate button and the Yes answer after a level are both expected
	 * to produce this URI.
	 */
	static final String STORE_PAGE = "market://details?id=com.elbevio.tossboss2";

	/**
	 * Without this a later test in the same JVM would inherit the paid manager, because the
	 * harness copies any non-null productManager into Hmu, and would find earlier notices and URIs
	 * at index 0.
	 */
	@After
	public void unpaid() {
		GameHarness.productManager = null;
		GameHarness.notices.clear();
		GameHarness.openedUris.clear();
	}

	/** A paid user who accepted the EULA and has seen the server's messages, on the full menu. */
	static GameHarness atFullMenu() {
		// Wiping first makes this a fresh install; atFullMenuKeepingPrefs alone keeps whatever a
		// test has just written.
		GameHarness.wipe();
		return atFullMenuKeepingPrefs();
	}

	/** As atFullMenu, on preferences a test has already set (after GameHarness.wipe()). */
	static GameHarness atFullMenuKeepingPrefs() {
		// An accepted license skips EULAScreen, and a message date of Long.MAX_VALUE stands in the
		// place the purchase test shows is dropped when messages are to be shown, so
		// untilScreen(MenuScreen.class) can succeed.
		GameHarness.prefs().putBoolean("/acceptedLicense", true).putLong("/lastMessageDate", Long.MAX_VALUE).flush();
		// Must be set before the harness is built, since the constructor hands it to Hmu during
		// startup; true makes isFreeVersion report false from the first screen.
		GameHarness.productManager = new PaidProductManager(true);
		// fresh is false so the preferences written above survive construction.
		GameHarness harness = new GameHarness(new TossYourBossBilling(), false);
		harness.untilScreen(MenuScreen.class);
		return harness;
	}

	/** LevelScreen Start → picker Next → Play, then the employee is put on the Finish checkpoint. */
	static void finishLevel(GameHarness harness) {
		GameScreen screen = LevelPlay.startLevel(harness);
		Employee employee = LevelPlay.employee(screen);
		// Only x changes, so the employee keeps its height; touching the Finish checkpoint ends
		// the level and brings GameOverScreen, where the rating question is asked.
		employee.setPosition(LevelPlay.finishX(screen), employee.getY());
		harness.untilScreen(GameOverScreen.class);
	}

	@Test
	public void boughtFullVersionStartsTheFullEdition() {
		GameHarness.wipe();
		// No /acceptedLicense here, so even a paid start must show EULAScreen first.
		GameHarness.prefs().putLong("/lastMessageDate", Long.MAX_VALUE).flush();
		GameHarness.productManager = new PaidProductManager(true);
		GameHarness harness = new GameHarness(new TossYourBossBilling(), false);
		harness.untilScreen(EULAScreen.class);
		assertFalse(harness.game.isFreeVersion());
		harness.click("accept");
		harness.untilScreen(SplashScreen.class);
		harness.untilScreen(MenuScreen.class);
		// The full serial is stored on the first full start; the relaunch below must reuse it
		// rather than make a new one.
		String serial = GameHarness.prefs().getString("/full1SN", null);
		assertNotNull(serial);
		assertEquals(VersionInformation.SerialType.Full1, Hmu.versionInformation.getSerialNumberType());
		assertEquals("1.0 Full", Hmu.versionInformation.getVersionName());

		// A second harness on the same preferences acts as a relaunch: it may pass BillingScreen
		// while the purchase is checked, then must go to SplashScreen, not back to the EULA, since
		// acceptance is now stored.
		GameHarness second = new GameHarness(new TossYourBossBilling(), false);
		second.until(() -> !(second.game.getScreen() instanceof BillingScreen), 500);
		assertTrue(second.game.getScreen() instanceof SplashScreen);
		second.untilScreen(MenuScreen.class);
		assertEquals(serial, Hmu.versionInformation.getSerialNumber());
	}

	@Test
	public void buyingInTheFreeEditionMovesProgressAndOpensTheFullMenu() {
		GameHarness.wipe();
		// Free-edition progress sits in the main preferences together with a custom boss stored
		// under customFree, whose head image is written next.
		GameHarness.prefs().putBoolean("/acceptedLicense", true).putLong("/lastMessageDate", Long.MAX_VALUE)
				.putInteger("/currentLevel", 1).putLong("/currentScore", 700).putLong("/retirementFundValue", 50)
				.putFloat("/customBosses/customFree/headEarOffset", 12).putString("/customBosses/customFree/name", "Pointy").flush();
		Gdx.files.local("tossbossheads/customFree.png").writeString("png", false);
		GameHarness.productManager = new PaidProductManager(false);
		GameHarness harness = new GameHarness(new TossYourBossBilling(), false);
		harness.untilScreen(FreeMenuScreen.class);
		assertTrue(((NoAdManager) Hmu.adManager).showingAds);
		String serial = GameHarness.prefs().getString("/freeSN");

		harness.click("upgrade");
		// Up to 100 frames, each followed by a 1 ms sleep, for the purchase to complete and the
		// edition to switch.
		harness.until(() -> !harness.game.isFreeVersion(), 100);
		assertEquals("Transaction Complete", GameHarness.notices.get(GameHarness.notices.size() - 1));
		assertFalse(((NoAdManager) Hmu.adManager).showingAds);
		// The free mission's level 1, score 700 and fund 50 move into their own preferences file
		// and leave the main one, which the full edition uses for Mission 1.
		Preferences freeMission = Gdx.app.getPreferences("com.elbevio.tossboss.mfree.state");
		assertEquals(1, freeMission.getInteger("/currentLevel"));
		assertEquals(700, freeMission.getLong("/currentScore"));
		assertEquals(50, freeMission.getLong("/retirementFundValue"));
		Preferences prefs = GameHarness.prefs();
		assertFalse(prefs.contains("/currentLevel"));
		assertEquals(serial, prefs.getString("/full1SN"));
		// The custom boss is renamed from customFree to custom1 and its head image is copied under
		// the new name.
		assertEquals("Pointy", prefs.getString("/customBosses/custom1/name"));
		assertFalse(prefs.contains("/customBosses/customFree/name"));
		assertTrue(Gdx.files.local("tossbossheads/custom1.png").exists());

		harness.untilScreen(SplashScreen.class);
		// clearPreferences drops /lastMessageDate, so the messages may come first.
		harness.until(() -> harness.game.getScreen() instanceof MenuScreen || harness.game.getScreen() instanceof MessageScreen, 2000);
		if (harness.game.getScreen() instanceof MessageScreen) {
			harness.untilScreen(MessageScreen.class);
			harness.click("ok");
		}
		harness.untilScreen(MenuScreen.class);
	}

	@Test
	public void missionsOpenTheirLevelScreensAndStartPlaysTheNextLevel() {
		GameHarness.wipe();
		GameHarness.prefs().putLong("/currentScore", 1500).flush();
		Gdx.app.getPreferences("com.elbevio.tossboss.mfree.state").putInteger("/currentLevel", 1).putLong("/currentScore", 4200)
				.putLong("/retirementFundValue", 300).putInteger("/numScores", 1).putLong("/score0", 9000).putString("/scoreName0", "Wally").flush();
		// The main preferences' score of 1500 belongs to Mission 1 and the mfree state file's
		// values to the Free Mission, so each level screen must show its own numbers.
		GameHarness harness = atFullMenuKeepingPrefs();

		harness.click(harness.textButton("Free Mission"));
		harness.untilScreen(LevelScreen.class);
		// currentLevel 1 shows as Gauntlet here, while Mission 1 with no stored level shows
		// Beginner.
		assertTrue(harness.texts().contains("Mission Free\nScore: 4200\nRetirement Fund: 300\nLevel: Gauntlet"));
		harness.click("scores");
		harness.untilScreen(ScoreScreen.class);
		assertTrue(harness.texts().contains("Wally"));
		harness.click("back");
		harness.untilScreen(LevelScreen.class);
		harness.click("menu");
		harness.untilScreen(MenuScreen.class);

		harness.click(harness.textButton("Mission 1"));
		harness.untilScreen(LevelScreen.class);
		assertTrue(harness.texts().contains("Mission 1\nScore: 1500\nRetirement Fund: 0\nLevel: Beginner"));
		harness.click("start");
		harness.untilScreen(BossPickerScreen.class);
		harness.frames(30);
		harness.click("next");
		harness.untilScreen(EmployeePickerScreen.class);
		harness.frames(30);
		harness.click("play");
		harness.untilScreen(GameScreen.class);
		// Mission 1 with no stored level starts on level1.tmx.
		assertEquals("level1.tmx", harness.game.getCurrentLevelMapName());
		assertEquals("Mission 1", harness.game.getMissionLevelName());
	}

	@Test
	public void rateOnTheMenuAndTheQuestionAfterALevelOpenTheStorePage() throws Exception {
		GameHarness harness = atFullMenu();
		harness.click("rate");
		// Rating from the menu opens the page but leaves MenuScreen showing.
		assertEquals(STORE_PAGE, GameHarness.openedUris.get(0));
		assertTrue(harness.game.getScreen() instanceof MenuScreen);

		harness.click(harness.textButton("Mission 1"));
		harness.untilScreen(LevelScreen.class);
		finishLevel(harness);
		assertTrue(harness.texts().contains("Would you like to rate this game?"));
		harness.click(harness.textButton("No"));
		// No stores 2 as the next level to ask at and opens nothing, so only the menu's URI is
		// recorded.
		assertEquals(2, GameHarness.prefs().getInteger("/nextAskLevel"));
		assertEquals(1, GameHarness.openedUris.size());
		// The dialog must be gone before the next harness starts over the same statics.
		harness.until(() -> harness.textButton("No") == null, 120);

		// atFullMenu wipes /nextAskLevel, so finishing the Free Mission's level asks the question
		// again.
		GameHarness again = atFullMenu();
		again.click(again.textButton("Free Mission"));
		again.untilScreen(LevelScreen.class);
		finishLevel(again);
		again.click(again.textButton("Yes"));
		assertEquals(STORE_PAGE, GameHarness.openedUris.get(1));
		// Yes opens the same page as the menu and records that a rating was offered.
		assertTrue(GameHarness.prefs().getBoolean("/customerOfferedRating"));
	}

	@Test
	public void resetWipesProgressAndSettingsButKeepsTheSerials() {
		GameHarness.wipe();
		GameHarness.prefs().putString("/full1SN", "FULL-0001").putString("/freeSN", "FREE-0001").putInteger("/currentLevel", 1)
				.putLong("/currentScore", 900).putString("/violenceLevel", "BLOODY").flush();
		GameHarness harness = atFullMenuKeepingPrefs();
		harness.click("about");
		harness.untilScreen(AboutScreen.class);
		assertTrue(harness.texts().contains("Version 1.0 Full"));
		assertTrue(harness.texts().contains("S/N FULL-0001"));

		harness.click("reset");
		// No closes the confirmation without touching progress, as the still-stored level shows.
		harness.click("no");
		assertNull(harness.button("yes"));
		assertEquals(1, GameHarness.prefs().getInteger("/currentLevel"));

		harness.click("reset");
		harness.click("yes");
		harness.untilScreen(SplashScreen.class);
		Preferences prefs = GameHarness.prefs();
		// A confirmed reset clears progress and the violence setting but writes both serials back,
		// then restarts through SplashScreen.
		assertFalse(prefs.contains("/currentLevel"));
		assertFalse(prefs.contains("/currentScore"));
		assertFalse(prefs.contains("/violenceLevel"));
		assertEquals("FULL-0001", prefs.getString("/full1SN"));
		assertEquals("FREE-0001", prefs.getString("/freeSN"));
		harness.untilScreen(MenuScreen.class);
		// With /violenceLevel gone the menu falls back to Below Average.
		assertTrue(harness.textButton("Below Average").isChecked());
	}

	@Test
	public void menuOverlayReloadsAfterTheGraphicsContextIsLost() {
		GameHarness.wipe();
		// Only this test's textures: an earlier start in this JVM may have left screens shown.
		Texture.clearAllTextures(Gdx.app);
		GameHarness harness = atFullMenu();
		// Invalidating reloads every managed texture as after a lost GL context; the test passes
		// only if the next frame renders the menu without throwing.
		Texture.invalidateAllTextures(Gdx.app);
		harness.frame();
	}

	@Test
	public void leavingTheMenuReleasesItsDialogSkin() {
		GameHarness harness = atFullMenu();
		// The dialog skin's texture is taken before leaving, while the menu screen still holds it.
		Texture dialogSkin = ((Skin) LevelPlay.field(harness.game.getScreen(), "skinDialog")).getAtlas().getTextures().first();
		harness.click("about");
		harness.untilScreen(AboutScreen.class);
		// A deleted libGDX texture has its GL handle reset to 0, so 0 shows the skin was disposed
		// when the menu was left.
		assertEquals(0, dialogSkin.getTextureObjectHandle());
	}

	@Test
	public void leavingTheLevelScreenReleasesItsTextures() {
		GameHarness harness = atFullMenu();
		harness.click(harness.textButton("Mission 1"));
		LevelScreen level = harness.untilScreen(LevelScreen.class);
		// Both textures are captured before leaving, because disposing an atlas also empties its
		// texture set.
		Texture controls = ((TextureAtlas) LevelPlay.field(level, "controlAtlas")).getTextures().first();
		Texture skin = ((Skin) LevelPlay.field(level, "skin")).getAtlas().getTextures().first();
		harness.click("menu");
		harness.untilScreen(MenuScreen.class);
		assertEquals(0, ((Texture) LevelPlay.field(level, "backgroundImage")).getTextureObjectHandle());
		assertEquals(0, ((Texture) LevelPlay.field(level, "backgroundRetirementImage")).getTextureObjectHandle());
		assertEquals(0, controls.getTextureObjectHandle());
		assertEquals(0, skin.getTextureObjectHandle());
	}
}
