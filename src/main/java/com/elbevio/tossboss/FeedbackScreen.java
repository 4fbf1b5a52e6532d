/*
 * Shows one rotating feedback question above a multi-line text box, with send and cancel buttons
 * that both lead to the screen given at construction. The constructor advances a question index
 * kept in preferences, so each new instance asks the next question. show() builds the camera,
 * viewport and stage, wires input (adding the on-screen keyboard's stage on mobile) and queues
 * entry animations. render() either plays the navigate-away transition or acts and draws the stage
 * and keyboard, and hide() releases resources through dispose(). show() must run before resize()
 * or render(), because the viewport and stage are created there.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextArea;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.FitViewport;

public class FeedbackScreen extends NavigationScreen {
    private TossYourBossGame tossBossGame;
    /**
     * Handed to tossBossGame.setScreen() inside the navigation command that either button passes
     * to navigateAway().
     */
    private Screen forwardScreen;
        
    private TextureAtlas controlAtlas;
	private SpriteBatch batch;
	
    private OrthographicCamera camera;
    private FitViewport viewport;

	private TouchButtonNoFade sendButton;

    private Skin skin;
    private OnScreenKeyboard keyboard;

    private TextArea feedbackEntry;

    /**
     * idxFeedbackLabel must stay within 0..length-1, because createOutputChannels indexes this
     * array directly.
     */
    String[] feedbackLabels = {
    		"What do you think of the Game?",
    		"What levels would you like to see?",
    		"What bosses would you like to see?",
    		"What hazards should the boss encounter?",
    		"Any suggestions for making the game better?"
    };
    private int idxFeedbackLabel = 0;
    
    /**
     * mul(0.5f) scales every component, alpha included, so the clear colour is (0.48, 0.365,
     * 0.065, 0.5).
     */
    private Color background =  new Color(0.96f, 0.73f, 0.13f, 1.0f).mul(0.5f);

	public FeedbackScreen(TossYourBossGame game, Screen forwardScreen) {
		this.tossBossGame = game;
		this.forwardScreen = forwardScreen;
		Preferences prefs = Gdx.app.getPreferences("com.elbevio.tossboss.state");
        // Cycle through the feedback questions, one per visit
        idxFeedbackLabel= prefs.getInteger("/feedbackIndex", -1);
        // A missing key yields -1, which becomes 0, so the first visit shows the first question; a
        // stored 4 becomes 5, fails the length check and wraps to 0.
        idxFeedbackLabel++;
        if( idxFeedbackLabel >= feedbackLabels.length){
        	idxFeedbackLabel = 0;
        }
        // Writing and flushing here means the next FeedbackScreen reads the advanced index.
        prefs.putInteger("/feedbackIndex", idxFeedbackLabel);
        prefs.flush();
	}
	
    @Override
    public void resize(int width, int height) {
        viewport.update(width, height);
    }

    @Override
    public void show() {

		controlAtlas = new TextureAtlas(Gdx.files.internal("atlas/controls.atlas"));
		batch = new SpriteBatch();

        // Set up viewport
        camera = new OrthographicCamera();
        // Centering on (512, 288) makes the world run from 0 to 1024 across and 0 to 576 up, the
        // bounds the layout code uses as literals.
        camera.position.set(512.0f, 288.0f, 0);
        camera.update();
        viewport = new FitViewport(1024.0f, 576.0f, camera);
        
        // Must follow the viewport creation, since the stage is built on it and createControls
        // reads its world height; it also creates keyboard, which the mobile input setup below
        // needs.
        createAndLayoutStage();

		// On mobile the on-screen keyboard's stage also receives input
		if (Hmu.screenController.isMobile()) {
			// stage is listed first, so it sees each event before the keyboard's stage.
			Gdx.input.setInputProcessor(new InputMultiplexer(stage, keyboard.getStage()));
		} else {
			Gdx.input.setInputProcessor(stage);
		}
        viewport.apply();
        
        Array<Actor> actors = stage.getActors();
        long delay = 50;
        // Labels slide in from the right with delays of 50, 70, 90 and so on in stage order; other
        // actors drop from above after 50; an actor named backdrop gets an alpha action and starts
        // at alpha 0.25.
        for(Actor actor: actors){
	        if(actor.getName() != null && actor.getName().equals("backdrop")){
	        	addActorAlphaAction(actor, 10, 1.f, .5f );
	        	actor.getColor().a = 0.25f;
	        }else if(actor.getName() != null && actor.getName().equals("backdrop2")){
	        	// Second backdrop is not animated
	        }else{
	        	StartLocation sl = NavigationScreen.StartLocation.UP;
	        	if(actor instanceof Label ){
	        		sl = NavigationScreen.StartLocation.RIGHT;
	        		addActorAction(actor, delay, sl, .5f);
	        		delay += 20;
	        	}else{
	        		addActorAction(actor, 50, sl, .5f);
	        	}
	        		
	        }
        }
        startFutureActions();

    }

	/**
	 * Disposes any earlier stage so repeated calls do not keep old ones; the skin is created
	 * before the controls and labels that use it.
	 */
	private void createAndLayoutStage() {

		if (stage != null) {
			stage.dispose();
			stage = null;
		}

		skin = new Skin(Gdx.files.internal("skin/uiskin.json"));
		stage = new Stage(viewport);
		
        createControls();
        createOutputChannels();

	}

	protected void createOutputChannels() {
		Label  feedbackLabel = new Label(feedbackLabels[idxFeedbackLabel], skin);
		// Centres the label by its preferred width and sets it against the top edge, 5 units
		// higher than flush with 576.
		feedbackLabel.setPosition(512.0f - feedbackLabel.getPrefWidth() / 2, 576.0f - feedbackLabel.getHeight() + 5);
		stage.addActor(feedbackLabel);
		
		// Create a user message box.
		float keyboardHeight = 3;		
		if (Hmu.screenController.isMobile()) {
			keyboard = new OnScreenKeyboard(viewport);
			keyboardHeight += keyboard.getKeyboardHeight();
		} else {
			keyboardHeight += 7;
		}
		float messageEntryHeight = feedbackLabel.getY() - keyboardHeight; 

		// Width is 512 + 170.67 = 682.67 and x is 512 - 341.33 = 170.67, centring the area in the
		// 1024-wide world.
		float messageEntryWidth = 512 + 512 / 3f;
		float messageEntryX = 512.0f - messageEntryWidth / 2;
		feedbackEntry = new TextArea("", skin);
		feedbackEntry.setMessageText("feedback");
		feedbackEntry.setMaxLength(2048);
		feedbackEntry.setSize(messageEntryWidth, messageEntryHeight);
		feedbackEntry.setPosition(messageEntryX, keyboardHeight);
		if (keyboard != null) {
			// Keys from the on-screen keyboard go to the text area's own listener, and the area
			// uses that keyboard instead of the system one.
			keyboard.setInputListener(feedbackEntry.getDefaultInputListener());
			feedbackEntry.setOnscreenKeyboard(keyboard);
		}
		
		stage.addActor(feedbackEntry);
		stage.setKeyboardFocus(feedbackEntry);
		// This help keep the keyboard out. :-)
		Gdx.input.setOnscreenKeyboardVisible(false);
		if (keyboard != null) keyboard.show(true);
	
	}


	private void createControls() {

		float screenHeight = Gdx.graphics.getHeight();
		float worldHeight = viewport.getWorldHeight();
		// layoutGap times vertical ppi gives pixels, and pixelRatio turns pixels into world units;
		// on a 1152-pixel-high screen the ratio is 576 / 1152 = 0.5.
		float pixelRatio = worldHeight / screenHeight;
		float layoutGap = TossYourBossGame.layoutGap * Gdx.graphics.getPpiY() * pixelRatio;
		float buttonSize = TossYourBossGame.buttonSize;
		Sprite sprite = controlAtlas.createSprite("send");
		sendButton =   new TouchButtonNoFade(sprite, buttonSize, viewport, true) {			
			@Override
			public void handleTouchDown() {
 		        
 				// Empty text is not sent, but navigation still happens, so sending nothing acts
 				// like cancel.
 				if(!feedbackEntry.getText().isEmpty()){
 					DataCollector.getInstance().sendFeedback(feedbackEntry.getText());
 				}
 				navigateAway(new NavigationCommand() {

						@Override
						public void execute() {
							tossBossGame.setScreen(forwardScreen);
						}
					});
			}
		};
		float yp = 576.0f - layoutGap - sendButton.getHeight();
		sendButton.setPosition(10, yp);
		stage.addActor(sendButton);
		
		// Cancel
		sprite = controlAtlas.createSprite("cancel");
		TouchButtonNoFade cancelButton =   new TouchButtonNoFade(sprite, buttonSize, viewport, true) {			
			@Override
			public void handleTouchDown() {
				
 				// Navigate back
 				navigateAway(new NavigationCommand() {

						@Override
						public void execute() {
							tossBossGame.setScreen(forwardScreen);
						}
					});
			}
		};
		// Cancel sits one button height plus one gap below send.
		yp = yp - (cancelButton.getHeight() + layoutGap);
		cancelButton.setPosition(10, yp);
		stage.addActor(cancelButton);


	}

    @Override
    public void render(float delta) {
        if (navigatingAway) {
            // A true result ends the frame early; otherwise the stage acts and draws without
            // future actions or the keyboard.
            if (updateNavigationAway(delta)) return;
    		stage.act();
            clearScreen();
            stage.draw();
        } else {
    		updateFutureActions(delta);
            update(delta);
            clearScreen();
            draw();
        }
    }

    @Override
    public void hide() {
        // Hiding frees the stage, batch, atlas, skin and keyboard; show() creates the first four
        // afresh.
        dispose();
    }

    @Override
    public void dispose() {
    	// keyboard exists only on mobile, hence the null checks.
    	stage.dispose();
    	batch.dispose();
    	controlAtlas.dispose();
        if (keyboard != null) keyboard.dispose();
        if (keyboard != null) keyboard.cleanUp();
        skin.dispose();
		
    }

    private void update(float delta) {
	    stage.act();
	}

	private void clearScreen() {
    	Gdx.gl.glClearColor(background.r , background.g , background.b , background.a );
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
    }

    private void draw() {
    	
    	stage.draw();
        // Drawn after the stage so the keyboard covers anything beneath it.
        if (keyboard != null && keyboard.isShowing()) keyboard.draw();
        
    }

}
