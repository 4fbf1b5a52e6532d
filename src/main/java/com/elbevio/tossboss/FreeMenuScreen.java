/*
 * Main menu for the free edition: it shows score, retirement fund and the current level, a left
 * column of navigation buttons, a right column with the full-version offer, and a quit button. The
 * constructor asks the ad manager for ads in the free version; show() loads textures, skin, camera
 * and viewport, builds the gray overlay and message label, then the stage and buttons, and queues
 * entry animations. render() chooses between the navigate-away transition, a confirmation overlay
 * while showingMessage is set, and normal updating and drawing. The start, tutorial and about
 * buttons hide ads before switching screens, and hide() releases the textures, batch, atlas,
 * renderer, skin and stage through dispose().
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
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.ScalingViewport;

public class FreeMenuScreen extends NavigationScreen {
 	
	/**
	 * Both are loaded in show(); createAndLayoutStage picks the retirement image when the game was
	 * finished at show time.
	 */
	Texture backgroundImage;
	Texture backgroundRetirementImage;
    private TextureAtlas controlAtlas;
	private SpriteBatch batch;
	
    private OrthographicCamera camera;
    private ScalingViewport viewport;
	
	private TouchButtonNoFade startButton;
	private TouchButtonNoFade scoresButton;
	private TouchButtonNoFade helpButton;
	private TouchButtonNoFade quitButton;
	private TouchButtonNoFade aboutButton;
	private TouchButtonNoFade upgradeButton;

	private TouchButtonNoFade yesButton;
	private TouchButtonNoFade noButton;

	private TouchButtonNoFade rateButton;

	private Texture singlePixelTexture;

	private Skin skin;
	/**
	 * Shared library constant, only read by clearScreen.
	 */
	private Color background = Color.BLACK;
	private Color highlightBackground = Color.BLACK;

	private ShapeRenderer shapeRenderer;

	private TossYourBossGame tossBossGame;

	private Label messageLabel;

	private Label levelLabel;

	/**
	 * When true, render() draws the gray overlay with messageLabel and the yes and no buttons
	 * instead of updating the stage.
	 */
	private boolean showingMessage = false;

	/**
	 * Holds start, scores, help, feedback, about and quit; the upgrade and message buttons are not
	 * added.
	 */
	private Array<TouchButtonNoFade> touchButtons = new Array<TouchButtonNoFade>();

	private boolean gameFinished;

    public FreeMenuScreen(TossYourBossGame game) {
		this.tossBossGame = game;
		// The copy matters because mul() changes a colour in place and Color.BLACK is shared; the
		// result is black at alpha 0.3.
		highlightBackground =  new Color(Color.BLACK).mul(1f, 1f, 1f, 0.3f);
		// If we are showing the menu, make sure there are ads showing.
		if( tossBossGame.isFreeVersion()){
			Hmu.adManager.showAds();
		}

	}
	
	

	int maxTries = 0;

	@Override
    public void resize(int width, int height) {
        viewport.update(width, height);
    }

    @Override
    public void show() {
    	
    	DataCollector.getInstance().sendTelementry("appstate", "show Free Menu");
   		// Cached before the stage is built so the background reflects the state at show time.
   		this.gameFinished = tossBossGame.isGameFinished();
		
		shapeRenderer = new ShapeRenderer();
		backgroundImage = new Texture(Gdx.files.internal("menuBackground.png"));
		backgroundRetirementImage = new Texture(Gdx.files.internal("retirementBackground.png"));

		// The skin must exist before createGrayOutScreen, which builds messageLabel with it.
		skin = new Skin(Gdx.files.internal("skin/uiskin.json"));
		controlAtlas = new TextureAtlas(Gdx.files.internal("atlas/controls.atlas"));
		batch = new SpriteBatch();


		
        // Set up viewport
        camera = new OrthographicCamera();
        camera.position.set(512.0f, 288.0f, 0);
        camera.update();
        viewport = new FitViewport(1024.0f, 576.0f, camera);
        viewport.apply();

		// Must follow the viewport creation, since resizeMessageLabel reads its world size, and
		// precede createAndLayoutStage, which adds messageLabel to the stage.
		createGrayOutScreen();
       
        createAndLayoutStage();

		Gdx.input.setInputProcessor(stage);
		
		// Labels slide in from above and other actors rise from below, each after 50; an actor
		// named backdrop stays put.
		for (Actor actor : stage.getActors()) {
			if (actor.getName() != null && actor.getName().equals("backdrop")) {
				// The backdrop is not animated
			} else {
				StartLocation sl = NavigationScreen.StartLocation.DOWN;
				if (actor instanceof Label) {
					sl = NavigationScreen.StartLocation.UP;
				}
				addActorAction(actor, 50, sl, .5f);
			}
		}
		startFutureActions();

    }

    private void createGrayOutScreen() {
        // A single black pixel at alpha 0.66, stretched by drawGrayOverlay over the whole view to
        // darken the menu behind a message.
        final Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(0.0F, 0.0F, 0.0F, 0.66F);
        pixmap.fill();

        final PixmapTextureData data = new PixmapTextureData(pixmap, Pixmap.Format.RGBA8888, false, false, true);
        singlePixelTexture = new Texture(data);
        singlePixelTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        // The managed texture reloads from the pixmap after a lost context, so dispose() releases it.
        
        messageLabel = new Label("Are you sure you want to reset all game data?", skin);
        messageLabel.setWrap(true);
        messageLabel.setVisible(false);
        resizeMessageLabel();
	}

	/**
	 * Each size is halved or quartered, then multiplied by world over pixels, so the pixel size
	 * cancels: in the 1024 by 576 world the label is 512 by 144, centred at (256, 216).
	 */
	public void resizeMessageLabel() {
		float pixelWidth = Gdx.graphics.getWidth();
		float worldWidth = viewport.getWorldWidth();

		float pixelHeight = Gdx.graphics.getHeight();
		float worldHeight = viewport.getWorldHeight();

		float width = (pixelWidth / 2) * (worldWidth / pixelWidth);
		float height = (pixelHeight / 4) * (worldHeight / pixelHeight);

		messageLabel.setWidth(width);
		messageLabel.setHeight(height);
		messageLabel.setPosition((worldWidth / 2) - (width / 2), (worldHeight / 2) - (height / 2));
	}

	private void createAndLayoutStage() {

		if (stage != null) {
			stage.dispose();
			stage = null;
		}

		stage = new Stage(viewport);
		if(gameFinished){
			setBackgroundImage(backgroundRetirementImage);
		}else{
			
			setBackgroundImage(backgroundImage);
		}

        createControls();
        createOutputChannels();
		
		// Added last so it draws above the other actors when made visible.
		stage.addActor(messageLabel);
	}

	protected void createOutputChannels() {
		// Labels stack from the top: score centred 10 below the top edge, fund 10 below score,
		// level at x = 256 another 20 lower.
		Label scoreLabel = new Label("Score: " + tossBossGame.getCurrentScore(), skin);
		scoreLabel.setPosition(512.0f - scoreLabel.getWidth() / 2, 566.0f - scoreLabel.getHeight());
		stage.addActor(scoreLabel);

		Label fundLabel = new Label("Retirement Fund: " + tossBossGame.getRetirementFundValue(), skin);
		fundLabel.setPosition(512.0f - fundLabel.getWidth() / 2, scoreLabel.getY() - 10 - fundLabel.getHeight());
		stage.addActor(fundLabel);

		levelLabel = new Label("Level: " + tossBossGame.getCurrentLevelName(), skin);
		levelLabel.setPosition(256.0f, fundLabel.getY() -  20 - levelLabel.getHeight());
		stage.addActor(levelLabel);

		// The description fills from y = 10 to 20 below the level label, 512 wide, text anchored
		// top-left, and takes no touch events.
		Label levelDescription = new Label(tossBossGame.getCurrentLevelDescription(), skin);
		levelDescription.setWrap(true);
		levelDescription.setPosition(256.0f, 10);
		levelDescription.setAlignment(Align.topLeft);
		levelDescription.setSize(512.0f, levelLabel.getY() - 20);
		levelDescription.setTouchable(Touchable.disabled);
		stage.addActor(levelDescription);
	}
			
	private void createControls() {

		float screenHeight = Gdx.graphics.getHeight();
		float worldHeight = viewport.getWorldHeight();
		float pixelRatio = worldHeight / screenHeight;
		float gap = TossYourBossGame.layoutGap * Gdx.graphics.getPpiY() * pixelRatio;
		float yp = 576.0f - gap;
		float buttonSize = TossYourBossGame.buttonSize;


		// Unfinished games get a button built from a sprite array, start on the first run or play
		// afterwards; a finished game gets a single retry sprite, and update() ticks only the
		// first kind.
		if (!tossBossGame.isGameFinished()) {
			Array<Sprite> sprites = null;
			if (tossBossGame.isFirstRun()){
				sprites = controlAtlas.createSprites("start");
			}else{
				sprites = controlAtlas.createSprites("play");
			}
			startButton =   new TouchButtonNoFade(sprites, buttonSize, viewport, true) {
				@Override
				public void handleTouchDown() {
					// Both variants restart from the first level if the game is finished at touch
					// time, clear the first-run flag, count a play and hide ads just before
					// opening the boss picker.
					if( tossBossGame.isGameFinished() ){
						// Start over, from first level.
						tossBossGame.restartGame();
					}
					tossBossGame.setFirstRun(false);
					tossBossGame.bumpPlayNumber();
			        navigateAway(new NavigationCommand() {
						@Override
						public void execute() {
							Hmu.adManager.hideAds();
							tossBossGame.setScreen(new BossPickerScreen(tossBossGame));
						}
					});
				}
			};
		} else {
			Sprite sprite = controlAtlas.createSprite("retry");
			startButton =   new TouchButtonNoFade(sprite, buttonSize, viewport, true) {
				@Override
				public void handleTouchDown() {
			        tossBossGame.setFirstRun(false);
			        DataCollector.getInstance().sendTelementry("btn", "start");
					if( tossBossGame.isGameFinished() ){
						// Start over, from first level.
						tossBossGame.restartGame();
					}
					tossBossGame.bumpPlayNumber();
			        navigateAway(new NavigationCommand() {
						@Override
						public void execute() {
							Hmu.adManager.hideAds();
							tossBossGame.setScreen(new BossPickerScreen(tossBossGame));
						}
					});
				}
			};
		}
		
		// left side
		yp -= startButton.getHeight();
		// The left column runs downward from one gap below the top: start directly under it, then
		// scores, help and feedback each one button height plus one gap lower.
		startButton.setPosition(10, yp);
		stage.addActor(startButton);
		touchButtons.add(startButton);

		
		Sprite sprite = controlAtlas.createSprite("scores");
		scoresButton = new TouchButtonNoFade(sprite, buttonSize, viewport, true) {			
			@Override
			public void handleTouchDown() {
				DataCollector.getInstance().sendTelementry("btn", "scores");
		        navigateAway(new NavigationCommand() {

					@Override
					public void execute() {
						tossBossGame.setScreen(new ScoreScreen(tossBossGame));
					}
				});
			}

		};
		yp -= scoresButton.getHeight() + gap;
		scoresButton.setPosition(10, yp);
		stage.addActor(scoresButton);
		touchButtons.add(scoresButton);		

		sprite = controlAtlas.createSprite("tutorial");
		helpButton = new TouchButtonNoFade(sprite, buttonSize + 0.25f, viewport, true) {			
			@Override
			public void handleTouchDown() {
				DataCollector.getInstance().sendTelementry("btn", "help");
				tossBossGame.setFirstRun(false);
				tossBossGame.setShowingTutorial(true);
		        navigateAway(new NavigationCommand() {

					@Override
					public void execute() {
						Hmu.adManager.hideAds();
						tossBossGame.setScreen(new LoadingScreen(tossBossGame));
					}
				});
			}
		};
		yp -= helpButton.getHeight() + gap;
		helpButton.setPosition(10, yp);
		stage.addActor(helpButton);
		touchButtons.add(helpButton);		

		//Feedback
		
		sprite = controlAtlas.createSprite("feedback");
		TouchButtonNoFade feedbackButton =   new TouchButtonNoFade(sprite, buttonSize + 0.25f, viewport, true) {			
			@Override
			public void handleTouchDown() {
 				// Switches with no navigate-away transition and returns to a new FreeMenuScreen,
 				// whose constructor requests ads again.
 				tossBossGame.setScreen(new FeedbackScreen(tossBossGame, new FreeMenuScreen(tossBossGame)));
			}
		};
		yp -= feedbackButton.getHeight() + gap;
		feedbackButton.setPosition(10, yp);
		stage.addActor(feedbackButton);
		touchButtons.add(feedbackButton);		

		sprite = controlAtlas.createSprite("about");
		aboutButton =   new TouchButtonNoFade(sprite, buttonSize, viewport, true) {			
			@Override
			public void handleTouchDown() {
				navigateAway(new NavigationCommand() {

					@Override
					public void execute() {
						Hmu.adManager.hideAds();
						tossBossGame.setScreen(new CallToActionScreen(tossBossGame, null));
					}
				});
			}
		};
		// The right column runs downward from the top-right, each item 10 from the edge and one
		// gap below the previous: about, the two text labels, upgrade, then messages.
		aboutButton.setPosition(1024.0f - aboutButton.getWidth() - 10, 576.0f - aboutButton.getHeight() - gap);
		stage.addActor(aboutButton);
		touchButtons.add(aboutButton);

		Label aboutText =  new Label("Full Version", skin);
		aboutText.setPosition(1024.0f - aboutText.getWidth() - 10, aboutButton.getY() - gap - aboutText.getHeight());
		stage.addActor(aboutText);
		
		// Ad free upgrade
		Label priceText =  new Label("only " + Hmu.productManager.getProduct(ProductId.FULL_VERSION_1).getFormattedPrice(), skin);
		priceText.setPosition(1024.0f - priceText.getWidth() - 10, aboutText.getY() - gap - priceText.getHeight());
		stage.addActor(priceText);
		
		Array<Sprite> sprites = controlAtlas.createSprites("upgrade");
		upgradeButton =   new TouchButtonNoFade(sprites, buttonSize + 0.25f, viewport, true) {
			@Override
			public void handleTouchDown() {
				// Starts the purchase directly from the touch, with no screen change.
				tossBossGame.purchaseFullVersion();
			}
		};
		upgradeButton.setPosition(1024.0f - upgradeButton.getWidth() - 10, priceText.getY() - gap - upgradeButton.getHeight());
		stage.addActor(upgradeButton);
		
		
		sprite = controlAtlas.createSprite("messages");
		TouchButtonNoFade messageButton =   new TouchButtonNoFade(sprite, buttonSize + 0.25f, viewport, true) {			
			@Override
			public void handleTouchDown() {
 				tossBossGame.setScreen(new MessageScreen(tossBossGame, false));
			}
		};
		messageButton.setPosition(1024.0f - messageButton.getWidth() - 10, upgradeButton.getY() - gap - messageButton.getHeight());
		stage.addActor(messageButton);

		// Quit button
		sprite = controlAtlas.createSprite("quit");
		quitButton =   new TouchButtonNoFade(sprite, buttonSize, viewport, true) {			
			@Override
			public void handleTouchDown() {
				DataCollector.getInstance().sendTelementry("btn", "quit");
				Hmu.screenController.exitApp();
			}
		};
		// Quit sits at the bottom-left, one gap above y = 0.
		quitButton.setPosition(10, gap);
		stage.addActor(quitButton);
		touchButtons.add(quitButton);

		
		createViolenceControls(stage, gap, tossBossGame, skin, gap);
	}

	private void drawGrayOverlay() {
		// A FitViewport sets the camera viewport to the 1024 by 576 world, so the rectangle starts
		// at (512 - 512, 288 - 288) = (0, 0) and covers the whole world.
		float centerX = this.camera.position.x;
		float centerY = this.camera.position.y;
		float width = this.camera.viewportWidth;
		float height = this.camera.viewportHeight;
		
		this.batch.setProjectionMatrix(this.camera.projection);
		this.batch.setTransformMatrix(this.camera.view);
		this.batch.begin();
		
		float startx = centerX - (width / 2);
		float starty = centerY - (height / 2);
		this.batch.draw(singlePixelTexture, startx, starty, width, height);
		this.batch.end();
	}

    /**
     * Draws the menu, darkens it, then draws the message and the yes and no buttons outside the
     * stage with the camera's matrices, so they appear above the overlay.
     */
    protected void renderMessage(float delta) {
		clearScreen();
		draw();
		drawGrayOverlay();
		
		this.batch.setProjectionMatrix(this.camera.projection);
		this.batch.setTransformMatrix(this.camera.view);
		
		this.batch.begin();
		messageLabel.draw(batch, 1);
		yesButton.draw(batch, 1);
		noButton.draw(batch, 1);
		this.batch.end();
		
	}

	@Override
    public void render(float delta) {
    	if (navigatingAway) {
    		// During the transition only the stage acts and draws; button updates and future
    		// actions pause, and a true result ends the frame.
    		if (updateNavigationAway(delta)) return;
    		stage.act();
            clearScreen();
            draw();
        } else if (showingMessage) {
        	renderMessage(delta);
        } else {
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
		stage.dispose();
		batch.dispose();
		controlAtlas.dispose();
		backgroundImage.dispose();
		backgroundRetirementImage.dispose();
		singlePixelTexture.dispose();
		singlePixelTexture.getTextureData().consumePixmap().dispose();
		shapeRenderer.dispose();
		skin.dispose();
		
	}

	private void update(float delta) {
		// Skipped for a finished game, matching the retry variant built in that case; the upgrade
		// button updates every frame.
		if (!tossBossGame.isGameFinished()) {
			startButton.update(delta);
		}
		upgradeButton.update(delta);
		updateFutureActions(delta);
		stage.act();
	}

	private void clearScreen() {
    	Gdx.gl.glClearColor(background.r , background.g , background.b , background.a );
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
    }

    private void draw() {
    	stage.draw();
    }

}
