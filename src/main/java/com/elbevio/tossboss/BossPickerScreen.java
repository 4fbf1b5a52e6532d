/*
 * Runs a boss picker in which boss heads hang from a physics wheel that the player drags around.
 * Whichever head reaches the wheel's lowest point becomes the selection, and a right-hand panel
 * then shows that boss's name, description and edit buttons. show builds the Box2D world, the
 * carousel, one pinned boss per name in the current rack, and a scene2d stage. Input goes first to
 * the stage and then to a processor that drives a mouse joint on the carousel. Changing rack
 * releases the current bosses so they fall away, and builds the new rack in their place. Custom
 * bosses keep their name, description and head image in preferences and in local PNG files.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.net.HttpRequestBuilder;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Box2DDebugRenderer;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.MouseJoint;
import com.badlogic.gdx.physics.box2d.joints.MouseJointDef;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJoint;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextArea;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.PropertiesUtils;
import com.badlogic.gdx.utils.viewport.FitViewport;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.Map;

/**
 * Physics positions are in metres, and drawing uses 64 pixels per metre throughout, so the 16x9
 * unit world fills the 1024x576 viewport.
 */
public class BossPickerScreen extends NavigationScreen {

	/**
	 * A fixed step is passed to world.step on every update, whatever the frame delta is.
	 */
	static public final float timeStep = 1/60f;

	/**
	 * Color.mul(float) scales alpha as well, so the clear colour ends up at alpha 0.95.
	 */
	private Color background = new Color(106/255f, 45/255f, 45/255f, 1).mul(0.95f);
	/**
	 * This value is replaced in the constructor by a 30% translucent black, which draw uses to
	 * shade the selection panel.
	 */
	private Color highlightBackground = new Color(background).mul(1.2f);
	protected TossYourBossGame tossBossGame;
	/**
	 * Bosses currently pinned to the carousel, in rack order starting from the selected name.
	 */
	private Array<SplashBoss> bosses = new Array<SplashBoss>();
	/**
	 * Bosses from the previous rack, freed from their joints and still drawn while they fall;
	 * update removes each one once it drops below y = -10.
	 */
	private Array<SplashBoss> fallingBosses = new Array<SplashBoss>();
	/**
	 * Set by dispose; render and draw return at once after that, because the GL resources and the
	 * world are gone.
	 */
	private boolean exited;
	// Box2D
	private Box2DDebugRenderer debugRenderer;
	private OrthographicCamera box2dCam;
	private float UNIT_WIDTH = 16;
	private float UNIT_HEIGHT = 9;
	private SpriteBatch batch;
	private World world;
	private OrthographicCamera camera;
	private FitViewport viewport;
	Texture backgroundImage;
	// Bossiers
	private Skin skin;
	private Label bossierLabel;
	private Label bossNameLabel;
	
	private ShapeRenderer shapeRenderer;
	/**
	 * The carousel geometry is set in createCarousel: centre (4, 9) and radius 4, so the wheel
	 * hangs from the top edge and its lowest point is at y = 5.
	 */
	private Body carouselBody;
	private Body carouselAnchor;
	private float carouselX;
	private float carouselY;
	private float carouselRadius;
	private RevoluteJoint carouselJoint;
	/**
	 * The working list of names for the current rack, copied from one entry of racks whenever the
	 * rack changes.
	 */
	private Array<String> bossNames = new Array<String>();
	private Array<String> standardRack = new Array<String>();
	private Array<String> customRack = new Array<String>();
	private Array<Array<String>> racks = new Array<Array<String>>();
	private int idxCurrentRack=0;
	/**
	 * Reassigned in draw to whichever boss sits at the bottom of the wheel; the buttons, dialogs
	 * and input handler all act on it.
	 */
	protected SplashBoss selectedCarouselBoss;
	private TextureAtlas bossAtlas;
	private TextureAtlas controlAtlas;
	/**
	 * Holds only the entries for names in bossNames, and is reloaded whenever bossNames changes.
	 */
	ObjectMap<String,Bossier> bossierMap = new ObjectMap<String, Bossier>();
	private TouchButtonNoFade backButton;
	private TouchButtonNoFade selectButton;
	/**
	 * update feeds this timer elapsed milliseconds and sets allowRackStart once it fires.
	 */
	private DeltaTimer startTimer = new DeltaTimer(500);
	private boolean allowRackStart = false;
	private Label instructionsLabel;
	private TextButton changeBoss;
	private TextButton clearBoss;
	/**
	 * Exists only while a touch is holding the carousel; touchUp destroys it.
	 */
	MouseJoint carryMouse;
	private TextButton editBossier;
	/**
	 * Textures loaded for custom heads in the current rack; this screen owns them and disposes
	 * them.
	 */
	private Array<Texture> textures = new Array<Texture>();
	/**
	 * Textures of the falling rack, kept alive while those bosses are still drawn and disposed
	 * once none remain.
	 */
	private Array<Texture> fallingTextures = new Array<Texture>();
	/**
	 * One revolute joint per current boss, kept in creation order; draw uses that order to chain
	 * the rim lines.
	 */
	private Array<Joint> bossJoints = new Array<Joint>();
	private ObjectMap<SplashBoss,Joint> bossToJoint = new ObjectMap<SplashBoss, Joint>();
	
	/**
	 * The standard rack holds the built-in names; the free version adds a single custom slot to
	 * it. The full version adds a second rack of eleven custom slots. The loop gives "custom11"
	 * when i = 0 and "custom1" when i = 10.
	 */
	public BossPickerScreen(TossYourBossGame tossBossGame) {
		super();
		this.tossBossGame = tossBossGame;
		bossNames.add("bosshead2");
		bossNames.add("bitch");
		bossNames.add("bozo");
		bossNames.add("butthead");
		bossNames.add("dick2");
		bossNames.add("douchebag");
		bossNames.add("jock");
		bossNames.add("nephew1");
		bossNames.add("ramora");
		bossNames.add("lebitch");
		bossNames.add("hardass");
		if (tossBossGame.isFreeVersion()) {
			bossNames.add("customFree");
		}

		// Create racks
		standardRack.addAll(bossNames);
		racks.add(standardRack);

		if (!tossBossGame.isFreeVersion()) {
			for (int i = 0; i < 11; i++) {
				customRack.add("custom"+(11-i));
			}
			racks.add(customRack);
		}
		
		// Drawn with blending on, this darkens the right-hand panel to 30% black.
		highlightBackground = new Color(Color.BLACK).mul(1, 1, 1, 0.3f);
		loadBossiers();
	}
	
	/**
	 * Reads bossiers.properties and builds one Bossier for each current boss name that has an
	 * entry. Each value is split on "@" and its first two parts become the Bossier's fields. Names
	 * without an entry get no Bossier, so draw falls back to preferences. An IOException is
	 * printed, and the map keeps whatever was added before it.
	 */
	@SuppressWarnings("deprecation")
	public void loadBossiers() {
		FileHandle bossiersFile = Gdx.files.internal("bossiers.properties");
		if (!bossiersFile.exists()) {
			throw new RuntimeException("Missing bossiers.properties file");
		}
		
		bossierMap.clear();

		FileHandle internal = Gdx.files.internal("bossiers.properties");
		ObjectMap<String,String> properties = new ObjectMap<String, String>();
		try {
			Reader reader = internal.reader();
			PropertiesUtils.load(properties, reader);
			reader.close();
			
			for (String  boss: bossNames) {
				String v = properties.get(boss);
				if (v != null) {
					String[] tks = v.split("@");
					Bossier bossier = new Bossier(boss,tks[0], tks[1]);
					bossierMap.put(boss, bossier);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}		

	}
	
	/**
	 * box2dCam is rebuilt only once show has created it, and always with the same fixed 16x9 unit
	 * size.
	 */
	@Override
	public void resize(int width, int height) {
		viewport.update(width, height);
		if( box2dCam != null ) {
			box2dCam = new OrthographicCamera(UNIT_WIDTH, UNIT_HEIGHT);
			box2dCam.position.set(UNIT_WIDTH / 2, UNIT_HEIGHT / 2, 0);
			box2dCam.update();
		}
	}

	/**
	 * The order matters here: the world must exist before the carousel, and the carousel before
	 * createBosses, which pins each boss to carouselBody and places it using the carousel's centre
	 * and radius. The stage must exist before the loop that animates its actors in.
	 */
	@Override
	public void show() {
		DataCollector.getInstance().sendTelementry("appstate", "show boss picker");
		
		backgroundImage = new Texture(Gdx.files.internal("bossPickerBack.png"));
		
		shapeRenderer = new ShapeRenderer ();

		world = new World(new Vector2(0, -15), true);
		debugRenderer = new Box2DDebugRenderer();
		batch = new SpriteBatch();
		camera = new OrthographicCamera();
		camera.position.set(512, 512, 0);
		// This call wins, putting the camera at the centre of the 1024x576 viewport.
		camera.position.set(512, 288, 0);
		camera.update();
		viewport = new FitViewport(1024, 576, camera);

		box2dCam = new OrthographicCamera(UNIT_WIDTH, UNIT_HEIGHT);
		box2dCam.position.set(UNIT_WIDTH / 2, UNIT_HEIGHT / 2, 0);
		box2dCam.update();
				
		bossAtlas = new TextureAtlas(Gdx.files.internal("atlas/body1.atlas"));
		controlAtlas = new TextureAtlas(Gdx.files.internal("atlas/controls.atlas"));
		
		String selectedBossHeadName = tossBossGame.getSelectedBossHeadName();
		// Picks the first rack that contains the saved selection; if none does, idxCurrentRack
		// keeps its earlier value.
		for(int i=0; i < racks.size ; i++) {
			if (racks.get(i).contains(selectedBossHeadName, false)) {
				idxCurrentRack = i;
				
				break;
			}
		}
		
		bossNames.clear();
		bossNames.addAll(racks.get(idxCurrentRack));
		loadBossiers();
		
		createCarousel();
		
		createBosses();
		
		createAndLayoutStage();

		/*
		 There are two input processors - stage looks after events on the buttons and other components.
		 The second looks after the carousel.
		 The positions of the bosses on the carousel are fixed.
		 To move the carousel the user drags it around.
		 */
		InputAdapter carouselInputProcessor = new InputAdapter() {
			// The stage sees each touch first, so this runs only for touches the stage did not
			// handle. The panel boundary is (4 + 4) * 64 + 90 = 602 world pixels, projected into
			// screen space. If a custom boss is selected, a touch right of that boundary opens the
			// bossier editor.
			public boolean touchDown (int x, int y, int pointer, int button) {
				
				// See if we are over the control area
				float minScreenX = (carouselX + carouselRadius)*64 + 90;
				Vector2 min2dScreen = new Vector2(minScreenX, 0);
				min2dScreen = viewport.project(min2dScreen);
				
				if (x > min2dScreen.x) {
					// Let stage handle buttons
					if (selectedCarouselBoss != null) {
						String bossHeadName = selectedCarouselBoss.getBossHeadName();
						if (bossHeadName.startsWith("custom")) {
							showEditBossierDialog();
							
							return true;
						}
					}
					
					return false;
				}
				
				// The touch is unprojected into viewport pixels and then divided by 64 to get
				// metres; for example, the point (256, 448) becomes (4, 7).
				Vector3 screenCoordsVector = new Vector3(x, y, 1);
				Vector3 unproject = viewport.unproject(screenCoordsVector);
				float tx = (unproject.x)/64f;
				float ty = (unproject.y)/64f;
				
				// Any existing joint is destroyed first, so at most one mouse joint pulls on the
				// carousel at a time.
				if (carryMouse != null) {
					world.destroyJoint(carryMouse);
					carryMouse = null;
				}

				carryMouse = carryMouseJoint(tx, ty);
				return true;
			}
			
			@Override
			public boolean touchUp(int x, int y, int pointer, int button) {
				if (carryMouse != null) {
					world.destroyJoint(carryMouse);
					carryMouse = null;
					return true;
				}
				
				return false;
			}

			@Override
			public boolean touchDragged (int x, int y, int pointer) {
				if (carryMouse == null) return false;

				// See if we are over the control area
				float minScreenX = (carouselX + carouselRadius)*64 + 90;
				Vector2 min2dScreen = new Vector2(minScreenX, 0);
				min2dScreen = viewport.project(min2dScreen);
				
				if (x > min2dScreen.x) {
					// Let stage handle buttons
					return false;
				}

				Vector3 screenCoordsVector = new Vector3(x, y, 1);
				Vector3 unproject = viewport.unproject(screenCoordsVector);
				float tx = (unproject.x)/64f;
				float ty = (unproject.y)/64f;
				
				// I think drag implies carry mouse joint! so this isn't necessary
				if (carryMouse == null) {
					return false;
				}
				carryMouse.setTarget(new Vector2(tx, ty));
				
				return true;
			}
		};
		
		// Every actor except one named "backdrop" slides in; labels come from the right and
		// everything else from the left.
		for (Actor a : stage.getActors()) {
			if ((a.getName()!= null) && (a.getName().equals("backdrop"))) {
				continue;
			}
			NavigationScreen.StartLocation startLocation = NavigationScreen.StartLocation.LEFT;
			if (a instanceof Label)
				startLocation = NavigationScreen.StartLocation.RIGHT;
			addActorAction(a, 50, startLocation, .5f);
		}
		
		startFutureActions();

		// The stage comes first so that buttons take their touches before the carousel handler
		// sees them.
		InputMultiplexer im = new InputMultiplexer(stage, carouselInputProcessor);
		Gdx.input.setInputProcessor(im);
		viewport.apply(true);
		
		startTimer.start();
	}

	/**
	 * Box2D fixes the grab point on bodyB at the initial target, so later target moves pull that
	 * spot. The carousel is pinned at its centre by a revolute joint, so the pull can only turn
	 * it. A maximum force of 100 times the wheel's mass lets it follow the touch closely.
	 */
	private MouseJoint carryMouseJoint(float tx, float ty) {
		///////////////////////////////
		// Stick to the mouse
		MouseJointDef def = new MouseJointDef();
		def.collideConnected = false;
		def.bodyA = carouselAnchor;
		def.bodyB = carouselBody; 
		def.target.x = tx;
		def.target.y = ty;
		def.maxForce = carouselBody.getMass()*100;
		return (MouseJoint) world.createJoint(def);
	}

	/**
	 * Rebuilds the carousel for the current bossNames. The old joints are destroyed, which leaves
	 * the current bosses free to fall under gravity. Bosses still falling from an earlier rack are
	 * removed outright, so only one rack is ever falling at a time. Their textures pass to
	 * fallingTextures, because the falling bosses still draw with them.
	 */
	private void createBosses() {
		// Remove old bosses
		Iterator<Joint> iterator;
		iterator = bossJoints.iterator();
		while (iterator.hasNext()) {
			Joint joint = iterator.next();
			world.destroyJoint(joint);
		}
		bossToJoint.clear();
		bossJoints.clear();
		
		if (fallingBosses.size > 0) {
			for (SplashBoss splashBoss : fallingBosses) {
				splashBoss.removeBodies();
				splashBoss.cleanUp();
			}
			
			fallingBosses.clear();
		}
		fallingBosses.addAll(bosses);
		for (SplashBoss splashBoss : fallingBosses) {
			splashBoss.setNormalSpriteColor();	
		}
		
		bosses.clear();
		
		if (fallingTextures.size > 0) {
			for (Texture t : fallingTextures) {
				t.dispose();
			}
			
			fallingTextures.clear();
		}
		fallingTextures.addAll(textures);
		textures.clear();
		
		int numBosses = bossNames.size;
		// Spaces the bosses evenly around the wheel; for example, 11 names give 32.73 degrees each
		// and 12 give 30.
		float angleStep = 360f/numBosses;
		
		int i=0;
		for (i=0; i < numBosses; i++) {
			String currentBossName=bossNames.get(i);
			if (currentBossName.equals(tossBossGame.getSelectedBossHeadName())) {
				break;
			}
		}
		// If the saved selection is not in this rack, the rack's first name starts at the bottom.
		if (i == numBosses) {
			i = 0;
		}
		int idxFirstBoss=i;
		
		RevoluteJointDef jd = new RevoluteJointDef();
		int bossNameIdx = idxFirstBoss;
		// 270 degrees is the wheel's lowest point, where draw selects a boss. The first boss
		// spawns at (4 + 4cos270, 9 + 4sin270) = (4, 5) metres, which is (256, 320) pixels. Later
		// names follow counter-clockwise and wrap through the modulo below.
		float angleDegrees=270;
		for (i=0; i < numBosses; i++) {
			float tx = carouselX + carouselRadius * (float) Math.cos(Math.toRadians(angleDegrees));
			float ty = carouselY + carouselRadius * (float) Math.sin(Math.toRadians(angleDegrees));
			String bossHeadName = bossNames.get(bossNameIdx);
			boolean animateSprite = false;
			SplashBoss splashBoss = null;
			// A custom slot uses its local PNG if one exists, flipped vertically into a sprite;
			// otherwise it uses the atlas "blankhead". Each loaded texture is recorded so it can
			// be disposed later.
			if (bossHeadName.startsWith("custom")) {
				Sprite sprite=null;
				// See if custom file name exists
				String customHeadName = "tossbossheads/"+bossHeadName+".png";
				FileHandle fileHandle = Gdx.files.local(customHeadName);
				if (fileHandle.exists()) {
					Texture texture = new Texture(Gdx.files.local(customHeadName), true);
					texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.MipMapLinearLinear);
					textures.add(texture);
					TextureRegion region = new TextureRegion(texture);
					region.flip(false, true);
					sprite = new Sprite(region);
				}
				else {
					sprite = bossAtlas.createSprite("blankhead");
				}
				// SplashBoss takes pixel coordinates, so the metre position is scaled by 64.
				splashBoss = new SplashBoss(tx*64, ty*64, bossAtlas, world, sprite, animateSprite, 1f);
				splashBoss.setBossHeadName(bossHeadName);
			}
			else {
				splashBoss = new SplashBoss(tx*64, ty*64, bossAtlas, world, bossHeadName, animateSprite);
				splashBoss.setBossHeadName(bossHeadName);
			}
			splashBoss.activate();
			bosses.add(splashBoss);
			jd.collideConnected = false;

			// Pins the head to the carousel at its spawn point. A motor at zero speed with 4 units
			// of torque resists rotation, which damps the head's swing without locking it in
			// place.
			jd.initialize(splashBoss.getHead(), carouselBody, new Vector2(tx, ty));
			jd.collideConnected = false;
			jd.enableMotor = true;
			jd.motorSpeed = 0;
			jd.maxMotorTorque = 4f;
			jd.enableLimit = false;
			RevoluteJoint joint = (RevoluteJoint) world.createJoint(jd);
			bossJoints.add(joint);
			bossToJoint.put(splashBoss, joint);

			// Remember the boss that matches the current selection
			if (bossNames.get(bossNameIdx).equals(tossBossGame.getSelectedBossHeadName())) {
				selectedCarouselBoss = splashBoss;
			}
			
			bossNameIdx++;
			bossNameIdx%=bossNames.size;
			angleDegrees = (angleDegrees + angleStep)%360;
		}
	
	}

	/**
	 * Builds the wheel: a dynamic disc of radius 4 centred at (4, 9). Its filter bits are zero, so
	 * it collides with nothing, and it may never sleep, so a grab always moves it. A static anchor
	 * at the same centre holds it with a revolute joint whose zero-speed motor can apply up to
	 * 1000 units of torque. That motor acts as a brake, slowing the wheel after it is released.
	 */
	private Body createCarousel() {
		// create the carousel
		carouselX = 4;
		carouselY = 9;
		carouselRadius = carouselX;

		CircleShape shape = new CircleShape();
		shape.setRadius(carouselRadius);

		BodyDef bodyCarouselDef = new BodyDef();
		bodyCarouselDef.type = BodyDef.BodyType.DynamicBody;
		bodyCarouselDef.position.set(carouselX,carouselY);
		bodyCarouselDef.angle = 0;
		carouselBody = world.createBody(bodyCarouselDef);
		carouselBody.setSleepingAllowed(false);
		carouselBody.setAwake(true);
		carouselBody.setActive(true);
		Fixture fixture = carouselBody.createFixture(shape, 1.0f);
		fixture.setRestitution(.2f);
		fixture.setFriction(0.4f);
		fixture.setUserData(this);
		// Prevent interaction with other objects, this is just a cosmetic carousel
		Filter fd  = fixture.getFilterData();
		fd.categoryBits = 0;
		fd.maskBits = 0;
		fixture.setFilterData(fd);

		// The same shape is reused at radius 1 for the anchor's fixture.
		shape.setRadius(1);
		
		// Create a carousel anchor point and hook to carousel
		BodyDef carouselAnchorDef = new BodyDef();
		carouselAnchorDef.type = BodyDef.BodyType.StaticBody;
		carouselAnchorDef.position.set(carouselX,carouselY);
		carouselAnchorDef.angle = 0;
		carouselAnchor = world.createBody(carouselAnchorDef);
		carouselAnchor.setSleepingAllowed(false);
		carouselAnchor.setAwake(true);
		carouselAnchor.setActive(true);
		fixture = carouselAnchor.createFixture(shape, 1.0f);
		
		RevoluteJointDef revDef = new RevoluteJointDef();
		revDef.motorSpeed = 0;                // how fast?
		revDef.maxMotorTorque = 1000;  // how powerful?
		revDef.enableMotor = true;  // is it on?
		revDef.collideConnected = false;
		Vector2 center = new Vector2(carouselX,carouselY);
		revDef.initialize(carouselAnchor, carouselBody, center);
		carouselJoint = (RevoluteJoint) world.createJoint(revDef);

		// Done with shape
		shape.dispose();

		return carouselAnchor;
	}
		
	/**
	 * The stage shares the FitViewport, so actor coordinates are the same 1024x576 pixels that the
	 * physics drawing uses. createControls has to run first, because createOutputChannels reads
	 * backButton's position.
	 */
	private void createAndLayoutStage() {
		stage = new Stage(viewport);
		skin = new Skin(Gdx.files.internal("skin/tyb-ui.json"));
		
		createControls();
		createOutputChannels();
		
	}

	/**
	 * Creates the labels, the rack arrows and the Create/Clear buttons. Their positions depend on
	 * backButton's top edge and on the panel boundary at x = 602.
	 */
	private void createOutputChannels() {

		float backBottom  = backButton.getY();
		float backTop     = backButton.getY() + backButton.getHeight();
		
		bossNameLabel = new Label(tossBossGame.getSelectedBossHeadName(), skin);
		stage.addActor(bossNameLabel);
		
		instructionsLabel = new Label("Then Hit Next", skin);
		float centreX = carouselX*64;
		float maxY = (carouselY*64);
		instructionsLabel.setPosition(centreX - instructionsLabel.getWidth()/2, 
									  maxY - instructionsLabel.getHeight()*2 - 4);
		stage.addActor(instructionsLabel);
		
		bossierLabel = new Label("Bossier\nClick here to edit custom bossier.", skin);
		bossierLabel.setWrap(true);
		stage.addActor(bossierLabel);
		
		// The rack arrows appear only in the full version with more than one rack. Each is 30 wide
		// and (576 - (backTop + 10)) / 5 tall, placed at half that free height. For example, with
		// backTop = 100 each arrow is 93.2 tall at y = 233. The next arrow sits at x = 602 - 30 -
		// 10 = 562, and the previous arrow at x = 10.
		if (!tossBossGame.isFreeVersion() && (racks.size > 1)) {
			Button nextButton = new Button(skin, "next");
			nextButton.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent e,
						float x, float y) {
					
					handleShowNextRack();
				}
			});
			
			float controlAreaHeight = 576;
			
			float maxControlHeight = controlAreaHeight - (backTop+10);
			nextButton.setSize(30, maxControlHeight/5);
			float y = controlAreaHeight - (backTop+10);
			nextButton.setPosition((carouselX + carouselRadius)*64 + 90 - nextButton.getWidth() - 10, y/2);
			stage.addActor(nextButton);
			
			Button prevButton = new Button(skin, "prev");
			prevButton.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent e,
						float x, float y) {
					
					handleShowPrevRack();
				}
			});
			
			controlAreaHeight = 576;
			
			maxControlHeight = controlAreaHeight - (backTop+10);
			prevButton.setSize(30, maxControlHeight/5);
			y = controlAreaHeight - (backTop+10);
			prevButton.setPosition(10, y/2);
			stage.addActor(prevButton);
		}
		
		// Saves the selected boss as the game's choice and opens the builder on that head name.
		// The button is centred under the wheel at x = 256.
		changeBoss = new TextButton("Create...", skin, "default");
		changeBoss.addListener(new ClickListener() {
			public void clicked (InputEvent e, float x, float y) {
				DataCollector.getInstance().sendTelementry("btn", "Create or Edit boss");
				tossBossGame.setSelectedBossName(selectedCarouselBoss.getBossHeadName());
				tossBossGame.setScreen(new BossBuilderScreen(tossBossGame, selectedCarouselBoss.getBossHeadName()));
			};
		});
		changeBoss.setPosition(256-changeBoss.getWidth()/2, backTop+10);
		stage.addActor(changeBoss);
		
		clearBoss = new TextButton("Clear", skin, "default");
		clearBoss.addListener(new ClickListener() {
			public void clicked (InputEvent e, float x, float y) {
				DataCollector.getInstance().sendTelementry("btn", "Clear boss");
				// Acts only when the slot's PNG exists. It deletes the PNG, removes every
				// preference key under "/customBosses/<name>/", flushes the preferences and puts
				// the blank head back on the wheel. Matching keys are collected into a list first
				// and removed after the scan of the map.
				new AreYouSureDialog("This will reset your custom boss to blank\nand delete the bossier.\nAre you sure?", new Runnable() {

					@Override
					public void run() {
						String bossHeadName = selectedCarouselBoss.getBossHeadName();
						String customHeadName = "tossbossheads/"+bossHeadName+".png";
						if (Gdx.files.local(customHeadName).exists()) {
							Gdx.files.local(customHeadName).delete();
							
							Preferences prefs = Gdx.app.getPreferences("com.elbevio.tossboss.state");
							String customBossPrefix = "/customBosses/"+bossHeadName+"/";
							
							Array<String> keysToRemove = new Array<String>();
							Map<String, ?> prefsMap = prefs.get();
							for (Map.Entry<String, ?> e : prefsMap.entrySet()) {
								if (e.getKey().startsWith(customBossPrefix)) {
									keysToRemove.add(e.getKey());
								}
							}
							Iterator<String> iterator = keysToRemove.iterator();
							while (iterator.hasNext()) {
								String key = iterator.next();
								prefs.remove(key);
							}
							prefs.flush();
							
							Sprite sprite = bossAtlas.createSprite("blankhead");
							selectedCarouselBoss.setHeadSprite(sprite);
						}
					}}, null).show(stage);
			};
		});
		// Right side
		float correctMaxX = (carouselX + carouselRadius)*64 + 90;
		// Centres the Clear button in the right-hand panel: 1024 - (1024 - 602) / 2 = 813, minus
		// half the button width.
		clearBoss.setPosition(1024-(1024 - correctMaxX)/2-clearBoss.getWidth()/2, backButton.getY());
		stage.addActor(clearBoss);
	}

	protected void showEditBossierDialog() {
		DataCollector.getInstance().sendTelementry("appstate", "Edit Bossier");
		CustomBossierDialog dlg = new CustomBossierDialog();
		dlg.show(stage);
	}

	/**
	 * Steps back one rack, wrapping from the first rack to the last, then reloads bossiers and
	 * rebuilds the wheel, which drops the old rack.
	 */
	protected void handleShowPrevRack() {
		idxCurrentRack--;
		if (idxCurrentRack < 0) {
			idxCurrentRack = racks.size-1;
		}
		
		bossNames.clear();
		bossNames.addAll(racks.get(idxCurrentRack));

		loadBossiers();
		createBosses();
	}

	/**
	 * Steps forward one rack, wrapping from the last rack to the first; with two racks, next from
	 * rack 1 goes to rack 0.
	 */
	protected void handleShowNextRack() {
		idxCurrentRack++;
		if (idxCurrentRack >= racks.size) {
			idxCurrentRack = 0;
		}
		bossNames.clear();
		bossNames.addAll(racks.get(idxCurrentRack));

		loadBossiers();
		createBosses();
	}

	/**
	 * Lays out the pick label, the select (next) button and the back button over the carousel
	 * area.
	 */
	private void createControls() {
		float screenY = Gdx.graphics.getHeight();
		float cameraY = viewport.getWorldHeight();
		// Viewport units per physical pixel; multiplied by ppiY it gives viewport units per inch,
		// so layoutGap is treated as a length in inches.
		float pixelsPerPhysicalPixel = cameraY/screenY;
		
		float diffScale = 1;
		float layoutGap = TossYourBossGame.layoutGap * diffScale * Gdx.graphics.getPpiY()*pixelsPerPhysicalPixel;
		float buttonWidth = TossYourBossGame.buttonSize;
		
		Label pickLabel = new Label("Pick your Boss", skin);
		float centreX = carouselX*64;
		float maxY = (carouselY*64);
		pickLabel.setPosition(centreX - pickLabel.getWidth()/2, 
								maxY - pickLabel.getHeight());
		stage.addActor(pickLabel);

		Array<Sprite> nextSprites = controlAtlas.createSprites("next");
		// Stores the selected boss, if there is one, and moves on to the employee picker. The move
		// happens even when nothing is selected, in which case the game keeps its earlier choice.
		selectButton = new TouchButtonNoFade(nextSprites, buttonWidth, viewport, true) {
			@Override
			public void handleTouchDown() {
				if (selectedCarouselBoss != null) {
					DataCollector.getInstance().sendTelementry("boss",  selectedCarouselBoss.getBossHeadName());
					tossBossGame.setSelectedBossName(selectedCarouselBoss.getBossHeadName());
				}
				// Switch to next screen
				switchToNextScreen(new EmployeePickerScreen(tossBossGame));
			}
		};
		float selectButtonHeight = selectButton.getHeight();
		centreX = carouselX*64;
		maxY = (carouselY*64);
		selectButton.setPosition(centreX - selectButton.getWidth()/2, 
								maxY - pickLabel.getHeight()*2 - selectButtonHeight - 10);

		stage.addActor(selectButton);
	
		Sprite spr = controlAtlas.createSprite("back");
		// Goes back to the free menu in the free version, or to the level screen in the full
		// version.
		backButton = new TouchButtonNoFade(spr, buttonWidth, viewport, true) {
			@Override
			public void handleTouchDown() {
				// Switch to next screen
				if (tossBossGame.isFreeVersion()) {
					switchToNextScreen(new FreeMenuScreen(tossBossGame));
				}
				else {
					switchToNextScreen(new LevelScreen(tossBossGame));
				}
			}
		};
		backButton.setPosition(10, layoutGap);
		stage.addActor(backButton);	
	}

	/**
	 * navigateAway plays the exit animation; setScreen runs later, when the command executes.
	 */
	protected void switchToNextScreen(final Screen screen) {
		navigateAway(new NavigationCommand() {

			@Override
			public void execute() {
				tossBossGame.setScreen(screen);
			}
			
		});
		
	}

	@Override
	public void render(float delta) {
		if (exited) {
			return;
		}
		
		if (navigatingAway) {
			if (updateNavigationAway(delta)) {
				return;
			}
			stage.act();
			clearScreen();
			draw();
		}
		else {
			update(delta);
			clearScreen();
			draw();
		}
	}

	@Override
	public void hide() {
		dispose();
	}

	@Override
	public void dispose() {
		controlAtlas.dispose();
		bossAtlas.dispose();
		stage.dispose();
		shapeRenderer.dispose();
		batch.dispose();
		backgroundImage.dispose();
		for (SplashBoss splashBoss : bosses) {
			splashBoss.cleanUp();
		}
		for (SplashBoss splashBoss : fallingBosses) {
			splashBoss.cleanUp();
		}
		skin.dispose();
		world.dispose();
		world=null;
		debugRenderer.dispose();
		for (Texture t : textures) {
			t.dispose();
		}
		for (Texture t : fallingTextures) {
			t.dispose();
		}
		exited = true;
	}

	/**
	 * Runs the per-frame logic in order: the start timer, the select button, the slide-in actions,
	 * the stage, then the physics step. It then removes bosses that have fallen out of view.
	 */
	private void update(float delta) {
		if (world == null) return;
		
		if (startTimer.tickWasTriggered((long) (1000*delta))) {
			allowRackStart = true;
		}
		
		selectButton.update(delta);
		
		updateFutureActions(delta);
		
		stage.act();
		
		if (exited) {
			return;
		}

		// Now do physical update
		if (world != null) {
			world.step(timeStep, 6, 2);
		}
		
		// Prune falling list
		Iterator<SplashBoss> iterator = fallingBosses.iterator();
		while (iterator.hasNext()) {
			SplashBoss splashBoss = iterator.next();
			Body head = splashBoss.getHead();
			Vector2 position = head.getPosition();
			// -10 metres is 640 pixels below the bottom edge of the view.
			if (position.y < -10) {
				splashBoss.removeBodies();
				splashBoss.cleanUp();
				iterator.remove();
			}
		}
		// Once the last falling boss is removed, its textures are no longer drawn and can be
		// freed.
		if (fallingBosses.size == 0) {
			for (Texture t : fallingTextures) {
				t.dispose();
			}
			
			fallingTextures.clear();
		}
		
		
	}

	private void clearScreen() {
		Gdx.gl.glClearColor(background.r, background.g, background.b, background.a);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
	}

	/**
	 * Draws, in order: background, spokes and rim, carousel bosses (which also updates the
	 * selection and panel widgets), the highlight panel with the selected head, falling bosses,
	 * and finally the stage on top.
	 */
	private void draw() {
		if (exited) {
			return;
		}
		
		batch.setProjectionMatrix(camera.projection);
		batch.setTransformMatrix(camera.view);

		batch.enableBlending();
		// This blend function assumes premultiplied alpha.
		batch.setBlendFunction(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);

		batch.begin();
		
		batch.draw(backgroundImage, 0,0, 1024, 576);

		batch.end();

		shapeRenderer.begin (ShapeRenderer.ShapeType.Filled);
		shapeRenderer.setColor (Color.GRAY);

		// Draw lines to the bosses
		Iterator<Joint> iterator = bossJoints.iterator();
		float firstX=0, firstY=0;
		float prevX=0,prevY=0;
		boolean firstTime=true;
		while(iterator.hasNext()) {
			Joint joint = iterator.next();
			
			Vector2 vector2 = carouselAnchor.getPosition();
			float anchorX = vector2.x * 64;
			float anchorY = vector2.y * 64;

			Body bodyA = joint.getBodyA();
			Vector2 position = bodyA.getPosition();
			float pointX = position.x * 64;
			float pointY = position.y * 64;
			
			shapeRenderer.rectLine(anchorX, anchorY, pointX, pointY, 5);
			if (firstTime) {
				firstX = pointX;
				firstY = pointY;
				firstTime=false;
			}
			else {
				shapeRenderer.rectLine(prevX, prevY, pointX, pointY, 5);
			}
			
			prevX = pointX;
			prevY = pointY;
		}
		shapeRenderer.rectLine(prevX, prevY, firstX, firstY, 5);
		
		shapeRenderer.end();

		batch.begin();
		for (SplashBoss carouselBoss : bosses) {
			
			// A boss is selected when its head centre is within 0.15 m of the wheel's lowest
			// point, y = 5.15 or below. If several qualify in one frame, the last one in the list
			// wins.
			if (carouselBoss.getHead().getWorldCenter().y <= (carouselY-carouselRadius+0.15f)) {
				selectedCarouselBoss = carouselBoss;
				carouselBoss.setNormalSpriteColor();
	
				String bossHeadName = selectedCarouselBoss.getBossHeadName();
				// The name comes from the Bossier entry if there is one, otherwise from the saved
				// "/name" preference, otherwise from the head name itself. A custom slot's
				// description comes from its saved "/description", or from the edit prompt if none
				// is saved.
				if (bossHeadName == null) {
					bossNameLabel.setText(selectedCarouselBoss.getBossHeadName());
					bossierLabel.setText("Bossier\nAbout this boss...\nHe Drones on...\n...and on...\nFor lines...\nAnd lines...\n");					
				}
				else if (bossierMap.containsKey(bossHeadName)) {
					Bossier bossier = bossierMap.get(bossHeadName);
					bossNameLabel.setText(bossier.getName());
					bossierLabel.setText(bossier.getDescription());
				}
				else {
					Preferences prefs = Gdx.app.getPreferences("com.elbevio.tossboss.state");
					String bossName = prefs.getString("/customBosses/"+selectedCarouselBoss.getBossHeadName()+"/name", null);
					if (bossName == null) 
						bossName = selectedCarouselBoss.getBossHeadName();
					bossNameLabel.setText(bossName);
					
					if (bossHeadName.startsWith("custom")) {
						String bossierDescription = prefs.getString("/customBosses/"+selectedCarouselBoss.getBossHeadName()+"/description", null);
						if (bossierDescription == null) 
							bossierDescription = "Bossier\nClick here to edit custom bossier.";
						bossierLabel.setText(bossierDescription);					
					}
					else {
						bossierLabel.setText("Bossier\nAbout this boss...\nHe Drones on...\n...and on...\nFor lines...\nAnd lines...\n");
					}
				}


				// For a custom slot, a saved "/headEarOffset" key switches the button to Edit and
				// shows Clear. Select stays hidden until the slot's PNG exists, so an empty slot
				// cannot be chosen.
				if (bossHeadName.startsWith("custom")) {
					changeBoss.setVisible(true);
					Preferences prefs = Gdx.app.getPreferences("com.elbevio.tossboss.state");
					String customBossPrefix = "/customBosses/"+bossHeadName;
					if (prefs.contains(customBossPrefix+"/headEarOffset")) {
						changeBoss.setText("Edit...");
						clearBoss.setVisible(true);
					}
					else {
						clearBoss.setVisible(false);
						changeBoss.setText("Create...");
					}
					
					String customHeadName = "tossbossheads/"+bossHeadName+".png";
					if (Gdx.files.local(customHeadName).exists()) {
						selectButton.setVisible(true);
						instructionsLabel.setVisible(true);
					}
					else {
						selectButton.setVisible(false);
						instructionsLabel.setVisible(false);
					}
				}
				else {
					changeBoss.setVisible(false);
					clearBoss.setVisible(false);
					selectButton.setVisible(true);
					instructionsLabel.setVisible(true);
				}
			}
			else {
				carouselBoss.setFadeSpriteColor();
			}
			carouselBoss.draw(batch);
		}
		batch.end();
		
		// Shades the panel from x = 602 to the right edge and draws the selected head at x = 768
		// against the top. The head's rotation is reset to 0 because the physics tilts it on the
		// wheel. The name label is centred under the head, and the description fills from x = 612
		// down to 10 px above the bottom.
		if (selectedCarouselBoss != null) {
			shapeRenderer.setProjectionMatrix(camera.projection);
			shapeRenderer.setTransformMatrix(camera.view);
			shapeRenderer.begin (ShapeRenderer.ShapeType.Filled);
			shapeRenderer.setColor (highlightBackground);
			Gdx.gl.glEnable(GL20.GL_BLEND);
			
			float minScreenX = (carouselX + carouselRadius)*64 + 90;
			shapeRenderer.rect(minScreenX, 0, 1024-minScreenX, 576);
			shapeRenderer.end();

			batch.begin();
			Sprite headSprite = selectedCarouselBoss.getHeadSprite();
			headSprite.setRotation(0);
			float yPos = 576-headSprite.getHeight();
			headSprite.setPosition(768, yPos);
			headSprite.draw(batch);
			bossNameLabel.setPosition(768 + headSprite.getWidth()/2 - bossNameLabel.getPrefWidth()/2, yPos-bossNameLabel.getPrefHeight()-10);
			float correctMaxX = (carouselX + carouselRadius)*64 + 100;
			bossierLabel.setPosition(correctMaxX, 10);
			bossierLabel.setAlignment(Align.topLeft);
			bossierLabel.setSize(1024-correctMaxX, bossNameLabel.getY() - 10);
			batch.end();

			Gdx.gl.glDisable(GL20.GL_BLEND);
		}
		
		batch.begin();
		for (SplashBoss fallingBoss : fallingBosses) {
			fallingBoss.draw(batch);
		}
		batch.end();
		
		stage.draw();
		
	}

	/**
	 * Posts params as a form-encoded body; the response is read into a string, and failure or
	 * cancellation is ignored.
	 */
	protected void sendFeedback(String s, Map<String, String> params) {
		HttpRequestBuilder builder = new HttpRequestBuilder();
		builder.method("POST");
		builder.formEncodedContent(params).header("Content-Type", "application/x-www-form-urlencoded");
		builder.url("feedback.example/tyb/feedback.php");
		Net.HttpRequest request = builder.build();
		Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
			
			@Override
			public void handleHttpResponse(Net.HttpResponse httpResponse) {
				String status = new String(httpResponse.getResult());
			}
			
			@Override
			public void failed(Throwable t) {
			}
			
			@Override
			public void cancelled() {
			}
		});
		
	}

	/**
	 * The result objects carried by each dialog's two buttons; result casts them back to this
	 * type.
	 */
	private enum DialogOptions {
		DONE,
		CANCEL
	}
	
	/**
	 * A Yes/No confirmation dialog; either action may be null, in which case that choice only
	 * closes the dialog.
	 */
	class AreYouSureDialog extends Dialog {

		Runnable yesAction;
		Runnable noAction;

		public AreYouSureDialog(String message, Runnable yesAction, Runnable noAction) {
			super("Please Confirm", skin);

			this.yesAction = yesAction;
			this.noAction = noAction;

			Label msgDisplay = new Label(message, skin, "black");
			Table contentTable = this.getContentTable();
			contentTable.add(msgDisplay).left().top();
			
			this.button("Yes", BossPickerScreen.DialogOptions.DONE, skin.get("small", TextButton.TextButtonStyle.class));
			this.button("No", BossPickerScreen.DialogOptions.CANCEL, skin.get("small", TextButton.TextButtonStyle.class));
			
		}

		@Override
		protected void result(Object object) {
			BossPickerScreen.DialogOptions selection = (BossPickerScreen.DialogOptions) object;
			
			switch (selection) {
			case DONE:
				if (yesAction != null) {
					yesAction.run();
				}
				break;
			case CANCEL:
				if (noAction != null) {
					noAction.run();
				}
				break;
			}
		}
		
		@Override
		public Dialog show(Stage stage) {
			float w = 512;
			this.setWidth(w);
			return super.show(stage);
		}
		
	}
	
	/**
	 * Edits the selected custom boss's name and description, pre-filled from the panel labels. On
	 * OK it writes them under "/customBosses/<name>/", flushes and updates the labels. draw reads
	 * those keys back on later frames for any name without a Bossier entry.
	 */
	class CustomBossierDialog extends Dialog {

		private TextField nameTextField;
		private TextArea descriptionTextField;

		public CustomBossierDialog() {
			super("Edit Bossier", skin);

			Table contentTable = this.getContentTable();

			nameTextField = new TextField(bossNameLabel.getText().toString(), skin);
			contentTable.setDebug(false);
			contentTable.add(new Label("Name:", skin, "black")).left().top().row();
			contentTable.add(nameTextField).padLeft(10).left().top().expandX().fillX().colspan(2).row();
			
			descriptionTextField = new TextArea(bossierLabel.getText().toString(), skin);
			contentTable.add(new Label("Description:", skin, "black")).left().top().row();
			contentTable.add(descriptionTextField).padLeft(10).size(400, 300);
			
			contentTable.layout();
			
			this.button("OK", BossPickerScreen.DialogOptions.DONE, skin.get("small", TextButton.TextButtonStyle.class));
			this.button("Cancel", BossPickerScreen.DialogOptions.CANCEL, skin.get("small", TextButton.TextButtonStyle.class));
		}

		@Override
		public Dialog show(Stage stage) {
			float w = 512;
			this.setWidth(w);
			
			// Focuses the name field and opens the on-screen keyboard before the dialog appears.
			stage.setKeyboardFocus(nameTextField);
			Gdx.input.setOnscreenKeyboardVisible(true);
			return super.show(stage);
		}
		
		@Override
		protected void result(Object object) {
			BossPickerScreen.DialogOptions selection = (BossPickerScreen.DialogOptions) object;
			
			switch (selection) {
			case DONE:
				Preferences prefs = Gdx.app.getPreferences("com.elbevio.tossboss.state");
				prefs.putString("/customBosses/"+selectedCarouselBoss.getBossHeadName()+"/name", nameTextField.getText());
				prefs.putString("/customBosses/"+selectedCarouselBoss.getBossHeadName()+"/description", descriptionTextField.getText());
				
				// Force save
				prefs.flush();
				
				bossNameLabel.setText(nameTextField.getText());
				bossierLabel.setText(descriptionTextField.getText());
				break;
			case CANCEL:
				break;
			}
		}
		
	}
	
}
