/*
 * Acts as the root game object: it holds the player's progress and settings for all screens, saves
 * them with libGDX Preferences, and passes version-specific work to a TossYourBossState. Settings,
 * serial numbers, license, violence level and rating prompts go in the shared
 * "com.elbevio.tossboss.state" store. Level, score, top ten, training indices and retirement fund
 * go in a per-mission store named by loadMissionPreferences. That method must run before any call
 * that reads missionPreferencesName or gameLevels. Network calls through DataCollector return
 * through listener callbacks that fill leaderBoardScores and the two message lists.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TmxMapLoader;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Queue;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

public class TossYourBossGame extends Game {
	/**
	 * The 1024 by 576 virtual size has a 16:9 aspect ratio.
	 */
	static public final float WIDTH = 1024;
	static public final float HEIGHT = 576; // Target Height for touch screens.
	
	static public float buttonSize = 0.7f;
	static public float controlButtonSize = 0.5f;
	
	static public float layoutGap = .1f;

	/**
	 * disposeAssetManager replaces this static instance, so a reference cached before that call
	 * points at a disposed manager; getAssetManager returns the current one.
	 */
	static public AssetManager assetManager = new AssetManager(Hmu.resolver);

	BossPickerScreen bossPickerScreen;
	EmployeePickerScreen employeePickerScreen;
	GameOverScreen gameOverScreen;
	HelpScreen helpScreen;
	MenuScreen menuScreen;
	PlayScreen playScreen;
	SplashScreen splashScreen;
	RankingScreen rankingScreen;
	
	String tutorialMapName = "tutorial1.tmx";

	/**
	 * Pairs of map file and display label; loadLevelMapNames replaces these with numeric labels.
	 */
	String[][] levelMapNames = { { "level1.tmx", "Beginner" }, { "test2.tmx", "Gauntlet" }, { "test3.tmx", "Everything" } };

	Array<GameLevel> gameLevels = new Array<GameLevel>();
	/**
	 * gameLevels is still empty when this initializer runs, so the array starts with length 0;
	 * each loader reallocates it to match the number of levels.
	 */
	int[] lastTrainingIndexPerLevel = new int[gameLevels.size];

	/**
	 * Kept sorted and capped at ten entries by addTopTenScore, and reloaded from the mission store
	 * by loadMissionPreferences.
	 */
	Array<Score> topTenScores = new Array<Score>();

	private String missionName;
	private String missionPreferencesName;
	/**
	 * Incremented and saved each time loadPreferences runs; clearPreferences carries it across a
	 * wipe.
	 */
	private long runNumber;

	Array<Score> leaderBoardScores = new Array<Score>();

	private Texture customHeadTexture;

	/**
	 * Set to false when a leaderboard request starts and to true only when its success callback
	 * has copied the scores in.
	 */
	boolean leaderBoardScoresReceived = false;

	private String bossHeadName = "bosshead2";

	boolean selectedMaleEmployee = true;
	/**
	 * While true, getCurrentLevelMapName and getSelectedBossHeadName return the tutorial map and
	 * the default boss head, ignoring the player's choices.
	 */
	boolean showingTutorial = true;
	private boolean firstRun = true;

	long currentScore = 0;
	int idxSurvey = 0;
	long retirementFundValue = 0;
	boolean doNotAskToRateAgain = false;
	boolean customerOfferedRating = false;

	AtomicBoolean registered = new AtomicBoolean(false);

	/**
	 * Each row is a preference key followed by the question text; getNextSurvey hands out rows in
	 * array order, and shuffleSurveys reorders the rows in place.
	 */
	String[][] surveyLabels = { { "like game", "Do you like this game?" }, { "rateenjoy", "Rate your enjoyment 1 to 5, 5 being being most fun" },
			{ "controls", "Are the controls easy to use?" }, { "rateidea", "Rate the game idea 1 to 5, 5 being very good." },
			{ "again", "Would you play this game again?" }, { "ratepay", "How much would you pay for this app?" } };
	private boolean acceptedLicense = false;
	private AtomicBoolean networkError = new AtomicBoolean(false);
	private int currentLevel = 0;
	/**
	 * The level index at which shouldAskToRate returns true; askedToRate moves it two levels
	 * ahead.
	 */
	private int nextAskLevel = 0;
	long score;

	private String currentIp;

	private long playNumber = 0;

	/**
	 * Holds only the messages newer than the saved /lastMessageDate; allMessages receives every
	 * message delivered.
	 */
	private Array<Message> messages = new Array<Message>();
	private Array<Message> allMessages = new Array<Message>();

	/**
	 * Drained one entry per round trip by submitScore, so only one submission is in flight at a
	 * time.
	 */
	Queue<Score> scoresToSubmit = new Queue<Score>();

	TossYourBossState currentState;

	/**
	 * The state receives its back reference here, before create runs, so the state's create and
	 * initializeGame can call back into this object.
	 */
	public TossYourBossGame(TossYourBossState currentState) {
		this.currentState = currentState;
		currentState.setContext(this);
	}

	@Override
	public void create() {
		Hmu.adManager.hideAds();
		
		Preferences prefs = Gdx.app.getPreferences("com.elbevio.tossboss.state");
		String freeSN = prefs.getString("/freeSN", null);
		String full1SN = prefs.getString("/full1SN", null);

		// A full serial takes precedence over a free one; with neither stored, the game registers
		// as a "NewUser" of the Free type.
		if (full1SN != null) {
			Hmu.versionInformation.setSerialNumberAndType(full1SN, VersionInformation.SerialType.Full1);
		} else if (freeSN != null) {
			Hmu.versionInformation.setSerialNumberAndType(freeSN, VersionInformation.SerialType.Free);
		} else {
			Hmu.versionInformation.setSerialNumberAndType("NewUser", VersionInformation.SerialType.Free);
		}

		// Runs after the serial number is set, so the state sees the final version type.
		currentState.create();
	}

	/**
	 * Starts three independent requests whose callbacks can arrive in any order and at any later
	 * time.
	 */
	public void requestStartupInformation() {
		DataCollector.getInstance().requestControlData(new RequestListener() {

			@Override
			public void requestFailed() {
				// Even when the request fails, the app exits unless getControlData reports that it
				// is active.
				if (!DataCollector.getInstance().getControlData().isActive()) {
					Gdx.app.exit();
				}
			}

			@Override
			public void requestComplete() {
				if (!DataCollector.getInstance().getControlData().isActive()) {
					Gdx.app.exit();
				}
				// The run number is sent only from the success path, after the active check.
				DataCollector.getInstance().sendTelementry("runNumber", Long.toString(runNumber));
			}
		});

		DataCollector.getInstance().checkIfRegistered(new DataCollector.RegistrationListener() {

			@Override
			public void handleRegistrationStatus(String status) {
			}

			@Override
			public void handleNetworkError() {
			}

		});

		// Only the unread list is reset here; allMessages is not cleared, so repeated calls add to
		// it again.
		messages.clear();

		DataCollector.getInstance().requestMessages(new DataCollector.MessageListener() {

			@Override
			public void handleMessages(Array<Message> messages) {

				Preferences prefs = Gdx.app.getPreferences("com.elbevio.tossboss.state");
				// The stored value is in epoch milliseconds. The default 0 is the epoch, so on a
				// fresh install every message with a later date counts as unread.
				Date lastDateShown = new Date(prefs.getLong("/lastMessageDate", 0));

				for (Message message : messages) {
					if (message.getDate().getTime() > lastDateShown.getTime()) {
						// The qualified name is needed because the callback parameter named
						// messages hides the field.
						TossYourBossGame.this.messages.add(message);
					}
					allMessages.add(message);
				}
			}

			@Override
			public void handleNetworkError() {
				System.err.println("Error");
			}

		});
		
	}

	/**
	 * The mission name sent with the request is null until loadMissionPreferences has run. The
	 * listener may be null; failure leaves the list empty and the received flag false.
	 */
	public void requestLeaderBoardScores(final RequestListener requestListener) {
		leaderBoardScoresReceived = false;

		leaderBoardScores.clear();

		DataCollector.getInstance().requestHighScores(getMissionLevelName(), new DataCollector.HighScoresCallback() {

			@Override
			public void highScores(final Array<Score> scores) {

				leaderBoardScores.addAll(scores);
				leaderBoardScoresReceived = true;

				if (requestListener != null) {
					requestListener.requestComplete();
				}
			}

			@Override
			public void failed() {
				if (requestListener != null) {
					requestListener.requestFailed();
				}
			}

		});
	}

	public Array<Score> getLeaderBoardScores() {
		return leaderBoardScores;
	}

	/**
	 * A score qualifies if the board has fewer than ten entries or the score is strictly greater
	 * than any entry. For example, if the lowest of ten entries is 500, then 500 does not qualify
	 * and 501 does.
	 */
	public boolean isInLeaderBoardTopTen(long score) {
		if (leaderBoardScores.size < 10) {
			return true;
		}

		for (Score leaderBoardScore : leaderBoardScores) {
			if (score > leaderBoardScore.score) {
				return true;
			}
		}

		return false;
	}

	public String getMissionLevelName() {
		return missionName;
	}

	@Override
	public void setScreen(Screen screen) {
		// Telemetry goes to both sinks with the screen's simple class name before the switch, so
		// the report comes before the new screen's show runs.
		Hmu.telemetry.setScreen(screen.getClass().getSimpleName());
		DataCollector.getInstance().sendTelementry("screen", screen.getClass().getSimpleName());
		super.setScreen(screen);
	}

	public void initializeGame() {
		currentState.initializeGame();
	}

	public boolean isNetworkError() {
		return networkError.get();
	}

	/**
	 * Writes gameLevels as pretty-printed JSON to a fixed local path and echoes it to stderr; an
	 * IOException is only printed.
	 */
	private void storeLevels() {

		Json json = new Json();
		PrintWriter writer;
		try {
			writer = new PrintWriter(new File("c:/tmp/json/levels.json"));
			System.err.println(json.prettyPrint(gameLevels));
			new JsonValue.PrettyPrintSettings();
			writer.println(json.prettyPrint(gameLevels));
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Throws a RuntimeException if levels.txt cannot be resolved.
	 */
	private void loadLevelMapNames() {
		FileHandle levelsFileHandle = Hmu.resolver.resolve("levels.txt");

		if (levelsFileHandle.exists() == false) {
			throw new RuntimeException("Missing levels file");
		}

		// The file is one comma-separated list, for example "a.tmx, b.tmx", which becomes
		// {"a.tmx","1"} and {"b.tmx","2"} after trimming.
		String levels[] = levelsFileHandle.readString().split(",");

		levelMapNames = new String[levels.length][2];

		// Each entry is the map file name and its 1-based level number.
		for (int idx = 0; idx < levels.length; idx++) {
			levelMapNames[idx][0] = levels[idx].trim();
			levelMapNames[idx][1] = Integer.toString(idx + 1);
		}

		// Resized so each listed map has a training-index slot.
		lastTrainingIndexPerLevel = new int[levelMapNames.length];
	}

	public void setLicenseAccepted() {
		Preferences prefs = Gdx.app.getPreferences("com.elbevio.tossboss.state");

		// The flag is flushed to storage before the field changes, so it holds across restarts.
		prefs.putBoolean("/acceptedLicense", true);
		prefs.flush();

		acceptedLicense = true;

	}

	public boolean isLicenseAccepted() {
		return acceptedLicense;
	}

	@SuppressWarnings("unchecked")
	public void loadLevels() {
		Json json = new Json();
		// The file name comes from the current state. The cast is valid only when the JSON
		// describes an Array of GameLevel; any saved training indices are lost until
		// loadMissionPreferences restores them.
		gameLevels = (Array<GameLevel>) json.fromJson(Object.class, Hmu.resolver.resolve(currentState.getLevelsFileName()));
		lastTrainingIndexPerLevel = new int[gameLevels.size];
	}

	@SuppressWarnings("unchecked")
	private void loadLevels(String levelFileName) {
		Json json = new Json();
		gameLevels = (Array<GameLevel>) json.fromJson(Object.class, Hmu.resolver.resolve(levelFileName));
		lastTrainingIndexPerLevel = new int[gameLevels.size];
	}
	
	/**
	 * Levels must load first, because the training-index loop below reads level names from
	 * gameLevels and uses the array that loadLevels resizes. Any key that is missing reads as 0 or
	 * as an empty name.
	 */
	public void loadMissionPreferences(String mission, String levelFileName, String missionName) {
		this.missionName = missionName;
		loadLevels(levelFileName);
		this.missionPreferencesName = mission;
		Preferences prefs = Gdx.app.getPreferences(missionPreferencesName);

		currentLevel = prefs.getInteger("/currentLevel", 0);

		currentScore = prefs.getLong("/currentScore", 0);

		topTenScores.clear();

		// Top-ten entries are stored as indexed keys /scoreN, /retirementScoreN and /scoreNameN,
		// with /numScores giving the count N.
		int numScores = prefs.getInteger("/numScores", 0);
		for (int idx = 0; idx < numScores; idx++) {
			long score = prefs.getLong("/score" + idx, 0);
			long fundValue = prefs.getLong("/retirementScore" + idx, 0);
			String name = prefs.getString("/scoreName" + idx, "");
			topTenScores.add(new Score(name, score, fundValue));
		}

		int levelCount = gameLevels.size;

		for (int idx = 0; idx < levelCount; idx++) {
			String name = gameLevels.get(idx).getLevelName();
			if (idx < lastTrainingIndexPerLevel.length) {
				lastTrainingIndexPerLevel[idx] = prefs.getInteger("/lastTrainingIndex/" + name, 0);
			}
		}
		
		retirementFundValue = prefs.getLong("/retirementFundValue", 0);
		
	}

	/**
	 * Reads the shared store only. Each call increments /runNumber and saves it, so a stored 4
	 * becomes 5; the call from clearPreferences counts as a run too.
	 */
	protected void loadPreferences() {
		Preferences prefs = Gdx.app.getPreferences("com.elbevio.tossboss.state");
		firstRun = prefs.getBoolean("/firstRun", true);
		// Both branches leave showingTutorial false; only the first call also writes /firstRun as
		// false.
		if ( firstRun ) {
			showingTutorial = false;
			prefs.putBoolean("/firstRun", false);
			prefs.flush();			
		} else {
			showingTutorial = false;			
		}
		acceptedLicense = prefs.getBoolean("/acceptedLicense", false);
		registered.set(prefs.getBoolean("/registered", false));
		nextAskLevel = prefs.getInteger("/nextAskLevel", 0);
		doNotAskToRateAgain = prefs.getBoolean("/doNotAskToRateAgain", false);
		customerOfferedRating = prefs.getBoolean("/customerOfferedRating", false);
		
		// Enum.valueOf throws IllegalArgumentException if the stored string matches no constant.
		violenceLevel =  ViolenceLevel.valueOf(prefs.getString("/violenceLevel", ViolenceLevel.MILD.toString()));
		// A stored SLAUGHTER loads as BLOODY, so that level lasts only for the session in which
		// setSlaughterViolence was called.
		if ( violenceLevel == ViolenceLevel.SLAUGHTER ) {
			violenceLevel = ViolenceLevel.BLOODY;
		}
		
		runNumber = prefs.getLong("/runNumber", 0);
		runNumber++;
		
		prefs.putLong("/runNumber", runNumber);
		prefs.flush();
		
		bossHeadName = prefs.getString("/bossHeadName", "bosshead2");
		selectedMaleEmployee = prefs.getBoolean("/selectedMaleEmployee", true);
	}
	
	/**
	 * Reads settings and mission progress together from the shared store. Unlike loadPreferences,
	 * it defaults nextAskLevel to 4, also reads /userIp, and sends the run number telemetry
	 * itself.
	 */
	private void loadPreferencesOrig() {
		Preferences prefs = Gdx.app.getPreferences("com.elbevio.tossboss.state");

		firstRun = prefs.getBoolean("/firstRun", true);
		if (firstRun) {
			showingTutorial = true;
			prefs.putBoolean("/firstRun", false);
			prefs.flush();
		} else {
			showingTutorial = false;
		}

		acceptedLicense = prefs.getBoolean("/acceptedLicense", false);

		registered.set(prefs.getBoolean("/registered", false));

		nextAskLevel = prefs.getInteger("/nextAskLevel", 4);
		doNotAskToRateAgain = prefs.getBoolean("/doNotAskToRateAgain", false);
		customerOfferedRating = prefs.getBoolean("/customerOfferedRating", false);

		long nextRunNumber = prefs.getLong("/runNumber", 0) + 1;
		prefs.putLong("/runNumber", nextRunNumber);
		prefs.flush();
		DataCollector.getInstance().sendTelementry("runNumber", Long.toString(nextRunNumber));

		bossHeadName = prefs.getString("/bossHeadName", "bosshead2");
		selectedMaleEmployee = prefs.getBoolean("/selectedMaleEmployee", true);

		currentLevel = prefs.getInteger("/currentLevel", 0);

		currentScore = prefs.getLong("/currentScore", 0);

		topTenScores.clear();

		int numScores = prefs.getInteger("/numScores", 0);
		for (int idx = 0; idx < numScores; idx++) {
			long score = prefs.getLong("/score" + idx, 0);
			long fundValue = prefs.getLong("/retirementScore" + idx, 0);
			String name = prefs.getString("/scoreName" + idx, "");
			topTenScores.add(new Score(name, score, fundValue));
		}

		int levelCount = gameLevels.size;

		for (int idx = 0; idx < levelCount; idx++) {
			String name = gameLevels.get(idx).getLevelName();
			if (idx < lastTrainingIndexPerLevel.length) {
				lastTrainingIndexPerLevel[idx] = prefs.getInteger("/lastTrainingIndex/" + name, 0);
			}
		}

		currentIp = prefs.getString("/userIp", null);
		
		retirementFundValue = prefs.getLong("/retirementFundValue", 0);
	}

	public boolean isRegistered() {
		return registered.get();
	}

	public long getCurrentScore() {
		return currentScore;
	}

	public long getRetirementFundValue() {
		return retirementFundValue;
	}

	/**
	 * Writes to the mission store, so loadMissionPreferences must have set missionPreferencesName
	 * first.
	 */
	public void setCurrentScore(long score) {
		this.currentScore = score;
		Preferences prefs = Gdx.app.getPreferences(missionPreferencesName);
		prefs.putLong("/currentScore", score);
		prefs.flush();
	}

	/**
	 * gameLevels.get has no bounds check, so callers must confirm isGameFinished is false; a
	 * currentLevel equal to the size is out of range.
	 */
	public String getCurrentLevelMapName() {
		if ( showingTutorial ) {
			return tutorialMapName;
		}
		return gameLevels.get(currentLevel).getMapfileName();
	}

	public String getCurrentLevelName() {
		// Once every level is done, currentLevel equals gameLevels.size, and this returns "Done"
		// in place of a level name.
		if (currentLevel < gameLevels.size) {
			return gameLevels.get(currentLevel).getLevelName();
		}

		return "Done";
	}

	public String getCurrentLevelDescription() {
		if (currentLevel < gameLevels.size) {
			return gameLevels.get(currentLevel).getDescription();
		}

		return "You have retired! Enjoy Life!";
	}

	public int getLastTrainingIndexForCurrentLevel() {

		// Returns 0 for levels beyond the array, including the finished state.
		if (currentLevel < lastTrainingIndexPerLevel.length) {
			return lastTrainingIndexPerLevel[currentLevel];
		}

		return 0;
	}

	/**
	 * Resets score, level and fund only; the top ten and training indices stay. setCurrentScore
	 * flushes on its own before the level and fund writes.
	 */
	public void restartGame() {
		setCurrentScore(0);
		currentLevel = 0;

		retirementFundValue = 0;
		Preferences prefs = Gdx.app.getPreferences(missionPreferencesName);
		prefs.putInteger("/currentLevel", currentLevel);
		prefs.putLong("/retirementFundValue", 0);
		prefs.flush();
	}

	/**
	 * Caps at gameLevels.size. With 3 levels, 2 becomes 3, and 3 stays at 3, which marks the game
	 * finished.
	 */
	public void bumpLevel() {
		if (currentLevel < gameLevels.size) {
			currentLevel++;
		} else {
			currentLevel = gameLevels.size;
		}

		Preferences prefs = Gdx.app.getPreferences(missionPreferencesName);
		prefs.putInteger("/currentLevel", currentLevel);
		prefs.flush();
	}
	
	public AssetManager getAssetManager() {
		return assetManager;
	}

	/**
	 * Disposes every loaded asset. The new manager registers a TmxMapLoader on the same resolver
	 * so TiledMap assets can still load through it.
	 */
	public void disposeAssetManager() {
		assetManager.dispose();
		assetManager = new AssetManager(Hmu.resolver);
		assetManager.setLoader(TiledMap.class, new TmxMapLoader(Hmu.resolver));
	}

	/**
	 * Only the in-memory level changes; the saved /currentLevel does not. From level 0 it wraps to
	 * the last level, so with 3 levels 0 becomes 2.
	 */
	public void playLevelAgain() {
		currentLevel--;
		if (currentLevel < 0) {
			currentLevel = gameLevels.size - 1;
		}
	}

	public void setSelectedBossName(String name) {
		bossHeadName = name;
		Preferences prefs = Gdx.app.getPreferences("com.elbevio.tossboss.state");

		prefs.putString("/bossHeadName", name);
		prefs.flush();
	}

	public String getSelectedBossHeadName() {
		if ( showingTutorial ) {
			return "bosshead2";
		}
		return bossHeadName;
	}

	public boolean isSelectedMaleEmployee() {
		return selectedMaleEmployee;
	}

	public void setSelectedMaleEmployee(boolean selectedMaleEmployee) {
		this.selectedMaleEmployee = selectedMaleEmployee;

		Preferences prefs = Gdx.app.getPreferences("com.elbevio.tossboss.state");

		prefs.putBoolean("/selectedMaleEmployee", selectedMaleEmployee);
		prefs.flush();
	}

	public void setShowingTutorial(boolean showTutorial) {
		showingTutorial = showTutorial;
	}
	
	public boolean isShowingTutorial() {
		return showingTutorial;
	}
	
	/**
	 * The queue is replaced, not appended to. scores must not be empty, because submitScore
	 * removes the first entry without checking and Queue.removeFirst throws on an empty queue.
	 */
	public void submitLeaderboardScores(Array<Score> scores, final DataCollector.HighScoresCallback callback) {

		scoresToSubmit.clear();

		for (Score score : scores) {
			scoresToSubmit.addLast(score);
		}

		submitScore(callback);
	}

	/**
	 * Each success callback starts the next submission, so scores go out in queue order. Only the
	 * last response's scores reach callback. On failure the chain stops and the unsent scores stay
	 * queued.
	 */
	public void submitScore(final DataCollector.HighScoresCallback callback) {
		
		String missionName = getMissionLevelName();
		Score score = scoresToSubmit.removeFirst();
		
		DataCollector.getInstance().submitScore(missionName,score, new DataCollector.HighScoresCallback() {

			@Override
			public void highScores(Array<Score> scores) {
				if (scoresToSubmit.size > 0) {
					submitScore(callback);
				} else {
					if (callback != null) {
						callback.highScores(scores);
					}
				}
			}

			@Override
			public void failed() {
				if (callback != null) {
					callback.failed();
				}
			}

		});
	}

	public void addTopTenScore(Score score) {

		topTenScores.add(score);

		// Higher scores come first. On equal scores the smaller retirement fund comes first, so
		// (100, fund 20) sorts before (100, fund 50).
		topTenScores.sort(new Comparator<Score>() {

			@Override
			public int compare(Score a, Score b) {
				if (b.score == a.score) {
					return (a.retirementFundValue < b.retirementFundValue) ? -1 : ((a.retirementFundValue == b.retirementFundValue) ? 0 : 1);
				} else {
					return (b.score < a.score) ? -1 : ((b.score == a.score) ? 0 : 1);
				}

			}
		});

		// One score is added per call, so removing index 10 keeps the list at ten when it held ten
		// before.
		if (topTenScores.size > 10) {
			topTenScores.removeIndex(10);
		}

		// All indexed keys are rewritten from index 0. Keys past /numScores are left in place but
		// are never read back, because the loaders stop at that count.
		Preferences prefs = Gdx.app.getPreferences(missionPreferencesName);
		int numScores = topTenScores.size;
		prefs.putInteger("/numScores", numScores);
		for (int idx = 0; idx < numScores; idx++) {

			Score topTenScore = topTenScores.get(idx);
			prefs.putLong("/score" + idx, topTenScore.score);
			prefs.putLong("/retirementScore" + idx, topTenScore.retirementFundValue);
			prefs.putString("/scoreName" + idx, topTenScore.name);
		}
		prefs.flush();
	}

	/**
	 * Uses the same rule as isInLeaderBoardTopTen, applied to the local list.
	 */
	public boolean isInTopTen(long score) {
		if (topTenScores.size < 10) {
			return true;
		}

		for (Score topTenScore : topTenScores) {
			if (score > topTenScore.score) {
				return true;
			}
		}

		return false;
	}

	public Array<Score> getTopTenScores() {
		return topTenScores;
	}

	public boolean isGameFinished() {
		return currentLevel >= gameLevels.size;
	}

	public long getRunNumber() {
		return runNumber;
	}

	public long getPlayNumber() {
		return playNumber;
	}

	/**
	 * Runs once, guarded by /backedUp. It copies progress keys from the shared store into
	 * /mig/-prefixed keys, then resets the same progress in memory and in the store.
	 */
	public void backupFullVersionPreferences() {
		Preferences prefs = Gdx.app.getPreferences("com.elbevio.tossboss.state");

		boolean backedUp = prefs.getBoolean("/backedUp", false);

		if (backedUp) {
			return;
		}

		String bossHeadName = prefs.getString("/bossHeadName", "bosshead2");
		boolean selectedMaleEmployee = prefs.getBoolean("/selectedMaleEmployee", true);
		int currentLevel = prefs.getInteger("/currentLevel", 0);
		long currentScore = prefs.getLong("/currentScore", 0);

		Array<Score> topTenScores = new Array<Score>();

		int numScores = prefs.getInteger("/numScores", 0);
		for (int idx = 0; idx < numScores; idx++) {
			long score = prefs.getLong("/score" + idx, 0);
			long fundValue = prefs.getLong("/retirementScore" + idx, 0);
			String name = prefs.getString("/scoreName" + idx, "");
			topTenScores.add(new Score(name, score, fundValue));
		}

		Long retirementFundValue = prefs.getLong("/retirementFundValue", 0);

		prefs.putString("/mig/bossHeadName", bossHeadName);
		prefs.putBoolean("/mig/selectedMaleEmployee", selectedMaleEmployee);
		prefs.putInteger("/mig/currentLevel", currentLevel);
		prefs.putLong("/mig/currentScore", currentScore);
		prefs.putInteger("/mig/numScores", numScores);

		for (int idx = 0; idx < numScores; idx++) {
			prefs.putLong("/mig/score" + idx, topTenScores.get(idx).score);
			prefs.putLong("/mig/retirementScore" + idx, topTenScores.get(idx).retirementFundValue);
			prefs.putString("/mig/scoreName" + idx, topTenScores.get(idx).name);
		}

		prefs.putLong("/mig/retirementFundValue", retirementFundValue);

		// The backup is flushed before /backedUp is set, so the flag is never saved without the
		// copied keys.
		prefs.flush();
		
		prefs.putBoolean("/backedUp", true);

		this.currentLevel = 0;
		// The level key is removed, not zeroed; later reads fall back to their default of 0.
		prefs.remove("/currentLevel");

		this.currentScore = 0;
		prefs.putLong("/currentScore", 0);

		
		this.topTenScores.clear();

		
		prefs.putInteger("/numScores", 0);

		
		this.retirementFundValue = 0;
		prefs.putLong("/retirementFundValue", 0);

		prefs.flush();


	}

	public enum ViolenceLevel {
		MILD,
		BLOODY,
		SLAUGHTER
	};
	
	private ViolenceLevel violenceLevel = ViolenceLevel.MILD;

	/**
	 * Wipes the shared store but keeps the serials, data tag, user IP, registration and run
	 * number. It forces acceptedLicense to true, restores any /mig backup under the original keys,
	 * and moves the free custom boss into a numbered slot.
	 */
	public void clearPreferences() {
		Preferences prefs = Gdx.app.getPreferences("com.elbevio.tossboss.state");
		
		
		String newKey = null;
		String freeSN = prefs.getString("/freeSN", null);
		String full1SN = prefs.getString("/full1SN", null);
		String dataTag = prefs.getString("/dataTag", null);
		String userIp = prefs.getString("/userIp", null);
		
		runNumber = prefs.getLong("/runNumber", 0);
		
		boolean backedUp = prefs.getBoolean("/backedUp", false);
		
		HashMap<String, Object> migMap = new HashMap<String,Object>();
		
		if ( backedUp ) {
			// Strips the prefix, so "/mig/currentScore" is restored as "/currentScore".
			for(Map.Entry<String,?> entry : prefs.get().entrySet()){
				
				if ( entry.getKey().startsWith("/mig") ) {
					migMap.put(entry.getKey().replace("/mig", ""), entry.getValue() );
				}
			}
		}
		
		// Find the first free custom boss slot for the free version's custom boss.
		if ( prefs.contains("/customBosses/customFree/headEarOffset") ) {
			// Checks slots custom1 to custom11 in order. If all are taken, newKey stays null and
			// the free boss's keys are lost in the clear below.
			for(int idx = 1; idx < 12; idx++  ) {
				String idxStr = "custom" + idx;
				String testKey = "/customBosses/" + idxStr;
				if ( ! prefs.contains(testKey + "/headEarOffset") ) {
					newKey = idxStr;
					break;
				}
			}
		}
		
		HashMap<String, Object> customBosses = new HashMap<String,Object>();
		
		if ( newKey != null ) {
			for(Map.Entry<String,?> entry : prefs.get().entrySet()){
				
				if ( entry.getKey().startsWith("/customBosses/customFree") ) {
					// Renames each key, so "/customBosses/customFree/headEarOffset" becomes
					// "/customBosses/custom3/headEarOffset" when custom3 is the first free slot.
					customBosses.put(entry.getKey().replace("customFree", newKey), entry.getValue() );
				} 
			}
			
			if ( Gdx.files.local("tossbossheads/customFree.png").exists() ) {
				// The head image is moved to match the new slot name, so keys and file stay
				// paired.
				Gdx.files.local("tossbossheads/customFree.png").moveTo(Gdx.files.local("tossbossheads/"+newKey+".png"));
			}
			
		}
		 
		// Everything worth keeping has been copied into locals and maps above, before this wipe.
		prefs.clear();
		prefs.flush();
		
		if ( dataTag != null ) {
			prefs.putString("/dataTag", dataTag);

		}
		
		if ( freeSN != null ) {
			prefs.putString("/freeSN", freeSN);
		}
		if ( full1SN != null ) {
			prefs.putString("/full1SN", full1SN);
		}
		if ( userIp != null ) {
			prefs.putString("/userIp", userIp);
		}
		
		prefs.putBoolean("/registered", registered.get());
		
		prefs.putBoolean("/acceptedLicense", true);
		
		
		prefs.putLong("/runNumber", runNumber);
		
		
		
		if ( backedUp ) {
			if ( ! migMap.isEmpty() ) {
				prefs.put(migMap);
			}

			
		}
		
		if ( ! customBosses.isEmpty() ) {
			prefs.put( customBosses );

		}
		
		prefs.flush();

		// Reloading refreshes the in-memory settings and also increments and saves the run number
		// once more.
		loadPreferences();
	}

	private void swap( String[][] array, int i, int j ) {
		// Swaps row references, so each key stays paired with its question text.
		String[] temp = array[j];
		array[j] = array[i];
		array[i] = temp;
	}
	private void shuffleSurveys() {
		//fischer-yates
		Random randGen = new Random();

		// For each i from n down to 2, picks r in [0, i) and swaps row i-1 with r; with 6 rows the
		// first pick is among all 6. Each ordering is equally likely.
		for (int fisherIdx = surveyLabels.length; fisherIdx > 1; fisherIdx--) {
			int fisherRand = randGen.nextInt(fisherIdx);

			swap(surveyLabels, fisherIdx - 1, fisherRand);
		}
	}

	public String[] getNextSurvey() {
		// Saves the advanced index and returns the row. Once all rows have been handed out, it
		// returns null.
		if (idxSurvey < surveyLabels.length) {
			String[] retVal = surveyLabels[idxSurvey];

			idxSurvey++;

			Preferences prefs = Gdx.app.getPreferences("com.elbevio.tossboss.state");
			prefs.putInteger("/surveyIndex", idxSurvey);
			prefs.flush();
			return retVal;
		}

		return null;
	}

	public void clearAllTrainingLevels() {
		// Removes each level's key, so later reads fall back to 0, and zeroes the in-memory slots
		// to match.
		Preferences prefs = Gdx.app.getPreferences(missionPreferencesName);

		int levelCount = gameLevels.size;

		for (int idx = 0; idx < levelCount; idx++) {
			String name = gameLevels.get(idx).getLevelName();
			prefs.remove("/lastTrainingIndex/" + name);

			if (idx < lastTrainingIndexPerLevel.length) {
				lastTrainingIndexPerLevel[idx] = 0;
			}
		}

		prefs.flush();

	}

	public void completeAllTrainingLevels() {
		Preferences prefs = Gdx.app.getPreferences(missionPreferencesName);

		int levelCount = gameLevels.size;

		for (int idx = 0; idx < levelCount; idx++) {
			String name = gameLevels.get(idx).getLevelName();
			// Sets every level to 10000, both in the store and in memory.
			prefs.putInteger("/lastTrainingIndex/" + name, 10000);

			if (idx < lastTrainingIndexPerLevel.length) {
				lastTrainingIndexPerLevel[idx] = 10000;
			}
		}

		prefs.flush();
	}

	public void saveLastTrainingIndexForLevel(int idx) {
		// No bounds check: currentLevel must be below the array length, that is, the game must not
		// be finished. The key uses the same level name that loadMissionPreferences reads.
		lastTrainingIndexPerLevel[currentLevel] = idx;
		Preferences prefs = Gdx.app.getPreferences(missionPreferencesName);

		prefs.putInteger("/lastTrainingIndex/" + getCurrentLevelName(), idx);
		prefs.flush();
	}
	
	

	public void addToRetirement(long score) {
		// Adds to a running total that is saved after every call and cleared only by restartGame
		// or backupFullVersionPreferences.
		retirementFundValue += score;

		Preferences prefs = Gdx.app.getPreferences(missionPreferencesName);
		prefs.putLong("/retirementFundValue", retirementFundValue);
		prefs.flush();
	}

	public void setRegistered() {
		registered.set(true);

		Preferences prefs = Gdx.app.getPreferences("com.elbevio.tossboss.state");
		prefs.putBoolean("/registered", true);
		prefs.flush();
	}

	public int getCurrentLevelIndex() {
		return currentLevel;
	}

	/**
	 * Both declines and acceptances stop further prompts. Otherwise it fires only when the level
	 * equals nextAskLevel exactly; with the default 0 it asks at level 0, and after askedToRate it
	 * asks next at level 2.
	 */
	public boolean shouldAskToRate() {

		if (customerOfferedRating) {
			return false;
		}

		if (doNotAskToRateAgain) {
			return false;
		}

		if (currentLevel == nextAskLevel) {
			return true;
		}

		return false;
	}

	public void noToRating() {
		doNotAskToRateAgain = true;

		Preferences prefs = Gdx.app.getPreferences("com.elbevio.tossboss.state");
		prefs.putBoolean("/doNotAskToRateAgain", doNotAskToRateAgain);
		prefs.flush();
	}

	/**
	 * Sets both flags, so shouldAskToRate returns false from now on.
	 */
	public void yesToRating() {
		Preferences prefs = Gdx.app.getPreferences("com.elbevio.tossboss.state");
		customerOfferedRating = true;
		doNotAskToRateAgain = true;
		prefs.putBoolean("/doNotAskToRateAgain", true);
		prefs.putBoolean("/customerOfferedRating", true);
		prefs.flush();
	}

	public void askedToRate() {
		Preferences prefs = Gdx.app.getPreferences("com.elbevio.tossboss.state");
		nextAskLevel = nextAskLevel + 2;
		prefs.putInteger("/nextAskLevel", nextAskLevel);
		prefs.flush();
	}

	public boolean isFreeVersion() {
		return currentState.isFreeVersion();
	}
	
	public boolean isFirstRun() {
		return currentState.isFirstRun();
	}
	
	public void setFirstRun( boolean value ) {
		currentState.setFirstRun(value);
	}
	
	public void purchaseFullVersion() {
		currentState.purchaseFullVersion();
	}

	/**
	 * The new state gets the back reference before initializeGame runs; the previous state
	 * receives no call here.
	 */
	public void switchState(TossYourBossState tossYourBossState) {
		currentState = tossYourBossState;
		currentState.setContext(this);
		currentState.initializeGame();

	}

	public void bumpPlayNumber() {
		playNumber++;
	}

	public void setCustomHeadTexture(Texture texture) {
		// The game owns the current texture and disposes the previous one when a new texture is
		// set.
		if ( customHeadTexture != null ) {
			customHeadTexture.dispose();
		}
		customHeadTexture = texture;
	}
	public Texture getCustomHeadTexture() {
		return customHeadTexture;
	}

	public void setMildViolence() {
		violenceLevel = ViolenceLevel.MILD;
		
		Preferences prefs = Gdx.app.getPreferences("com.elbevio.tossboss.state");
		prefs.putString("/violenceLevel", violenceLevel.toString());
		prefs.flush();
	}
	public void setBloodyViolence() {
		violenceLevel = ViolenceLevel.BLOODY;
		Preferences prefs = Gdx.app.getPreferences("com.elbevio.tossboss.state");
		prefs.putString("/violenceLevel", violenceLevel.toString());
		prefs.flush();
	}
	
	/**
	 * Writes BLOODY first, then overwrites it with SLAUGHTER; loadPreferences turns a stored
	 * SLAUGHTER back into BLOODY.
	 */
	public void setSlaughterViolence() {		
		setBloodyViolence();
		violenceLevel = ViolenceLevel.SLAUGHTER;
		Preferences prefs = Gdx.app.getPreferences("com.elbevio.tossboss.state");
		prefs.putString("/violenceLevel", violenceLevel.toString());
		prefs.flush();
	}
	
	public ViolenceLevel getViolenceLevel() {
		return violenceLevel;
	}

	/**
	 * Copies the current level, score, top ten and fund into a separate store. It also sets every
	 * level's training index to 10000 there and in memory, but not in the current mission store.
	 */
	public void migrateFreeLevelState() {
		
		Preferences prefs = Gdx.app.getPreferences("com.elbevio.tossboss.mfree.state");
		
		// then write the free app state

		prefs.putInteger("/currentLevel", currentLevel);
		prefs.putLong("/currentScore", currentScore);

		
		int numScores = topTenScores.size;
		prefs.putInteger("/numScores", numScores);
		for (int idx = 0; idx < numScores; idx++) {

			Score topTenScore = topTenScores.get(idx);
			prefs.putLong("/score" + idx, topTenScore.score );
			prefs.putLong("/retirementScore" + idx, topTenScore.retirementFundValue);
			prefs.putString("/scoreName" + idx, topTenScore.name );
		}

		int levelCount = gameLevels.size;
		for (int idx = 0; idx < levelCount; idx++) {
			String name = gameLevels.get(idx).getLevelName();
			prefs.putInteger("/lastTrainingIndex/" + name, 10000);

			if (idx < lastTrainingIndexPerLevel.length) {
				lastTrainingIndexPerLevel[idx] = 10000;
			}
		}

		prefs.putLong("/retirementFundValue", retirementFundValue);

		prefs.flush();
	}

	public Array<Message> getMessages() {
		return messages;
	}
	
	public Array<Message> getAllMessages() {
		return allMessages;
	}

	public boolean isRegistrationQueryComplete() {
		// Always returns true; startQueryRegistration below does nothing.
		return true;
	}

	public void startQueryRegistration() {
	}

	
}
