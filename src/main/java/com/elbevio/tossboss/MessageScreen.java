/*
 * Shows the game's messages as one wrapped, vertically scrolling text block. show() builds a
 * 1024x576 FitViewport stage, takes only new or all messages from the game by the onlyNew flag,
 * builds the label, scroll pane, title and two buttons, then queues entry animations. OK stores
 * the newest message's time in the state preferences and navigates to the free or full menu;
 * Feedback opens FeedbackScreen with a fresh MessageScreen of the same mode to come back to.
 * hide() disposes the stage, skin and atlas.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.FitViewport;

import java.text.SimpleDateFormat;

public class MessageScreen extends NavigationScreen {
	Skin skin;
	
    private TossYourBossGame tossBossGame;
	private Label messagesLabel;
	private FitViewport viewport;
	private Array<Message> messages;
	/**
	 * A date-only pattern, so the time of day is dropped from each message heading.
	 */
	SimpleDateFormat messageDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private ScrollPane messagesPane;
	private OrthographicCamera camera;
	private TextureAtlas controlAtlas;
	private TouchButtonNoFade okButton;
	private TouchButtonNoFade registerButton;
	/**
	 * True shows getMessages(), false getAllMessages(); the feedback button passes it on so the
	 * returning screen keeps the same mode.
	 */
	private boolean onlyNew;

	public MessageScreen(TossYourBossGame game, boolean onlyNew) {
		this.tossBossGame = game;
		this.onlyNew = onlyNew;
	}
	
	@Override
	public void show() {
		controlAtlas = new TextureAtlas(Gdx.files.internal("atlas/controls.atlas"));

		camera = new OrthographicCamera();
		camera.position.set(1024/2, 576/2, 0);
		camera.update();
		viewport = new FitViewport(1024, 576, camera);

	    stage = new Stage(viewport);
	    Gdx.input.setInputProcessor(stage);
	    
	    skin = new Skin(Gdx.files.internal("skin/uiskin.json"));
	    
        // Read before the controls are built, because the label text is assembled from these
        // messages.
        messages = onlyNew ? tossBossGame.getMessages() : tossBossGame.getAllMessages();
        createControlsAndOutputChannels();
        viewport.apply();
        
        Array<Actor> actors = stage.getActors();
        long delay = 50;
        // The backdrop gets an alpha action and is set to 0.25 alpha; backdrop2 gets nothing; each
        // label slides in from RIGHT with a delay growing 20 per label (50, 70, 90); every other
        // actor comes from UP with delay 50.
        for (Actor a : actors) {
        	if (a.getName() != null && a.getName().equals("backdrop")) {
        		super.addActorAlphaAction(a, 10, 1f, .5f);
   		 		a.getColor().a = .25f;
        	} else if (a.getName() == null || !a.getName().equals("backdrop2")) {
	        	StartLocation start = StartLocation.UP;
		        if (a instanceof Label) {
		        	start = StartLocation.RIGHT;
		        	super.addActorAction(a, delay, start, .5f);
		        	delay += 20;
		        } else {
		        	super.addActorAction(a, 50, start, .5f);
		        }
		    }
        }
        
        startFutureActions();
	}

	/**
	 * Width is set first because a wrapped label's preferred height depends on it; the 288 height
	 * is then replaced by the preferred height, so the label grows to fit all its text.
	 */
	public void resizeMessagesLabel() {
		float wLabelWidth = 640;
		float wLabelHeight = 288;
		
		messagesLabel.setWidth(wLabelWidth);
		messagesLabel.setHeight(wLabelHeight);
		messagesLabel.setHeight(messagesLabel.getPrefHeight());
	}
	
	private void createControlsAndOutputChannels() {
		// Each message becomes its formatted date, a newline, its text and a newline; an empty
		// array yields an empty label.
		StringBuilder sb = new StringBuilder();
		for (Message m : messages) {
			sb.append(messageDateFormat.format(m.getDate()));
			sb.append('\n');
			sb.append(m.getMessage());
			sb.append("\n");
		}
		String text = sb.toString();
		messagesLabel = new Label(text, skin, "smallYellowBack");
		messagesLabel.setWrap(true);
		messagesLabel.setAlignment(Align.topLeft);
		messagesLabel.setVisible(true);
		// The label ignores touches, so drags reach the scroll pane and scroll it.
		messagesLabel.setTouchable(Touchable.disabled);
		messagesPane = new ScrollPane(messagesLabel, skin);
		// Horizontal scrolling is off and vertical on, so the wrapped text only moves up and down.
		messagesPane.setScrollingDisabled(true, false);
		messagesPane.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				// Stopping the event keeps the touch from propagating past the pane, and returning
				// true claims the touch for the pane.
				event.stop();
				return true;
			}
		});
		
		// The width must be fixed first, because the buttons below align to the pane's edges
		// before its height and position are set.
		messagesPane.setWidth(800);
		
		Label releases = new Label("Messages And Release Notes", skin);
		releases.setPosition(10, 576 - releases.getHeight() - 5f);
		
	    float buttonWidth = TossYourBossGame.buttonSize;
	    Sprite okSprite = controlAtlas.createSprite("ok");
	    okButton = new TouchButtonNoFade(okSprite, buttonWidth, viewport, true) {
			@Override
			public void handleTouchDown() {		
				// A linear scan for the latest date; on equal times the earlier message in the
				// array wins. With no messages nothing is stored, but the screen still switches.
				Message newestMessage = null;
				for (Message m : messages) {
					if (newestMessage == null) {
						newestMessage = m;
					} else if (m.getDate().getTime() > newestMessage.getDate().getTime()) {
						newestMessage = m;
					}
				}
				if (newestMessage != null) {
					Preferences prefs = Gdx.app.getPreferences("com.elbevio.tossboss.state");
					// Stores the time in epoch milliseconds; flush writes the preferences out so
					// the value survives a restart.
					prefs.putLong("/lastMessageDate", newestMessage.getDate().getTime());
					prefs.flush();
				}

				switchScreen();
			}
		};
	    // Aligned with the pane's left edge: 512 - 800 / 2 = 112.
	    okButton.setPosition(512 - messagesPane.getWidth() / 2 , 5);
	    stage.addActor(okButton);
	    
	    Sprite feedbackSprite = controlAtlas.createSprite("feedback");
	    TouchButtonNoFade feedbackButton = new TouchButtonNoFade(feedbackSprite, buttonWidth + 0.25f, viewport, true) {
	    		@Override
	    		public void handleTouchDown() {
	    		    navigateAway(new NavigationCommand() {
						@Override
						public void execute() {
							tossBossGame.setScreen(new FeedbackScreen(tossBossGame, new MessageScreen(tossBossGame, onlyNew)));
						}
					});
	    		}
	    };
		// Right edge aligned with the pane's right edge at 912.
		feedbackButton.setPosition(512 + messagesPane.getWidth() / 2 - feedbackButton.getPrefWidth(), 5);
		stage.addActor(feedbackButton);
		
	    // Fills the space between the buttons and the title: with a 64-high button and a 20-high
	    // title the pane is 576 - 64 - 10 - 40 - 10 = 452 high at y 74, topping out at 526 below
	    // the title at 551.
	    messagesPane.setHeight(576 - okButton.getHeight() - 10 - releases.getHeight() * 2 - 10);
	    messagesPane.setPosition(512 - messagesPane.getWidth() / 2 , okButton.getHeight() + 10);
	    stage.addActor(messagesPane);
	    stage.addActor(releases);	    
	}

	protected void switchScreen() {
		Gdx.app.getPreferences("com.elbevio.tossboss.state");
		navigateAway(new NavigationCommand() {
			@Override
			public void execute() {
				// The free or full menu is chosen when the command runs, not when OK is pressed.
				if (tossBossGame.isFreeVersion()) {
					tossBossGame.setScreen(new FreeMenuScreen(tossBossGame));
				} else {
					tossBossGame.setScreen(new MenuScreen(tossBossGame));
				}
			}
		});
	}
	
	@Override
	public void render (float delta) {
        // Same exit-phase handling as the menu: a true from updateNavigationAway ends the frame
        // undrawn; otherwise the stage keeps acting and drawing over the grey clear.
        if (navigatingAway) {
            if (updateNavigationAway(delta)) {
                return;
            } else {
            	stage.act();
    			Gdx.gl.glClearColor(.25f, .25f, .25f, 1);
    			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
    			stage.draw();
                return;
            }
        }

		updateFutureActions(delta);
	    
		// Set background to dark grey
		Gdx.gl.glClearColor(.25f, .25f, .25f, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		stage.act(Gdx.graphics.getDeltaTime());
		stage.draw();
	}

	@Override
	public void resize(int width, int height) {
		// Skips the update if show() has not yet created the viewport; true recentres the camera
		// on the world.
		if (viewport != null) viewport.update(width, height, true);
	}

	@Override
	public void hide() {
		dispose();
	}

	@Override
	public void dispose() {
		// The stage also disposes the batch it created for itself.
		stage.dispose();
		skin.dispose();
		controlAtlas.dispose();
	}
}
