package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.ScalingViewport;

import java.util.Iterator;

public class AboutScreen extends NavigationScreen {

	private SpriteBatch batch;
	private Color background = Color.BLACK;
	/**
	 * Black at half alpha (128/256 = 0.5). draw() fills it over the whole world before the stage
	 * is drawn.
	 */
	private Color highlightBackground = new Color( Color.BLACK ).mul( 1, 1, 1, (128f / 256f ));
	private ScalingViewport viewport;
	private OrthographicCamera camera;
	private TossYourBossGame tossBossGame;
	Texture backgroundImage;
	private TextureAtlas controlAtlas;
	private TouchButtonNoFade resetButton;
	private TouchButtonNoFade siteButton;

	private TouchButtonNoFade quitButton;
	private boolean gameFinished;
	/**
	 * Set by the reset button and cleared by yes or no. While it is true, render() draws the
	 * confirmation instead of calling update(), so the stage and queued actions stop advancing.
	 */
	private boolean showingMessage = false;
	private TouchButtonNoFade yesButton;
	private TouchButtonNoFade noButton;
	private TouchButtonNoFade helpButton;
	private Texture singlePixelTexture;
	private Label messageLabel;
	private boolean createdRegistrationOrFeedbackButton = false;
	private TouchButtonNoFade registerButton;
	private ShapeRenderer shapeRenderer;
	private Label copyrightLabel;
	private Skin skin;
	boolean registrationInProgress = false;
	DeltaTimer registrationTimer = new DeltaTimer( 2000L );
	int maxTries = 0;

	public AboutScreen( TossYourBossGame tossboss ) {
		super();
		tossBossGame = tossboss;

	}

	@Override
	public void resize(int width, int height) {
		viewport.update( width, height );

	}

	@Override
	public void show() {
		gameFinished = tossBossGame.isGameFinished();
		DataCollector.getInstance().sendTelementry( "appstate", "show about" );

		shapeRenderer = new ShapeRenderer();

		backgroundImage = new Texture( Gdx.files.internal( "aboutbackground.png" ));
		skin = new Skin( Gdx.files.internal( "skin/uiskin.json" ));
		controlAtlas = new TextureAtlas( Gdx.files.internal( "atlas/controls.atlas" ));
		batch = new SpriteBatch();
		camera = new OrthographicCamera();
		// Centering at (512, 288), half of the 1024x576 world, puts world (0, 0) at the
		// bottom-left corner, which every setPosition call below assumes.
		camera.position.set( 512f, 288f, 0 );
		camera.update();
		// 1024 * 9/16 = 576, so the world is 16:9 and FitViewport letterboxes other screen shapes
		// instead of stretching.
		viewport = new FitViewport( 1024, 1024 * (9f/16f), camera );

		viewport.apply();

		// Must run before createAndLayoutStage, because that method restyles messageLabel, adds it
		// to the stage and places the yes and no buttons from its position; with a null label it
		// would throw.
		createGrayOutScreen();
		createAndLayoutStage();

		Gdx.input.setInputProcessor(stage);

		// animate these when we show up
		Iterator<Actor> iterator = stage.getActors().iterator();

		// Labels slide in one after another: the first starts at 50, the next at 70, then 90.
		// Buttons all share 50.
		long startIncr = 50;

		while ( iterator.hasNext() ) {
			Actor actor = iterator.next();
			// The backdrop fades rather than moves, and its alpha is dropped to 0.25 as its action
			// is queued.
			if ( actor.getName() != null && actor.getName().equals( "backdrop" )) {
				long delay = 10;
				addActorAlphaAction( actor, delay, 1.0f, 0.5f );
				actor.getColor().a = 0.25f;

			} else if ( actor.getName() != null && actor.getName().equals( "backdrop2" )) {
				// a backdrop that's just a highlight is drawn but not moved around
			} else {
				NavigationScreen.StartLocation startFrom = NavigationScreen.StartLocation.UP;

				if ( actor instanceof Label ) {
					addActorAction( actor, startIncr, StartLocation.RIGHT, 0.5f );

					startIncr += 20;
				} else {
					addActorAction( actor, 50, startFrom, 0.5f );
				}
				
			}
		}

		// Releases the actions queued above; update() then advances them through
		// updateFutureActions.
		startFutureActions();
		}

	private void createGrayOutScreen() {
		
		// One black pixel at 0.66 alpha. drawGrayOverlay stretches it over the whole camera view
		// to dim the screen behind the confirmation.
		Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888 );
		pixmap.setColor(0f, 0f, 0f, 0.66f );
		pixmap.fill();
		// The flags mean no mipmaps, do not dispose the pixmap, and managed.
		PixmapTextureData ptd = new PixmapTextureData( pixmap, Pixmap.Format.RGBA8888, false, false, true );

		singlePixelTexture = new Texture( ptd );
		singlePixelTexture.setFilter( Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest );
		// The managed texture reloads from the pixmap after a lost context, so dispose() frees it.
		// While hidden, stage.draw skips the label. renderMessage calls its draw() directly, so it
		// still shows during the confirmation.
		messageLabel = new Label( "Are you sure you want to reset all game data?", skin );
		messageLabel.setWrap( true );

		messageLabel.setVisible( false );
		resizeMessageLabel();

	}
	
	/**
	 * The screen size cancels out, so the label is half the world wide and a quarter high,
	 * centered. With the 1024x576 world it is 512 by 144 at (256, 216). It reads viewport, so
	 * show() must have built that first.
	 */
	public void resizeMessageLabel() {
		float screenWidth = Gdx.graphics.getWidth();
		float worldWidth = viewport.getWorldWidth(); 
		float worldHeight = viewport.getWorldHeight();
		float screenHeight = Gdx.graphics.getHeight();
		
		float labelWidth = (screenWidth / 2f) * (worldWidth / screenWidth );
		float labelHeight = (screenHeight / 4f) * (worldHeight / screenHeight );
		
		messageLabel.setWidth( labelWidth );
		messageLabel.setHeight( labelHeight );

		messageLabel.setPosition( (worldWidth / 2f) - (labelWidth / 2f), (worldHeight / 2f) - (labelHeight / 2f ));
	}
	
	@SuppressWarnings("static-access")
	private void createAndLayoutStage() {
		// Rebuilding the layout releases the previous stage and skin first. messageLabel, made in
		// createGrayOutScreen, takes the new skin's style.
		if ( stage != null ) {
			stage.dispose();
			stage = null;
		}
		skin.dispose();
		skin = new Skin( Gdx.files.internal( "skin/uiskin.json" ));
		messageLabel.setStyle( skin.get( Label.LabelStyle.class ));
		stage = new Stage( viewport );
		setBackgroundImage( backgroundImage );

		createOutputChannels();
		createControls();
		
		// Added last so it sits above every other actor; because it is hidden, stage.draw still
		// skips it.
		stage.addActor( messageLabel );
	}

	protected void createOutputChannels() {

		Label versionLabel = new Label( "Version " + Hmu.versionInformation.getVersionName(), skin );
		versionLabel.setPosition( 10f,
				576f - versionLabel.getHeight() - 10f );
		stage.addActor( versionLabel );

		Label serialLabel = new Label("S/N " + Hmu.versionInformation.getSerialNumber(), skin, "small" );
		serialLabel.setPosition( 10f, versionLabel.getY() - 10f - serialLabel.getHeight() );
		stage.addActor( serialLabel );

		copyrightLabel = new Label("Copyright 2019, Hook-Me-Up Software LLC", skin, "small");
		copyrightLabel.setPosition(10f, serialLabel.getY() - 10f - copyrightLabel.getHeight());
		stage.addActor( copyrightLabel );
	}

	private void createControls() {

		float screenHeight = Gdx.graphics.getHeight();
		float worldHeight = viewport.getWorldHeight();
		float ratio = worldHeight / screenHeight;

		// layoutGap scaled by the vertical pixels per inch gives a gap in screen pixels, and ratio
		// converts that to world units. For example, a 576-unit world on a 1152-pixel-high screen
		// gives ratio 0.5, which halves the pixel gap.
		float controlGap = TossYourBossGame.layoutGap * Gdx.graphics.getPpiY() * ratio;


		float startY = copyrightLabel.getY();

		float buttonSize = TossYourBossGame.buttonSize;
				

		Sprite siteSprite = controlAtlas.createSprite( "website" );
		// The site and register buttons get 0.25 more than the common button size.
		siteButton = new TouchButtonNoFade( siteSprite, buttonSize + 0.25f, viewport, true ) {

			@Override
			public void handleTouchDown() {
				DataCollector.getInstance().showTossYourBossSite();
			}

		};

		Sprite registerSprite = controlAtlas.createSprite("register");
		registerButton = new TouchButtonNoFade(registerSprite, buttonSize + 0.25f, viewport, true ) {
			@Override
			public void handleTouchDown() {
				DataCollector.getInstance().register();

			}

		};
		

		// Only the paid version gets a reset button. In the free version resetButton stays null,
		// and the layout below skips it.
		if ( ! tossBossGame.isFreeVersion() ) {
			startY = siteButton.getY();
			startY -= registerButton.getHeight();


			Sprite resetSprite = controlAtlas.createSprite( "reset" );
			resetButton = new TouchButtonNoFade( resetSprite, buttonSize, viewport, true ) {

				@Override
				public void handleTouchDown() {


					// Only opens the confirmation: render() switches to renderMessage from the
					// next frame, and the yes and no buttons become touchable.
					showingMessage = true;

					yesButton.setVisible( true );
					noButton.setVisible( true );

				}

			};


		}

		Sprite quitSprite = controlAtlas.createSprite( "menu" );
		quitButton = new TouchButtonNoFade( quitSprite, buttonSize, viewport, true ) {

			@Override
			public void handleTouchDown() {
				// Returns through the exit transition to the menu that matches the version.
				if ( tossBossGame.isFreeVersion() ) {
					navigateAway( new NavigationCommand() {
						@Override
						public void execute() {
							tossBossGame.setScreen( new FreeMenuScreen( tossBossGame ) );
						}
					}, true );
				} else {

					navigateAway( new NavigationCommand() {
						@Override
						public void execute() {
							tossBossGame.setScreen( new MenuScreen( tossBossGame ) );
						}
					}, true );
				}
			}

		};
		
		// Quit sits in the bottom-left corner, one gap above the bottom edge.
		float x = 10f;
		float y = controlGap;
		quitButton.setPosition( x, y );
		stage.addActor( quitButton );

		y = copyrightLabel.getY();

		
		y -= controlGap;
		y -= siteButton.getHeight();
		
		
		x = 512f;
		x -= siteButton.getWidth() / 2f;
		
		siteButton.setPosition( x, y  );
		stage.addActor( siteButton );

		y -= (controlGap + registerButton.getHeight());
		registerButton.setPosition( 512f - registerButton.getWidth() / 2f, y );
		stage.addActor(registerButton);


		if ( resetButton != null ) {
			y -= controlGap + controlGap;
			y -= resetButton.getHeight();
			x = 512f - resetButton.getWidth() / 2f;

			resetButton.setPosition( x, y );
			stage.addActor( resetButton );
		}

		Sprite yesSprite = controlAtlas.createSprite( "yes" );
		yesButton = new TouchButtonNoFade( yesSprite, buttonSize, viewport, true ) {

			@Override
			public void handleTouchDown() {

				DataCollector.getInstance().sendTelementry( "btn", "reset game" );
				// Preferences are cleared before leaving, and going back through the splash screen
				// rebuilds the game state from them.
				tossBossGame.clearPreferences();
				showingMessage = false;

				yesButton.setVisible( false );
				noButton.setVisible( false );


				// this is a kludge to set things back to their initial state
				navigateAway( new NavigationCommand() {
					@Override
					public void execute() {
						tossBossGame.setScreen( new SplashScreen( tossBossGame ));
					}
				}, true );

			}

		};

		yesButton.setPosition( 10f, y );
		yesButton.setVisible( false );
		stage.addActor( yesButton );

		// This overrides the position set just above: yes sits 10 units under the message label,
		// flush with its left edge.
		yesButton.setPosition( messageLabel.getX(), messageLabel.getY() - 10f - yesButton.getHeight());
		
		
		Sprite noSprite = controlAtlas.createSprite( "no" );
		noButton = new TouchButtonNoFade( noSprite, buttonSize, viewport, true ) {

			@Override
			public void handleTouchDown() {
				showingMessage = false;


				noButton.setVisible( false );
				yesButton.setVisible( false );

			}

		};

		noButton.setPosition( 10f, y );
		noButton.setVisible( false );
		stage.addActor( noButton );
		// No sits flush with the label's right edge at the same height as yes, so the pair frames
		// the message.
		noButton.setPosition( messageLabel.getX() + messageLabel.getWidth() - noButton.getWidth(), 
				      messageLabel.getY() - 10f - noButton.getHeight());
	}

	private void drawGrayOverlay() {
		
		float camX = camera.position.x;
		float camY = camera.position.y;
		float camWidth = camera.viewportWidth;
		float camHeight = camera.viewportHeight;
		
		// The batch gets the camera matrices directly rather than going through the stage. With
		// the values from show(), the rectangle drawn spans the camera view from (0, 0) to (1024,
		// 576).
		batch.setProjectionMatrix( camera.projection );
		batch.setTransformMatrix( camera.view );
		
		batch.begin();
		batch.draw( singlePixelTexture, camX - camWidth / 2f, camY - camHeight / 2f, camWidth, camHeight );
		batch.end();
		
				
	}

	protected void renderMessage( float delta ) {
		// The dialog is drawn after the overlay, so only the screen behind it is dimmed.
		clearScreen();
		
		draw();	// draw the screen as normal, then gray it out
		drawGrayOverlay();
		batch.setProjectionMatrix( camera.projection );
		batch.setTransformMatrix( camera.view );
		
		batch.begin();
		messageLabel.draw( batch, 1.0f );
		yesButton.draw( batch, 1.0f );
		noButton.draw( batch, 1.0f );
		batch.end();

	}
	@Override
	public void render(float delta) {


		// During the exit transition, a true result from updateNavigationAway ends the frame at
		// once. Otherwise the stage still acts and draws, but update() and its queued actions are
		// skipped.
		if ( navigatingAway ) {
			if ( updateNavigationAway( delta ) ) {
				return;
			}
			stage.act(); 
			clearScreen();
			draw();
			return;
		}
		// Confirmation frames skip update(), so animations pause while the stage still takes input
		// for yes and no.
		if ( showingMessage ) {
			renderMessage( delta );
			return;
		}
		update( delta );
		clearScreen();
		draw();
	}

	@Override
	public void hide() {
		// Everything is released on hide. show() recreates all of it, so the screen can be shown
		// again.
		dispose();
	}

	@Override
	public void dispose() {
		stage.dispose();
		batch.dispose();
		controlAtlas.dispose();
		backgroundImage.dispose();
		singlePixelTexture.dispose();
		// consumePixmap hands back the pixmap that the texture data kept alive, so it can be freed
		// too.
		singlePixelTexture.getTextureData().consumePixmap().dispose();
		shapeRenderer.dispose();
		skin.dispose();
	}

	private void update( float delta )
	{
		updateFutureActions( delta );
		// The site button is updated only while the game is not finished.
		if ( ! tossBossGame.isGameFinished() ) {

			siteButton.update( delta );
		}
		stage.act();
	}

	private void clearScreen()
	{
		Gdx.gl.glClearColor( background.r, background.g, background.b, background.a );
		Gdx.gl.glClear( GL20.GL_COLOR_BUFFER_BIT );

	}

	private void draw() 
	{
		shapeRenderer.setProjectionMatrix( camera.projection );
		shapeRenderer.setTransformMatrix( camera.view );
		

		// Blending is enabled so the half-alpha rectangle mixes with the cleared color, and the
		// stage is drawn over it.
		shapeRenderer.begin( ShapeRenderer.ShapeType.Filled );
		shapeRenderer.setColor( highlightBackground );
		Gdx.gl.glEnable( GL20.GL_BLEND );
		shapeRenderer.rect( 0f, 0f, 1024f, 576f );
		shapeRenderer.end();
		stage.draw();
	}
}
