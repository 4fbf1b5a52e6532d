/*
 * Builds and runs the main menu. show() loads textures, skins and the control atlas, fixes a
 * 1024x576 world in a FitViewport, and fills a Stage with two mission buttons centred on screen
 * and icon buttons down both side edges. It then slides every actor except the one named backdrop
 * into place before handing input to the stage. Buttons either switch screens at once or go
 * through navigateAway, whose exit phase render() keeps drawing while updateNavigationAway returns
 * false. A second render branch draws a confirmation view dimmed by a stretched one-pixel texture,
 * and hide() disposes everything, so callers build a fresh MenuScreen to return here.
 */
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
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.ScalingViewport;

public class MenuScreen extends NavigationScreen {
    Texture backgroundImage;
    private TouchButtonNoFade startButton;
    private TossYourBossGame tossBossGame;
    
    private ShapeRenderer shapeRenderer;
    /**
     * Each hex channel byte is divided by 255 to give the 0..1 floats that Color and glClearColor
     * expect; clearScreen applies this colour every frame.
     */
    private Color background = new Color(0x6a / 255f, 0x2d / 255f, 0x2d / 255f, 1);
    private Texture singlePixelTexture;
	private Label messageLabel;
	/**
	 * A copy of black with only alpha multiplied by 0.5, so alpha ends at 0.5 and the shared
	 * Color.BLACK constant stays unchanged.
	 */
	private Color highlightBackground = new Color(Color.BLACK).mul(1, 1, 1, 0.5f);
	private TouchButtonNoFade aboutButton;
	private TouchButtonNoFade quitButton;
	private Skin skin;
	private TextureAtlas controlAtlas;
	private TouchButtonNoFade yesButton;
	private TouchButtonNoFade noButton;
	private TouchButtonNoFade scoresButton;
	private TouchButtonNoFade helpButton;
	private TouchButtonNoFade rateButton;
	private boolean showingMessage = false;

	private SpriteBatch batch;
	
	private OrthographicCamera camera;
	private ScalingViewport viewport;
	/**
	 * Collects the rate, message, help, about and quit buttons; the feedback button goes on the
	 * stage but not into this list.
	 */
	private Array<TouchButtonNoFade> touchButtons = new Array<TouchButtonNoFade>();
	private Label levelLabel;
	Texture backgroundRetirementImage;
	private Skin skinDialog;
	boolean registrationInProgress = false;
	DeltaTimer registrationTimer = new DeltaTimer(2000L);
	int maxTries = 0;

	/**
	 * Only stores the game; all assets and actors are created in show(), so constructing a
	 * MenuScreen loads nothing.
	 */
	public MenuScreen(TossYourBossGame game) {
		this.tossBossGame = game;
	}
	
	/**
	 * Called without centring, so the camera keeps the centre set in show() while the FitViewport
	 * letterboxes the 1024x576 world into the new window.
	 */
	@Override
	public void resize(int width, int height) {
		// resize the stage
		viewport.update(width, height);
	}
	
	@Override
	public void show() {
	    DataCollector.getInstance().sendTelementry("appstate", "show menu");

	    shapeRenderer = new ShapeRenderer();
	    backgroundImage = new Texture(Gdx.files.internal("menuBackground.png"));
	    backgroundRetirementImage = new Texture(Gdx.files.internal("retirementBackground.png"));
	    skin = new Skin(Gdx.files.internal("skin/uiskin.json"));
	    skinDialog = new Skin(Gdx.files.internal("skin/tyb-ui.json"));
	    controlAtlas = new TextureAtlas(Gdx.files.internal("atlas/controls.atlas"));
	    batch = new SpriteBatch();
	    camera = new OrthographicCamera();
	
	    // Integer division gives 512 and 288, the centre of the 1024x576 world, so world
	    // coordinates start at 0 in the bottom-left corner.
	    camera.position.set(1024/2, 576/2, 0);
	    camera.update();
	
	    viewport = new FitViewport(1024, 576, camera);
	    viewport.apply();
	    // Must run after the skin and viewport exist, because the label uses the skin and takes
	    // its size from the world size, and before createAndLayoutStage, which adds that label to
	    // the stage.
	    createGrayOutScreen();

	    createAndLayoutStage();
	    // Labels start from UP and every other actor from DOWN, all with the same 50 and 0.5
	    // arguments; getName() can be null, hence the null test before equals.
	    for (Actor a : stage.getActors()) {
	        if (a.getName() == null || !a.getName().equals("backdrop")) {
	            StartLocation start = StartLocation.DOWN;
	            if (a instanceof Label) {
	                start = StartLocation.UP;
	            }
	            addActorAction(a, 50, start, .5f);
	        }
	    }
	    startFutureActions();
	    // Input goes to the stage only once all actors are added and their entry actions queued.
	    Gdx.input.setInputProcessor(stage);
	}
	
	/**
	 * Empty hook that createAndLayoutStage calls after the controls and before messageLabel is
	 * added; a subclass can override it to add its own actors at that point.
	 */
	protected void createOutputChannels() {
	
	}
	
	private void createGrayOutScreen() {
	    // create a translucent black 1x1 pixmap to stretch over the screen
	        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
	        // Alpha 0.66 on black: once stretched over the view, everything under it shows through
	        // darkened.
	        pixmap.setColor(0, 0, 0, .66f);
	        pixmap.fill();
	        // create a managed texture data with disposePixmap = false: the texture reloads from the
	        // pixmap after a lost context, so dispose() releases it
	        PixmapTextureData data = new PixmapTextureData(pixmap, Pixmap.Format.RGBA8888, false, false, true);
	        singlePixelTexture = new Texture(data);
	        singlePixelTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
	        
	        // Hidden on the stage; renderMessage draws it directly through its own batch pass
	        // instead.
	        messageLabel = new Label("Are you sure you want to reset all game data?", skin);
	        messageLabel.setWrap(true);
	        messageLabel.setVisible(false);
	
	        resizeMessageLabel();
	}
	
	/**
	 * The screen-to-world factors cancel, so the label is always half the world width and a
	 * quarter of its height, centred: with the 1024x576 world it is 512x144 at (256, 216) whatever
	 * the window size.
	 */
	public void resizeMessageLabel() {
	    float screenWidth = Gdx.graphics.getWidth();
	    float wWidth = viewport.getWorldWidth();
	    float screenHeight = Gdx.graphics.getHeight();
	    float wHeight = viewport.getWorldHeight();
	    
	    float multWidth = wWidth / screenWidth;
	    float multHeight = wHeight / screenHeight;
	    
	    float wLabelWidth = screenWidth / 2f * multWidth;
	    float wLabelHeight = screenHeight / 4f * multHeight;
	    messageLabel.setWidth(wLabelWidth);
	    messageLabel.setHeight(wLabelHeight);
	    messageLabel.setPosition(wWidth / 2f - wLabelWidth / 2f, wHeight / 2f - wLabelHeight / 2f);
	}
	
	private void createAndLayoutStage() {
	    stage = new Stage(viewport);
	
	    setBackgroundImage(backgroundImage);
	    createControls();
	
	    createOutputChannels();
	    // Added last, so it is drawn above every other stage actor.
	    stage.addActor(messageLabel);
	}
	
	private void createControls() {
	    float screenHeight = Gdx.graphics.getHeight();
	    float wHeight = viewport.getWorldHeight();
	    // Converts screen pixels to world units. Each gap below is layoutGap times the vertical
	    // pixel density, which gives pixels, times this factor: a 1152-pixel-high window gives
	    // 0.5, so a 16-pixel gap becomes 8 world units.
	    float multiplier = wHeight / screenHeight;
	    
	    float buttonWidth = TossYourBossGame.buttonSize + 0.25f;
	    Sprite feedbackSprite = controlAtlas.createSprite("feedback");
	    TouchButtonNoFade feedbackButton = new TouchButtonNoFade(feedbackSprite, buttonWidth, viewport, true) {
			@Override
			public void handleTouchDown() {
			    // Switches at once without navigateAway, handing FeedbackScreen a new MenuScreen
			    // to return to, since this one is disposed when hidden.
			    tossBossGame.setScreen(new FeedbackScreen(tossBossGame, new MenuScreen(tossBossGame)));
			}
		};

	    // Top-right corner, 10 units from the right edge and one gap below the top; the rate and
	    // message buttons stack downward from here.
	    feedbackButton.setPosition(1024 - feedbackButton.getWidth() - 10, 576 - feedbackButton.getHeight() - TossYourBossGame.layoutGap * Gdx.graphics.getPpiY() * multiplier);
	    stage.addActor(feedbackButton);

	    Sprite rateSprite = controlAtlas.createSprite("rate");
	    rateButton = new TouchButtonNoFade(rateSprite, buttonWidth, viewport, true) {
			@Override
			public void handleTouchDown() {		
			    DataCollector.getInstance().showStoreFrontRating();
			}
		};
		// The y is the feedback button's bottom minus its height minus a gap, which for equal
		// heights leaves exactly one gap between the two buttons.
		rateButton.setPosition(1024 - rateButton.getWidth() - 10, feedbackButton.getY() - feedbackButton.getHeight() - TossYourBossGame.layoutGap * Gdx.graphics.getPpiY() * multiplier);
		stage.addActor(rateButton);
		touchButtons.add(rateButton);

		Sprite messageSprite = controlAtlas.createSprite("messages");
		TouchButtonNoFade messageButton = new TouchButtonNoFade(messageSprite, buttonWidth, viewport, true) {
			@Override
			public void handleTouchDown() {	
		        tossBossGame.setScreen(new MessageScreen(tossBossGame, false));
			}
		};
		messageButton.setPosition(1024 - messageButton.getWidth() - 10, rateButton.getY() - rateButton.getHeight() - TossYourBossGame.layoutGap * Gdx.graphics.getPpiY() * multiplier);
		stage.addActor(messageButton);
		touchButtons.add(messageButton);

	    TextButton versionButton = new TextButton("Mission 1", skinDialog, "default");
	    versionButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
			    DataCollector.getInstance().sendTelementry("btn", "Mission 1");

			    // Called before navigateAway, so the mission choice is already made when the
			    // deferred command constructs LevelScreen.
			    tossBossGame.loadMissionPreferences("com.elbevio.tossboss.state", "levels.json", "Mission 1");
			    // The screen change is deferred into a command, and render keeps acting and
			    // drawing the stage during the exit phase.
			    navigateAway(new NavigationCommand() {
					@Override
					public void execute() {
					    tossBossGame.setScreen(new LevelScreen(tossBossGame));						
					}
				});
			}
		});
	    stage.addActor(versionButton);

	    TextButton versionButton2 = new TextButton("Free Mission", skinDialog, "default");
	    versionButton2.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
			    DataCollector.getInstance().sendTelementry("btn", "Mission Free");

			    // Same flow as Mission 1 but with its own preferences name, level file and title,
			    // so the two missions read separate preference stores.
			    tossBossGame.loadMissionPreferences("com.elbevio.tossboss.mfree.state", "freelevels.json", "Mission Free");
			    navigateAway(new NavigationCommand() {
					@Override
					public void execute() {
					    tossBossGame.setScreen(new LevelScreen(tossBossGame));						
					}
				});
			}
		});
	    stage.addActor(versionButton2);

	    // Stacks both mission buttons around the world centre: with heights of 50 and a gap of 10
	    // the total is 110, so the lower button sits at y 233 and the upper at 293, its top at
	    // 343, 55 above centre.
	    float allButtonHeight = versionButton.getHeight() + TossYourBossGame.layoutGap * Gdx.graphics.getPpiY() * multiplier + versionButton2.getHeight();
	    versionButton.setPosition(512 - versionButton.getWidth() / 2f, 288 - allButtonHeight / 2f + TossYourBossGame.layoutGap * Gdx.graphics.getPpiY() * multiplier + versionButton2.getHeight());
	    versionButton2.setPosition(512 - versionButton2.getWidth() / 2f, 288 - allButtonHeight / 2f);
	    
	    Sprite helpSprite = controlAtlas.createSprite("tutorial");
	    helpButton = new TouchButtonNoFade(helpSprite, buttonWidth, viewport, true) {
			@Override
			public void handleTouchDown() {		
			    DataCollector.getInstance().sendTelementry("btn", "help");
			    // Set before navigating, so the flag is already on when LoadingScreen is
			    // constructed.
			    tossBossGame.setShowingTutorial(true);
			    navigateAway(new NavigationCommand() {
				    @Override
				    public void execute() {
					tossBossGame.setScreen(new LoadingScreen(tossBossGame));
				    }
				});
			}
		};
		// Its top edge sits two gaps below the top of the world, one gap lower than the feedback
		// button on the right.
		helpButton.setPosition(10, 576 - TossYourBossGame.layoutGap * Gdx.graphics.getPpiY() * multiplier - helpButton.getHeight() - TossYourBossGame.layoutGap * Gdx.graphics.getPpiY() * multiplier);
		stage.addActor(helpButton);
		touchButtons.add(helpButton);

		Sprite aboutSprite = controlAtlas.createSprite("about");
		// Plain buttonSize, without the extra 0.25 the right-hand icons and the help button get.
		aboutButton = new TouchButtonNoFade(aboutSprite, TossYourBossGame.buttonSize, viewport, true) {
			@Override
			public void handleTouchDown() {
			    navigateAway(new NavigationCommand() {
					@Override
					public void execute() {
						tossBossGame.setScreen(new AboutScreen(tossBossGame));
					}
			    });
			}
		};
		aboutButton.setPosition(10, helpButton.getY() - aboutButton.getHeight() - TossYourBossGame.layoutGap * Gdx.graphics.getPpiY() * multiplier);
		stage.addActor(aboutButton);
		touchButtons.add(aboutButton);

		Sprite quitSprite = controlAtlas.createSprite("quit");
		quitButton = new TouchButtonNoFade(quitSprite, TossYourBossGame.buttonSize, viewport, true) {
			@Override
			public void handleTouchDown() {
			    DataCollector.getInstance().sendTelementry("btn", "quit");
			    // Restores the 1024x576 windowed mode before asking the app to exit.
			    Gdx.graphics.setWindowedMode(1024, 576);
			    Hmu.screenController.exitApp();
			}
		};
		// Bottom-left corner, one gap above the bottom edge.
		quitButton.setPosition(10, TossYourBossGame.layoutGap * Gdx.graphics.getPpiY() * multiplier);
		stage.addActor(quitButton);
		touchButtons.add(quitButton);

		// The same scaled gap is passed for both spacing arguments.
		createViolenceControls(stage, TossYourBossGame.layoutGap * Gdx.graphics.getPpiY() * multiplier, tossBossGame, skin, TossYourBossGame.layoutGap * Gdx.graphics.getPpiY() * multiplier);
	}
	
	/**
	 * The camera's projection and view matrices together equal its combined matrix, and the one
	 * pixel is stretched over the camera's whole visible rectangle, so everything already drawn is
	 * darkened by its 0.66 alpha.
	 */
	private void drawGrayOverlay() {
        float centerX = camera.position.x;
        float centerY = camera.position.y;
        float viewportWidth = camera.viewportWidth;
        float viewportHeight = camera.viewportHeight;

        batch.setProjectionMatrix(camera.projection);
        batch.setTransformMatrix(camera.view);
        batch.begin();

        batch.draw(singlePixelTexture,
            centerX - viewportWidth / 2,
            centerY - viewportHeight / 2,
            viewportWidth, viewportHeight);

        batch.end();
    }
	
	
	/**
	 * Order matters: stage first, then the overlay, then the label and the yes and no buttons in a
	 * separate batch pass, so only those three stay undimmed. The stage is neither acted nor
	 * updated here, so its animations freeze while this view is up.
	 */
	protected void renderMessage(float delta) {
		clearScreen();
        draw();
        
        drawGrayOverlay();
        
        batch.setProjectionMatrix(camera.projection);
        batch.setTransformMatrix(camera.view);
        batch.begin();
        messageLabel.draw(batch, 1f);
        yesButton.draw(batch, 1f);
        noButton.draw(batch, 1f);
        batch.end();
	}
	
	@Override
	public void render (float delta) {
	    // During the exit phase a true from updateNavigationAway ends the frame undrawn; otherwise
	    // the stage keeps acting and drawing, but future actions no longer advance.
	    if (navigatingAway) {
	        if (updateNavigationAway(delta)) {
	            return;
	        } else {
	        	stage.act();
	            clearScreen();
	            draw();
	            return;
	        }
	    }

	    // Returns before update, so queued future actions and stage actions pause while the
	    // message view is shown.
	    if (showingMessage) {
	    	renderMessage(delta);
	    	return;
	    }

        // Fill the screen with the clear color
        update(delta);
        clearScreen();
        draw();
    }
	
	@Override
	public void hide() {
	    // Leaving the screen releases everything show() created; calling show() again would load
	    // it all anew.
	    dispose();
	}

	@Override
	public void dispose() {
	    // The stage owns the SpriteBatch it made in its constructor; the batch below is this
	    // screen's separate one for the overlay and message view.
	    stage.dispose();
	    batch.dispose();
	    controlAtlas.dispose();
	    backgroundImage.dispose();
	    backgroundRetirementImage.dispose();
	    singlePixelTexture.dispose();
	    singlePixelTexture.getTextureData().consumePixmap().dispose();
	    shapeRenderer.dispose();
	    skin.dispose();
	    skinDialog.dispose();
	}
	
	/**
	 * Future actions advance by the given delta, while the argument-free stage.act() uses the
	 * graphics delta capped at 1/30 of a second.
	 */
	private void update(float delta) {
	    updateFutureActions(delta);
	    stage.act();
	}
	
	private void clearScreen() {
	    Gdx.gl.glClearColor(background.r, background.g, background.b, background.a);
	    // Only the colour buffer is cleared, to the background colour.
	    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
	}
	
	private void draw() {
	    stage.draw();
	}
}
