/*
 * Runs one playable level as a libGDX screen. show() loads the Tiled map the game names and turns
 * its named layers into Box2D bodies and game objects. It also builds the HUD and pause stages and
 * installs the touch and key input, the contact filter and the contact listener. Each render()
 * picks one mode: level-complete countdown, message or survey overlay, pause, or normal play,
 * where update() steps physics, deadline, deaths, milestones, camera and score before draw()
 * paints. Tossing a boss is a press, drag and release shared by touch, the toss button and the
 * space key through keyToss, stretchingToLaunch and addBossTimer. Leaving the level runs
 * cleanUp(), disposes the asset manager, sets the next screen and, unless an ad is shown first,
 * nulls tossBossGame and raises exitScreen so later frames do nothing.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.maps.MapObjects;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapImageLayer;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.maps.tiled.renderers.OrthogonalTiledMapRenderer;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Box2DDebugRenderer;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactFilter;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.WorldManifold;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.ObjectSet;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.Queue;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Nearly all state lives in fields because show(), update(), draw(), the input processor and the
 * physics callbacks all read and change it. Game objects report back through the public callbacks
 * further down, such as pickedUpGem, destroyedHungBoss and launchProjectile. The BossCreator
 * method create() builds free-standing bosses at a given spot.
 */
public class GameScreen extends ScreenAdapter implements BossCreator {
	/**
	 * Converts the map's width and height, which are given in tiles, into pixels when the
	 * background layers are laid out.
	 */
	public static final float PIXELS_PER_TILE = 32f;
	public static final float HALF = 0.5f;
	/**
	 * Box2D camera size in meters; 16 by 9 meters equals the 1024 by 576 view divided by
	 * UNITS_PER_METER.
	 */
	public static float UNIT_HEIGHT = 9.0f;
	public static float UNIT_WIDTH = 16.0f;
	public static final float WORLD_WIDTH = 960;
	public static final float WORLD_HEIGHT = 544;
	/**
	 * 64 world pixels make one Box2D meter. Pixel values are divided by this before they reach
	 * physics, so the view's 512-pixel centre becomes 8 meters.
	 */
	public static final float UNITS_PER_METER = 64f;
	/**
	 * Fixed step passed to world.step on every update, whatever the frame's delta, so the physics
	 * speed follows the frame rate.
	 */
	public static final float timeStep = 1/60f;
	/**
	 * Each category is its own bit, so a fixture can combine several in its categoryBits and
	 * maskBits; the last rule of the contact filter tests these bits.
	 */
	public static final short CATEGORY_GROUND = 1<<0;
	public static final short CATEGORY_EMPLOYEE = 1<<1;
	public static final short CATEGORY_BOSS = 1<<2;
	public static final short CATEGORY_ROPE = 1<<3;
	public static final short CATEGORY_NPC = 1<<4;
	public static final short CATEGORY_PROJECTILE = 1<<5;
	public static final short CATEGORY_ABYSSFLOAT = 1<<6;
	public static final short CATEGORY_WINDMILL = 1<<7;
	public static final short CATEGORY_HANGINGBOSS = (short) (1<<8);

	/**
	 * 255 sets the low eight bits at once.
	 */
	public static final short CATEGORY_NONE = 0;
	public static final short CATEGORY_ALL = 255;
	/**
	 * show() overwrites this with the index of the last layer named Ground, and updateCameraX
	 * reads that tile layer's width to know how wide the map is.
	 */
	int groundLayerIndex = 1;
	
    private SpriteBatch batch;
    private OrthographicCamera camera;
    private OrthographicCamera tileMapCamera;
    private OrthographicCamera box2dCam;
    private OrthographicCamera stageCamera;
	private FitViewport viewport;
	private ParallaxCamera paraCamera;

	private TextureAtlas bossAtlas;
    private TextureAtlas bigBossAtlas;
	private TextureAtlas controlAtlas;
	private TextureAtlas employeeAtlas;
	private TextureAtlas projectileAtlas;
	private TextureAtlas explosionAtlas;
	private TextureAtlas racksAtlas;

	/**
	 * Every entry is disposed in one loop at the end of dispose(), after the screen's own atlases,
	 * sounds and stages.
	 */
	Array<Disposable> disposables = new Array<Disposable>();
	private Array<StartableMovingGeometry> startableMovingGeometries = new Array<StartableMovingGeometry>();
	private Array<EnergyPowerUp> energyPowerUps = new Array<EnergyPowerUp>();
	private Array<HealthPack> healthPacks = new Array<HealthPack>();
	private Array<Gem> gems = new Array<Gem>();
	private Array<Launcher> launchers = new Array<Launcher>();
	private Array<DangerGround> dangerGrounds = new Array<DangerGround>();
	private Array<Jetpack> jetpacks = new Array<Jetpack>();
	private Array<Ammo> ammos = new Array<Ammo>();
	private Array<Platform> platforms = new Array<Platform>();
	private Array<RectangleMapObject> checkpoints = new Array<RectangleMapObject>();
	private Array<RectangleMapObject> milestones = new Array<RectangleMapObject>();
	private Array<RectangleMapObject> trainingItems = new Array<RectangleMapObject>();
	private Array<RopeGroup> ropeGroups = new Array<RopeGroup>();
	private Array<HorizontalPlatformGroup> horizontalPlatformGroups = new Array<HorizontalPlatformGroup>();
	private Array<VerticalPlatformGroup> verticalPlatformGroups = new Array<VerticalPlatformGroup>();
	private Array<HorizontalPlatform> horizontalPlatforms = new Array<HorizontalPlatform>();
	private Array<VerticalPlatform> verticalPlatforms = new Array<VerticalPlatform>();
	private Array<StartSensor> startSensors = new Array<StartSensor>();
	private Array<AbyssAnimation> abyssAnimations = new Array<AbyssAnimation>();
	Array<MapObject> abyssFloats = new Array<MapObject>();
	private Array<Building> buildings = new Array<Building>();
	private Array<NonPlayerCharacter> npcs = new Array<NonPlayerCharacter>();
	private Array<FlyingNonPlayerCharacter> flyingNpcs = new Array<FlyingNonPlayerCharacter>();
	private Array<BigBossNonPlayerCharacter> bigBossNpcs = new Array<BigBossNonPlayerCharacter>();
	private Array<Windmill> windmills = new Array<Windmill>();
	private Array<SpikeRack> spikeRacks = new Array<SpikeRack>();
	private Array<TeeterTotter> teeterTotters = new Array<TeeterTotter>();
	private Array<BossHanger> bossHangers = new Array<BossHanger>();
	private Array<BackgroundLayer> backgroundLayers = new Array<BackgroundLayer>();
	
    private Box2DDebugRenderer debugRenderer;
    /**
     * Scratch vector reused in beginContact for relative contact velocity so each contact doesn't
     * allocate.
     */
    Vector2 contactVelocity = new Vector2();
    private boolean drawBox2dDebug = false;

	private Animation<Sprite> explosionAnimation;

    private World world;
	private TiledMap tiledMap;
	private OrthogonalTiledMapRenderer orthogonalTiledMapRenderer;
	int tilePixelWidth;
	int tilePixelHeight;
	int mapPixelWidth;
	int mapPixelHeight;
	int mapWidth;
	int mapHeight;
	
	BitmapFont font;

	private Employee employee;
	private Boss boss;
	private Stage stage;
	private Sprite employeeLifeSprite;
	private Image lifeImage1;
	private Image lifeImage2;
	private Image lifeImage3;
	private ProgressBar employeeHealthBar;
	private Skin skin;
	private Label deadlineLabel;
	private Label tossedLabel;
	private Label bossesLabel;
	private TouchButtonNoFade pauseButton;
	private TouchButtonNoFade yesButton;
	private TouchButtonNoFade noButton;
	private SelectBox<Integer> ratingCombo;
	private TouchButtonNoFade okButton;
	private TouchButtonNoFade jumpButton;
	private TouchButtonNoFade leftButton;
	private TouchButtonNoFade rightButton;
	private TouchButtonNoFade tossButton;
	private Label centerMessageLabel;
	private RectangleMapObject startMilestone;
	private RectangleMapObject finishCheckpoint;
	private RectangleMapObject startCheckpoint;
	private RectangleMapObject zoomBase;
	private int[] secondLayerMapLayer;
	Sound throw1Sound;
	private FitViewport stageViewport;
	private Stage pauseStage;
	
	private TouchButtonNoFade continueButton;
	private TouchButtonNoFade retryButton;
	private TouchButtonNoFade quitButton;
	private Array<ProgressBar> powerupProgressBars = new Array<ProgressBar>();
	private Label gemLabel;
	private Image gemImage;
	Sound gemSound;
	Sound cheerSound;
	Sound deathSound;
	Sound powerupSound;
	private Label scoreLabel;
	Sound launchSound;
	private Label messageLabel;
	private Label tutorialMessage;
	private TouchButtonNoFade quitTutorialButton;
	private float quitButtonX;
	private float quitButtonY;
	private InputAdapter touchInputProcessor;
	private ScreenViewport screenViewport;
	private OrthographicCamera screenCamera;
	private Texture singlePixelTexture;
	private Texture bossHeadTexture;
	private ShapeRenderer shapeRenderer;
	private TextureRegion bossHeadRegion;
	private Sprite customHeadSprite;
	private TextureRegion finalTextureRegion;
	private Sprite bossHeadSprite;
	private Map<Integer, RectangleMapObject> lessonRanges;
	private Map<Integer, RectangleMapObject> lessonTests;
	private int[] firstLayerMapLayer;
    /**
     * Set to null right after each screen switch; exitScreen is raised at the same time so render
     * and update stop before they touch it again.
     */
    TossYourBossGame tossBossGame;
	/**
	 * True while a toss drag is in progress, from a touch on the employee or from a keyed toss.
	 * draw() paints the boss's target trajectory while it holds.
	 */
	protected boolean stretchingToLaunch = false;
	protected boolean touchingToLaunch = false;
	/**
	 * When this timer fires in update() a new boss is attached to the employee. It only advances
	 * while attaching is allowed and bosses remain; otherwise it is reset to start from zero.
	 */
	private DeltaTimer addBossTimer = new DeltaTimer(350);
	/**
	 * Wall-clock time of the last death; at respawn the time since then is added to the deadline
	 * so time spent dead is not charged.
	 */
	long timeOfDeath = 0;

	/**
	 * Milliseconds allowed to reach the next milestone; 300 * 1000 is five minutes.
	 * populateMilestones replaces it with the start milestone's timeToNext.
	 */
	private long projectLength = 300 * 1000;
	/**
	 * Seconds left as last shown on the deadline label; update() only refreshes the label and runs
	 * the per-second rules when the whole-second value changes.
	 */
	private long lastTimeleft = projectLength / 1000;
	private long budget = 200000;
	/**
	 * Budget spread over the project in seconds: 200000 / 300 gives about 666.67 per second.
	 */
	private float amountPerSecond = (float) budget / (projectLength / 1000);
	/**
	 * Bosses left to toss. Tosses and deaths while holding a boss take one away outside the
	 * tutorial. The deadline countdown and milestones add more.
	 */
	private int numBosses = 10;
	/**
	 * On each new whole second whose value mod 60 is a multiple of 5, bossesPerMod bosses are
	 * added while numBosses is below maxBosses.
	 */
	private int bossFrequencyMod = 5;
	private int bossesPerMod = 2;
	private int maxBosses = 40;

	boolean tutorialMode = false;
	boolean inhibitAttachBoss = false;
	private Array<Explosion> explosions = new Array<Explosion>();
	Matrix4 identity = new Matrix4();
	private int idxLastMilestone = 0;
	int hangingBossesScore = 0;
	int windmillScore = 0;

	int abyssMultiplier = 20;
	int dismemberedMultiplier = 400;
	int decapitatedMultiplier = 700;
	int oblitheratedMultiplier = 1000;
	int npcsKilledMultiplier = 1000;
	int buildingBlocksMultiplier = 100;
	int buildingsDestroyedMultiplier = 5000;
	int npcsHitMultiplier = 500;
	int hangingBossMultiplier = 1000;
	int startMultiplier = 1500;
	int tossMultiplier = 10;

	private long score;
	private Array<Projectile> projectiles = new Array<Projectile>();
	private boolean useProjectileLauncher = false;
	private Array<Body> bodiesToRemove = new Array<Body>();
	Interpolation panForwardInterp = Interpolation.linear;
	private Rectangle cameraViewRect = new Rectangle();
	private Rectangle viewRect = new Rectangle();
	private Rectangle boundsRect = new Rectangle();
	private boolean showDebugChannels = false;
	float zoom = 1;
	final Vector3 delta = new Vector3();
	/**
	 * Reset to 3500, 1500 near the end of every update().
	 */
	private Vector2 throwVector = new Vector2(3500, 1500);
	/**
	 * The centre of the 1024 by 576 view.
	 */
	Vector2 startTouch = new Vector2(512, 288);
	/**
	 * Point a keyed toss drags the boss toward, moved each frame by tossUpdate; tossTouchUp tosses
	 * toward it.
	 */
	Vector2 unprojectedTouchDragged = new Vector2(1, 1);

	/**
	 * Only keeps the game and the score carried in from earlier play; every resource is created in
	 * show(), since the game may build this screen before showing it.
	 */
	public GameScreen(TossYourBossGame tossBossGame) {
		this.tossBossGame = tossBossGame;
		currentScore = tossBossGame.getCurrentScore();
	}

	Tutorial tutorial;
	private long currentScore;
	
    /**
     * Both fit viewports cover the whole window and recenter their cameras, so the 1024 by 576
     * world and HUD keep their aspect with letterboxing.
     */
    @Override
    public void resize(int width, int height) {
	    viewport.setScreenBounds(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    	viewport.update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);
	    stageViewport.setScreenBounds(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		stageViewport.update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);
    }
    
    
    /**
     * Label that can go back to labelPool; reset() clears the text so a reused label never shows a
     * stale score.
     */
    class PoolableLabel extends Label implements Pool.Poolable {
		public PoolableLabel() { super( "", skin); }
		@Override
		public void reset() { setText(""); }
	}
    /**
     * transportScore obtains small score labels here, and update() frees each one when its
     * SpriteTransporter finishes.
     */
    private Pool<PoolableLabel> labelPool = new Pool<PoolableLabel>() {
		@Override
		protected PoolableLabel newObject() {
			return new PoolableLabel();
		}
	};

	/**
	 * Stacks continue, retry and quit buttons on pauseStage, centred on the 576-unit height.
	 * Horizontal placement reuses pauseButton's width, so this must run after createControls has
	 * built pauseButton; createAndLayoutStages calls it only outside the tutorial, where
	 * pauseButton exists.
	 */
	private void createPauseControls() {
		float controlButtonSize = TossYourBossGame.buttonSize;
		Sprite sprite;

		sprite = controlAtlas.createSprite("continue");
		continueButton = new TouchButtonNoFade(sprite, controlButtonSize + .25f, viewport, true) {
			@Override
			public void handleTouchDown() {
				unpauseGame();
			}
		};
		pauseStage.addActor(continueButton);

		sprite = controlAtlas.createSprite("retry");
		retryButton = new TouchButtonNoFade(sprite, controlButtonSize, viewport, true) {
			@Override
			public void handleTouchDown() {
				restartLevel();
			}
		};
		pauseStage.addActor(retryButton);
		
		sprite = controlAtlas.createSprite("quit");
		// In the tutorial quitting only leaves the tutorial. Otherwise it sends telemetry, frees
		// the level and opens feedback, an ad followed by the free menu, or the level list.
		quitButton = new TouchButtonNoFade(sprite, controlButtonSize, viewport, true) {
			@Override
			public void handleTouchDown() {
				if (tutorialMode) {
					DataCollector.getInstance().sendTelementry("btn", "quit tutorial");
					exitTutorial();
				} else {
					DataCollector.getInstance().sendTelementry("btn", "quit game");
					sendExitTelemetry("Quit");
					cleanUp();
					tossBossGame.disposeAssetManager();
					if (showFeedbackOnExit) {
						tossBossGame.setScreen(new FeedbackScreen(tossBossGame, new MenuScreen(tossBossGame)));
					} else if (tossBossGame.isFreeVersion()) {
						Hmu.telemetry.setScreen("Interstitial Ad");
						Hmu.adManager.showFullScreenAd(new FullScreenAdListener() {
							@Override
							public void onAdClosed() {
								tossBossGame.setScreen(new FreeMenuScreen(tossBossGame));
							}
						});
						showingAd = true;
						return;
					} else {
						tossBossGame.setScreen(new LevelScreen(tossBossGame));
					}
					tossBossGame = null;
					exitScreen = true;
				}
			}
		};
		pauseStage.addActor(quitButton);
		
		// buttonSpacing turns layoutGap inches into world units: inches times pixels per inch
		// gives pixels, times world height over window height gives units. For example 0.1 inch at
		// 320 ppi is 32 pixels, and on a 1152-pixel-high window the factor 576 / 1152 = 0.5 gives
		// 16 units.
		float viewHeight = Gdx.graphics.getHeight();
		float pixelToUnitsFactor = viewport.getWorldHeight() / viewHeight;
		float buttonSpacing = TossYourBossGame.layoutGap * Gdx.graphics.getPpiY() * pixelToUnitsFactor;
		
		// Works down from the top: each button's y is the previous one's y minus the spacing and
		// its own height.
		float top = 288 + (continueButton.getHeight() + retryButton.getHeight() + buttonSpacing + quitButton.getHeight()) / 2f;
		continueButton.setPosition(512 - pauseButton.getWidth()/2f, top - continueButton.getHeight());
		top = continueButton.getY();
		top = top - buttonSpacing - retryButton.getHeight();
		retryButton.setPosition(512 - pauseButton.getWidth()/2f, top);
		top = top - buttonSpacing - quitButton.getHeight();
		quitButton.setPosition(512 - pauseButton.getWidth()/2f, top);

		NavigationScreen.createViolenceControls(pauseStage, buttonSpacing, tossBossGame, skin, buttonSpacing);
	}


	public TouchButtonNoFade getQuitTutorialButton() {
		return quitTutorialButton;
	}

	/**
	 * The tutorial gets a quit-tutorial button in the top right where normal play has the pause
	 * button. The yes, no and ok buttons and the rating box start hidden until a survey or
	 * instruction message shows them. The movement and toss buttons sit in the bottom corners at
	 * half alpha.
	 */
	private void createControls() {
        float controlButtonSize = TossYourBossGame.buttonSize;

		if (tutorialMode) {
			quitTutorialButton = new TouchButtonNoFade(controlAtlas.createSprite("quit"), controlButtonSize, viewport, true) {
				@Override
				public void handleTouchDown() {
					DataCollector.getInstance().sendTelementry("btn", "quit tutorial");
					exitTutorial();
				}
			};
			quitTutorialButton.setAlpha(1f);
			quitTutorialButton.setPosition(1024 - quitTutorialButton.getWidth() - 20, 576 - quitTutorialButton.getHeight() - 30);
			stage.addActor(quitTutorialButton);
		} else {
			pauseButton = new TouchButtonNoFade(controlAtlas.createSprite("pause"), controlButtonSize, viewport, true) {
				@Override
				public void handleTouchDown() {
					DataCollector.getInstance().sendTelementry("btn", "pause game");
					pauseGame();
				}
			};
			pauseButton.setPosition(1024 - pauseButton.getWidth() - 10, 576 - pauseButton.getHeight() - 10);
			stage.addActor(pauseButton);
		}

		// handleTouchUp is emptied on the survey buttons so only the press acts.
		yesButton = new TouchButtonNoFade(controlAtlas.createSprite("yes"), controlButtonSize, viewport, true) {
			@Override
			public void handleTouchDown() {
				handleYesHit();
			}
			@Override
			public void handleTouchUp() { }
		};
		yesButton.setVisible(false);
		stage.addActor(yesButton);

		noButton = new TouchButtonNoFade(controlAtlas.createSprite("no"), controlButtonSize, viewport, true) {
			@Override
			public void handleTouchDown() {
				handleNoHit();
			}
			@Override
			public void handleTouchUp() { }
		};
		noButton.setVisible(false);
		stage.addActor(noButton);

		// Rating choices 1 to 5; handleOkHit sends the selected value as the survey answer.
		ratingCombo = new SelectBox<Integer>(skin);
		ratingCombo.setItems(1,2,3,4,5);
		ratingCombo.setVisible(false);
		stage.addActor(ratingCombo);

		okButton = new TouchButtonNoFade(controlAtlas.createSprite("ok"), controlButtonSize, viewport, true) {
			@Override
			public void handleTouchDown() {
				handleOkHit();
			}
			@Override
			public void handleTouchUp() { }
		};
		okButton.setVisible(false);
		stage.addActor(okButton);

		// Player Controls
		controlButtonSize = TossYourBossGame.controlButtonSize;
		Application.ApplicationType applicationType = Gdx.app.getType();

        	// Pressing sets the employee's movement flag and releasing clears it, so holding a
        	// button keeps the employee moving.
        	leftButton = new TouchButtonNoFade(controlAtlas.createSprite("left"), controlButtonSize, viewport, true) {
				@Override
				public void handleTouchDown() {
					employee.setMovingLeft(true);
				}

				@Override
				public void handleTouchUp() {
					employee.setMovingLeft(false);
				}
			};
			leftButton.setAlpha(HALF);
			leftButton.setPosition(10, 10);
			stage.addActor(leftButton);

			rightButton = new TouchButtonNoFade(controlAtlas.createSprite("right"), controlButtonSize, viewport, true) {
				@Override
				public void handleTouchDown() {
					employee.setMovingRight(true);
				}

				@Override
				public void handleTouchUp() {
					employee.setMovingRight(false);
				}
			};
			rightButton.setPosition(leftButton.getX() + leftButton.getWidth() + 10 + 12, 10);
			stage.addActor(rightButton);
			rightButton.setAlpha(HALF);

			// With a jetpack the button drives thrust and jumping is forced off, so the two never
			// act together.
			jumpButton = new TouchButtonNoFade(controlAtlas.createSprite("jump"), controlButtonSize, viewport, true) {
				@Override
				public void handleTouchDown() {
					if (useJetpack) {
						employee.setJetpackThrust(true);
						employee.setJumping(false);
					} else {
						employee.setJumping(true);
					}
				}

				@Override
				public void handleTouchUp() {
					if (useJetpack) {
						employee.setJetpackThrust(false);
						employee.setJumping(false);
					} else {
						employee.setJumping(false);
					}
				}
			};
			jumpButton.setPosition(1024 - jumpButton.getWidth() - 10, 10);
			stage.addActor(jumpButton);
			jumpButton.setAlpha(HALF);

			// A press does nothing without a held boss or while keyed tossing is disabled. With
			// the projectile launcher the press only marks launcherTouchDown, and the shot fires
			// on release.
			tossButton = new TouchButtonNoFade(controlAtlas.createSprite("toss"), controlButtonSize, viewport, true) {
				@Override
				public void handleTouchDown() {
					if (employee.getBoss() == null || !keyTossEnabled) {
						return;
					}
					if (!useProjectileLauncher) {
						tossTouchDown();
					} else {
						launcherTouchDown = true;
					}
				}

				@Override
				public void handleTouchUp() {
                    // Three release cases: launcher active fires with no target; a press that
                    // began in launcher mode but ends after launcher mode stopped only clears the
                    // flag; otherwise the keyed toss is finished.
                    if (useProjectileLauncher) {
                        launcherTouchDown = false;
                        launchProjectile(null);
                    } else if (launcherTouchDown) {
                        launcherTouchDown = false;
                    } else {
						// keyToss is read before tossTouchUp clears it, so tossed tells whether
						// this release ended a keyed toss in progress.
						boolean tossed = keyToss;
						tossTouchUp();
						// Only a release that tossed uses up a boss. The tutorial never uses up bosses.
						if (tossed && numBosses > 0) {
							if (!tutorialMode) numBosses--;
							bossesLabel.setText("Bosses: " + numBosses);
						}
					}
				}
			};
			tossButton.setPosition(jumpButton.getX() - 22 - tossButton.getWidth(), 10);
			stage.addActor(tossButton);
			tossButton.setAlpha(HALF);
	}

	/**
	 * Answers the rating survey with the chosen number, or closes an instruction message. For the
	 * message, the time it was shown is added to the deadline, so 8 seconds of reading moves the
	 * deadline 8000 ms later.
	 */
	protected void handleOkHit() {
		if (showingSurvey) {
			DataCollector.getInstance().sendSurveyResponse(surveyTag, Integer.toString(ratingCombo.getSelected()));
			hideSurvey();
		}
		if (showingInstructionMessage) {
			deadline += System.currentTimeMillis() - messageShowStartTime;
			messageLabel.setVisible(false);
			showingInstructionMessage = false;
			okButton.setVisible(false);
		}
	}

	protected void handleNoHit() {
		DataCollector.getInstance().sendSurveyResponse(surveyTag, "no");
		hideSurvey();
	}

	protected void handleYesHit() {
		DataCollector.getInstance().sendSurveyResponse(surveyTag, "yes");
		hideSurvey();
	}

	/**
	 * Sorted by x so update() can walk the items with lastTrainingIndex as the employee moves
	 * right, showing each message once.
	 */
	private void populateTrainingItems() {
		MapLayer layer = tiledMap.getLayers().get("Training");
		if (layer == null) return;

		MapObjects objects = layer.getObjects();
		for (MapObject object : objects) {
			if (!(object instanceof RectangleMapObject)) {
				continue;
			}
			RectangleMapObject rmo = (RectangleMapObject) object;
			trainingItems.add(rmo);
		}
		trainingItems.sort(new Comparator<RectangleMapObject>() {
			@Override
			public int compare(RectangleMapObject o1, RectangleMapObject o2) {
				float x1 = o1.getRectangle().x;
				float x2 = o2.getRectangle().x;

				return Float.compare(x1, x2);
			}
		});
	}

	/**
	 * Without a Tutorial layer the level runs in normal mode and the game is told no tutorial is
	 * showing. Each object must be a rectangle with a type and a lessonNumber, since the number is
	 * unboxed into an int; a repeated lesson number keeps the last object read.
	 */
	private void populateTutorialItems() {
		MapLayer layer = tiledMap.getLayers().get("Tutorial");
		if (layer == null) {
			tutorialMode = false;
			tossBossGame.setShowingTutorial(false);
			return;
		}

		lessonRanges = new HashMap<Integer, RectangleMapObject>();
		lessonTests = new HashMap<Integer, RectangleMapObject>();

		tutorialMode = true;
		
		MapObjects objects = layer.getObjects();
		for (MapObject object : objects) {
			RectangleMapObject rmo = (RectangleMapObject) object;
			MapProperties mp = object.getProperties();
			String type = mp.get("type", null, String.class);
			int lessonNumber = mp.get("lessonNumber", Integer.class);
			if (type.equals("LessonRange")) {
				lessonRanges.put(lessonNumber, rmo);
			} 
			if (type.equals("LessonTest")) {
				lessonTests.put(lessonNumber, rmo);
			}			
		}
	}
	
	/**
	 * Objects are matched by name, so each must have one. gemPotentialValue totals every gem's
	 * value so update() can tell when all of it has been collected and award the bonus.
	 */
	private void populateCollectables() {
		MapLayer layer = tiledMap.getLayers().get("Collectables");
		if (layer == null) return;

		gemPotentialValue = 0;
		MapObjects objects = layer.getObjects();
		for (MapObject object : objects) {
			if (object.getName().equals("EnergyPowerUp")) {
				RectangleMapObject rmo = (RectangleMapObject) object;
				EnergyPowerUp epu = new EnergyPowerUp(world, rmo, this);
				disposables.add(epu);
				energyPowerUps.add(epu);
			}
			if (object.getName().equals("Health")) {
				RectangleMapObject rmo = (RectangleMapObject) object;
				HealthPack hp = new HealthPack(world, rmo);
				disposables.add(hp);
				healthPacks.add(hp);
			}
			if (object.getName().equals("Gem")) {
				RectangleMapObject rmo = (RectangleMapObject) object;
				Gem gem = new Gem(world, rmo, this);
				disposables.add(gem);
				// Summed before any pickup; pickedUpGem adds to gemValue, which is compared with
				// this total.
				gemPotentialValue += gem.getValue();
				gems.add(gem);
			}
			if (object.getName().equals("launcher")) {
				RectangleMapObject rmo = (RectangleMapObject) object;
				Launcher l = new Launcher(world, rmo, this, projectileAtlas);
				launchers.add(l);
			}
			if (object.getName().equals("jetpack")) {
				RectangleMapObject rmo = (RectangleMapObject) object;
				Jetpack j = new Jetpack(world, rmo, this, racksAtlas, bossAtlas);
				jetpacks.add(j);
			}
			if (object.getName().equals("ammo")) {
				RectangleMapObject rmo = (RectangleMapObject) object;
				Ammo ammo = new Ammo(world, rmo, this, projectileAtlas);
				ammos.add(ammo);
			}
		}
	}

	/**
	 * Reads the NPCs layer in two passes. The first builds characters and sorts objects by their
	 * type property, which every object needs. The second resolves references by name, so
	 * referencing objects may appear anywhere in the layer.
	 */
	private void populateNPCs() {
		MapLayer layer = tiledMap.getLayers().get("NPCs");
		if (layer == null) return;

		Map<String, Array<MapObject>> npcPairObjects = new HashMap<String, Array<MapObject>>(); 
		Map<String, BigBossNonPlayerCharacter> bigBosses = new HashMap<String, BigBossNonPlayerCharacter>();
		Array<MapObject> assSuckers = new Array<MapObject>();
		Array<MapObject> bigTurrets = new Array<MapObject>();
		Array<MapObject> forwardLimits = new Array<MapObject>();
		Array<MapObject> physics = new Array<MapObject>();
		Array<MapObject> fly = new Array<MapObject>();
		Map<String, FlyingNonPlayerCharacter> flyingNPCs = new HashMap<String, FlyingNonPlayerCharacter>();

		MapObjects objects = layer.getObjects();
		for (MapObject object : objects) {
			String name = object.getName();
			String type = object.getProperties().get("type", null, String.class);
			// NPC objects that share a name are collected as a pair, and the two map objects of a
			// pair together define one NonPlayerCharacter.
			if (type.equals("NPC")) {
				Array<MapObject> pair = npcPairObjects.get(name);
				if (pair == null) {
					pair = new Array<MapObject>();
					npcPairObjects.put(name, pair);
				}
				pair.add(object);
			}
			if (type.equals("NPCFlying")) {
				FlyingNonPlayerCharacter npc = new FlyingNonPlayerCharacter(projectileAtlas, world, (RectangleMapObject) object, bossAtlas, this);
				disposables.add(npc);
				flyingNpcs.add(npc);
				flyingNPCs.put(name, npc);
			}
			if (type.equals("NPCBig")) {
				BigBossNonPlayerCharacter npc = new BigBossNonPlayerCharacter(world, bigBossAtlas, (RectangleMapObject) object, bigBosses, this);
				bigBossNpcs.add(npc);
				bigBosses.put(name, npc);
			}
			if (type.equals("NPCAssSucker")) {
				assSuckers.add(object);
			}
			if (type.equals("NPCBigTurret")) {
				bigTurrets.add(object);
			}
			if (type.equals("NPCForwardLimit")) {
				forwardLimits.add(object);
			}
			if (type.equals("NPCBigPhysics")) {
				physics.add(object);
			}
			if (type.equals("NPCFlyLaunch")) {
				fly.add(object);
			}
		}
		// Physics and forward-limit objects must name an NPCBig object in bossName; a missing or
		// unknown name throws and the level does not load.
		for (MapObject object : physics) {
			String bossName = object.getProperties().get("bossName", null, String.class);
			if (bossName == null) throw new RuntimeException("Boss name needs to be set");
			if (!bigBosses.containsKey(bossName)) {
				throw new RuntimeException("Boss " + bossName + " not found");
			}
			BigBossNonPlayerCharacter npc = bigBosses.get(bossName);
			npc.setBossPhysics((RectangleMapObject) object);
		}
		// Launch areas attach to the NPCFlying object named in launcherName, with the same throw
		// on a missing or unknown name.
		for (MapObject object : fly) {
			String launcherName = object.getProperties().get("launcherName", null, String.class);
			if (launcherName == null) throw new RuntimeException("launcherName needs to be set");
			if (!flyingNPCs.containsKey(launcherName)) {
				throw new RuntimeException("Launcher " + launcherName + " not found");
			}
			FlyingNonPlayerCharacter npc = flyingNPCs.get(launcherName);
			npc.setProjectileRectangle((RectangleMapObject) object);
		}
		for (MapObject object : assSuckers) {
			new NPCAssSucker(world, bigBossAtlas, object, bigBosses, this);
		}
		for (MapObject object : bigTurrets) {
			disposables.add(new NPCBigTurret(world, bigBossAtlas, (RectangleMapObject) object, bigBosses, this));
		}
		for (MapObject object : forwardLimits) {
			String bossName = object.getProperties().get("bossName", null, String.class);
			if (bossName == null) throw new RuntimeException("Boss name needs to be set");
			if (!bigBosses.containsKey(bossName)) {
				throw new RuntimeException("Boss " + bossName + " not found");
			}
			BigBossNonPlayerCharacter npc = bigBosses.get(bossName);
			npc.setForwardLimit((RectangleMapObject) object);
		}			
		   
		// A group of any size but two is reported on standard error and skipped, so a lone NPC
		// object creates no character.
		for (Array<MapObject> npcPairs : npcPairObjects.values()) {
			if (npcPairs.size != 2) {
				System.err.println("Number of objects must be 2: " + npcPairs.size);
				continue;
			}
			MapObject object = npcPairs.get(0);
			String type = object.getProperties().get("type", null, String.class);
			if (type != null) {
				NonPlayerCharacter npc = new NonPlayerCharacter(this, world, npcPairs.get(0), npcPairs.get(1));
				disposables.add(npc);
				npcs.add(npc);
			} else {
				System.err.println("Type not defined for " + object.getClass().getName() + " name: " + object.getName());
				NonPlayerCharacter npc = new NonPlayerCharacter(this, world, npcPairs.get(0), npcPairs.get(1));
				npcs.add(npc);
			}
		}
	}
	
	/**
	 * The Checkpoints layer must exist, and every object in it must be a named rectangle. Start,
	 * Finish and Zoombase are kept apart; update() reads Finish each frame to detect completion.
	 * The rest are sorted by x so the respawn search can stop at the first one past the employee.
	 */
	private void populateCheckpoints() {
		MapLayer layer = tiledMap.getLayers().get("Checkpoints");
		MapObjects objects = layer.getObjects();
		for (MapObject object : objects) {
			RectangleMapObject rmo = (RectangleMapObject) object;
			if (rmo.getName().equals("Start")) {
				startCheckpoint = rmo;
			} else if (rmo.getName().equals("Finish")) {
				finishCheckpoint = rmo;
			} else if (rmo.getName().equals("Zoombase")) {
				zoomBase = rmo;
			} else {
				checkpoints.add(rmo);
			}
		}
		checkpoints.sort(new Comparator<RectangleMapObject>() {
			@Override
			public int compare(RectangleMapObject o1, RectangleMapObject o2) {
				float x1 = o1.getRectangle().x;
				float x2 = o2.getRectangle().x;
				
				return Float.compare(x1, x2);
			}
		});
	}
	
	/**
	 * Milestones are sorted by x, and idxLastMilestone starts at 0, so the leftmost milestone
	 * counts as already reached. A Start milestone with timeToNext must exist. Its timeToNext of
	 * 120, for example, gives projectLength 120000 ms, a deadline two minutes from now and
	 * lastTimeleft 120.
	 */
	private void populateMilestones() {
		MapLayer layer = tiledMap.getLayers().get("Milestones");
		if (layer == null) return;		
		MapObjects objects = layer.getObjects();
		for (MapObject object : objects) {
			RectangleMapObject rmo = (RectangleMapObject) object;
			if (rmo.getName().equals("Start")) {
				startMilestone = rmo;
			}
			milestones.add(rmo);
		}
		milestones.sort(new Comparator<RectangleMapObject>() {
			@Override
			public int compare(RectangleMapObject o1, RectangleMapObject o2) {
				float x1 = o1.getRectangle().x;
				float x2 = o2.getRectangle().x;
				
				return Float.compare(x1, x2);
			}
		});
		projectLength = startMilestone.getProperties().get("timeToNext", Integer.class) * 1000;
		deadline = System.currentTimeMillis() + projectLength;
		// numBosses falls back to 10 when the start milestone has no numBosses property.
		numBosses = startMilestone.getProperties().get("numBosses", 10, Integer.class);
		lastTimeleft = projectLength / 1000;
	}
	
	/**
	 * Adds one BackgroundLayer per image layer, in map order. Parallax is read from a property
	 * spelled parallex and defaults to 0; repeat defaults to false.
	 */
	private void populateBackgrounds() {
		Array<TiledMapImageLayer> layers = tiledMap.getLayers().getByType(TiledMapImageLayer.class);
		for (int idx = 0; idx < layers.size; idx++) {
			TiledMapImageLayer tmi = layers.get(idx);
			TextureRegion textureRegion = tmi.getTextureRegion();
			float parallax = 0;
			if (tmi.getProperties().containsKey("parallex")) {
				parallax = tmi.getProperties().get("parallex", Float.class);
			}
			boolean repeat = false;
			if (tmi.getProperties().containsKey("repeat")) {
				repeat = tmi.getProperties().get("repeat", Boolean.class);
			}
			int repeatCount = 1;
			// Tiles needed to span the map plus one spare. A 300-tile map is 9600 pixels; with a
			// 1024-pixel image, ceil(9600 / 1024) = 10, so repeatCount is 11.
			if (repeat) {
				float fullMapWidth = tiledMap.getProperties().get("width", Integer.class) * PIXELS_PER_TILE;
				float regionWidth = textureRegion.getRegionWidth();
				int roundDown = (int) fullMapWidth;
				float repeatCountFloat = (float) Math.ceil(roundDown/ regionWidth);
				repeatCount = (int) repeatCountFloat;
				repeatCount += 1;
			}
			int height = tiledMap.getProperties().get("height", Integer.class);
			int mapHeight = (int) (height * PIXELS_PER_TILE);
			float layerOffsetX = tmi.getRenderOffsetX();
			// Turns Tiled's top-down offset into a bottom-up y. On a 17-tile map, 544 pixels high,
			// an image 544 pixels tall at offset 0 gets y 0.
			float layerOffsetY = mapHeight - (tmi.getRenderOffsetY() + textureRegion.getRegionHeight());
					
			BackgroundLayer backgroundLayer = new BackgroundLayer(textureRegion, parallax, layerOffsetX, layerOffsetY, repeatCount);
			backgroundLayers.add(backgroundLayer);
		}
	}
	
	/**
	 * Each start sensor links to the first startable geometry whose name matches its start group
	 * name, or to none. The list is filled by populateRacks and populateMovingGeometry, so this
	 * must run after both.
	 */
	private void populateStartSensors() {
		MapLayer layer = tiledMap.getLayers().get("Start_Sensors");
		if (layer == null) return;

		for (MapObject object : layer.getObjects()) {
			RectangleMapObject rmo = (RectangleMapObject) object;
			StartSensor ss = new StartSensor(rmo, bossAtlas, world, this);
			startSensors.add(ss);
			disposables.add(ss);
            for (int idx = 0; idx < startableMovingGeometries.size; idx++) {
            	if (startableMovingGeometries.get(idx).getName().equals(ss.getStartGroupName())) {
            		ss.setStartGroup(startableMovingGeometries.get(idx));
            		break;
            	}
            }
		}
	}
	
    /**
     * Objects link by name to an abyss animation: "ground" makes a DangerGround, and names ending
     * in Float, Pass or Death attach to the animation named by the rest of the name. Any other
     * name creates an animation, so animations are all built before the attachments are resolved.
     */
    private void populateStationaryHazards() {
    	MapLayer layer = tiledMap.getLayers().get("StationaryHazards");
		if (layer == null) return;
		
		Array<MapObject> abyssFloat = new Array<MapObject>();
		Array<RectangleMapObject> abyssPass = new Array<RectangleMapObject>();
		Array<RectangleMapObject> abyssDeath = new Array<RectangleMapObject>();
		Map<String, AbyssAnimation> abyssesByName = new HashMap<String, AbyssAnimation>(); 
		
		for (MapObject object : layer.getObjects()) {
			RectangleMapObject rmo = (RectangleMapObject) object;
			if (rmo.getName().equals("ground")) {
				DangerGround dg = new DangerGround(world, rmo);
				dangerGrounds.add(dg);				
				continue;
			}
			// String.replace below removes every occurrence of the suffix, not only the last one.
			if (rmo.getName().endsWith("Float")) {
				abyssFloat.add(object);
				continue;
			}
			if (rmo.getName().endsWith("Pass")) {
				abyssPass.add(rmo);
				continue;
			}
			if (rmo.getName().endsWith("Death")) {
				abyssDeath.add(rmo);
				continue;
			}
			AbyssAnimation aa = new AbyssAnimation(rmo, world);
			abyssAnimations.add(aa);
			disposables.add(aa);
			abyssesByName.put(object.getName(), aa);
		}
		for (MapObject object : abyssFloat) {
			String name = object.getName();
			name = name.replace("Float", "");
			if (abyssesByName.containsKey(name)) {
				abyssesByName.get(name).setAbyssFloat((RectangleMapObject) object);
			}
		}
		for (RectangleMapObject object : abyssPass) {
			String name = object.getName();
			name = name.replace("Pass", "");
			if (abyssesByName.containsKey(name)) {
				abyssesByName.get(name).setPassRect(object);
			}
		}
		// Names ending in HighPass also end in Pass, so they sit in abyssPass. Stripping only Pass
		// in the loop above leaves a name ending in High; stripping HighPass here finds the base
		// animation.
		for (RectangleMapObject object : abyssPass) {
			String name = object.getName();
			name = name.replace("HighPass", "");
			if (abyssesByName.containsKey(name)) {
				abyssesByName.get(name).setHighPass(object);
			}
		}
		for (RectangleMapObject object : abyssDeath) {
			String name = object.getName();
			name = name.replace("Death", "");
			if (abyssesByName.containsKey(name)) {
				abyssesByName.get(name).setDeathRect(object);
			}
		}
    }

	/**
	 * Three passes over the Racks layer: spike racks, then boss hangers, then HangerPositions
	 * objects, which need the hangers already built. Every object needs a name and a type
	 * property, and a HangerPositions object naming an unknown hanger throws.
	 */
	private void populateRacks() {
		MapLayer layer = tiledMap.getLayers().get("Racks");
		if (layer == null) return;
		
		for (MapObject object : layer.getObjects()) {
			if (object.getName().startsWith("spikerack")) {
				RectangleMapObject rmo = (RectangleMapObject) object;
				SpikeRack sr = new SpikeRack(rmo, world, racksAtlas);
				spikeRacks.add(sr);
			}
		}
		Map<String, BossHanger> hangers = new HashMap<String, BossHanger>();
		for (MapObject object : layer.getObjects()) {
			if (object.getName().startsWith("bosshanger")) {
				RectangleMapObject rmo = (RectangleMapObject) object;
				BossHanger bh = new BossHanger(rmo, world, racksAtlas, this, this);
				bossHangers.add(bh);
				hangers.put(bh.getName(), bh);
				startableMovingGeometries.add(bh);
			}
		}
		
		for (MapObject object : layer.getObjects()) {
			MapProperties mp = object.getProperties();
			String type = mp.get("type", null, String.class);
			if (type.equals("HangerPositions")) {
				String hangerName = mp.get("hangerName", "", String.class);
				if (!hangers.containsKey(hangerName)) {
					throw new RuntimeException("Incorrect hanger name");
				}
				BossHanger bh = hangers.get(hangerName);
				bh.setStartLocation((RectangleMapObject) object);
			}
		}
	}
	
	/**
	 * Every object in the Platforms layer must be a rectangle; each becomes a one-way Platform
	 * that the contact filter lets the employee stand on.
	 */
	private void populatePlatforms() {
		MapLayer layer = tiledMap.getLayers().get("Platforms");
		if (layer == null) return;
		
		for (MapObject object : layer.getObjects()) {
			Platform platform = new Platform((RectangleMapObject) object, world);
			platforms.add(platform);
		}
	}
	
	/**
	 * Rope anchors and platforms are built first so the groups built afterwards get complete
	 * lists. Rope groups, platform groups, boss hangers and sensor-started teeter totters go into
	 * startableMovingGeometries for the start sensors linked last.
	 */
	private void populateMovingGeometry() {
		Array<MapObject> anchors = new Array<MapObject>();

		MapLayer layer = tiledMap.getLayers().get("Moving_Geometry");
		if (layer == null) return;

		for (MapObject object : layer.getObjects()) {
			if (object.getName().equals("ropeAnchor")) {
				anchors.add(object);
			}
			if (object.getName().equals("horiz_platform")) {
				HorizontalPlatform hp = new HorizontalPlatform(object, tiledMap, world);
				horizontalPlatforms.add(hp);
			}
			if (object.getName().equals("vert_platform")) {
				VerticalPlatform vp = new VerticalPlatform(object, tiledMap, world);
				verticalPlatforms.add(vp);
			}
			if (object.getName().equals("vert_platform")) {
			}		
		}
		// Every rope object goes to every RopeGroup together with all anchors.
		Array<MapObject> ropes = new Array<MapObject>();		
		for (MapObject object : layer.getObjects()) {
			if (object.getName().equals("rope")) {
				ropes.add(object);
			}
		}
		
		for (MapObject object : layer.getObjects()) {
			if (object.getName().startsWith("ropeGroup")) {
				RopeGroup rg = new RopeGroup(bossAtlas, anchors, ropes, object, world);
				ropeGroups.add(rg);
				startableMovingGeometries.add(rg);
			}
		}

		for (MapObject object : layer.getObjects()) {
			if (object.getName().startsWith("horizPlatformGroup")) {
				RectangleMapObject rmo = (RectangleMapObject) object;
				HorizontalPlatformGroup hpg = new HorizontalPlatformGroup(rmo, horizontalPlatforms);
				horizontalPlatformGroups.add(hpg);
				startableMovingGeometries.add(hpg);
			}
		}

		for (MapObject object : layer.getObjects()) {
			if (object.getName().startsWith("vertPlatformGroup")) {
				RectangleMapObject rmo = (RectangleMapObject) object;
				VerticalPlatformGroup vpg = new VerticalPlatformGroup(rmo, verticalPlatforms);
				verticalPlatformGroups.add(vpg);
				startableMovingGeometries.add(vpg);
			}
		}

		for (MapObject object : layer.getObjects()) {
			if (object.getName().startsWith("windmill")) {
				RectangleMapObject rmo = (RectangleMapObject) object;
				Windmill windmill = new Windmill(rmo, world, racksAtlas, this);				
				windmills.add(windmill);
			}
		}

		// Every teeter totter is updated, drawn and disposed; only those started by a sensor join
		// the startable list.
		for (MapObject object : layer.getObjects()) {
			if (object.getName().startsWith("teetertotter")) {
				RectangleMapObject rmo = (RectangleMapObject) object;
				TeeterTotter tt = new TeeterTotter(rmo, world, racksAtlas, tiledMap);
				if (tt.isSensorStart()) {
					startableMovingGeometries.add(tt);
				}
				teeterTotters.add(tt);
				disposables.add(tt);
			}
		}

		
		// Must stay last: start sensors look up their groups in startableMovingGeometries, which
		// the loops above and populateRacks fill.
		populateStartSensors();
	}

	/**
	 * Builds a Box2D box from a map rectangle, in meters. Half-extents are half the size divided
	 * by 64, so a 128 by 64 pixel rectangle gives half-extents 1 and 0.5, a 2 by 1 meter box
	 * centred on the body origin.
	 */
	private static PolygonShape getRectangle(RectangleMapObject object) {
		Rectangle rectangle = object.getRectangle();
		
	    PolygonShape polygon = new PolygonShape();
	    Vector2 size = new Vector2(rectangle.width * HALF, rectangle.height * HALF);
	     
	    polygon.setAsBox(size.x / UNITS_PER_METER, size.y / UNITS_PER_METER , new Vector2(0, 0), 0.0f);
	    return polygon;
	}

	/**
	 * Builds the level in dependency order: cameras and viewports, map, sounds and atlases, the
	 * world, then map objects, input, stages and physics callbacks. The order of the populate
	 * calls matters, as noted on the later calls.
	 */
	@Override
    public void show() {
		// Resumes training messages from the index saved for this level, so ones already shown are
		// not repeated.
		lastTrainingIndex = tossBossGame.getLastTrainingIndexForCurrentLevel();

		DataCollector.getInstance().sendTelementry("appstate", "show game");
		DataCollector.getInstance().sendTelementry("level", tossBossGame.getCurrentLevelName());
		
		batch = new SpriteBatch();
    	camera = new OrthographicCamera();
    	camera.zoom = zoom;
    	
    	tileMapCamera = new OrthographicCamera();
    	// This camera is y-down.
    	tileMapCamera.setToOrtho(true);
    	tileMapCamera.zoom = zoom;

    	paraCamera = new ParallaxCamera(1024, 576);
    	    	
		// The main 1024 by 576 world view. Its camera places sprites and the tile map and
		// unprojects touches into world coordinates.
		viewport = new FitViewport(1024, 576, camera);
		viewport.apply(true);

		stageCamera = new OrthographicCamera();
		stageViewport = new FitViewport(1024, 576, stageCamera);
		stageViewport.apply(true);

		screenCamera = new OrthographicCamera(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		screenViewport = new ScreenViewport(screenCamera);
		screenViewport.setScreenBounds(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		screenViewport.update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);
		screenViewport.apply(true);
		
		shapeRenderer = new ShapeRenderer();
		
    	font = new BitmapFont(Gdx.files.internal("arial-15.fnt"), false);
    	font.getData().setScale(2);
    	
    	// A custom head texture is flipped vertically once here; getCustomBossSprite wraps the
    	// flipped region in new sprites.
    	if (tossBossGame.getCustomHeadTexture() != null) {
    		finalTextureRegion = new TextureRegion(tossBossGame.getCustomHeadTexture());
    		finalTextureRegion.flip(false, true);
    	}
    	    	
    	tiledMap = tossBossGame.getAssetManager().get(tossBossGame.getCurrentLevelMapName());
    	
    	throw1Sound = tossBossGame.getAssetManager().get("sound/throw8.wav");
    	launchSound = tossBossGame.getAssetManager().get("sound/launch.wav");
    	gemSound = tossBossGame.getAssetManager().get("sound/gem.wav");
    	cheerSound = tossBossGame.getAssetManager().get("sound/cheer.wav");
    	deathSound = tossBossGame.getAssetManager().get("sound/death.wav");
    	powerupSound = tossBossGame.getAssetManager().get("sound/powerup.wav");
    	disposables.add(throw1Sound);
    	disposables.add(gemSound);
    	disposables.add(cheerSound);
    	disposables.add(deathSound);
    	disposables.add(powerupSound);

    	// Map size in tiles times tile size in pixels gives mapPixelWidth and mapPixelHeight.
    	MapProperties mp = tiledMap.getProperties();
    	mapWidth = mp.get("width", Integer.class);
    	mapHeight = mp.get("height", Integer.class);
    	tilePixelWidth = mp.get("tilewidth", Integer.class);
    	tilePixelHeight = mp.get("tileheight", Integer.class);
    	mapPixelWidth = mapWidth * tilePixelWidth;
    	mapPixelHeight = mapHeight * tilePixelHeight;
    	   	
    	orthogonalTiledMapRenderer = new OrthogonalTiledMapRenderer(tiledMap, batch);
    	orthogonalTiledMapRenderer.setView(camera);
    	
    	controlAtlas = new TextureAtlas(Gdx.files.internal("atlas/controls.atlas"));
    	explosionAtlas = new TextureAtlas(Gdx.files.internal("atlas/explosions.atlas"));
    	racksAtlas = new TextureAtlas(Gdx.files.internal("atlas/racks.atlas"));
		Array<Sprite> sprites = explosionAtlas.createSprites("explode");
		for (Sprite sprite : sprites) {
			sprite.setSize(100, 100);
			sprite.setOriginCenter();
		}
    	// 0.07 seconds per frame, played once; showExplosion starts new instances of it.
    	explosionAnimation = new Animation<Sprite>(0.07f, sprites, Animation.PlayMode.NORMAL); 
		
        // Layers named FirstGround are drawn before the sprites and layers named Ground after
        // them, so Ground tiles cover objects.
        IntArray layers = new IntArray();
        IntArray alternateLayers = new IntArray();
        for (int i = 0; i < tiledMap.getLayers().getCount(); i++) {
        	MapLayer mapLayer = tiledMap.getLayers().get(i);
        	if (mapLayer.getName().equals("Ground")) {
        		layers.add(i);
				groundLayerIndex = i;
        	}
			if (mapLayer.getName().equals("FirstGround")) {
				alternateLayers.add(i);
			}
        }
        secondLayerMapLayer = layers.toArray();
		firstLayerMapLayer = alternateLayers.toArray();

    	// Gravity of 15 meters per second squared downward, with sleeping bodies allowed.
    	world = new World(new Vector2(0, -15f), true);
		debugRenderer = new Box2DDebugRenderer();
		
		// Tutorial items come first because tutorialMode decides which controls, HUD items and
		// input are built later. Milestones set numBosses before the bosses label is created.
		populateTutorialItems(); 
		populateCheckpoints();
		populateMilestones();
		populateBackgrounds();
		populateTrainingItems();
		
		populateStationaryHazards();

		if (tossBossGame.isSelectedMaleEmployee()) {
			employeeAtlas = new TextureAtlas(Gdx.files.internal("atlas/emprun.atlas"));
		} else {
			employeeAtlas = new TextureAtlas(Gdx.files.internal("atlas/femrun.atlas"));
		}
		employeeLifeSprite = employeeAtlas.createSprite("stand1");
		employeeLifeSprite.setSize(employeeLifeSprite.getWidth() / 2, employeeLifeSprite.getHeight() / 2);
		projectileAtlas = new TextureAtlas(Gdx.files.internal("atlas/projectiles.atlas"));
		sprites = projectileAtlas.createSprites("computer");
		for (Sprite sprite : sprites) {
			sprite.setSize(32, 32);
			sprite.setOriginCenter();
		}
		projectileAnimation = new Animation<Sprite>(0.067f, sprites, Animation.PlayMode.LOOP); 

        employee = new Employee(employeeAtlas, world);
		// The employee spawns at the Start checkpoint, or at 64, 288 when there is none.
		if (startCheckpoint != null) {
			employee.setPosition(startCheckpoint.getRectangle().x, startCheckpoint.getRectangle().y);
		} else {
	        employee.setPosition(64f, 288f);
		}
        bossAtlas = new TextureAtlas(Gdx.files.internal("atlas/body1.atlas"));
		bigBossAtlas = new TextureAtlas(Gdx.files.internal("atlas/bigboss.atlas"));

		// No selection uses bosshead2, a name beginning with custom loads a PNG from local storage
		// with mipmaps, and any other name is an atlas region.
		String selectedBossHeadName = tossBossGame.getSelectedBossHeadName();
		if (selectedBossHeadName == null) {
			bossHeadSprite = bossAtlas.createSprite("bosshead2");
		} else if (selectedBossHeadName.startsWith("custom")) {
				bossHeadTexture = new Texture(Gdx.files.local("tossbossheads/" + selectedBossHeadName + ".png"), true);
				bossHeadTexture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.MipMapLinearLinear);
				bossHeadRegion = new TextureRegion(bossHeadTexture);
				bossHeadRegion.flip(false, true);
				bossHeadSprite = new Sprite(bossHeadRegion);
		} else {
			bossHeadSprite = bossAtlas.createSprite(selectedBossHeadName);
		}
		// Started now so the first boss attaches after the timer's delay once update() runs.
		addBossTimer.start();
		populateNPCs();
		populateCollectables();

		// The Physics_Buildings layer must exist. Each building is found by an object named with
		// the suffix Overall, and the set keeps one building per base name.
		MapLayer mapLayer = tiledMap.getLayers().get("Physics_Buildings");
		MapObjects objects = mapLayer.getObjects();
		if (objects != null) {
			Set<String> buildingNames = new HashSet<String>();
			for (MapObject object : objects) {
				String name = object.getName();
				if (!name.endsWith("Overall")) continue;
				buildingNames.add(name.replace("Overall", ""));
			}
			for (String buildingName : buildingNames) {
				Building b = new Building(this, buildingName, tiledMap, world);
				buildings.add(b);
				disposables.add(b);
			}
		}
		TilesObjectBodyBuilder.buildFloorBodies(tiledMap, world);
		
		// Racks must come before moving geometry, because boss hangers join the startable list
		// that populateMovingGeometry's start sensors search.
		populateRacks();
		populateMovingGeometry();
		populatePlatforms();
		
		// Same view in meters, used only by the debug renderer.
		box2dCam = new OrthographicCamera(UNIT_WIDTH, UNIT_HEIGHT);
		box2dCam.position.set(UNIT_WIDTH / 2, UNIT_HEIGHT / 2, 0);
		box2dCam.update();
		
		// Touch input for tossing: a press on the employee or boss starts a drag, dragging steers
		// the boss, and releasing tosses it. With the launcher, any touch fires toward the touched
		// point. The space key runs the keyed toss.
		touchInputProcessor = new InputAdapter() {
			private Vector2 unprojected = new Vector2();
			@Override
            public boolean touchDown(int screenX, int screenY, int pointer, int button) { 
				unprojected.x = screenX;
				unprojected.y = screenY;
				// Screen pixels are converted to world coordinates before any hit test; the vector
				// is reused across events.
				unprojected = viewport.unproject(unprojected);			
				
				if (useProjectileLauncher) {
					launchProjectile(unprojected);
					return true;
				}
		        // A touch toss cannot start during a keyed toss, with no boss, after the boss was
		        // tossed, or while tossing is disabled.
		        if (keyToss) return false; 				
		        if (boss == null) return false; 				
		        if (boss != null && boss.isTossed()) return false;
		        if (!tossEnabled) return false; 
		        // Only a press on the employee or held boss begins the drag; other touches are
		        // returned unhandled.
		        if (employee.containsPlayerOrBoss(unprojected.x, unprojected.y)) {
		        	boss.touchDown(unprojected);
		        	stretchingToLaunch = true;
				    return true;
		        }
		        return false;
            }
            @Override
            public boolean touchUp(int screenX, int screenY, int pointer, int button) { 
		        // Ends a touch drag. A successful toss releases the boss, counts it and, outside
		        // the tutorial, uses one up, then restarts the timer for the next boss.
		        if (!tossEnabled) return false; 
				if (stretchingToLaunch) {
					stretchingToLaunch = false;
					unprojected.x = screenX;
					unprojected.y = screenY;
					unprojected = viewport.unproject(unprojected);
					// A toss counts, and uses up a boss, only when Boss.toss reports it tossed.
					boolean bossTossed = boss.toss(unprojected);
					if (bossTossed) {
						playSound(throw1Sound);
	                    numTossed++;
	            		tossedLabel.setText("Tossed: " + numTossed);
			       		employee.setBoss(null);
						if (numBosses > 0) {
							if (!tutorialMode) numBosses--;
							bossesLabel.setText("Bosses: " + numBosses);
							addBossTimer.start();
						}
					}
					return true; 
				} else {
					return false; 
				}
            }
            @Override
            public boolean touchDragged(int screenX, int screenY, int pointer) { 
		        if (!tossEnabled) return false; 
				if (stretchingToLaunch) {
					unprojected.x = screenX;
					unprojected.y = screenY;
					unprojected = viewport.unproject(unprojected);				
					boss.touchDrag(unprojected);
					return true; 
				} else {
					return super.touchDragged(screenX, screenY, pointer);
				}
            }
			@Override
			public boolean keyDown(int keycode) {
				// Space starts a keyed toss, or marks launcherTouchDown so the shot fires on
				// release.
				if (keycode == Input.Keys.SPACE) {
					if (!useProjectileLauncher) {
						tossTouchDown();
						return true;
					} else {
						launcherTouchDown = true;
						return true;
					}
				}
				return super.keyDown(keycode);
			}
			@Override
            public boolean keyUp(int keycode) { 
				// Space release mirrors the toss button's release. The listener hears the space
				// bar on the keyed-toss path whether or not a toss happened.
				if (keycode == Input.Keys.SPACE) {
					if (useProjectileLauncher) {
						launcherTouchDown = false;
						launchProjectile(null);
						return true;
					} else if (launcherTouchDown) {
						launcherTouchDown = false;
						return true;
					} else {
						boolean tossed = keyToss;
						tossTouchUp();
						if (listener != null) listener.spaceBarHit();
						if (tossed && numBosses > 0) {
							if (!tutorialMode) numBosses--;
							bossesLabel.setText("Bosses: " + numBosses);
						}
						return true;
					}
				}
				return super.keyUp(keycode);
            }
		};

		viewport.apply();
		
		// Stages need the skin, the atlases and numBosses loaded above; the gray-out screen adds
		// its label to the stage, so it comes after.
		createAndLayoutStages();
		createGrayOutScreen();
		
		// Decides which fixture pairs may collide. Platforms of all three kinds are one-way for
		// the employee: they collide only when touched from on top, and never collide with a boss.
		// Other pairs fall through to the category and group rule at the end.
		world.setContactFilter(new ContactFilter() {
			@Override
			public boolean shouldCollide(Fixture fixtureA, Fixture fixtureB) {
				Object userdataA = fixtureA.getUserData();
				Object userdataB = fixtureB.getUserData();
		        // Fixtures with no user data never collide with anything.
		        if (userdataA == null || userdataB == null) return false;
				// Each block tests one side of the pair, in both orders. A horizontal platform
				// blocks the employee only from above, and lets bosses pass through.
				if (!(userdataA instanceof Employee) && !(userdataA instanceof Boss)) {
		        } else {
		        	if (userdataB instanceof HorizontalPlatform) {
		        		HorizontalPlatform hp = (HorizontalPlatform) userdataB;
		        		if ((userdataA instanceof Employee)) {
		        			Employee employee = (Employee) userdataA;
		        			if (hp.isContactedOnTop(employee) ) {
		        				return true;
		        			}
		        		}
			        	return false;
		        	}
		        }
				if (!(userdataB instanceof Employee) && !(userdataB instanceof Boss)) {
		        } else {
		        	if (userdataA instanceof HorizontalPlatform) {
		        		HorizontalPlatform hp = (HorizontalPlatform) userdataA;
		        		if ((userdataB instanceof Employee)) {
		        			Employee employee = (Employee) userdataB;
		        			if (hp.isContactedOnTop(employee) ) {
		        				return true;
		        			}
		        		}
			        	return false;
		        	}
		        }
				if (!(userdataA instanceof Employee) && !(userdataA instanceof Boss)) {
		        } else {
		        	if (userdataB instanceof VerticalPlatform) {
		        		VerticalPlatform vp = (VerticalPlatform) userdataB;
		        		if ((userdataA instanceof Employee)) {
		        			Employee employee = (Employee) userdataA;
		        			if (vp.isContactedOnTop(employee) ) {
		        				return true;
		        			}
		        		}
			        	return false;
		        	}
		        }
				if (!(userdataB instanceof Employee) && !(userdataB instanceof Boss)) {
		        } else {
		        	if (userdataA instanceof VerticalPlatform) {
		        		VerticalPlatform vp = (VerticalPlatform) userdataA;
		        		if ((userdataB instanceof Employee)) {
		        			Employee employee = (Employee) userdataB;
		        			if (vp.isContactedOnTop(employee) ) {
		        				return true;
		        			}
		        		}
			        	return false;
		        	}
		        }
				// Plain Platform objects refuse bosses outright and carry the employee only from
				// above.
				if (!(userdataA instanceof Employee) && !(userdataA instanceof Boss)) {
		        } else {
		        	if (userdataB instanceof Platform) {
		        		if ((userdataA instanceof Boss)) return false;
		        		Platform pl = (Platform) userdataB;
		        		if ((userdataA instanceof Employee)) {
		        			Employee employee = (Employee) userdataA;
		        			if (pl.isContactedOnTop(employee) ) {
		        				return true;
		        			}
		        		}
			        	return false;
		        	}
		        }
				if (!(userdataB instanceof Employee) && !(userdataB instanceof Boss)) {
		        } else {
		        	if (userdataA instanceof Platform) {
		        		if ((userdataB instanceof Boss)) return false;
		        		Platform pl = (Platform) userdataA;
		        		if ((userdataB instanceof Employee)) {
		        			Employee employee = (Employee) userdataB;
		        			if (pl.isContactedOnTop(employee) ) {
		        				return true;
		        			}
		        		}
			        	return false;
		        	}
		        }

				// Employee and projectile pairs are also reported here, when Box2D first asks
				// whether the new pair may collide; beginContact reports them as well.
				if ((userdataA instanceof Employee) && userdataB instanceof Projectile) {
					((Employee)userdataA).collide((Projectile)userdataB);
				}
				if ((userdataB instanceof Employee) && userdataA instanceof Projectile) {
					((Employee)userdataB).collide((Projectile)userdataA);
				}
		        // Box2D's default rule: a shared nonzero group index decides alone, positive to
		        // collide and negative not to; otherwise each fixture's mask must include the
		        // other's category.
		        Filter filterA = fixtureA.getFilterData();
		        Filter filterB = fixtureB.getFilterData();
		        if (filterA.groupIndex == filterB.groupIndex && filterA.groupIndex != 0) {
		            return filterA.groupIndex > 0;
		        }
	            return (filterA.maskBits & filterB.categoryBits) != 0 && (filterA.categoryBits & filterB.maskBits) != 0;
			}
		});
		// Routes physics contacts to the objects found in the fixtures' user data. Each pair is
		// checked in both fixture orders, since Box2D gives no fixed order for A and B.
		world.setContactListener(new ContactListener() {
			// Runs after the solver on each step of a touch. While the employee is not landed,
			// touching the top of a building block lands them.
			@Override
			public void postSolve(Contact c, ContactImpulse i) {
				
				Object userdataA = c.getFixtureA().getUserData();
				Object userdataB = c.getFixtureB().getUserData();

				if (userdataA == null || userdataB == null) return;
				if (!employee.isLanded() && userdataA instanceof Employee && userdataB instanceof BuildingBlock) {
					BuildingBlock buildingBlock = (BuildingBlock) userdataB;
					Employee contactEmployee = (Employee) userdataA;
					if (buildingBlock.isContactedOnTop(contactEmployee)) {
						contactEmployee.landed();
					}
				}
				if (!employee.isLanded() && userdataB instanceof Employee && userdataA instanceof BuildingBlock) {
					BuildingBlock buildingBlock = (BuildingBlock) userdataA;
					Employee contactEmployee = (Employee) userdataB;
					if (buildingBlock.isContactedOnTop(contactEmployee)) {
						contactEmployee.landed();
					}
				}
			}
			// When contact with danger ground or a big boss ends, the employee is told so ongoing
			// effects from that object stop.
			@Override
			public void endContact(Contact c) {
				Object userdataA = c.getFixtureA().getUserData();
				Object userdataB = c.getFixtureB().getUserData();

				if (userdataA == null || userdataB == null) return;
				if (userdataA instanceof Employee && userdataB instanceof DangerGround) {
					Employee employee = (Employee) userdataA;
					DangerGround dangerGround = (DangerGround) userdataB;
					employee.collisionEnded(dangerGround);
				}
				if (userdataB instanceof Employee && userdataA instanceof DangerGround) {
					Employee employee = (Employee) userdataB;
					DangerGround dangerGround = (DangerGround) userdataA;
					employee.collisionEnded(dangerGround);
				}
				if (userdataA instanceof Employee && userdataB instanceof BigBossNonPlayerCharacter) {
					Employee employee = (Employee) userdataA;
					BigBossNonPlayerCharacter bigBoss = (BigBossNonPlayerCharacter) userdataB;
					employee.collisionEnded(bigBoss);
				}
				if (userdataB instanceof Employee && userdataA instanceof BigBossNonPlayerCharacter) {
					Employee employee = (Employee) userdataB;
					BigBossNonPlayerCharacter bigBoss = (BigBossNonPlayerCharacter) userdataA;
					employee.collisionEnded(bigBoss);
				}
			}
			// Handles the first touch of a pair: pickups, sensors, impaling, rope grabs, building
			// impacts, boss collisions, landing, projectile hits and building hits. Several checks
			// may apply to the same contact; the rope cases return early.
			@Override
			public void beginContact(Contact c) {
				Object userdataA = c.getFixtureA().getUserData();
				Object userdataB = c.getFixtureB().getUserData();

				if (userdataA == null || userdataB == null) return;
				if (userdataA instanceof AbyssAnimation && userdataB instanceof Boss) {
					AbyssAnimation abyssAnimation = (AbyssAnimation) userdataA;
					abyssAnimation.collided((Boss)userdataB);
				}
				if (userdataB instanceof AbyssAnimation && userdataA instanceof Boss) {
					AbyssAnimation abyssAnimation = (AbyssAnimation) userdataB;
					abyssAnimation.collided((Boss)userdataA);
				}
				if (userdataA instanceof EnergyPowerUp && userdataB instanceof Employee) {
					EnergyPowerUp powerup = (EnergyPowerUp) userdataA;
					powerup.collided();
				}
				if (userdataB instanceof EnergyPowerUp && userdataA instanceof Employee) {
					EnergyPowerUp powerup = (EnergyPowerUp) userdataB;
					powerup.collided();
				}
				if (userdataA instanceof HealthPack && userdataB instanceof Employee) {
					HealthPack hp = (HealthPack) userdataA;
					hp.collide((Employee)userdataB);
				}
				if (userdataB instanceof HealthPack && userdataA instanceof Employee) {
					HealthPack hp = (HealthPack) userdataB;
					hp.collide((Employee)userdataA);
				}
				
				if (userdataA instanceof Gem && userdataB instanceof Employee) {
					Gem g = (Gem) userdataA;
					g.collide((Employee)userdataB);
				}
				if (userdataB instanceof Launcher && userdataA instanceof Employee) {
					Launcher l = (Launcher) userdataB;
					l.collide((Employee)userdataA);
				}
				if (userdataA instanceof Launcher && userdataB instanceof Employee) {
					Launcher l = (Launcher) userdataA;
					l.collide((Employee)userdataB);
				}
				if (userdataB instanceof Jetpack && userdataA instanceof Employee) {
					Jetpack j = (Jetpack) userdataB;
					j.collide((Employee)userdataA);
				}
				if (userdataA instanceof Jetpack && userdataB instanceof Employee) {
					Jetpack j = (Jetpack) userdataA;
					j.collide((Employee)userdataB);
				}
				if (userdataB instanceof Ammo && userdataA instanceof Employee) {
					Ammo ammo = (Ammo) userdataB;
					ammo.collide((Employee)userdataA);
				}
				if (userdataA instanceof Ammo && userdataB instanceof Employee) {
					Ammo ammo = (Ammo) userdataA;
					ammo.collide((Employee)userdataB);
				}
				if (userdataB instanceof Gem && userdataA instanceof Employee) {
					Gem g = (Gem) userdataB;
					g.collide((Employee)userdataA);
				}
				if (userdataA instanceof StartSensor && userdataB instanceof Boss) {
					StartSensor ss = (StartSensor) userdataA;
					ss.collidedBoss();					
				}
				if (userdataB instanceof StartSensor && userdataA instanceof Boss) {
					StartSensor ss = (StartSensor) userdataB;
					ss.collidedBoss();					
				}
				if (userdataA instanceof StartSensor && userdataB instanceof Employee) {
					StartSensor ss = (StartSensor) userdataA;
					ss.collidedEmployee();					
				}
				if (userdataB instanceof StartSensor && userdataA instanceof Employee) {
					StartSensor ss = (StartSensor) userdataB;
					ss.collidedEmployee();					
				}
				// Windmills and spike racks impale a boss at the first world contact point.
				if (userdataA instanceof Boss && userdataB instanceof Windmill) {
					Boss boss = (Boss) userdataA;
					boss.impale((Windmill) userdataB, c.getFixtureB(), c.getWorldManifold().getPoints()[0]);					
				}
				if (userdataB instanceof Boss && userdataA instanceof Windmill) {
					Boss boss = (Boss) userdataB;
					boss.impale((Windmill) userdataA, c.getFixtureA(), c.getWorldManifold().getPoints()[0]);					
				}
				if (userdataA instanceof Boss && userdataB instanceof SpikeRack) {
					Boss boss = (Boss) userdataA;
					boss.impale((SpikeRack) userdataB, c.getFixtureB(), c.getWorldManifold().getPoints()[0]);					
				}
				if (userdataB instanceof Boss && userdataA instanceof SpikeRack) {
					Boss boss = (Boss) userdataB;
					boss.impale((SpikeRack) userdataA, c.getFixtureA(), c.getWorldManifold().getPoints()[0]);					
				}
				// The employee grabs a rope only when the manifold has a contact point, and the
				// early return skips all handling below for that contact.
				if (userdataA instanceof Employee && userdataB instanceof Rope) {
					if (c.getWorldManifold().getNumberOfContactPoints() == 0) return;
					Employee employee = (Employee) userdataA;
					Rope rope = (Rope) userdataB;
					rope.grab(employee, c.getFixtureB().getBody(), c.getWorldManifold().getPoints()[0]);
					return;
				}
				if (userdataB instanceof Employee && userdataA instanceof Rope) {
					if (c.getWorldManifold().getNumberOfContactPoints() == 0) return;
					Employee employee = (Employee) userdataB;
					Rope rope = (Rope) userdataA;
					rope.grab(employee, c.getFixtureA().getBody(), c.getWorldManifold().getPoints()[0]);
					return;
				}
				// A building block hit faster than its building's hard-impact speed on either axis
				// breaks hard. For a threshold of 5, a relative velocity of (6, 1) counts and (4,
				// 4) does not.
				if (userdataB instanceof BuildingBlock) {
					WorldManifold worldManifold = c.getWorldManifold();
					Vector2 velocityA = c.getFixtureA().getBody().getLinearVelocityFromWorldPoint(worldManifold.getPoints()[0]);
					Vector2 velocityB = c.getFixtureB().getBody().getLinearVelocityFromWorldPoint( worldManifold.getPoints()[0]);
					Vector2 relativeVelocity = velocityA.sub(velocityB);
	            	BuildingBlock bb = (BuildingBlock) userdataB;
					float impactVelocity = bb.getBuilding().getHardImpactVelocity();
					if (Math.abs(relativeVelocity.x) > impactVelocity || Math.abs(relativeVelocity.y) > impactVelocity) {
						bb.collidedHard();
					}
					if (userdataA instanceof BuildingBlock) {
						BuildingBlock bba = (BuildingBlock) userdataA;
						bba.collideSelf();
					}
					if (userdataA instanceof Boss) {
						bb.collideBoss();
					}
				}
				if (userdataA instanceof BuildingBlock) {
					WorldManifold worldManifold = c.getWorldManifold();
					Vector2 velocityA = c.getFixtureA().getBody().getLinearVelocityFromWorldPoint(worldManifold.getPoints()[0]);
					Vector2 velocityB = c.getFixtureB().getBody().getLinearVelocityFromWorldPoint( worldManifold.getPoints()[0]);
					Vector2 relativeVelocity = velocityA.sub(velocityB);
	            	BuildingBlock bb = (BuildingBlock) userdataA;
					float impactVelocity = bb.getBuilding().getHardImpactVelocity();
					if (Math.abs(relativeVelocity.x) > impactVelocity || Math.abs(relativeVelocity.y) > impactVelocity) {
						bb.collidedHard();
					}
					if (userdataB instanceof BuildingBlock) {
						BuildingBlock bbb = (BuildingBlock) userdataB;
						bbb.collideSelf();
					}
					if (userdataB instanceof Boss) {
						bb.collideBoss();
					}
				}

				// Each boss gets the other user data, then its own body before the other body.
				if (userdataA instanceof Boss) {
					Boss boss = (Boss) userdataA;
					boss.collision(userdataB, c.getFixtureA().getBody(), c.getFixtureB().getBody());
				}
				if (userdataB instanceof Boss) {
					Boss boss = (Boss) userdataB;
					boss.collision(userdataA, c.getFixtureB().getBody(), c.getFixtureA().getBody());
				}
				// The employee lands on top of a building block, on any tossed boss, or on
				// anything else when the relative velocity points downward.
				if (userdataA instanceof Employee && !(userdataB instanceof Rope)) {
					if (userdataB instanceof BuildingBlock) {
						BuildingBlock buildingBlock = (BuildingBlock) userdataB;
						Employee employee = (Employee) userdataA;
						if (buildingBlock.isContactedOnTop(employee) ) {
		        			employee.landed();
						}
					} else if (userdataB instanceof Boss) {
						Boss boss = (Boss) userdataB;
						if (boss.isTossed()) {
							Employee employee = (Employee) userdataA;
							employee.landed();
						}
					} else {
						Vector2 velocityA = c.getFixtureA().getBody().getLinearVelocityFromWorldPoint(c.getWorldManifold().getPoints()[0]);
						Vector2 velocityB = c.getFixtureB().getBody().getLinearVelocityFromWorldPoint(c.getWorldManifold().getPoints()[0]);
						contactVelocity.set(velocityA);
						contactVelocity.sub(velocityB);
						float angle = contactVelocity.angle();
						// Vector2.angle() is in degrees from 0 to 360, so 180 to 360 means A moves
						// downward relative to B; for B's side the range 0 to 180 means B moves
						// down relative to A.
						if (angle >= 180 && angle <= 360) {
		        			Employee employee = (Employee) userdataA;
		        			employee.landed();
						}
		        	}
				}
				if (userdataB instanceof Employee && !(userdataA instanceof Rope)) {
					if (userdataA instanceof BuildingBlock) {
						BuildingBlock buildingBlock = (BuildingBlock)userdataA;
						Employee employee = (Employee) userdataB;
						if (buildingBlock.isContactedOnTop(employee) ) {
		        			employee.landed();
						}
					} else if (userdataA instanceof Boss) {
						Boss boss = (Boss) userdataA;
						if (boss.isTossed()) {
							Employee employee = (Employee) userdataB;
							employee.landed();
						}
					} else {
						Vector2 velocityA = c.getFixtureA().getBody().getLinearVelocityFromWorldPoint(c.getWorldManifold().getPoints()[0]);
						Vector2 velocityB = c.getFixtureB().getBody().getLinearVelocityFromWorldPoint(c.getWorldManifold().getPoints()[0]);
						contactVelocity.set(velocityA);
						contactVelocity.sub(velocityB);
						float angle = contactVelocity.angle();
						if (angle <= 180 && angle > 0) {
		        			Employee employee = (Employee) userdataB;
		        			employee.landed();
						}
					}
				}
				// A projectile on the flying NPC's projectile body counts as hitting it; on any
				// other body it hits the turret.
				if (userdataA instanceof FlyingNonPlayerCharacter && userdataB instanceof Projectile) {
					FlyingNonPlayerCharacter fnpc = (FlyingNonPlayerCharacter) userdataA;
					if (fnpc.getProjectileBody() == c.getFixtureA().getBody()) { 
						fnpc.collide((Projectile)userdataB);
					} else {
						fnpc.collideTurret((Projectile)userdataB);
					}
				}
				if (userdataB instanceof FlyingNonPlayerCharacter && userdataA instanceof Projectile) {
					FlyingNonPlayerCharacter fnpc = (FlyingNonPlayerCharacter) userdataB;
					if (fnpc.getProjectileBody() == c.getFixtureB().getBody()) { 
						fnpc.collide((Projectile)userdataA);
					} else {
						fnpc.collideTurret((Projectile)userdataA);
					}
				}
				if (userdataA instanceof NonPlayerCharacter && userdataB instanceof Projectile) {
					((NonPlayerCharacter)userdataA).collide((Projectile)userdataB);
				}
				if (userdataB instanceof NonPlayerCharacter && userdataA instanceof Projectile) {
					((NonPlayerCharacter)userdataB).collide((Projectile)userdataA);
				}
				if (userdataA instanceof NPCAssSucker && userdataB instanceof Projectile) {
					((NPCAssSucker)userdataA).collide((Projectile)userdataB);
				}
				if (userdataB instanceof NPCAssSucker && userdataA instanceof Projectile) {
					((NPCAssSucker)userdataB).collide((Projectile)userdataA);
				}
				if (userdataA instanceof BigBossNonPlayerCharacter && userdataB instanceof Projectile) {
					((BigBossNonPlayerCharacter)userdataA).collide((Projectile)userdataB);
				}
				if (userdataB instanceof BigBossNonPlayerCharacter && userdataA instanceof Projectile) {
					((BigBossNonPlayerCharacter)userdataB).collide((Projectile)userdataA);
				}
				if (userdataA instanceof Employee && userdataB instanceof Projectile) {
					((Employee)userdataA).collide((Projectile)userdataB);
				}
				if (userdataB instanceof Employee && userdataA instanceof Projectile) {
					((Employee)userdataB).collide((Projectile)userdataA);
				}
				if (userdataA instanceof Employee && userdataB instanceof Windmill) {
					((Employee)userdataA).collide((Windmill)userdataB);
				}
				if (userdataB instanceof Employee && userdataA instanceof Windmill) {
					((Employee)userdataB).collide((Windmill)userdataA);
				}
				if (userdataA instanceof Employee && userdataB instanceof SpikeRack) {
					((Employee)userdataA).collide((SpikeRack)userdataB);
				}
				if (userdataB instanceof Employee && userdataA instanceof SpikeRack) {
					((Employee)userdataB).collide((SpikeRack)userdataA);
				}
				if (userdataA instanceof Employee && userdataB instanceof DangerGround) {
					((Employee)userdataA).collide((DangerGround)userdataB);
				}
				if (userdataB instanceof Employee && userdataA instanceof DangerGround) {
					((Employee)userdataB).collide((DangerGround)userdataA);
				}
				if (userdataA instanceof Employee && userdataB instanceof BigBossNonPlayerCharacter) {
					((Employee)userdataA).collide((BigBossNonPlayerCharacter)userdataB);
				}
				if (userdataB instanceof Employee && userdataA instanceof BigBossNonPlayerCharacter) {
					((Employee)userdataB).collide((BigBossNonPlayerCharacter)userdataA);
				}
				// Touching a flying NPC hurts the employee only through its projectile body.
				if (userdataA instanceof Employee && userdataB instanceof FlyingNonPlayerCharacter) {
					FlyingNonPlayerCharacter fnpc = (FlyingNonPlayerCharacter)userdataB;
					if (fnpc.getProjectileBody() == c.getFixtureB().getBody()) { 
						((Employee)userdataA).collide(fnpc, c.getFixtureB().getBody());
					}
				}
				if (userdataB instanceof Employee && userdataA instanceof FlyingNonPlayerCharacter) {
					FlyingNonPlayerCharacter fnpc = (FlyingNonPlayerCharacter)userdataA;
					if (fnpc.getProjectileBody() == c.getFixtureA().getBody()) { 
						((Employee)userdataB).collide(fnpc, c.getFixtureA().getBody());
					}
				}
				
				// Compares the exact class, so subclasses of Building are not counted here; only
				// one side is told when both sides are buildings.
				if (userdataB.getClass() == Building.class) {
					((Building)userdataB).collided();
				} else if (userdataA.getClass() == Building.class) {
					((Building)userdataA).collided();
				}
			}
			@Override
			public void preSolve(Contact c, Manifold oldManifold) {}
		});
		
		// In the tutorial, tutorial lessons share the player's buttons and keep all training
		// levels cleared.
		if (tutorialMode) {
			stageViewport.apply(true);
			tutorial = new Tutorial(this, world, skin, employee, leftButton, rightButton, jumpButton, tossButton, stageViewport, stageCamera, lessonRanges, lessonTests);
			// Order matters: the tutorial stage sees events first, then the HUD stage, and the
			// toss processor gets only events they do not handle.
			inputMultiplexer = new InputMultiplexer(tutorial.getStage(), stage, touchInputProcessor);
			Gdx.input.setInputProcessor(inputMultiplexer);
			tossBossGame.clearAllTrainingLevels();
		} else {
			inputMultiplexer = new InputMultiplexer(stage, touchInputProcessor);
			Gdx.input.setInputProcessor(inputMultiplexer);
			// Surveys run only in survey mode when the game has one queued; showSurveyTimer then
			// decides when it appears.
			if (surveyMode) {
				nextSurvey = tossBossGame.getNextSurvey();
				showSurveys = (nextSurvey != null);
				if (showSurveys) showSurveyTimer.start();
			} else {
				showSurveys = false;
			}
		}

		// Set after the collectables exist so the count shows 0 of the total.
		gemLabel.setText(gemsCollected + "/" + gems.size);
    }

	/**
	 * Builds a 1 by 1 black texture at 0.66 alpha, which drawGrayOverlay stretches over the view,
	 * and the hidden message label used by messages and surveys.
	 */
	private void createGrayOutScreen() {
		Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
		pixmap.setColor(0, 0, 0, 0.66f);
		pixmap.fill();
		// No mipmaps, the texture does not dispose the pixmap itself, and it is managed.
		PixmapTextureData ptd = new PixmapTextureData(pixmap, Pixmap.Format.RGBA8888, false, false, true);
		singlePixelTexture = new Texture(ptd);
		singlePixelTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
		// The managed texture reloads from the pixmap after a lost context, so dispose() frees it.
		
		messageLabel = new Label("This is a short tutorial for playing Toss Your Boss...", skin);
		messageLabel.setWrap(true);
		messageLabel.setAlignment(Align.topLeft);
		messageLabel.setVisible(false);
		messageLabel.setTouchable(Touchable.disabled);
		resizeMessageLabel();
		stage.addActor(messageLabel);
	}

	/**
	 * A 512 by 288 box, 64 units right of horizontal centre.
	 */
	public void resizeMessageLabel() {
		messageLabel.setWidth(512);
		messageLabel.setHeight(288);
		messageLabel.setPosition(512 - messageLabel.getWidth() / 2 + 64, 338.82352f - messageLabel.getHeight() / 2);
	}

	/**
	 * Stretches the one-pixel dark texture over the camera's viewport around its position. Zoom is
	 * forced to 1 first, so the rectangle matches what that camera covers.
	 */
	private void drawGrayOverlay() {
	    float bgX = camera.position.x;
	    float bgY = camera.position.y;
	    float bgWidth = camera.viewportWidth;
	    float bgHeight = camera.viewportHeight;
	    camera.zoom = 1f;
	    camera.update();
	    batch.setProjectionMatrix(camera.projection);
		batch.setTransformMatrix(camera.view);
		batch.begin();
		batch.draw(singlePixelTexture, bgX - bgWidth/2, bgY - bgHeight/2, bgWidth, bgHeight);
		batch.end();
	}
	
    /**
     * Both stages share stageViewport, so HUD and pause controls use the same 1024 by 576
     * coordinates.
     */
    private void createAndLayoutStages() {
		stage = new Stage(stageViewport);
		pauseStage = new Stage(stageViewport);

		skin = new Skin(Gdx.files.internal("skin/uiskin.json"));
		
		createControls();
		if (!tutorialMode) createPauseControls();
		createOutputChannels();
		if (showDebugChannels) {
			createDebugOutputChannels();
		}
    }
    
    /**
     * Labels at the window centre, origin and far corner, drawn by draw() only while
     * showDebugChannels is on.
     */
    private void createDebugOutputChannels() {
		Label halfScreenLabel = new Label(Gdx.graphics.getWidth() / 2 + ", " + Gdx.graphics.getHeight() / 2, skin, "small");
		halfScreenLabel.setPosition(Gdx.graphics.getWidth() / 2f - halfScreenLabel.getWidth() / 2, Gdx.graphics.getHeight() / 2f - halfScreenLabel.getHeight() / 2);
		locationDroppings.add(halfScreenLabel);

		Label zeroScreenLabel = new Label("0, 0", skin, "small");
		zeroScreenLabel.setPosition(0, 0);
		locationDroppings.add(zeroScreenLabel);

		Label endScreenLabel = new Label(Gdx.graphics.getWidth() + ", " + Gdx.graphics.getHeight(), skin, "small");
		endScreenLabel.setColor(Color.RED);
		endScreenLabel.setPosition(Gdx.graphics.getWidth() - endScreenLabel.getWidth(), Gdx.graphics.getHeight() - endScreenLabel.getHeight());
		locationDroppings.add(endScreenLabel);
}

	/**
	 * Builds the HUD in 1024 by 576 stage units: three life icons, the health bar, deadline,
	 * bosses count, four power-up rows, score and gem count. The health bar, deadline, bosses and
	 * power-up rows are not shown in the tutorial.
	 */
	protected void createOutputChannels() {
		tutorialMessage = new Label("Tutorial Message", skin, "smallYellowBack");
		tutorialMessage.setWrap(true);
		tutorialMessage.setAlignment(Align.topLeft);
		tutorialMessage.setVisible(false);
		tutorialMessage.setTouchable(Touchable.disabled);

		tossedLabel = new Label("Tossed:", skin);
		tossedLabel.setPosition(10, 576 - (tossedLabel.getHeight() + 4));

		lifeImage1 = new Image(employeeLifeSprite);
		lifeImage1.setSize(employeeLifeSprite.getWidth(), employeeLifeSprite.getHeight());
		lifeImage1.setPosition(10, 576 - employeeLifeSprite.getHeight() - 10);
		stage.addActor(lifeImage1);

		lifeImage2 = new Image(employeeLifeSprite);
		lifeImage2.setSize(employeeLifeSprite.getWidth(), employeeLifeSprite.getHeight());
		lifeImage2.setPosition(20 + employeeLifeSprite.getWidth(), 576 - employeeLifeSprite.getHeight() - 10);
		stage.addActor(lifeImage2);

		lifeImage3 = new Image(employeeLifeSprite);
		lifeImage3.setSize(employeeLifeSprite.getWidth(), employeeLifeSprite.getHeight());
		lifeImage3.setPosition(30 + employeeLifeSprite.getWidth() * 2, 576 - employeeLifeSprite.getHeight() - 10);
		stage.addActor(lifeImage3);

		// Health shown from 0 to 1 in steps of 0.05, fed from employee.getHealth each update.
		employeeHealthBar = new ProgressBar(0f, 1f, 0.05f);
		employeeHealthBar.setPosition(10, 576 - employeeLifeSprite.getHeight() - 15 - employeeHealthBar.getPrefHeight());
		if (!tutorialMode) stage.addActor(employeeHealthBar);
		employeeHealthBar.setVisible(true);

		deadlineLabel = new Label(" ", skin);
		// One label height, used as the row height for the rows below.
		float usedHeight = deadlineLabel.getHeight();
		deadlineLabel.setPosition(256 - deadlineLabel.getWidth() / 2, 576 - deadlineLabel.getHeight());
		if (!tutorialMode) stage.addActor(deadlineLabel);

		bossesLabel = new Label("Bosses: " + numBosses, skin);
		// Bosses row sits two label heights below the bottom of the life icons.
		float bossesY = 576 - employeeLifeSprite.getHeight() - usedHeight * 2;
		bossesLabel.setPosition(10, bossesY);
		if (!tutorialMode) stage.addActor(bossesLabel);

		// One label and progress bar per row below the bosses label
		for (int idx = 0; idx < 4; idx++) {
			// Row idx sits idx+1 label heights plus 4 units per row below the bosses label. With
			// 20-unit labels, row 0 is 24 units below it and row 1 48.
			float posY = bossesY - usedHeight * (idx + 1) - 4 * (idx + 1);
			Label powerupLabel = new Label("TEST", skin);
			powerupLabel.setPosition(10, posY);
			if (!tutorialMode) stage.addActor(powerupLabel);
			powerupLabel.setVisible(false);
			powerupLabels.add(powerupLabel);
			// Bars start at the width of the placeholder text TEST, so every row's bar lines up.
			float textWidth = powerupLabel.getPrefWidth();
			ProgressBar powerBar = new ProgressBar(0, 1f, 0.1f);
			powerBar.setPosition(textWidth, posY);
			if (!tutorialMode) stage.addActor(powerBar);
			powerBar.setVisible(false);
			powerupProgressBars.add(powerBar);
			disposables.add(powerBar);			
		}
		
		scoreLabel = new Label("0", skin);
		scoreLabel.setPosition(512 - scoreLabel.getWidth() / 2, 576 - scoreLabel.getHeight());
		stage.addActor(scoreLabel);

		gemLabel = new Label("0", skin);
		gemLabel.setPosition(768 - gemLabel.getWidth() / 2, 576 - gemLabel.getHeight());
		stage.addActor(gemLabel);

		
		Sprite sprite = projectileAtlas.createSprite("gem1");
		gemImage = new Image(sprite);
		gemImage.setSize(32, 32);
		gemImage.setPosition(gemLabel.getX() - gemImage.getWidth() - 10, 576 - gemLabel.getHeight());
		stage.addActor(gemImage);
	}

	
	/**
	 * Seconds still to convert into score on the level-complete screen.
	 */
	float countdownTime;
	/**
	 * Fed milliseconds each frame; each trigger converts part of the remaining time into score.
	 */
	DeltaTimer countdownSeconds = new DeltaTimer(15);
	/**
	 * Wait between the end of the countdown and leaving the screen.
	 */
	DeltaTimer exitTimer = new DeltaTimer(1500);
	/**
	 * Seconds removed per trigger, from 1 to 3; renderLevelComplete adds 100 points per second
	 * removed.
	 */
	float timeDecrement = 1;
	float scoreCounter = 0;
	float totalAdded = 0;
	long origScore = 0;
	float accumulatedDecrement = 0;
	private long gemValue;
	/**
	 * Counts the remaining time down into score, then leaves the level. Each trigger removes
	 * timeDecrement seconds, adds 100 points and carries the fraction above 1 in
	 * accumulatedDecrement, adding 100 more per whole second gathered. With 360 seconds left,
	 * timeDecrement is 2, so each trigger removes 2 seconds and adds 200.
	 */
	protected void renderLevelComplete(float delta) {
		clearScreen();
		long ms = (long) (delta * 1000);
		if (countdownTime > 0 && countdownSeconds.tickWasTriggered(ms)) {
			countdownTime -= timeDecrement;
			score += 100;
			totalAdded += 100;
			// At most three extra 100-point steps per trigger, enough for the largest
			// timeDecrement of 3.
			accumulatedDecrement += (timeDecrement - 1);
			if (accumulatedDecrement >= 1) {
				score += 100;
				totalAdded += 100;
				accumulatedDecrement -= 1;
				if (accumulatedDecrement >= 1) {
					score += 100;
					totalAdded += 100;
					accumulatedDecrement -= 1;
					if (accumulatedDecrement >= 1) {
						score += 100;
						totalAdded += 100;
						accumulatedDecrement -= 1;
					}
				}
			}
				
				
			// The last step can overshoot, for example 1 second left minus 2, so it is clamped to
			// 0.
			if (countdownTime < 0) countdownTime = 0;
			deadlineLabel.setText(Long.toString((long) countdownTime));
			scoreLabel.setText(Long.toString(score));
			scoreLabel.setPosition(512 - scoreLabel.getWidth() / 2, scoreLabel.getY());

			// Restarted each time so the next trigger comes after one more interval.
			if (countdownTime > 0) {
				countdownSeconds.reset();
				countdownSeconds.start();
			} else {
				exitTimer.start();

				// Sets the final score exactly from the time left, 100 points per second, whatever
				// rounding the steps gave; 90 seconds left add 9000.
				score = origScore + lastTimeleft * 100;
				scoreLabel.setText(Long.toString(score));
				scoreLabel.setPosition(512 - scoreLabel.getWidth() / 2, scoreLabel.getY());
			}
		}
		draw();
		// After the exit delay, the level-complete screen is shown, with feedback first if set. In
		// the free version without the full-version purchase, an ad comes first, then a
		// call-to-action screen.
		if (exitTimer.isRunning() && exitTimer.tickWasTriggered(ms)) {
			sendExitTelemetry("comp " + tossBossGame.getCurrentLevelName());
			cleanUp();
			tossBossGame.disposeAssetManager();
			if (showFeedbackOnExit) {
				tossBossGame.setScreen(new FeedbackScreen(tossBossGame, new GameOverScreen(tossBossGame, this)));
			} else {
				Product product = Hmu.productManager.getProduct(ProductId.FULL_VERSION_1);
				if (!tossBossGame.isFreeVersion() || product.isPurchased()) {
					tossBossGame.setScreen(new GameOverScreen(tossBossGame, this));
				} else {
					if (tossBossGame.isFreeVersion()) {
						Hmu.adManager.showFullScreenAd(new FullScreenAdListener() {
							@Override
							public void onAdClosed() {
								tossBossGame.setScreen(new CallToActionScreen(tossBossGame, GameScreen.this));
							}
						});
						showingAd = true;
						return;
					}
				}
			}
			// Reached only when no ad is pending; the ad path returns earlier and leaves the game
			// set for its callback.
			tossBossGame = null;
			exitScreen = true;
			return;
		}
	}
	
	/**
	 * Paused frames draw the frozen world, dim it, and run only the pause stage, so nothing in the
	 * level moves.
	 */
	protected void renderPause(float delta) {
		clearScreen();
		draw();
		drawGrayOverlay();
		pauseStage.act();
		pauseStage.draw();
	}
	
	/**
	 * While a message or survey shows, the HUD stage acts and is drawn over the dimmed world, so
	 * its buttons work but the world is not updated.
	 */
	protected void renderMessage(float delta) {
		stage.act();
		clearScreen();
		draw();
		drawGrayOverlay();
	    batch.setProjectionMatrix(stageCamera.projection);
		batch.setTransformMatrix(stageCamera.view);
		stage.draw();
	}

	/**
	 * Closes the survey and gives back the time it was shown by moving the deadline later. It then
	 * takes the next survey and, while more remain, counts surveys shown; the timer restarts only
	 * while fewer than one has been shown.
	 */
	public void hideSurvey() {
		deadline += System.currentTimeMillis() - messageShowStartTime;
		messageLabel.setVisible(false);
		showingSurvey = false;
		yesButton.setVisible(false);
		noButton.setVisible(false);
		okButton.setVisible(false);
		ratingCombo.setVisible(false);
		nextSurvey = tossBossGame.getNextSurvey();
		showSurveyTimer.reset();
		if (nextSurvey != null) {
			numSurveysShown++;
			if (numSurveysShown < 1) {
				showSurveyTimer.start();
			} else {
				showSurveys = false;
			}
		} else {
			showSurveys = false;
		}
	}

	long messageShowStartTime;
	/**
	 * Shows a survey over the paused play when nothing else is showing. Tags starting with rate
	 * get the rating box and ok button; others get yes and no. Buttons are placed 10 units under
	 * the text's preferred height inside the message box.
	 */
	public void pauseAndShowSurvey(String message, String tag) {
		// Any showing message, survey or pause means the survey is skipped.
		if (!canPauseAndShowMessage()) {
			return;
		}
		messageShowStartTime = System.currentTimeMillis();
		showSurveyTimer.reset();
		boolean rate = tag.startsWith("rate");
		surveyTag = tag;
		messageLabel.setVisible(true);
		messageLabel.setText(message);
		showingSurvey = true;
		// Stops any timed message so its timer cannot hide the survey's label.
		messageTimer.reset();
		
		if (rate) {
			ratingCombo.setVisible(true);
			ratingCombo.setSize(100, ratingCombo.getHeight());
			ratingCombo.setPosition(512 - ratingCombo.getWidth()/2, messageLabel.getY() + messageLabel.getHeight() - messageLabel.getPrefHeight() - 10 - ratingCombo.getHeight());
			okButton.setVisible(true);
			okButton.setPosition(512 - okButton.getWidth()/2, ratingCombo.getY() - 10 - okButton.getHeight());
		} else {
			yesButton.setVisible(true);
			noButton.setVisible(true);
			yesButton.setPosition(512 - yesButton.getWidth() - 10, messageLabel.getY() + messageLabel.getHeight() - messageLabel.getPrefHeight() - 10 - yesButton.getHeight());
			noButton.setPosition(522, messageLabel.getY() + messageLabel.getHeight() - messageLabel.getPrefHeight() - 10 - noButton.getHeight());
		}
	}

	/**
	 * True only when no timed message, instruction message, survey or pause is active.
	 */
	private boolean canPauseAndShowMessage() {
		return !messageTimer.isRunning() && !showingInstructionMessage && !paused && !showingSurvey;
	}

	/**
	 * Shows a message that halts play until ok is pressed; handleOkHit then adds the time it was
	 * shown to the deadline.
	 */
	public void pauseAndShowMessage(String message) {
		if (!canPauseAndShowMessage()) return;
		messageShowStartTime = System.currentTimeMillis();
		messageLabel.setText(message);
		messageLabel.setVisible(true);
		showingInstructionMessage = true;
		okButton.setVisible(true);
		okButton.setPosition(512 - okButton.getWidth()/2, messageLabel.getY() + messageLabel.getHeight() - messageLabel.getPrefHeight() - 10 - okButton.getHeight());
	}

	/**
	 * Width is set first so the wrapped preferred height is computed for 640 units; the height
	 * then shrinks to that.
	 */
	public void resizeTutorialMessage() {
		tutorialMessage.setWidth(640);
		tutorialMessage.setHeight(288);
		tutorialMessage.setHeight(tutorialMessage.getPrefHeight());
	}

	/**
	 * The message sits just right of the employee at the marker's height. draw() paints it with
	 * the world batch, so it scrolls with the level.
	 */
	public void showTutorialMessage(String message, RectangleMapObject tutorialStartMarker) {
		tutorialMessage.setText(message);
		tutorialMessage.setPosition(employee.getX() + employee.getCollisionRectangle().width, tutorialStartMarker.getRectangle().y);
		resizeTutorialMessage();
		tutorialMessage.setVisible(true);
	}

	/**
	 * Keeps a showMessage text visible for its trigger time, after which update() shows the next
	 * queued text or hides the label.
	 */
	private DeltaTimer messageTimer = new DeltaTimer(5000);
	/**
	 * Shows a timed message at once when possible; otherwise queues it. addFirst here and
	 * removeLast in update() make the queue first-in, first-out.
	 */
	public void showMessage(String message) {
		if (canPauseAndShowMessage()) {
			messageLabel.setText(message);
			messageLabel.setVisible(true);
			messageTimer.start();
		} else {
			showMessageQueue.addFirst(message);
		}
	}

	private boolean showingSurvey = false;
    private boolean showingInstructionMessage = false;
	private boolean levelComplete = false;
	private Queue<String> showMessageQueue = new Queue<String>();
	int lastTrainingIndex = 0;
	boolean surveyMode = false;
	boolean showFeedbackOnExit = false;
	boolean showSurveys = false;
	String[] nextSurvey;
	private String surveyTag;
	int numSurveysShown = 0;
	/**
	 * When it triggers in normal play and the employee is standing, the next survey is shown.
	 */
	private DeltaTimer showSurveyTimer = new DeltaTimer(60000);
	private void drawHighlightedMapObjects(float delta) {
		
		batch.setProjectionMatrix(camera.projection);
		batch.setTransformMatrix(camera.view);
		batch.begin();
		for (StartSensor ss : startSensors) {
			ss.draw(batch);
		}
		batch.end();
	}

	private InputMultiplexer inputMultiplexer;
	/**
	 * Wall-clock time in ms when the current milestone runs out. Messages, surveys, pauses and
	 * deaths all move it later by the time they took.
	 */
	private long deadline = System.currentTimeMillis() + projectLength;
	private long pauseStartTime;
	/**
	 * Only the pause stage receives input while paused, so movement and toss controls are dead.
	 */
	private void pauseGame() {
		pauseStartTime = System.currentTimeMillis();
		Gdx.input.setInputProcessor(pauseStage);
		paused = true;
	}

	/**
	 * Moves the deadline later by the pause length: paused from 10000 to 13000 moves it by 3000
	 * ms.
	 */
	private void unpauseGame() {
		deadline += System.currentTimeMillis() - pauseStartTime;
		// A message or survey still showing gives back its own time when closed, less this pause.
		messageShowStartTime += System.currentTimeMillis() - pauseStartTime;
		Gdx.input.setInputProcessor(inputMultiplexer);
		paused = false;
	}

	boolean paused = false;
    /**
     * Modes are checked in priority order: waiting on an ad, level complete, message or survey
     * (drawn paused if also paused), pause, then normal play.
     */
    @Override
    public void render(float delta) {
    	if (showingAd) return;
    	if (levelComplete) {
    		renderLevelComplete(delta);
    		return;
    	} else if (showingInstructionMessage || showingSurvey) {
    		if (paused) {
    			renderPause(delta);
    		} else {
    			renderMessage(delta);
    		}
    		return;
    	} else if (paused) {
    		renderPause(delta);
    		return;
    	}
    	if (exitScreen) return;
    	
		update(delta);    	
		// update() may switch screens and free the level, so drawing is skipped when that
		// happened.
		if (exitScreen) return;
		clearScreen();
		draw();
		drawDebug();
	}

	/**
	 * Follows the employee upward and sets the zoom. Above groundLevel the camera keeps the
	 * employee at a fixed offset from the view's centre. Above groundY, the Zoombase height or
	 * groundLevel, zoom grows 0.55 per 360 pixels, capped at 1.55; 180 pixels up gives 1.275.
	 */
	private void updateCameraY() {
		float groundLevel, groundY;
		// 96 pixels plus half the employee's height in pixels.
		groundLevel = 96 + employee.getBodyHeight() * UNITS_PER_METER / 2;
		if (zoomBase != null) {
			groundY = zoomBase.getRectangle().y;
		} else {
			groundY = groundLevel;
		}
		float zoomPadding = 360;

		if (employee.getY() > groundLevel) {
			camera.position.set(camera.position.x, employee.getY() + ((cameraViewRect.height / 2) - groundLevel * (5/4f)), camera.position.z);
			camera.update();
			box2dCam.position.set(camera.position.x / UNITS_PER_METER, (employee.getY() + ((cameraViewRect.height / 2) - groundLevel * (5/4f))) / UNITS_PER_METER, camera.position.z);
		}
		if (employee.getY() > groundY) {
			float increment = 0.55f;
			float prop = ((employee.getY() - groundY) / zoomPadding) * increment;
			if (prop > increment) prop = increment;
			zoom = 1 + prop;
		} else {
			zoom = 1;
		}
	}
	/**
	 * Extra x added to the camera so the employee sits left of centre; it pans between 0 and 1024
	 * / 3, about 341.
	 */
	private float oneThirdOffset = 0;
	private DeltaTimer panForwardTimer = new DeltaTimer(800);
	private DeltaTimer panBackwardTimer = new DeltaTimer(800);
	private DeltaTimer panFromEndTimer = new DeltaTimer(800);
	/**
	 * Scrolls the camera with the employee inside the map. Once past x 512 and away from the right
	 * end, the camera leads the employee by oneThirdOffset, panned in over panForwardTimer. Back
	 * at x 512 or less it pans the offset away, then rests at 512. Near the right end it holds at
	 * mapPixelWidth - 512.
	 */
	private void updateCameraX() {
		TiledMapTileLayer groundLayer = (TiledMapTileLayer) tiledMap.getLayers().get(groundLayerIndex);
		float mapPixelWidth = groundLayer.getWidth() * groundLayer.getTileWidth();
		if (employee.getX() > 512 && employee.getX() + 1024 / 3f < mapPixelWidth - 512) {
			// The forward pan starts only from a zero offset, so it runs once per trip past 512.
			if (oneThirdOffset == 0 && !panForwardTimer.isRunning()) {
				panForwardTimer.start();
				oneThirdOffset = panForwardInterp.apply(0, 1024 / 3f, 0);
			}
			camera.position.set(employee.getX() + oneThirdOffset, 288, camera.position.z);
			camera.update();
			orthogonalTiledMapRenderer.setView(camera);
			// The debug camera follows in meters: the pixel x divided by 64.
			box2dCam.position.set((employee.getX() + oneThirdOffset) / UNITS_PER_METER, UNIT_HEIGHT/2, 0);
			box2dCam.update();
		} else {
			if (employee.getX() <= 512) { //Only do this if moving backwards
				if (oneThirdOffset > 0 && !panBackwardTimer.isRunning()) {
					panBackwardTimer.start();
				} 
				if (panBackwardTimer.isRunning()) {
					camera.position.set(512 + oneThirdOffset, 288, camera.position.z);
					camera.update();
					orthogonalTiledMapRenderer.setView(camera);
					box2dCam.position.set((512 + oneThirdOffset) / UNITS_PER_METER, UNIT_HEIGHT/2, 0);
					box2dCam.update();
				} else {
					oneThirdOffset = 0;
					camera.position.set(512, 288, camera.position.z);
					camera.update();
					orthogonalTiledMapRenderer.setView(camera);
					// 8 meters is the 512-pixel resting centre.
					box2dCam.position.set(8, UNIT_HEIGHT / 2, 0);
					box2dCam.update();
				}
			}
			// The camera stays half a view from the map's right edge so no space past the map
			// shows.
			if (employee.getX() + 1024 / 3f > mapPixelWidth - 512) {
				camera.position.set(mapPixelWidth - 512, 288, camera.position.z);
				camera.update();
				orthogonalTiledMapRenderer.setView(camera);
				box2dCam.position.set((mapPixelWidth - 512) / UNITS_PER_METER, UNIT_HEIGHT/2, 0);
				box2dCam.update();
			}
		}
	}

	/**
	 * Same scrolling rules as updateCameraX(), following a boss instead of the employee and
	 * leaving the camera's y as it is.
	 */
	private void updateCameraX(Boss boss) {
		TiledMapTileLayer groundLayer = (TiledMapTileLayer) tiledMap.getLayers().get(groundLayerIndex);
		float mapPixelWidth = groundLayer.getWidth() * groundLayer.getTileWidth();
		if (boss.getX() > 512 && boss.getX() + 1024 / 3f < mapPixelWidth - 512) {
			if (oneThirdOffset == 0 && !panForwardTimer.isRunning()) {
				panForwardTimer.start();
				oneThirdOffset = panForwardInterp.apply(0, 1024 / 3f, 0);
			}
			camera.position.set(boss.getX() + oneThirdOffset, camera.position.y, camera.position.z);
			camera.update();
			orthogonalTiledMapRenderer.setView(camera);
			box2dCam.position.set((boss.getX() + oneThirdOffset) / UNITS_PER_METER, UNIT_HEIGHT/2, 0);
			box2dCam.update();
		} else {
			if (boss.getX() <= 512) { //Only do this if moving backwards
				if (oneThirdOffset > 0 && !panBackwardTimer.isRunning()) {
					panBackwardTimer.start();
				} 
				if (panBackwardTimer.isRunning()) {
					camera.position.set(512 + oneThirdOffset, camera.position.y, camera.position.z);
					camera.update();
					orthogonalTiledMapRenderer.setView(camera);
					box2dCam.position.set((512 + oneThirdOffset) / UNITS_PER_METER, UNIT_HEIGHT/2, 0);
					box2dCam.update();
				} else {
					oneThirdOffset = 0;
					camera.position.set(512, camera.position.y, camera.position.z);
					camera.update();
					orthogonalTiledMapRenderer.setView(camera);
					box2dCam.position.set(8, UNIT_HEIGHT / 2, 0);
					box2dCam.update();
				}
			}
			if (boss.getX() + 1024 / 3f > mapPixelWidth - 512) {
				camera.position.set(mapPixelWidth - 512, camera.position.y, camera.position.z);
				camera.update();
				orthogonalTiledMapRenderer.setView(camera);
				box2dCam.position.set((mapPixelWidth - 512) / UNITS_PER_METER, UNIT_HEIGHT/2, 0);
				box2dCam.update();
			}
		}
	}

	/**
	 * Destroys queued bodies before the world steps; Box2D does not allow removing bodies while
	 * the world is locked in a step or callback. Does nothing once dispose() has cleared world.
	 */
	private void clearDeadBodies() {
		if (world == null) return;
		for (int idx = 0; idx < bodiesToRemove.size; idx++) {
			Body body = bodiesToRemove.get(idx);
			world.destroyBody(body);
		}
		bodiesToRemove.clear();
	}

	/**
	 * Leaves the level for the free or full menu.
	 */
	public void showMenuScreen() {
		cleanUp();
		tossBossGame.disposeAssetManager();
		if (tossBossGame.isFreeVersion()) {
			tossBossGame.setScreen(new FreeMenuScreen(tossBossGame));
		} else {
			tossBossGame.setScreen(new MenuScreen(tossBossGame));
		}
		tossBossGame = null;
		exitScreen = true;
	}
	
	public void startSampleLevel() {
		cleanUp();
		tossBossGame.disposeAssetManager();
		tossBossGame.setScreen(new BossPickerScreen(tossBossGame));
		tossBossGame = null;
		exitScreen = true;
	}

	/**
	 * Reloads the current level through the loading screen.
	 */
	private void restartLevel() {
		sendExitTelemetry("Res " + tossBossGame.getCurrentLevelName());
		cleanUp();
		tossBossGame.disposeAssetManager();
		tossBossGame.setScreen(new LoadingScreen(tossBossGame));
		tossBossGame = null;
		exitScreen = true;
	}

	/**
	 * Turns off all movement and toss input and stops motion already requested, so a dead employee
	 * stays still.
	 */
	private void disableAllControls() {
		leftButton.setEnabled(false);
		rightButton.setEnabled(false);
		jumpButton.setEnabled(false);
		tossButton.setEnabled(false);
		setTossEnabled(false);
		setKeyTossEnabled(false);
		
		employee.setMovingLeft(false);
		employee.setMovingRight(false);
		employee.setAllowRightKeyboardInput(false);
		employee.setAllowLeftKeyboardInput(false);
		employee.setAllowUpKeyboardInput(false);
	}

	private void enableAllControls() {
		leftButton.setEnabled(true);
		rightButton.setEnabled(true);
		jumpButton.setEnabled(true);
		tossButton.setEnabled(true);
		setTossEnabled(true);
		setKeyTossEnabled(true);
		employee.setAllowRightKeyboardInput(true);
		employee.setAllowLeftKeyboardInput(true);
		employee.setAllowUpKeyboardInput(true);
	}

	/**
	 * Handles one death and returns true only when the level ended and the screen was switched, so
	 * the caller must return at once. It stops a toss in progress, hides a life icon, and after a
	 * fourth death outside the tutorial leaves for the incomplete screen. Otherwise it freezes the
	 * employee, drops any held boss and starts the respawn timer.
	 */
	private boolean handleEmployeeDeath(AbyssAnimation aa) {
		playSound(deathSound);
		showMessageQueue.clear();
		if (showingSurvey) hideSurvey();
		// An unfinished toss is released before the death so the drag state is cleared.
		if (stretchingToLaunch) {
			tossTouchUp();
		}
		timeOfDeath = System.currentTimeMillis();
		numDeaths++;
		// Deaths 1 to 3 hide the third, second and first icon in turn.
		switch (numDeaths) {
		case 1:  lifeImage3.setVisible(false);
		         break;
		case 2:  lifeImage2.setVisible(false);
		         break;
		case 3:  lifeImage1.setVisible(false);
		         break;
		}
		if (numDeaths > 3 && !tutorialMode) {
			cleanUp();
			tossBossGame.disposeAssetManager();
            	if (showFeedbackOnExit) {
    				tossBossGame.setScreen(new FeedbackScreen(tossBossGame, new LevelIncompleteScreen(tossBossGame, this)));
            	} else {
					sendExitTelemetry("Inc " + tossBossGame.getCurrentLevelName());
            		tossBossGame.setScreen(new LevelIncompleteScreen(tossBossGame, this));
            	}
			tossBossGame = null;
			exitScreen = true;
			return true;
		}

		// From the second death on, a survey may be shown while its timer runs.
		if (!tutorialMode && showSurveys && numDeaths > 1 && showSurveyTimer.isRunning()) {
			pauseAndShowSurvey(nextSurvey[1],  nextSurvey[0]);
		}
		// The tutorial respawns faster.
		if (tutorialMode) deathTimer.setTriggerDeltaTime(1000);
		deathTimer.start();
		disableAllControls();

		// A held boss is dropped and, outside the tutorial, used up, and the timer is started to
		// give the employee a new one later.
		if (employee.getBoss() != null) {
			Boss heldBoss = employee.getBoss();
			heldBoss.drop();
			bosses.removeBoss(heldBoss);
			employee.setBoss(null);
			if (numBosses > 0) {
				if (!tutorialMode) numBosses--;
				bossesLabel.setText("Bosses: " + numBosses);
				addBossTimer.start();
			}
		}
		// A static body stays put until the respawn makes it dynamic again.
		employee.getBody().setType(BodyDef.BodyType.StaticBody);
		employee.getBody().resetMassData();
		// The message names the cause checked in order: health ran out, the abyss's own message,
		// then a fall below y 0.
		if (!tutorialMode) {
			if (employee.isDead()) {
				showMessage("Your health has failed due to job related stress!");
				DataCollector.getInstance().sendTelementry("play", "ran out of energy");
	    		
			} else if (aa != null && aa.getDeathMessage() != null) {
				showMessage(aa.getDeathMessage());
	    		DataCollector.getInstance().sendTelementry("play", "abyss hazard death");
	    		
			} else if (employee.getY() < 0) {
				showMessage("You fell down the abyss of corporate politics!");
	    		DataCollector.getInstance().sendTelementry("play", "fell down abyss");
	    		
			}
		}
		employee.die();
		return false;
	}
	

	/**
	 * At most 10 explosions play at once; further ones are ignored.
	 */
	public void showExplosion(float posX, float posY) {
		if (explosions.size >= 10) return;		
		Explosion explosion = new Explosion(explosionAnimation, posX, posY);
		explosions.add(explosion);
	}
	

	/**
	 * One frame of play in a fixed order: queued messages, view rectangles, hazards and bosses,
	 * the deadline, physics step, employee and finish or death checks, respawn, camera, boss
	 * attach, level objects, projectiles, score, tutorial or survey, training messages,
	 * milestones, keyed toss and score animations.
	 */
	private void update(float delta) {
		if (exitScreen) return;
		clearDeadBodies();

		// When a timed message expires, the oldest queued text replaces it, or the label is
		// hidden.
		if (messageTimer.isRunning() && messageTimer.tickWasTriggered((long)(delta * 1000))) {
			messageTimer.reset();
			if (showMessageQueue.size > 0) {
				String msg = showMessageQueue.removeLast();
				messageLabel.setText(msg);
				messageLabel.setVisible(true);
				messageTimer.start();
			} else {
				messageLabel.setVisible(false);
			}
		}

		// cameraViewRect is the camera's unzoomed view.
		cameraViewRect.x = camera.position.x - camera.viewportWidth / 2;
		cameraViewRect.y = camera.position.y - camera.viewportHeight / 2;
		cameraViewRect.width = camera.viewportWidth;
		cameraViewRect.height = camera.viewportHeight;
		viewRect.set(cameraViewRect);
		// viewRect grows the view by the zoom around its centre. At width 1024 and zoom 1.5,
		// zoomDiff is 512, so it is 1536 wide starting 256 further left; height is done the same
		// way.
		float zoomDiff = cameraViewRect.width * zoom;
		zoomDiff = zoomDiff - cameraViewRect.width;
		viewRect.width = cameraViewRect.width + zoomDiff;
		viewRect.x = cameraViewRect.x - zoomDiff / 2;
		zoomDiff = cameraViewRect.height * zoom;
		zoomDiff = zoomDiff - cameraViewRect.height;
		viewRect.height = cameraViewRect.height + zoomDiff;
		viewRect.y = cameraViewRect.y - zoomDiff / 2;

		// boundsRect starts half a view left and below, is twice as tall and 1.6 times as wide, so
		// it reaches half a view above and a tenth of a view right. Objects get it to decide what
		// to simulate.
		boundsRect.set(viewRect);
		boundsRect.x = boundsRect.x - (boundsRect.width * 0.5f);
		boundsRect.y = boundsRect.y - (boundsRect.height * 0.5f);
		boundsRect.height = boundsRect.height * 2;
		boundsRect.width = boundsRect.width * 1.6f;

		Rectangle extentedBounds = boundsRect;
		for (Windmill windmill : windmills) windmill.update(delta, extentedBounds);
		for (TeeterTotter totter : teeterTotters) totter.update(delta);
		for (BossHanger hanger : bossHangers) hanger.update(delta, extentedBounds);
		for (SpikeRack sr : spikeRacks) sr.update(delta, extentedBounds);
		
		// Bosses update before the deadline check and the world step.
		bosses.update(delta, boundsRect);
		bosses.isRemovedOne();
		
		// Check for timeleft
		if (!tutorialMode && !deathTimer.isRunning()) {
			// The countdown runs only outside the tutorial and while no death is pending.
			long ms = deadline - System.currentTimeMillis();
			long seconds = ms / 1000; 
			if (seconds != lastTimeleft) {
				long secondsInMinute = seconds % 60;
				if (seconds < 10) {
					deadlineLabel.setColor(Color.RED);
				} else {
					deadlineLabel.setColor(Color.WHITE);
				}
				deadlineLabel.setText(Long.toString(seconds));
				deadlineLabel.setPosition(256 - deadlineLabel.getWidth() / 2, 576 - deadlineLabel.getHeight());
				lastTimeleft = seconds;
				// seconds % 60 is then checked against bossFrequencyMod, so at 125 seconds left (5
				// past a minute) 2 bosses are added. The attach timer restarts only when the count
				// was 0 and the employee holds no boss.
				if (numBosses < maxBosses && secondsInMinute % bossFrequencyMod == 0) {
					boolean enableTimer = numBosses == 0;
					numBosses += bossesPerMod;
					bossesLabel.setText("Bosses: " + numBosses);
					if (enableTimer && numBosses > 0 && employee.getBoss() == null) {
						if (!addBossTimer.isRunning()) {
							addBossTimer.start();
						}
					}
				}
				// Below full health, 0.1 is restored on each new second whose value mod 60 is a
				// multiple of 3.
				if (employee.getHealth() < 1 && secondsInMinute % employeeHealthMod == 0) {
					employee.addHealth(0.1f);
				}
			}
			// Running out of time counts as a death. Unless the level ends, the clock restarts
			// with the last reached milestone's timeToNext, or 300 seconds when it has none.
			if (seconds <= 0 && !deathTimer.isRunning()) {
				showMessage("You did not reach the Milestone in time!");
				if (handleEmployeeDeath(null)) return;
				if (idxLastMilestone >= 0 && idxLastMilestone < milestones.size) {
					RectangleMapObject lastMilestone = milestones.get(idxLastMilestone);
					if (lastMilestone.getProperties().containsKey("timeToNext")) {
						projectLength = (Integer) lastMilestone.getProperties().get("timeToNext") * 1000;
					} else {
						projectLength = 300 * 1000;
					}
				} else {
					projectLength = 300 * 1000;
				}
				deadline = System.currentTimeMillis() + projectLength;
				lastTimeleft = projectLength / 1000;
			}
		}

		// The world is null once dispose() has run.
		if (world != null) world.step(timeStep, 6, 2);

        for (int idx = 0; idx < ropeGroups.size; idx++) {
        	ropeGroups.get(idx).update(delta);
        }

		// While a death is pending the employee is not updated and cannot finish or die again.
		if (!deathTimer.isRunning()) {
			employee.update(delta);
			employeeHealthBar.setValue(employee.getHealth());
			// Finishing when the employee's x plus 23.75 reaches the Finish checkpoint. The
			// tutorial simply exits; otherwise the level-complete countdown starts, or the exit
			// timer when no time is left.
			if (employee.getX() + 23.75f >= finishCheckpoint.getRectangle().getX()) {
				if (tutorialMode) {
					exitTutorial();
					return;
				} else {
					messageLabel.setText("Level Completed!");
					messageLabel.setVisible(true);
					if (lastTimeleft > 0) {
						accumulatedDecrement = 0;
						scoreCounter = score;
						origScore = score;
						levelComplete = true;
						// One step per 180 seconds left, clamped 1 to 3: 90 seconds give 1 and 720
						// give 3.
						timeDecrement = lastTimeleft / 180f;
						if (timeDecrement < 1) timeDecrement = 1;
						if (timeDecrement > 3) timeDecrement = 3;
						countdownSeconds.start();
						countdownTime = lastTimeleft;
					} else {
						levelComplete = true;
						countdownTime = 0;
						exitTimer.start();
					}
					return;
				}
			}
			boolean died = false;
			AbyssAnimation abyssAnimation = null;
			// Fireproof employees ignore abysses; otherwise the first non-passable abyss that
			// consumes the employee causes the death and supplies its message.
			if (!employee.isFireproof()) {
				for (AbyssAnimation aa : abyssAnimations) {
					if (aa.isPassable()) continue;
					if (aa.consumedEmployee(employee)) {
						died = true;
						abyssAnimation = aa;
						break;
					}
				}
			}
			if (employee.getY() < 0 || died || employee.isDead()) {
				if (handleEmployeeDeath(abyssAnimation)) return;
			}
		}
		
		long ms = (long)(delta * 1000);
		// Respawn when the death timer fires: the body becomes dynamic, health is reset and the
		// employee moves to the last checkpoint left of where they died. With checkpoints at 1000,
		// 3000 and 5000 and death at 3500, they return to 3000; before 1000 they return to Start.
		if (deathTimer.isRunning() && deathTimer.tickWasTriggered(ms)) {
			deathTimer.reset();
			employee.getBody().setType(BodyDef.BodyType.DynamicBody);
			employee.getBody().resetMassData();
			employee.resetHealth();
			float x = employee.getX();
			RectangleMapObject respawnCheckpoint = null;
			for (int idx = 0; idx < checkpoints.size; idx++) {
				RectangleMapObject cp = checkpoints.get(idx);
				if (x > cp.getRectangle().x) {
					respawnCheckpoint = cp;
				} else {
					break;
				}
			}
			if (respawnCheckpoint == null) {
				employee.setPosition(startCheckpoint.getRectangle().x, startCheckpoint.getRectangle().y);
			} else {
				employee.setPosition(respawnCheckpoint.getRectangle().x, respawnCheckpoint.getRectangle().y);
			}
			enableAllControls();
			if (numBosses > 0 && employee.getBoss() == null && !addBossTimer.isRunning() && !useProjectileLauncher) {
				addBossTimer.start();
			}
			// The deadline moves later by the time between death and respawn.
			deadline += System.currentTimeMillis() - timeOfDeath;
		}
		// Whichever pan timer is running sets oneThirdOffset; all use linear interpolation over
		// the timer's completed fraction.
		if (panForwardTimer.isRunning()) {
			float pct = panForwardTimer.getPercentageComplete(ms);
			oneThirdOffset = panForwardInterp.apply(0, 1024 / 3f, pct);
		}
		if (panBackwardTimer.isRunning()) {
			float pct = panBackwardTimer.getPercentageComplete(ms);
			oneThirdOffset = panForwardInterp.apply(1024 / 3f, 0, pct);
		}
		if (panFromEndTimer.isRunning()) {
			float pct = panFromEndTimer.getPercentageComplete(ms);
			oneThirdOffset = panForwardInterp.apply(512, 1024 / 3f, pct);
		}
		updateCameraX();
		updateCameraY();
		// While a big-boss zoom is set, zoom moves from its starting value to the factor. After
		// the factor is reset to 0, a running timer moves zoom back toward the camera-computed
		// value.
		if (bigBossZoomFactor != 0) {
			float pct = bigBossZoomTimer.getPercentageComplete(ms);
			zoom = bigBossInterp .apply(bigBossStartZoom, bigBossZoomFactor, pct);
		} else {
			if (bigBossZoomTimer.isRunning()) {
				float pct = bigBossZoomTimer.getPercentageComplete(ms);
				zoom = bigBossInterp .apply(bigBossStartZoom, zoom, pct);
			}
		}
		camera.zoom = zoom;
		camera.update();

		// Attaching waits for both the timer and permission: no inhibit, some tossing enabled and
		// bosses left; otherwise the timer is reset. With the launcher in use no boss is created.
		if (addBossTimer.isRunning()) {
			if (!inhibitAttachBoss && (keyTossEnabled || tossEnabled) && numBosses > 0) {
				if (addBossTimer.tick(ms)) {
					addBossTimer.reset();
					if (!useProjectileLauncher) {
						if (employee.getBoss() == null) {
							boss = new Boss(bossAtlas, world, employee, createBossHeadSprite(), bossesHighDensity, this);
				            bosses.add(boss);
						} else {
							boss = employee.getBoss();
						}
					}
				}
			} else {
				addBossTimer.reset();
			}
		}

		// Each building counts as destroyed once, on the frame its demolished flag first turns
		// true.
		for (int idx = 0; idx < buildings.size; idx++) {
			Building building = buildings.get(idx);
			if (!building.isBuildingDemolished()) {
				building.update(delta, viewRect);
				if (building.isBuildingDemolished()) {
					numBuildingsDestroyed++;
				}
			}
		}

        for (int idx = 0; idx < horizontalPlatforms.size; idx++) {
        	horizontalPlatforms.get(idx).update(delta);
        }
        for (int idx = 0; idx < verticalPlatforms.size; idx++) {
        	verticalPlatforms.get(idx).update(delta);
        }
		for (int idx = 0; idx < startSensors.size; idx++) {
			startSensors.get(idx).update(delta);
		}
		// A power-up that became active gets the first free HUD row, meaning the first hidden
		// label, and its bar; with all four rows busy it waits until one frees up.
		for (int idx = 0; idx < energyPowerUps.size; idx++) {
			EnergyPowerUp epu = energyPowerUps.get(idx);
			epu.update(delta);
			if (!epu.isActive() || epu.hasOutputChannel()) continue;
			for (int idx2 = 0; idx2 < powerupLabels.size; idx2++) {
				Label powerupLabel = powerupLabels.get(idx2);
				if (!powerupLabel.isVisible()) {
					epu.setOutputChannel(powerupLabel, powerupProgressBars.get(idx2));
					break;
				}
			}
		}
		for (HealthPack hp : healthPacks) {
			hp.update(delta);
		}
		for (Gem g : gems) {
			g.update(delta);
		}
		for (Launcher l : launchers) {
			l.update(delta);
			// Boss-type launchers take no HUD row.
			if (!l.isActive() || l.hasOutputChannel() || l.getLauncherType() == Launcher.LauncherType.BOSS) continue;
			for (int idx2 = 0; idx2 < powerupLabels.size; idx2++) {
				Label powerupLabel = powerupLabels.get(idx2);
				if (!powerupLabel.isVisible()) {
					l.setOutputChannel(powerupLabel, powerupProgressBars.get(idx2));
					break;
				}
			}
		}
		for (Jetpack j : jetpacks) {
			j.update(delta);
			if (!j.isActive() || j.hasOutputChannel()) continue;
			for (int idx2 = 0; idx2 < powerupLabels.size; idx2++) {
				Label powerupLabel = powerupLabels.get(idx2);
				if (!powerupLabel.isVisible()) {
					j.setOutputChannel(powerupLabel, powerupProgressBars.get(idx2));
					break;
				}
			}
		}
		for (Ammo a : ammos) {
			a.update(delta);
		}
		for (int idx = 0; idx < abyssAnimations.size; idx++) {
			AbyssAnimation aa = abyssAnimations.get(idx);
			aa.update(delta);
		}

		// Projectiles are dropped once they leave the zoomed view or have collided.
		Iterator<Projectile> projectileIterator = projectiles.iterator();
		while (projectileIterator.hasNext()) {
			Projectile projectile = projectileIterator.next();
			projectile.update(delta, viewRect);
			if (!viewRect.contains(projectile.getX(), projectile.getY()) || projectile.isCollided()) {
				projectileIterator.remove();
			}
		}
		for (FlyingNonPlayerCharacter npc : flyingNpcs) {
			npc.update(delta, boundsRect, employee);
		}
		for (BigBossNonPlayerCharacter npc : bigBossNpcs) {
			npc.update(delta, boundsRect, viewRect);
		}

		Iterator<Explosion> explosionIterator = explosions.iterator();
		while (explosionIterator.hasNext()) {
			Explosion explosion = explosionIterator.next();
			explosion.update(delta);
			if (explosion.isFinished()) {
				explosionIterator.remove();
			}
		}

		throwVector.x = 3500;
		throwVector.y = 1500;

		// An NPC that falls below y 0 counts as killed once and is marked dead.
		for (int idx = 0; idx < npcs.size; idx++) {
			NonPlayerCharacter npc = npcs.get(idx);
			npc.update(delta, employee, this);
			if (!npc.isDead()) {
					if (npc.getY() < 0) { 
						numNpcsKilled++;
						npc.setDead(true);
					}
			}
		}
    	// Score is rebuilt each frame from counters and accumulated points. Example: one started
    	// sensor gives 1500 and two dismemberments 800, so 2300; all 300 gem value gives 600, so
    	// 2900; times 5 is 14500, plus the carried-in currentScore.
    	score = numStartSensorsStarted * startMultiplier +
    	numBuildingsDestroyed * buildingsDestroyedMultiplier +
    	(bosses.getNumDismembered())* dismemberedMultiplier +
    	(bosses.getNumDecapitated())  * decapitatedMultiplier +
    	(bosses.getNumOblitherated())  * oblitheratedMultiplier +
    	(numNpcsKilled)  * npcsKilledMultiplier +
    	(bosses.getNumBuildingBlocksHit())  * buildingBlocksMultiplier +
    	(bosses.getNumNpcsHit()) * npcsHitMultiplier +
    	hangingBossesScore +
    	bigBossDestroyedScore +
    	windmillScore +
    	turretScore
    	;
    	// Collecting the whole gem value adds it a second time; with no gems both values are 0 and
    	// nothing is added.
    	score += gemValue;
    	if (gemValue == gemPotentialValue) score += gemValue;
    	score = score * 5;
    	score += currentScore;
    	scoreLabel.setText(Long.toString(score));
    	scoreLabel.setPosition(512 - scoreLabel.getWidth() / 2, scoreLabel.getY());

		stage.act();

		if (tutorialMode) {
			tutorial.update(delta);
		} else {
			if (!deathTimer.isRunning()) {
				if (showSurveyTimer.tickWasTriggered(ms)) {
					if (employee.isLanded()) {
						pauseAndShowSurvey(nextSurvey[1],  nextSurvey[0]);
					}
				}
			}
		}
		SoundSequencer.getInstance().update(delta);
		float employeeX = employee.getX();
		
		// Each training item shows its message once the employee passes its x, and the next index
		// is saved so it does not repeat on retry.
		if (lastTrainingIndex < trainingItems.size) {
			RectangleMapObject item = trainingItems.get(lastTrainingIndex);
			if (item != null && employeeX > item.getRectangle().x) {
				lastTrainingIndex++;
				MapProperties props = item.getProperties();
				String message = (String) props.get("message");
				Boolean pause = (Boolean) props.get("pause");
				tossBossGame.saveLastTrainingIndexForLevel(lastTrainingIndex);
				showTutorialMessage(message, item);
			}
		}
		
		// Passing the next milestone adds its timeToNext to the deadline instead of restarting it,
		// so leftover time carries over. It also adds its numBosses, default 10.
		if (idxLastMilestone + 1 < milestones.size) {
			RectangleMapObject milestone = milestones.get(idxLastMilestone + 1);
			if (employeeX > milestone.getRectangle().x) {
				idxLastMilestone++;
				projectLength = (Integer) milestone.getProperties().get("timeToNext") * 1000;
				showMessage("You made it to a Milestone!");
				deadline += projectLength;
				lastTimeleft = projectLength / 1000;
				playSound(cheerSound);
				boolean enableTimer = numBosses == 0;
				numBosses += milestone.getProperties().get("numBosses", 10, Integer.class);
				bossesLabel.setText("Bosses: " + numBosses);
				if (enableTimer && numBosses > 0 && employee.getBoss() == null) {
					if (!addBossTimer.isRunning()) {
						addBossTimer.start();
					}
				}
			}
		}

		tossUpdate(delta);
		// A finished transporter returns its label to labelPool only for pooled labels; large
		// score labels are not pooled.
		Array.ArrayIterator<SpriteTransporter> spriteTransporterIterator = spriteTransporters.iterator();
		while (spriteTransporterIterator.hasNext()) {
			SpriteTransporter transporter = spriteTransporterIterator.next();
			boolean complete = transporter.update(delta);
			if (complete == true) {
				Label label = transporter.getLabel();
				if (label != null && label instanceof PoolableLabel) {
					labelPool.free((PoolableLabel) label);
				}
				spriteTransporterIterator.remove();
			}
		}
	}
    
	private void clearScreen() {
        Gdx.gl.glClearColor(Color.BLACK.r, Color.BLACK.g, Color.BLACK.b, Color.BLACK.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
	}
	
	
    /**
     * Draws in layers: parallax backgrounds, FirstGround tiles, world sprites, Ground tiles over
     * them, the toss trajectory, the HUD stage, the tutorial highlight, then flying score sprites
     * in stage coordinates.
     */
    private void draw() {
		if (exitScreen) return;

        // The parallax camera copies the main camera each frame so background layers can offset
        // themselves from it.
        paraCamera.position.set(camera.position);
        paraCamera.zoom = camera.zoom;
		for (int idx = 0; idx < backgroundLayers.size; idx++) {
			BackgroundLayer backgroundLayer = backgroundLayers.get(idx);
			backgroundLayer.draw(batch, paraCamera);
		}

	    batch.setProjectionMatrix(camera.projection);
	    batch.setTransformMatrix(camera.view);
		// The tile view is the camera's area scaled by its zoom, so the map fills the zoomed view.
		orthogonalTiledMapRenderer.setView(camera.projection, camera.position.x - camera.viewportWidth / 2 * camera.zoom, camera.position.y - camera.viewportHeight / 2 * camera.zoom, camera.viewportWidth * camera.zoom, camera.viewportHeight * camera.zoom);
		if (firstLayerMapLayer != null) orthogonalTiledMapRenderer.render(firstLayerMapLayer);


    	// The tutorial message is drawn with the world batch, so it scrolls with the level.
    	batch.begin();
    	if (tutorialMessage.isVisible()) tutorialMessage.draw(batch, 1f);
        for (int idx = 0; idx < ropeGroups.size; idx++) {
        	ropeGroups.get(idx).draw(batch);
        }
        for (Windmill windmill : windmills) windmill.draw(batch);
        for (TeeterTotter totter : teeterTotters) totter.draw(batch);
        for (BossHanger hanger : bossHangers) hanger.draw(batch);
        for (SpikeRack sr : spikeRacks) sr.draw(batch);
		for (EnergyPowerUp epu : energyPowerUps) {
			epu.draw(batch);
		}
		for (HealthPack hp : healthPacks) {
			hp.draw(batch);
		}
		for (Gem g : gems) {
			g.draw(batch);
		}
		for (Launcher l : launchers) {
			l.draw(batch);
		}
		for (Jetpack j : jetpacks) {
			j.draw(batch, employee);
		}
		for (Ammo a : ammos) {
			a.draw(batch);
		}
		for (int idx = 0; idx < buildings.size; idx++) {
			Building b = buildings.get(idx);
			if (!b.isBuildingDemolished()) {
				b.draw(batch);
			}
        }
        for (int idx = 0; idx < horizontalPlatforms.size; idx++) {
        	horizontalPlatforms.get(idx).draw(batch);
        }
        for (int idx = 0; idx < verticalPlatforms.size; idx++) {
        	verticalPlatforms.get(idx).draw(batch);
        }
        // Start sensors are counted here, and the next update() uses the count for the score.
        int numStarted = 0;
		for (int idx = 0; idx < startSensors.size; idx++) {
			StartSensor ss = startSensors.get(idx);
			if (ss.isStarted()) {
				numStarted++;
			}
			startSensors.get(idx).draw(batch);
		}
		if (numStartSensorsStarted != numStarted) {
			numStartSensorsStarted = numStarted;
		}
        for (int idx = 0; idx < npcs.size; idx++) {
        	npcs.get(idx).draw(batch);
        }
        for (FlyingNonPlayerCharacter npc : flyingNpcs) {
        	npc.draw(batch);
        }
        for (BigBossNonPlayerCharacter npc : bigBossNpcs) {
        	npc.draw(batch);
        }
		Iterator<Projectile> projectileIterator = projectiles.iterator();
		while (projectileIterator.hasNext()) {
			Projectile projectile = projectileIterator.next();
			projectile.draw(batch);
		}
		for (Explosion explosion : explosions) {
			explosion.draw(batch);
		}

	    employee.draw(batch);
		bosses.draw(batch);
		for (int idx = 0; idx < abyssAnimations.size; idx++) {
			AbyssAnimation aa = abyssAnimations.get(idx);
			aa.draw(batch);
		}
		batch.end();
		
        orthogonalTiledMapRenderer.render(secondLayerMapLayer);
		
		// The trajectory is drawn only while a drag is active, with the world camera.
		if (stretchingToLaunch) {
			shapeRenderer.setProjectionMatrix(camera.projection);
			shapeRenderer.setTransformMatrix(camera.view);
			boss.drawTargetTrajectory(shapeRenderer);
		}
    	stage.draw();
    	if (tutorialMode) tutorial.drawHighlight(batch);

		// Score and gem sprites fly in stage coordinates toward HUD positions.
		batch.setProjectionMatrix(stageCamera.projection);
		batch.setTransformMatrix(stageCamera.view);
		batch.begin();
		for (SpriteTransporter st : spriteTransporters) st.draw(batch);
		if (showDebugChannels) {
			for (Label l: locationDroppings) {
				l.draw(batch, 1f);
			}
		}
    	batch.end();
		if (showDebugChannels) {
		    shapeRenderer.setProjectionMatrix(stageCamera.projection);
		    shapeRenderer.setTransformMatrix(stageCamera.view);
		    shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
		    shapeRenderer.setColor(Color.RED);
		    shapeRenderer.rect(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		    shapeRenderer.end();
		}
    }
    
    /**
     * Draws Box2D bodies and contacts with the meter camera at the current zoom when
     * drawBox2dDebug is on.
     */
    private void drawDebug() {
    	if (!drawBox2dDebug) return;
    	box2dCam.zoom = zoom;
		box2dCam.update();
	    batch.setProjectionMatrix(camera.projection);
	    batch.setTransformMatrix(camera.view);
		debugRenderer.setDrawBodies(true);
		debugRenderer.setDrawContacts(true);
    	debugRenderer.render(world, box2dCam.combined);
    }
    
    /**
     * Lets each level object release its physics and other resources before the screen changes;
     * every exit path calls it before disposing the asset manager.
     */
    private void cleanUp() {
        employee.cleanUp();
        for (int idx = 0; idx < buildings.size; idx++) {
			buildings.get(idx).cleanUp();
		}
		for (int idx = 0; idx < energyPowerUps.size; idx++) {
			energyPowerUps.get(idx).cleanUp();
		}
		for (int idx = 0; idx < ropeGroups.size; idx++) {
        	ropeGroups.get(idx).cleanUp();
        }
		for (int idx = 0; idx < projectiles.size; idx++) {
			Projectile projectile = projectiles.get(idx);
			projectile.cleanUp();
		}
        for (HorizontalPlatform hp : horizontalPlatforms) hp.cleanUp();
        for (VerticalPlatform vp : verticalPlatforms) vp.cleanUp();
		for (StartSensor ss : startSensors) ss.cleanUp();
		for (NonPlayerCharacter npc : npcs) npc.cleanUp();
		for (FlyingNonPlayerCharacter npc : flyingNpcs) npc.cleanUp();
		for (Platform pl : platforms) pl.cleanUp();
		for (EnergyPowerUp epu : energyPowerUps) epu.cleanUp();
		for (HealthPack hp : healthPacks) hp.cleanUp();
		for (Gem g : gems) g.cleanUp();
		for (Launcher l : launchers) l.cleanUp();
		for (Jetpack j : jetpacks) j.cleanUp();
		for (Ammo a : ammos) a.cleanUp();
		for (AbyssAnimation a : abyssAnimations) a.cleanUp();
		for (Windmill w : windmills) w.cleanUp();
		for (TeeterTotter totter : teeterTotters) totter.cleanUp();
		for (BossHanger hanger: bossHangers) hanger.cleanUp();
		bosses.cleanUp();
    }
    
    /**
     * The screen frees everything as soon as it is hidden.
     */
    @Override
	public void hide() {
    	dispose();
	}

    /**
     * Frees rendering, sounds, atlases, stages, the map and the world, then the tutorial and every
     * entry in disposables. world is nulled so clearDeadBodies and update skip physics afterwards.
     */
    @Override
    public void dispose() {
	    batch.dispose();
	    bossAtlas.dispose();
	    bigBossAtlas.dispose();
	    cheerSound.dispose();
	    controlAtlas.dispose();
	    deathSound.dispose();
	    debugRenderer.dispose();
	    employeeAtlas.dispose();
	    racksAtlas.dispose();
	    employeeHealthBar.dispose();
	    explosionAtlas.dispose();
	    font.dispose();
	    gemSound.dispose();
	    orthogonalTiledMapRenderer.dispose();
	    pauseStage.dispose();
	    powerupSound.dispose();
	    projectileAtlas.dispose();
	    shapeRenderer.dispose();
	    singlePixelTexture.dispose();
	    singlePixelTexture.getTextureData().consumePixmap().dispose();
	    skin.dispose();
	    stage.dispose();
	    throw1Sound.dispose();
	    tiledMap.dispose();
	    world.dispose();
	    world = null;

	    if (tutorial != null) {
	    	tutorial.dispose();
	    	tutorial.cleanUp();
	    }

		for (Disposable d : disposables) {
			d.dispose();
		}
		if (bossHeadTexture != null) {
			bossHeadTexture.dispose();
		}

		System.gc();
		Runtime.getRuntime().runFinalization();
    }
    

    /**
     * Animation for launcher shots; pickedUpLauncher replaces it with the launcher's own frames.
     */
    private Animation<Sprite> projectileAnimation;
	private boolean launcherTouchDown = false;
    
	/**
	 * Fires a launcher shot from the employee's front edge, half the body width in pixels ahead in
	 * the facing direction and 4 pixels up. A null target comes from the button or space key.
	 * Needs a held launcher; no shot is fired when 10 projectiles exist or fireLauncher refuses.
	 */
	public void launchProjectile(Vector2 target) {
		if (employee.getBody() == null) return;
		if (projectiles.size >= 10) return;
		if (!launcher.fireLauncher()) return;
		
		playSound(launchSound);
		float x;
		if (employee.isFacingRight()) {
			x = employee.getX() + employee.getBodyWidth() / 2 * UNITS_PER_METER;
		} else {
			x = employee.getX() - employee.getBodyWidth() / 2 * UNITS_PER_METER;
		}
		Projectile projectile = new Projectile(x, 4 + employee.getY(), projectileAnimation, world, employee.isFacingRight(), launcher, employee.getBody().getLinearVelocity().x, target);
		projectiles.add(projectile);
	}

	/**
	 * An NPC fires from its launch x; deltaY, the employee's height above the NPC, goes to the
	 * projectile.
	 */
	public void launchProjectile(NonPlayerCharacter npc, Animation<Sprite> animation, float damage) {
		if (projectiles.size >= 10) return;
		float deltaY = employee.getY() - npc.getY();
		Projectile projectile = new Projectile(deltaY, npc.getLaunchX(), npc.getY(), animation, world, damage);
		projectiles.add(projectile);
	}

	/**
	 * Building blocks and turrets do not fire while the employee is invisible, and share the
	 * 10-projectile limit.
	 */
	public void launchProjectile(BuildingBlock bb, Animation<Sprite> animation, float damage) {
		if (projectiles.size >= 10) return;
		if (employee.isInvisible()) return;

		float deltaY = employee.getY() - bb.getY();
		Projectile projectile = new Projectile(deltaY, bb.getX(), bb.getY(), animation, world, damage);
		projectiles.add(projectile);
	}

	/**
	 * A shot with one sprite from the projectile atlas, sized and centred for rotation.
	 */
	public void launchProjectile(BuildingBlock bb, String spriteName, float damage, float width, float height) {
		if (projectiles.size >= 10) return;
		if (employee.isInvisible()) return;
		
		float deltaY = employee.getY() - bb.getY();
		Sprite projectileSprite = projectileAtlas.createSprite(spriteName);
		
		projectileSprite.setSize(width, height);
		projectileSprite.setOriginCenter();
		Projectile projectile = new Projectile(deltaY, bb.getX(), bb.getY(), projectileSprite, world, damage);
		projectiles.add(projectile);
	}


	public void launchProjectile(NPCBigTurret nbt, Animation<Sprite> animation, float damage) {
		if (projectiles.size >= 10) return;
		if (employee.isInvisible()) return;

		float deltaY = employee.getY() - nbt.getY();
		Projectile projectile = new Projectile(deltaY, nbt.getX(), nbt.getY(), animation, world, damage);
		projectiles.add(projectile);
	}

	public void launchProjectile(NPCBigTurret nbt, String spriteName, float damage, float width, float height) {
		if (projectiles.size >= 10) return;
		if (employee.isInvisible()) return;
		
		float deltaY = employee.getY() - nbt.getY();
		Sprite projectileSprite = projectileAtlas.createSprite(spriteName);
		
		projectileSprite.setSize(width, height);
		projectileSprite.setOriginCenter();
		Projectile projectile = new Projectile(deltaY, nbt.getX(), nbt.getY(), projectileSprite, world, damage);
		projectiles.add(projectile);
	}


	public OrthographicCamera getCamera() {
		return camera;
	}

	/**
	 * Touch tossing with the drag gesture; the toss button and space key use keyTossEnabled
	 * instead.
	 */
	public void setTossEnabled(boolean tossEnabled) {
		this.tossEnabled = tossEnabled;
	}

	public void setKeyTossEnabled(boolean keyTossEnabled) {
		this.keyTossEnabled = keyTossEnabled;
	}

	
	/**
	 * A toss counts only when Boss.toss reports it tossed.
	 */
	public void toss(Vector2 screenXY) {
		// Nothing happens without a held boss; on success the boss is counted and released.
		if (employee.getBoss() == null) return;
		boolean bossTossed = boss.toss(screenXY);
		if (bossTossed) {
            numTossed++;
    		tossedLabel.setText("Tossed: " + numTossed);
			employee.setBoss(null);
		}
	}
	

	/**
	 * Starts a keyed toss: refused when disabled, during a touch drag, or with no untossed boss.
	 * The drag target is a fixed offset behind and below the boss, on the side opposite the way
	 * the employee faces. tossUpdate then moves the drag point there over tossDragTimer.
	 */
	public void tossTouchDown() {
		if (!keyTossEnabled) return;
        if (stretchingToLaunch) return;

        if (boss == null || boss.isTossed()) return; 

	    keyToss = true;
	    boss.updateTouchDownLocation();
        Vector2 bossDragVec = boss.getUnprojectedDragToToss();
        bossTouch.x = bossDragVec.x;
        bossTouch.y = bossDragVec.y;
	    if (employee.isFacingRight()) {
	    	dragTouch.x = bossTouch.x - 110.49999f;
	    	dragTouch.y = bossTouch.y - 91;
	    } else {
	    	dragTouch.x = bossTouch.x + 110.49999f;
	    	dragTouch.y = bossTouch.y - 91;
	    	
	    }
        setStretchingToLaunch(true);
        boss.dragToToss();
	    tossDragTimer.start();
	}
	
	Vector2 bossTouch = new Vector2(); 
	Vector2 dragTouch = new Vector2();
	Vector2 touchSpritePosition = new Vector2();
	/**
	 * Each frame of a keyed toss the drag point moves linearly from the boss's drag point toward
	 * dragTouch as the timer completes, and the boss is dragged to it.
	 */
	public void tossUpdate(float delta) {
		if (!keyToss) return;
		tossDragTimer.tick((long)(delta * 1000));
	    Vector2 bossDragVec = boss.getUnprojectedDragToToss();
	    bossTouch.x = bossDragVec.x;
	    bossTouch.y = bossDragVec.y;
	    float pct = tossDragTimer.getPercentageCompleteNoTick((long)(delta * 1000));
	    touchSpritePosition.x = interp.apply(bossTouch.x, dragTouch.x, pct);
	    touchSpritePosition.y = interp.apply(bossTouch.y, dragTouch.y, pct);
	    unprojectedTouchDragged.x = touchSpritePosition.x;
	    unprojectedTouchDragged.y = touchSpritePosition.y;
	    boss.touchDrag(unprojectedTouchDragged);
	}
	
	public void tossDrag() {
	}


	/**
	 * Finishes a keyed toss toward the current drag point. The held boss is cleared and the attach
	 * timer restarted even when toss() reports no toss.
	 */
	public void tossTouchUp() {
		if (!keyToss) return;
		keyToss = false;
		tossDragTimer.reset();
		toss(unprojectedTouchDragged);
        stretchingToLaunch = false;
		playSound(throw1Sound);
		employee.setBoss(null);
		startAddBossTimer();
	}

	Interpolation interp = Interpolation.linear;
	/**
	 * Length of the keyed drag's travel.
	 */
	DeltaTimer tossDragTimer = new DeltaTimer(150);
	boolean keyToss = false;
	public void setStretchingToLaunch(boolean stretchingToLaunch) {
		this.stretchingToLaunch = stretchingToLaunch;
	}


	/**
	 * Leaves the tutorial for the sample level on a free first run, else for the menu.
	 */
	public void exitTutorial() {
		tossBossGame.setShowingTutorial(false);
		if (tossBossGame.isFreeVersion() && tossBossGame.isFirstRun()) {
			startSampleLevel();
		} else {
			showMenuScreen();
		}
		
		tutorial = null;
	}

	
	/**
	 * Told when the space bar ends a keyed toss.
	 */
	public interface GameScreenListener {
		public void spaceBarHit();
	}
	GameScreenListener listener;
	public void setListener(GameScreenListener listener) {
		this.listener = listener;
	}


	public long getScore() {
		return score;
	}
	
	public void playSound(Sound sound) {
		SoundSequencer.getInstance().playSound(sound);
	}


	/**
	 * Gives a caller the current boss: reuses the held one or creates a new one, stops the pending
	 * attach, and drops every other boss.
	 */
	public Boss resetAndGetBoss() {
		if (addBossTimer.isRunning()) {
			addBossTimer.reset();
		}
    	if (employee.getBoss() == null) {
			boss = new Boss(bossAtlas, world, employee, createBossHeadSprite(), bossesHighDensity, this);
            bosses.add(boss);
		} else {
			boss = employee.getBoss();
		}
    	bosses.dropAllExcept(boss);
    	return boss;
	}


	public void setInhibitAttachBoss(boolean inhibitAttachBoss) {
		this.inhibitAttachBoss = inhibitAttachBoss;
	}

	public void startAddBossTimer() {
		addBossTimer.start();
	}


	/**
	 * Density applied to bosses created from now on and to the one currently held.
	 */
	boolean bossesHighDensity = false;
	public void setHighDensityBoss(boolean isHighDensity) {
		this.bossesHighDensity = isHighDensity;
		if (employee.getBoss() != null) {
			employee.getBoss().setHighDensity(bossesHighDensity);
		}
	}


	public void setEmployeeFireproof(boolean isFireproof) {
		employee.setFireproof(isFireproof );
	}


	public void setEmployeeHighjump(boolean isHighJump) {
		employee.setHighjump(isHighJump);
	}


	public void setEmployeeInvisible(boolean isInvisible) {
		employee.setInvisible(isInvisible);
	}

	
	public void setEmployeeShield(boolean isShielded) {
		employee.setShieldsUp(isShielded);
	}


	/**
	 * Power-up types in effect; a set, so picking up a second of the same type keeps one entry and
	 * one done call ends it.
	 */
	ObjectSet<String> energyPowerupsInUse = new ObjectSet<String>(); 
	public void pickedUpEnergyPowerup(EnergyPowerUp epu) {
		energyPowerupsInUse.add(epu.getPowerUpType());
		playSound(powerupSound);
	}


	public boolean isUsingEnergyPowerup(EnergyPowerUp energyPowerUp) {
		return energyPowerupsInUse.contains(energyPowerUp.getPowerUpType());
	}


	public void doneWithEnergyPowerup(EnergyPowerUp energyPowerUp) {
		energyPowerupsInUse.remove(energyPowerUp.getPowerUpType());
	}

	private Launcher launcher;
	private boolean useJetpack = false;
	private Jetpack jetpack;

	/**
	 * Adds a hung boss's points now and shows them flying to the score after 0.25 seconds.
	 */
	public void destroyedHungBoss(BossHanger bh) {
		hangingBossesScore += bh.getIndividualScore();
		final float x = bh.getX();
		final float y = bh.getY();
		final int individualScore = bh.getIndividualScore();
        Timer.schedule(new Timer.Task(){
            @Override
            public void run() {
                transportScore(x, y, individualScore, false);
            }
        }, 0.25f);
	}

	/**
	 * Adds the whole hanger's points with a cheer; the large label flies after 0.5 seconds.
	 */
	public void destroyedAllHangingBosses(BossHanger bh) {
		DataCollector.getInstance().sendTelementry("play", "destroyed BH");
		hangingBossesScore += bh.getTotalScore();
		playSound(cheerSound);
		final float x = bh.getX();
		final float y = bh.getY();
		final int totalScore = bh.getTotalScore();
        Timer.schedule(new Timer.Task(){
            @Override
            public void run() {
                transportScore(x, y, totalScore, true);
            }
        }, 0.5f);
	}

	private Array<Label> locationDroppings = new Array<Label>();
	/**
	 * Sends a points label from a world position to the score label. The point goes through screen
	 * coordinates into stage coordinates, then y is mirrored in the stage height. Large points get
	 * a new red label; small ones reuse pooled labels that update() returns.
	 */
	public void transportScore(float x, float y, int points, boolean large) {
		Vector2 touch = new Vector2(x, y);
		viewport.project(touch);
		stageViewport.unproject(touch);
		touch.y = stageViewport.getWorldHeight()- touch.y;
		final SpriteTransporter spriteTransporter;
		if (large) {
			final Label l = new Label(Integer.toString(points), skin, "redLarge");
			l.setText(Integer.toString(points));
			l.setPosition(touch.x, touch.y);
			spriteTransporter = new SpriteTransporter(l, new Vector2(scoreLabel.getX(), scoreLabel.getY()), true);
			spriteTransporters.add(spriteTransporter);
		} else {
			final Label l = labelPool.obtain();
			l.setText(Integer.toString(points));
			l.setPosition(touch.x, touch.y);
			spriteTransporter = new SpriteTransporter(l, new Vector2(scoreLabel.getX(), scoreLabel.getY()));
			spriteTransporters.add(spriteTransporter);
		}
	}
	
	
	/**
	 * Points show at once, with no delay.
	 */
	public void destroyedHungBossFlesh(BossHanger bh) {
		transportScore(bh.getX(), bh.getY(), bh.getFleshScore(), false);
		hangingBossesScore += bh.getFleshScore();
	}

	
	private long numTossed = 0;
	private int numStartSensorsStarted = 0;
	private int numNpcsKilled = 0;
	private int numBuildingsDestroyed = 0;
	private int numDeaths = 0;
	private Array<Label> powerupLabels = new Array<Label>();
	private Array<SpriteTransporter> spriteTransporters = new Array<SpriteTransporter>();
	
	private boolean showingPowerupLabel = false;
	boolean exitScreen = false;
	private BossList bosses = new BossList();
	boolean showingAd = false;
	
	/**
	 * Counts a gem, updates the HUD and flies its points and sprite to the counter. Collecting
	 * every gem doubles gemValue, as the message and getGemValue state. The sprite is moved into
	 * stage coordinates before its SpriteTransporter starts.
	 */
	public void pickedUpGem(Gem gem) {	
		DataCollector.getInstance().sendTelementry("play", "picked up gem");
		
		int value = gem.getValue();
		gemValue += value;
		gemsCollected++;
		gemLabel.setText(gemsCollected + "/" + gems.size);
		gemLabel.setPosition(768 - gemLabel.getWidth() / 2, 576 - gemLabel.getHeight());
		gemImage.setPosition(gemLabel.getX() - gemImage.getWidth() - 10, 576 - gemLabel.getHeight());
		
		boolean allGemsGotBonus = false; 
		if (gemsCollected == gems.size) {
			DataCollector.getInstance().sendTelementry("play", "got all gems");
			playSound(cheerSound);
			allGemsGotBonus = true;
			showMessage("Bonus " + gemValue * 2 + " for collecting all Gems!");
		}
		playSound(gemSound);
		Sprite sprite = gem.getSprite();
		Vector2 unprojected = new Vector2(sprite.getX(), sprite.getY());
		viewport.project(unprojected);
		stageViewport.unproject(unprojected);
		unprojected.y = stageViewport.getWorldHeight()- unprojected.y;
		if (showDebugChannels) {
			Label dropping = new Label((int) unprojected.x + ", " + (int) unprojected.y, skin, "small");
			dropping.setPosition(unprojected.x, unprojected.y);
			locationDroppings.add(dropping);
		}
		transportScore(sprite.getX(), sprite.getY(), gem.getValue(), allGemsGotBonus);
		sprite.setPosition(unprojected.x, unprojected.y);
		sprite.setSize(32, 32);
		sprite.setOriginCenter();
		sprite.setAlpha(0.7f);
		Vector2 gemPosition = new Vector2(gemImage.getX(), gemImage.getY());
		if (showDebugChannels) {
			Label finalPosition = new Label((int) gemPosition.x + ", " + (int) gemPosition.y, skin, "small");
			finalPosition.setColor(Color.BLUE);
			finalPosition.setPosition(gemPosition.x, gemPosition.y);
			locationDroppings.add(finalPosition);
		}
		SpriteTransporter spriteTransporter = new SpriteTransporter(gem.getSprite(), gemPosition);
		spriteTransporters.add(spriteTransporter);
	}

	/**
	 * Delay between a death and the respawn; the tutorial changes it to 1000.
	 */
	private DeltaTimer deathTimer = new DeltaTimer(2000 * 2);
	private boolean tossEnabled = true;
	private boolean keyTossEnabled = true;
	/**
	 * Health regenerates on seconds mod 60 that divide by this.
	 */
	private int employeeHealthMod = 3;
	private long gemPotentialValue;
	
	/**
	 * Slides the quit-tutorial button next to the given button over 0.75 seconds, remembering
	 * where it was; false slides it back.
	 */
	public void setInitialTutorialScreen(boolean show, TouchButtonNoFade button) {
		if (show) {
			quitButtonX = quitTutorialButton.getX();
			quitButtonY = quitTutorialButton.getY();
			MoveToAction a = new MoveToAction();
			a.setDuration(0.75f);
			a.setPosition(button.getX() + button.getPrefWidth() + 10, button.getY());
			quitTutorialButton.addAction(a);
		} else {
			MoveToAction a = new MoveToAction();
			a.setPosition(quitButtonX, quitButtonY);
			a.setDuration(0.75f);
			quitTutorialButton.addAction(a);
		}
	}

	public int getTotalGems() {
		return gems.size;
	}

	public int getGemsCollected() {
		return gemsCollected;
	}

	
	/**
	 * Matches the score rule: all gems collected doubles the value.
	 */
	public long getGemValue() {
		if (gemsCollected == gems.size) {
			return gemValue *2;
		} else {
			return gemValue;
		}
	}


	/**
	 * A new sprite over the shared flipped custom region on each call, or null without a custom
	 * head.
	 */
	public Sprite getCustomBossSprite() {
		if (tossBossGame.getCustomHeadTexture() != null) {
    		customHeadSprite = new Sprite(finalTextureRegion);
    		return customHeadSprite;
		} else {
			return null;
		}
	}


	/**
	 * Each call returns a new sprite, so every boss gets its own head. Custom heads wrap the
	 * region loaded in show().
	 */
	public Sprite createBossHeadSprite() {

		String selectedBossHeadName = tossBossGame.getSelectedBossHeadName();
		if (selectedBossHeadName == null) {
			return bossAtlas.createSprite("bosshead2");
		} else if (selectedBossHeadName.startsWith("custom")) {
			return new Sprite(bossHeadRegion);
		} else {
			return bossAtlas.createSprite(selectedBossHeadName);
		}
	}


	private void sendExitTelemetry(String event) {
		if (event == null) return;
		DataCollector.getInstance().sendTelementry("appstate", "GS " + event);
	}


	public TossYourBossGame getTossBossGame() {
		return tossBossGame;
	}


	/**
	 * A free-standing boss at x, y whose head is the named atlas region.
	 */
	@Override
	public Boss create(String name, float x, float y) {
		return new Boss(bossAtlas, world, x, y, bossAtlas.createSprite(name), bossesHighDensity, this);
	}

	private int gemsCollected;
	/**
	 * A LAUNCHER swaps tossing for shooting: any toss in progress ends, a held boss is dropped and
	 * removed, the attach timer stops, and the launcher's animation is sized 40 by 40. A BOSS
	 * launcher switches back, dropping the current launcher and restarting boss attachment when
	 * none is held.
	 */
	public void pickedUpLauncher(Launcher launcher) {
		if (launcher.getLauncherType() == Launcher.LauncherType.LAUNCHER) {
			DataCollector.getInstance().sendTelementry("play", "PU launcher");
			this.launcher = launcher;
			if (employee.getBoss() != null) {
				if (stretchingToLaunch) tossTouchUp();
				tossEnabled = false;
				Boss b = employee.getBoss();
				if (b != null) {
					b.drop();
					bosses.removeBoss(b);
					employee.setBoss(null);
				}
				
			}
			addBossTimer.reset();
			
			useProjectileLauncher = true;
			Array<Sprite> sprites = projectileAtlas.createSprites(launcher.getAnimationName());
			for (Sprite sprite : sprites) {
				sprite.setSize(40, 40);
				sprite.setOriginCenter();
			}
			projectileAnimation = new Animation<Sprite>(0.067f, sprites, Animation.PlayMode.LOOP); 
			employee.setHoldingGun(true);
			boss = null;
		} else {
			DataCollector.getInstance().sendTelementry("play", "PU boss launch");
			tossEnabled = true;
			useProjectileLauncher = false;
			if (employee.getBoss() == null) addBossTimer.start();
			if (this.launcher != null) {
				this.launcher.drop();
				this.launcher = null;
			}
			employee.setHoldingGun(false);
			stretchingToLaunch = false;
		}
	}
	
	/**
	 * Stops shooting and restores tossing, restarting boss attachment when none is held.
	 */
	public void dropLauncher(Launcher launcher) {
		useProjectileLauncher = false;
		if (employee.getBoss() == null) addBossTimer.start();
		tossEnabled = true;
		if (this.launcher != null) {
			this.launcher = null;
		}
		employee.setHoldingGun(false);
		stretchingToLaunch = false;
	}

	/**
	 * Jetpack thrust replaces jumping on the jump button until dropJetpack.
	 */
	public void pickedUpJetpack(Jetpack jetpack) {
		DataCollector.getInstance().sendTelementry("play", "PU jetpack");
		this.jetpack = jetpack;
		useJetpack = true;
		employee.setUseJetpack(true, jetpack);
	}
	
	public void dropJetpack(Jetpack jetpack) {
		this.jetpack = null;
		useJetpack = false;
		employee.setUseJetpack(false, jetpack);
		jetpack.dropped();
	}


	/**
	 * Ammo goes to the held launcher; without one it is ignored.
	 */
	public void pickedUpAmmo(Ammo ammo) {
		if (launcher == null) return;
		launcher.addAmmo(ammo);
	}


	/**
	 * Ammo can be taken only while a launcher is in use and accepts more.
	 */
	public boolean canPickupAmmo() {
		if (useProjectileLauncher && launcher != null) {
			return launcher.canPickupAmmo();
		} else {
			return false;
		}
	}


	/**
	 * A BOSS launcher can be taken only while shooting, and a LAUNCHER only while tossing with
	 * none held.
	 */
	public boolean canPickUpLauncher(Launcher l) {
		switch (l.getLauncherType()) {
		case BOSS: return useProjectileLauncher;
		case LAUNCHER: return !useProjectileLauncher && launcher == null;
		default: return false;
		}
	}


	public Sprite getBossHeadSprite() {
		return bossHeadSprite;
	}


	public TiledMap getTiledMap() {
		return tiledMap;
	}


	int bigBossDestroyedScore = 0;
	/**
	 * Beating a big boss restores 1 health, adds its points and shows them large.
	 */
	public void destroyedBigBoss(float x, float y, int points) {
		DataCollector.getInstance().sendTelementry("play", "defeat BB");
		employee.addHealth(1);
		bigBossDestroyedScore += points;
		transportScore(x, y, points, true);
	}
	
	/**
	 * Starts a zoom from the current zoom toward factor over bigBossZoomTimer; passing 0 lets
	 * update() zoom back toward normal.
	 */
	public void setBigBossZoomFactor(float factor) {
		this.bigBossZoomFactor = factor;
		bigBossZoomTimer.start();
		bigBossStartZoom = zoom;
	}
	
	float bigBossZoomFactor = 0;
	float bigBossStartZoom = 0;
	Interpolation bigBossInterp = Interpolation.linear;
	DeltaTimer bigBossZoomTimer = new DeltaTimer(800);


	/**
	 * Windmill points are added to the score and shown flying.
	 */
	public void windmillDestroyed(float x, float y, int points) {
		DataCollector.getInstance().sendTelementry("play", "destroy WM");
		windmillScore += points;
		transportScore(x, y, points, false);
	}


	int turretScore = 0;
	public void turretDestroyed(float x, float y, int points) {
		DataCollector.getInstance().sendTelementry("play", "destroy turret");
		turretScore += points;
		transportScore(x, y, points, false);
	}
	
	/**
	 * Clamps intensity to 0 to 1, maps it to x from -1 to 1, and blends x cubed with x by
	 * expPower, giving 0 at intensity 0 and 1 at intensity 1. For intensity 0.75 and expPower 0.5,
	 * x is 0.5 and the result is (0.5 * 0.125 + 0.5 * 0.5 + 1) / 2 = 0.65625.
	 */
	public float getIntensityExp(float intensity, float expPower) {
	    if (intensity > 1) intensity = 1;
	    if (intensity < 0) intensity = 0;
		float x = intensity * 2 - 1;
		return (((1 - expPower) * (x * x * x)) + expPower * x + 1) / 2;
	}
}
