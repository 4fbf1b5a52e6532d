/*
 * Shows the screen where the player picks a male or female employee before play. show builds
 * everything in a set order: a Box2D world, cameras and a 1024 by 576 fit viewport, texture
 * atlases and the boss head sprite, then the stage with its label and buttons, then one employee
 * and boss for each gender above a shared ground line. Touching a figure or a gender button sets
 * selectedMaleEmployee, and setFade highlights that pair; the play button stores the choice in the
 * game and moves on. render steps physics and draws until hide, which disposes everything and sets
 * exited.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Box2DDebugRenderer;
import com.badlogic.gdx.physics.box2d.ChainShape;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.FitViewport;

public class EmployeePickerScreen extends NavigationScreen {
	private TextureAtlas maleEmployeeAtlas;
	private TextureAtlas femaleEmployeeAtlas;
	private TextureAtlas controlAtlas;
	private TextureAtlas bossAtlas;
	private Sprite bossHeadSprite;
	private Texture bossHeadTexture;
	Texture backgroundImage;

	private SpriteBatch batch;

	private OrthographicCamera camera;
	private Color background = new Color(0.41568627450980393f, 0.17647058823529413f, 0.17647058823529413f, 1);

	private World world;
	/**
	 * Fixed physics step in seconds; update passes this to world.step every frame, whatever the
	 * frame's delta.
	 */
	public static final float timeStep =1/60f;

	private Vector2 throwVector = new Vector2(3500, 1500);
	private Skin skin;
	private boolean exited = false;

	private FitViewport viewport;
	private Sprite pedestalSprite;
	Boss malesBoss;
	Employee maleEmployee;
	Employee femaleEmployee;
	Boss femalesBoss;
	/**
	 * The physics view is 16 by 9 units, which is the 1024 by 576 virtual screen divided by the 64
	 * pixels per unit used below.
	 */
	private float UNIT_WIDTH = 16;
	private float UNIT_HEIGHT = 9;
	private OrthographicCamera box2dCam;
	private Box2DDebugRenderer debugRenderer;
	/**
	 * Set by createOutputChannels and read by createControls to place the play button under the
	 * instructions, so the label must be built first.
	 */
	private float labelY;
	private float labelX;
	/**
	 * True selects the male employee; show loads it from the game's stored choice, and it is
	 * written back to the game when play is pressed.
	 */
	private boolean selectedMaleEmployee = true;
	private TouchButtonNoFade playButton;
	private TouchButtonNoFade backButton;
	private TouchButtonNoFade femaleButton;
	private TouchButtonNoFade maleButton;
	Color fadeColor = Color.GRAY;
	Color normalColor = Color.WHITE;

	protected TossYourBossGame tossBossGame;

	public EmployeePickerScreen(TossYourBossGame game) {
		tossBossGame=game;
	}

	@Override
	public void resize( int width, int height ) {
		// Only the viewport follows the window size; once show has created it, the physics camera
		// is rebuilt at the same fixed 16 by 9 size.
		viewport.update( width, height );
		if(box2dCam != null) {
			box2dCam = new OrthographicCamera(UNIT_WIDTH,UNIT_HEIGHT);
			box2dCam.position.set(UNIT_WIDTH / 2, UNIT_HEIGHT / 2, 0);
			box2dCam.update();
		}
	}
	@Override
	public void show() {
		DataCollector.getInstance().sendTelementry("appstate","show employee picker");
		backgroundImage = new Texture(Gdx.files.internal("employeePickerBack.png"));

		// Gravity of -15 pulls along the negative y axis; the true flag lets resting bodies sleep.
		world = new World(new Vector2(0f, -15f), true);
		debugRenderer = new Box2DDebugRenderer();

		batch = new SpriteBatch();
		camera = new OrthographicCamera();
		camera.position.set(1024 / 2, 1024 / 2, 0);
		camera.position.set(1024 / 2, (576 ) / 2, 0);
		camera.update();
		// FitViewport keeps the 1024 by 576 virtual area at its aspect ratio and adds bars on
		// screens of another shape; every position in this class uses those virtual units.
		viewport = new FitViewport(1024,576,camera);

		box2dCam = new OrthographicCamera(UNIT_WIDTH,UNIT_HEIGHT);
		box2dCam.position.set(UNIT_WIDTH / 2, UNIT_HEIGHT / 2, 0);
		box2dCam.update();

		selectedMaleEmployee = tossBossGame.isSelectedMaleEmployee();
		bossAtlas = new TextureAtlas(Gdx.files.internal("atlas/body1.atlas"));
		controlAtlas = new TextureAtlas(Gdx.files.internal("atlas/controls.atlas"));
		maleEmployeeAtlas = new TextureAtlas(Gdx.files.internal("atlas/emprun.atlas"));
		femaleEmployeeAtlas = new TextureAtlas(Gdx.files.internal("atlas/femrun.atlas"));

		// Head names beginning with custom are PNG files in local storage, loaded with mipmaps;
		// any other name is a region in the boss atlas.
		if(tossBossGame.getSelectedBossHeadName().startsWith("custom")){
			bossHeadTexture = new Texture(Gdx.files.local("tossbossheads/"+tossBossGame.getSelectedBossHeadName() +".png"),true);
			bossHeadTexture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.MipMapLinearLinear);
			bossHeadTexture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.MipMapLinearLinear);
			TextureRegion tempRegion = new TextureRegion(bossHeadTexture);
			tempRegion.flip(false,true);
			bossHeadSprite = new Sprite(tempRegion);
		}else{
			bossHeadSprite = bossAtlas.createSprite(tossBossGame.getSelectedBossHeadName());
		}

		// Must run before the actor loop and before createEmployeeBossLandingPad: it creates the
		// stage, and setFade colours maleButton and femaleButton, which exist only after
		// createControls.
		createAndLayoutStage();

		InputAdapter inputAdapter = new InputAdapter() {
			@Override
			public boolean touchDown(int x, int y, int pointer, int button) {
				// The viewport turns window pixels, whose y axis points down, into the 1024 by 576
				// virtual space the employees are placed in.
				Vector3 testPoint = new Vector3(x,y, 1);
				testPoint = viewport.unproject(testPoint);

				// Returning true stops the event here, and false lets it fall through. The stage
				// sits ahead of this adapter in the multiplexer, so a button that handles a touch
				// keeps it from reaching these body checks.
				if(maleEmployee.containsPlayerOrBoss(testPoint.x,testPoint.y)){
					selectedMaleEmployee = true;
					setFade();
					return true;
				}
				if(femaleEmployee.containsPlayerOrBoss(testPoint.x,testPoint.y)){
					selectedMaleEmployee = false;
					setFade();
					return true;
				}
				return false;
			}
		};

		// animate every actor except the backdrop onto the screen
		for (Actor actor:stage.getActors()) {
				if(actor.getName() != null && actor.getName().equals("backdrop")){
				continue;
			}

			// Labels slide in from the left and all other actors from below; addActorAction queues
			// each action, and startFutureActions starts them together.
			NavigationScreen.StartLocation startLocation= NavigationScreen.StartLocation.DOWN;
			if(actor instanceof Label){
				startLocation= NavigationScreen.StartLocation.LEFT;

			}
			addActorAction(actor, 50, startLocation, 0.5f);
		}
		startFutureActions();
		Gdx.input.setInputProcessor(new InputMultiplexer(stage,inputAdapter));

		// Passing true centres the camera on the virtual area, at 512, 288.
		viewport.apply(true);

		createEmployeeBossLandingPad();
	}

	private void createEmployeeBossLandingPad() {
		createEmployeeBoss(true);
		createEmployeeBoss(false);
		// The ground sits at pixel height 192, which is 3 units. It has category bit 1 and
		// collides only with fixtures in category 2 whose own mask includes bit 1.
		createHorizontalGround(192, (short) 1, (short) 2);
		// Runs last because it colours both employees, so both must already exist.
		setFade();
	}

	/**
	 * Exactly one pair is shown in normal colour and the other in grey, for both the employee
	 * sprites and the gender buttons.
	 */
	private void setFade() {
		if (selectedMaleEmployee){
			maleEmployee.setNormalSpriteColor();
			femaleEmployee.setFadeSpriteColor();
			maleButton.setColor(normalColor);
			femaleButton.setColor(fadeColor);
		}else{
			femaleEmployee.setNormalSpriteColor();
			maleEmployee.setFadeSpriteColor();
			femaleButton.setColor(normalColor);
			maleButton.setColor(fadeColor);
		}
	}

	private void createEmployeeBoss(boolean isMale){
		if(isMale) {
			maleEmployee = new Employee(maleEmployeeAtlas, world);
			// Body width is scaled by 64 into virtual pixels. With a width of 1, the male is set
			// at x 480 and the female at x 576, both at y 576, the top edge, well above the ground
			// line at 192.
			maleEmployee.setPosition(1024 / 2 - (maleEmployee.getBodyWidth() * 64) / 2, 576);

			malesBoss = new Boss(bossAtlas, world, maleEmployee, bossHeadSprite,false,null);
			malesBoss.setNormalSpriteColor();
		}else{
			femaleEmployee = new Employee(femaleEmployeeAtlas, world);
			femaleEmployee.setPosition(femaleEmployee.getBodyWidth() * 64 + 1024 / 2, 576);

			femalesBoss = new Boss(bossAtlas, world, femaleEmployee, bossHeadSprite,false,null);
			femalesBoss.setNormalSpriteColor();
		}
	}

	private void createHorizontalGround(float y, short categoryBits,
										short maskBits) {
		//pixels to meters
		y = y / 64f;
		// 16 units spans the full 1024-pixel width, from x 0 to 16.
		float groundWidth = 16f;

		BodyDef bodyDef = new BodyDef();
		bodyDef.type = BodyDef.BodyType.StaticBody;
		bodyDef.position.set(0, 0);

		Body body = world.createBody(bodyDef);
		ChainShape groundShape = new ChainShape();
		// A two-point chain is a single edge. With the body at the origin, its points are world
		// coordinates, so y is the ground height directly.
		groundShape.createChain(new Vector2[]{new Vector2(0,y),new Vector2(groundWidth,y)});

		FixtureDef fixtureDef = new FixtureDef();
		fixtureDef.shape = groundShape;
		fixtureDef.friction = 0.1f;
		fixtureDef.restitution = 0.4f;

		Fixture fixture = body.createFixture(fixtureDef);
		Filter filter = fixture.getFilterData();
		filter.categoryBits = categoryBits;
		filter.maskBits = maskBits;
		// The filter is written back through setFilterData so the new bits reach the fixture.
		fixture.setFilterData(filter);
		// The fixture keeps its own copy of the shape, so the chain can be disposed once the
		// fixture exists.
		groundShape.dispose();
	}

	private void createAndLayoutStage() {
		// The stage shares the viewport, so actors use the same 1024 by 576 coordinates as the
		// sprites.
		stage = new Stage(viewport);
		skin = new Skin(Gdx.files.internal("skin/uiskin.json"));

		// create output windows at top bottom half of screen
		createOutputChannels();

		// create the buttons for the various app controls
		createControls();
	}


	private void createOutputChannels() {

		Label instructionsLabel = new Label("Select Employee Then Hit Play",skin);

		//center horizontally and set position from top
		float xpos = 1024 / 2 - instructionsLabel.getWidth() / 2;
		// The label's top sits 10 units below the top edge.
		float ypos = 576 - instructionsLabel.getHeight()- 10;
		instructionsLabel.setPosition(xpos, ypos);
		labelX = xpos;
		labelY = ypos;
		stage.addActor(instructionsLabel);
	}

	private void createControls() {

		float screenHeight = Gdx.graphics.getHeight();
		// Ratio of virtual height to real screen pixels; on a screen 1152 pixels tall it is 576 /
		// 1152 = 0.5.
		float realScaleY = viewport.getWorldHeight()/screenHeight;

		// The gap constant is multiplied by the screen's vertical pixels per inch and then
		// converted to virtual units; a constant of 0.1 on a 320 ppi screen at scale 0.5 gives 0.1
		// × 320 × 0.5 = 16 units.
		float layoutGap = TossYourBossGame.layoutGap * Gdx.graphics.getPpiY() * realScaleY;
		float buttonSize =TossYourBossGame.buttonSize;

		Array<Sprite> sprites = controlAtlas.createSprites("play");
		playButton = new TouchButtonNoFade(sprites, buttonSize,viewport,true) {
			public void handleTouchDown() {
				//switch to screen with the boss object to be used for the level
				tossBossGame.setSelectedMaleEmployee(selectedMaleEmployee);
				switchToNextScreen(new LoadingScreen(tossBossGame));
			}
		};
		playButton.getHeight();
		// Centred horizontally, with its top 5 units below the bottom of the instructions label.
		playButton.setPosition(1024 / 2 - playButton.getPrefWidth() / 2,labelY - 5 - playButton.getPrefHeight());
		this.stage.addActor(playButton);

		Sprite backSprite = controlAtlas.createSprite("back");
		backButton = new TouchButtonNoFade(backSprite, buttonSize,viewport,true) {
			public void handleTouchDown() {
				switchToNextScreen(new BossPickerScreen(tossBossGame));
			}
		};
		// The back button sits 10 units from the left and one layout gap above the bottom.
		backButton.setPosition(10,layoutGap);
		this.stage.addActor(backButton);

		Sprite buttonSprite = controlAtlas.createSprite("male");
		maleButton = new TouchButtonNoFade(buttonSprite, buttonSize,viewport,true) {
			public void handleTouchDown() {
				selectedMaleEmployee = true;
				setFade();
				DataCollector.getInstance().sendTelementry("employee","male");
			}
		};

		// The male button's right edge meets the centre line, and its top lines up with the ground
		// line at 192.
		float xpos = 1024 / 2 - maleButton.getWidth();
		float ypos = 192 - maleButton.getHeight();
		maleButton.setPosition(xpos,ypos);
		this.stage.addActor(maleButton);

		// The female button begins one layout gap right of centre (512 - width + gap + width), so
		// the two buttons straddle the middle.
		xpos = xpos + layoutGap + maleButton.getWidth();
		buttonSprite = controlAtlas.createSprite("female");
		femaleButton = new TouchButtonNoFade(buttonSprite, buttonSize,viewport,true) {
			public void handleTouchDown() {
				selectedMaleEmployee = false;
				setFade();
				DataCollector.getInstance().sendTelementry("employee","female");
			}
		};
		femaleButton.setPosition(xpos,ypos);
		this.stage.addActor(femaleButton);
	}


	protected void switchToNextScreen(final Screen screen) {

		// The screen change is handed to navigateAway as a command rather than made at once, so
		// setScreen runs only when that command is executed.
		navigateAway(new NavigationCommand() {
			@Override
			public void execute() {
				tossBossGame.setScreen(screen);
			}
		});
	}

	@Override
	public void render( float delta ) {
		// After dispose has run, nothing is updated or drawn.
		if (exited) return;

		if(navigatingAway){
			// While leaving, a true result skips the frame. Otherwise the stage keeps acting and
			// drawing, but physics is not stepped and future actions are not updated.
			if(updateNavigationAway(delta)){
				return;
			}

			stage.act();

			clearScreen();
			draw();

			return;
		}

		update(delta);

		clearScreen();
		draw();
	}


	@Override
	public void hide() {
		// Hiding frees every resource and sets exited, so afterwards this instance stops at the
		// exited check in render.
		dispose();
	}

	@Override
	public void dispose() {
		// Employees and bosses are cleaned up before the world they were built with is disposed.
		malesBoss.cleanUp();
		maleEmployee.cleanUp();

		femalesBoss.cleanUp();
		femaleEmployee.cleanUp();

		if(bossHeadTexture != null)
			bossHeadTexture.dispose();

		batch.dispose();
		controlAtlas.dispose();
		bossAtlas.dispose();
		stage.dispose();
		maleEmployeeAtlas.dispose();
		femaleEmployeeAtlas.dispose();
		backgroundImage.dispose();

		world.dispose();
		// Nulling world makes update return at its first check.
		world = null;
		debugRenderer.dispose();

		skin.dispose();
		exited = true;
	}

	private void update(float deltaTime) {

		if (world == null) return;

		playButton.update(deltaTime);
		updateFutureActions(deltaTime);
		stage.act();

		if (exited) return;

		if (world != null)
			world.step(timeStep, 6, 2);
	}

	private void clearScreen() {
		Gdx.gl.glClearColor( background.r, background.g, background.b, background.a );
		Gdx.gl.glClear( GL20.GL_COLOR_BUFFER_BIT );
	}

	private void draw() {

		if (exited) return;

		// Setting projection and view separately gives the same result as the camera's combined
		// matrix.
		batch.setProjectionMatrix(camera.projection);
		batch.setTransformMatrix(camera.view);
		batch.begin();

		// The background is stretched over the whole virtual area before the figures, so they draw
		// on top of it.
		batch.draw(backgroundImage,0,0,1024,576);

		maleEmployee.draw(batch);
		malesBoss.draw(batch);
		femaleEmployee.draw(batch);
		femalesBoss.draw(batch);

		batch.end();

		// The stage draws after batch.end, so the label and buttons appear above the figures.
		stage.draw();
	}




}
