/*
 * JUnit tests for the free edition started as a launcher would start it. Each test builds a
 * GameHarness over a TossYourBossBilling, waits for screens and taps named buttons. It then checks
 * preferences, the requests recorded by the harness's game server, opened URIs and notices. The
 * tests cover the EULA, server messages, feedback, about and upgrade, scores and the leaderboard,
 * the boss rating, the migration notice, every TouchButtonNoFade constructor, quitting,
 * registration, texture reloads after a lost context, and the count of skin textures.
 */
package com.elbevio.tossboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.FileTextureData;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.ScalingViewport;
import com.elbevio.tossboss.standin.GameServer;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;

/** The free edition as the launchers start it: billing check (unpaid), then its menus. */
public class FreeEditionTest {
	/** An installed user who accepted the EULA and has seen the server's messages, on the free menu. */
	static GameHarness atMenu() {
		return LevelPlay.freeMenu(0);
	}

	@Test
	public void firstStartAcceptsTheEulaAndTheSecondSkipsIt() {
		GameHarness harness = new GameHarness(new TossYourBossBilling());
		harness.untilScreen(EULAScreen.class);
		assertTrue(harness.game.isFreeVersion());
		harness.click("accept");
		harness.untilScreen(SplashScreen.class);
		assertTrue(GameHarness.prefs().getBoolean("/acceptedLicense"));

		GameHarness second = new GameHarness(new TossYourBossBilling(), false);
		// The second harness, built with false, must find the stored acceptance and go from the
		// billing screen straight to the splash.
		second.until(() -> !(second.game.getScreen() instanceof BillingScreen), 500);
		assertTrue(second.game.getScreen() instanceof SplashScreen);
	}

	@Test
	public void declineEndsTheApp() {
		GameHarness harness = new GameHarness(new TossYourBossBilling());
		harness.untilScreen(EULAScreen.class);
		harness.click("decline");
		assertTrue(GameHarness.exited());
	}

	@Test
	public void newMessagesShowOnceAfterTheSplashAndAllFromTheMenu() {
		GameHarness.wipe();
		// No last message date is stored, so the server's messages count as new and the message
		// screen follows the splash.
		GameHarness.prefs().putBoolean("/acceptedLicense", true).flush();
		GameHarness harness = new GameHarness(new TossYourBossBilling(), false);
		harness.untilScreen(MessageScreen.class);
		assertTrue(harness.texts().contains("Holiday update"));
		harness.click("ok");
		harness.untilScreen(FreeMenuScreen.class);
		// OK records a last message date, so the next start goes from the splash to the menu; the
		// menu's messages button still lists every message.
		assertTrue(GameHarness.prefs().getLong("/lastMessageDate") > 0);

		GameHarness again = new GameHarness(new TossYourBossBilling(), false);
		again.untilScreen(SplashScreen.class);
		again.untilScreen(FreeMenuScreen.class);
		again.click("messages");
		again.untilScreen(MessageScreen.class);
		assertTrue(again.texts().contains("Welcome to the game!"));
		assertTrue(again.texts().contains("Holiday update"));
	}

	@Test
	public void feedbackIsSentOnlyWithText() throws InterruptedException {
		GameHarness harness = atMenu();
		harness.click("feedback");
		harness.untilScreen(FeedbackScreen.class);
		harness.type("More levels please");
		harness.click("send");
		harness.untilScreen(FreeMenuScreen.class);
		// The server records the request some time later, so the test polls its list instead of
		// asserting at once.
		harness.until(() -> GameHarness.server.feedback.size() == 1, 500);
		assertEquals("More levels please", GameHarness.server.feedback.get(0).get("comments"));
		// The datatag sent is the stored free serial number.
		assertEquals(GameHarness.prefs().getString("/freeSN"), GameHarness.server.feedback.get(0).get("datatag"));

		harness.click("feedback");
		harness.untilScreen(FeedbackScreen.class);
		// An empty send and a cancelled one must each leave the server's feedback list unchanged.
		harness.click("send");
		harness.untilScreen(FreeMenuScreen.class);
		harness.click("feedback");
		harness.untilScreen(FeedbackScreen.class);
		harness.type("never sent");
		harness.click("cancel");
		harness.untilScreen(FreeMenuScreen.class);
		// Sleeps and runs frames so a late request could arrive before the count is checked.
		Thread.sleep(300);
		harness.frames(2);
		assertEquals(1, GameHarness.server.feedback.size());
	}

	@Test
	public void aboutShowsVersionAndSerialAndOpensItsLinks() {
		GameHarness harness = atMenu();
		harness.click("about");
		harness.untilScreen(CallToActionScreen.class);
		harness.click("about");
		harness.untilScreen(AboutScreen.class);
		String serial = GameHarness.prefs().getString("/freeSN");
		assertTrue(harness.texts().contains("Version 1.0 Free"));
		assertTrue(harness.texts().contains("S/N " + serial));
		// The free about screen shows no reset button.
		assertNull(harness.button("reset"));
		harness.click("website");
		assertTrue(GameHarness.openedUris.contains("http://studio.example/tossboss/"));
		harness.click("register");
		// Register opens a URI that carries the serial; only the last opened URI is checked.
		assertTrue(GameHarness.openedUris.get(GameHarness.openedUris.size() - 1).contains(serial));
		harness.click("menu");
		harness.untilScreen(FreeMenuScreen.class);
	}

	@Test
	public void upgradeIsRefusedAndTheGameStaysFree() {
		GameHarness harness = atMenu();
		assertTrue(harness.texts().contains("only $1.99"));
		harness.click("upgrade");
		// Each upgrade tap, first on the menu and then on the call-to-action screen, must post one
		// notice; the second is read as the refusal text.
		harness.until(() -> GameHarness.notices.size() == 1, 100);
		harness.click("about");
		harness.untilScreen(CallToActionScreen.class);
		harness.click("upgrade");
		harness.until(() -> GameHarness.notices.size() == 2, 100);
		assertEquals("Purchases are not available on this machine", GameHarness.notices.get(1));
		assertTrue(harness.game.isFreeVersion());
		assertTrue(harness.game.getScreen() instanceof CallToActionScreen);
	}

	@Test
	public void leaderboardLoadsAndTakesTheLocalScores() throws Exception {
		atMenu();
		// atMenu prepares the accepted, messages-seen store; one local score is then added and
		// flushed before a fresh harness starts.
		GameHarness.prefs().putInteger("/numScores", 1).putLong("/score0", 52000).putString("/scoreName0", "Dilbert").putLong("/retirementScore0", 300).flush();
		GameHarness harness = new GameHarness(new TossYourBossBilling(), false);
		harness.untilScreen(FreeMenuScreen.class);
		harness.click("scores");
		harness.untilScreen(ScoreScreen.class);
		assertTrue(harness.texts().contains("Dilbert"));
		harness.click("leaderboard");
		LeaderScreen board = harness.untilScreen(LeaderScreen.class);
		harness.until(() -> harness.button("send") != null, 500);
		// Before send, the board lacks the local score; after send and the return to the board,
		// its name and 52000 appear.
		assertFalse(harness.texts().contains("Dilbert"));
		harness.click("send");
		harness.until(() -> harness.game.getScreen() != board, 500);
		harness.untilScreen(LeaderScreen.class);
		harness.until(() -> harness.texts().contains("Dilbert"), 500);
		assertTrue(harness.texts().contains("52000"));

		// Stops the server so loading fails. A new server on the same port is made in finally so
		// later tests still have one.
		int port = GameHarness.server.boundPort();
		GameHarness.server.stop();
		try {
			harness.click("back");
			harness.untilScreen(ScoreScreen.class);
			harness.click("leaderboard");
			harness.untilScreen(LeaderScreen.class);
			harness.until(() -> harness.texts().contains("Could not load"), 500);
		} finally {
			GameHarness.server = new GameServer(port);
		}
	}

	@Test
	public void bossRatingIsStoredAndComesBack() {
		GameHarness harness = atMenu();
		// The default rating is Below Average; choosing Underachiever stores BLOODY as the
		// violence level.
		assertTrue(harness.textButton("Below Average").isChecked());
		harness.click(harness.textButton("Underachiever"));
		assertEquals("BLOODY", GameHarness.prefs().getString("/violenceLevel"));

		harness = new GameHarness(new TossYourBossBilling(), false);
		harness.untilScreen(FreeMenuScreen.class);
		assertTrue(harness.textButton("Underachiever").isChecked());
	}

	@Test
	public void migrationNoticeShowsFirstUntilToldNotTo() {
		GameHarness.wipe();
		// The old keys are expected to be copied under /mig/, and the migration notice must come
		// before the EULA.
		GameHarness.prefs().putString("/dataTag", "PAID-0001").putInteger("/currentLevel", 2).flush();
		GameHarness harness = new GameHarness(new TossYourBossBilling(), false);
		harness.untilScreen(MigrationScreen.class);
		assertTrue(harness.texts().contains("Important Notice"));
		assertEquals(2, GameHarness.prefs().getInteger("/mig/currentLevel"));
		// Do Not Show Again turns off showMigration, so the next start opens on the EULA.
		harness.click(harness.textButton("Do Not Show Again"));
		harness.click("ok");
		harness.untilScreen(EULAScreen.class);
		assertFalse(GameHarness.prefs().getBoolean("/showMigration"));

		harness = new GameHarness(new TossYourBossBilling(), false);
		harness.untilScreen(EULAScreen.class);
	}

	@Test
	public void aTapOnAButtonOfEachKindFiresHandleClicked() {
		GameHarness harness = atMenu();
		Stage stage = harness.stages().get(0);
		TextureAtlas atlas = new TextureAtlas(Gdx.files.internal("atlas/controls.atlas"));
		StringBuilder clicked = new StringBuilder();
		// Covers each constructor form: one sprite with one or two numbers, one sprite with a
		// viewport, a sprite array, and a sprite array with a ScalingViewport. Each button appends
		// its own digit in handleClicked.
		TouchButtonNoFade[] buttons = {
				new TouchButtonNoFade(atlas.createSprite("ok"), 100) {
					@Override
					public void handleClicked() {
						clicked.append(1);
					}
				},
				new TouchButtonNoFade(atlas.createSprite("ok"), 100, 50) {
					@Override
					public void handleClicked() {
						clicked.append(2);
					}
				},
				new TouchButtonNoFade(atlas.createSprite("ok"), 1, stage.getViewport(), true) {
					@Override
					public void handleClicked() {
						clicked.append(3);
					}
				},
				new TouchButtonNoFade(atlas.createSprites("next"), 100) {
					@Override
					public void handleClicked() {
						clicked.append(4);
					}
				},
				new TouchButtonNoFade(atlas.createSprites("next"), 1, (ScalingViewport) stage.getViewport(), true) {
					@Override
					public void handleClicked() {
						clicked.append(5);
					}
				} };
		// Each button is placed at the same spot and removed after its click, so every tap reaches
		// only its own button.
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setPosition(400, 250);
			stage.addActor(buttons[i]);
			harness.click(buttons[i]);
			buttons[i].remove();
		}
		atlas.dispose();
		// The digits in order show that each button fired exactly once, in sequence.
		assertEquals("12345", clicked.toString());
	}

	@Test
	public void quitEndsTheApp() {
		GameHarness harness = atMenu();
		harness.click("quit");
		assertTrue(GameHarness.exited());
	}

	@Test
	public void registrationCheckHandsOnTheServersAnswer() {
		GameHarness harness = atMenu();
		// A one-element array lets the anonymous listener set a result that the lambda below
		// polls.
		String[] status = { null };
		DataCollector.getInstance().checkIfRegistered(new DataCollector.RegistrationListener() {
			@Override
			public void handleRegistrationStatus(String regStat) {
				status[0] = regStat;
			}

			@Override
			public void handleNetworkError() {
				status[0] = "network error";
			}
		});
		harness.until(() -> status[0] != null, 500);
		// The harness's server answers the registration check with "0".
		assertEquals("0", status[0]);
	}

	@Test
	public void overlaysReloadAfterTheGraphicsContextIsLost() {
		GameHarness.wipe();
		// Only this test's textures: an earlier start in this JVM may have left screens shown.
		Texture.clearAllTextures(Gdx.app);
		GameHarness harness = atMenu();
		// Each invalidate reloads every managed texture as after a lost context; every screen
		// change and the final frame must still draw without throwing.
		Texture.invalidateAllTextures(Gdx.app);
		harness.click("about");
		harness.untilScreen(CallToActionScreen.class);
		Texture.invalidateAllTextures(Gdx.app);
		harness.click("about");
		harness.untilScreen(AboutScreen.class);
		Texture.invalidateAllTextures(Gdx.app);
		harness.click("menu");
		harness.untilScreen(FreeMenuScreen.class);
		harness.click("scores");
		harness.untilScreen(ScoreScreen.class);
		Texture.invalidateAllTextures(Gdx.app);
		harness.click("leaderboard");
		harness.untilScreen(LeaderScreen.class);
		Texture.invalidateAllTextures(Gdx.app);
		harness.frame();
	}

	@Test
	public void callToActionHoldsOneSkin() throws Exception {
		GameHarness.wipe();
		// Clearing first leaves only this start's textures in the managed list, so the count below
		// is exact.
		Texture.clearAllTextures(Gdx.app);
		GameHarness harness = atMenu();
		harness.click("about");
		harness.untilScreen(CallToActionScreen.class);
		assertEquals(1, managedTextures("skin/uiskin.png"));
	}

	/** The live managed textures loaded from that file. */
	@SuppressWarnings("unchecked")
	private static int managedTextures(String path) throws ReflectiveOperationException {
		// Reads Texture's private static managedTextures map by reflection, then this
		// application's list of textures that reload after a lost context.
		Field field = Texture.class.getDeclaredField("managedTextures");
		field.setAccessible(true);
		int count = 0;
		for (Texture texture : ((Map<Application, Array<Texture>>) field.get(null)).get(Gdx.app)) {
			// Only file-backed textures have a path to compare; all others are skipped.
			if (texture.getTextureData() instanceof FileTextureData && ((FileTextureData) texture.getTextureData()).getFileHandle().path().equals(path)) {
				count++;
			}
		}
		return count;
	}
}
