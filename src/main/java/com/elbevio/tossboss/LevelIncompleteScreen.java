/*
 * Shows the "Level Incomplete" summary with the player's score and, when the game reports a
 * top-ten score, asks for a name of up to ten letters. On mobile the name is typed on an on-screen
 * keyboard. The score and top-ten status are captured from the game screen at construction. show()
 * builds the stage and routes input. Both buttons save the entered name as a top-ten score before
 * leaving for a new game or the menu.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.utils.viewport.FitViewport;

public class LevelIncompleteScreen extends ScreenAdapter {
	private TossYourBossGame tossBossGame;
	private Color background = new Color(0.41568628f,0.1764706f,0.1764706f,1);
	Texture backgroundImage;
	private SpriteBatch batch;
	private OrthographicCamera camera;
	private TextureAtlas controlAtlas;
	private Stage stage;
	private long score;
	private Skin skin;
	private TouchButtonNoFade againButton;
	private TouchButtonNoFade menuButton;
	private boolean inTopTen;
	private TextField nameEntry;
	private boolean showOnscreenKeyboard;
	private OnScreenKeyboard keyboard;
	private FitViewport viewport;
	
	public LevelIncompleteScreen(TossYourBossGame game, GameScreen gameScreen) {
		// Decided once here; together with inTopTen it controls whether the keyboard exists at
		// all.
		showOnscreenKeyboard = Hmu.screenController.isMobile();
		tossBossGame = game;
		this.score = gameScreen.getScore();
		inTopTen = game.isInTopTen(score);
	}

	@Override
	public void resize(int width, int height) {
		viewport.update(width,height);
	}

	@Override
	public void show() {
		DataCollector.getInstance().sendTelementry("appstate", "show level incomplete" );
		backgroundImage = new Texture(Gdx.files.internal("levelIncompleteBack.png"));
		controlAtlas = new TextureAtlas( Gdx.files.internal("atlas/controls.atlas"));
		batch = new SpriteBatch();
		camera = new OrthographicCamera();
		camera.position.set(1024 / 2, 576 / 2, 0);
		camera.update();  
		viewport = new FitViewport(1024, 576, camera);
		viewport.apply();

		createAndLayoutStage();

		// The keyboard is created in createOutputChannels only in this same case, so it exists
		// here; the multiplexer offers each event to the main stage before the keyboard's stage.
		if(inTopTen && showOnscreenKeyboard) {
			Gdx.input.setInputProcessor(new InputMultiplexer(stage, keyboard.getStage() ));
		} else {
			Gdx.input.setInputProcessor(stage);
		}
	}

	private void createAndLayoutStage() {
		if(stage != null) {
			stage.dispose();
			stage = null;
		}
	    
		stage = new Stage(viewport);
		skin = new Skin(Gdx.files.internal("skin/uiskin.json"));
		// Controls must exist first, because createOutputChannels moves menuButton when the
		// keyboard is shown.
		createControls();

		createOutputChannels();
	}

	private void createOutputChannels() {
	    Label titleLabel = new Label("Level Incomplete", skin);
	    
	    float y = 576/2.0f + 5 + titleLabel.getHeight();
	    titleLabel.setPosition(1024 / 2.0f - titleLabel.getWidth() / 2, y );
	    stage.addActor(titleLabel);
	    
	    Label scoreLabel = new Label("Score: " + score, skin);
	    scoreLabel.setPosition(1024 / 2.0f - scoreLabel.getWidth() / 2, y - 10 - scoreLabel.getHeight());
	    stage.addActor(scoreLabel);
	    
	    if(inTopTen) {
	    	// With the keyboard, the text block is lifted above it to 3 title heights + 40 +
	    	// keyboard height. Without it, the block rises to 1.5 title heights + 288 + 15; for
	    	// example, with a title height of 20 that is 333, leaving room below for the prompt
	    	// and the field.
	    	if(showOnscreenKeyboard) {
	    		keyboard = new OnScreenKeyboard(viewport);
	    		y = (titleLabel.getHeight() * 3) + 40 + keyboard.getKeyboardHeight();
	    	} else {
	    		y = titleLabel.getHeight() * 3 / 2.0f + 576/2.0f + 15;
	    	}
		    titleLabel.setPosition(1024 / 2.0f - titleLabel.getWidth() / 2, y );
		    scoreLabel.setPosition(1024 / 2.0f - scoreLabel.getWidth() / 2, y - 10 - scoreLabel.getHeight());

		    Label topTenLabel = new Label("Top Ten Score! Enter your name:", skin);
		    topTenLabel.setPosition(1024 / 2.0f - topTenLabel.getWidth() / 2, y - 20 - (topTenLabel.getHeight()*2));
		    stage.addActor(topTenLabel);
		    
		    // The fixed preferred width of 200 also sets the field's width, which the centring
		    // below uses.
		    nameEntry = new TextField("", skin) {
				@Override
				public float getPrefWidth () {
					return 200;
				}
		    };
		    nameEntry.setMessageText("Name limit 10 letters");
		    // The limit of ten matches the ten-character name column measured on the leaderboard.
		    nameEntry.setMaxLength(10);
		    nameEntry.setPosition((1024 / 2.0f) - (nameEntry.getWidth()/2), y - 30 - (topTenLabel.getHeight()*3));
		    stage.addActor(nameEntry);
		    // Keyboard focus lets typing on a physical keyboard go straight into the field.
		    stage.setKeyboardFocus(nameEntry);
		    
			if(showOnscreenKeyboard) {
				// Keys on the on-screen keyboard are fed to the field's own input listener, and
				// the menu button is moved up to the field's row, above the keyboard.
				keyboard.show(nameEntry.getDefaultInputListener());
				menuButton.setPosition(10,y - 30 - (topTenLabel.getHeight()*3));
			}
	    }
    }

	private void createControls()  
    {
            float screenHeight = Gdx.graphics.getHeight();
            float yddpi = Gdx.graphics.getPpiY() * viewport.getWorldHeight()/screenHeight;
            float gap = TossYourBossGame.layoutGap * yddpi;
            float buttonSize = TossYourBossGame.buttonSize;
            
            Sprite sprite = controlAtlas.createSprite("again");
            againButton = new TouchButtonNoFade(sprite, buttonSize, viewport, true) {
				@Override
				public void handleTouchDown() {
					// The typed name is saved before leaving, even when the field is empty.
					if(inTopTen) {
						handleTopTen();
					}
					tossBossGame.setScreen(new LoadingScreen(tossBossGame));
			        dispose();
				}
            };
            againButton.setPosition(10,576 - gap - againButton.getHeight());
            stage.addActor(againButton);

            sprite = controlAtlas.createSprite("menu");
            menuButton = new TouchButtonNoFade(sprite, buttonSize, viewport, true) {
				@Override
				public void handleTouchDown() {
					if(inTopTen) {
						handleTopTen();
					}
					// In the free version, the menu screen opens only after the full-screen ad is
					// closed, while this screen is disposed right away.
					if(tossBossGame.isFreeVersion()) {
						Hmu.telemetry.setScreen("Interstitial Ad");
						Hmu.adManager.showFullScreenAd(new FullScreenAdListener() {
							@Override
							public void onAdClosed() {
								tossBossGame.setScreen(new FreeMenuScreen(tossBossGame));
							}
						});
					} else {
						tossBossGame.setScreen(new LevelScreen(tossBossGame));
					}
					dispose();
				}
            };            
            menuButton.setPosition(10,gap);
            stage.addActor(menuButton);
    }
	
	protected void handleTopTen() {
		String name = nameEntry.getText();
		Score highScore = new Score(name, score, 0);
		tossBossGame.addTopTenScore(highScore);
	}

	@Override
	public void render(float delta) {
        update(delta);
        clearScreen();
        draw();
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
        // The keyboard exists only for a top-ten score on mobile.
        if(keyboard != null) {
        	keyboard.dispose();
        	keyboard.cleanUp();
        }
        skin.dispose();
	}



	private void update(float delta)
    {
		stage.act();
    }

	

	private void clearScreen()
	{
        Gdx.gl.glClearColor(background.r, background.g, background.b, background.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
	}

	private void draw()
	{       
		// The background image fills the whole 1024x576 world before the stage draws over it; the
		// keyboard is drawn last so it sits above everything.
		batch.setProjectionMatrix(camera.projection);
        batch.setTransformMatrix(camera.view);
        batch.begin();
        batch.draw(backgroundImage, 0, 0, 1024, 576);
        batch.end();
		stage.draw();
        
        if(keyboard != null && keyboard.isShowing()) {
        	keyboard.draw();
        }
	}


}
