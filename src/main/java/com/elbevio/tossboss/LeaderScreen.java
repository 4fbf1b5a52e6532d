/*
 * Shows the online leaderboard of the top ten retirees and lets the player submit qualifying local
 * scores. The constructor starts the board request at once. The request callbacks may arrive
 * before or after show() builds the stage, and they flip requestComplete and swap the loading
 * labels. On success, handleRequestComplete picks the submittable scores and lays out the ten
 * table rows through createOutputChannels, which needs the stage, skin and buttons that show()
 * creates. Each frame, render animates the "Loading" dots until a callback has fired, then acts
 * and draws the stage.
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
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectSet;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.ScalingViewport;

import java.util.Arrays;

public class LeaderScreen extends NavigationScreen {
	private TossYourBossGame tossBossGame;
	private Color background = Color.BLACK;
	private Color highlightBackground = new Color(Color.BLACK).mul(1.0f,1.0f,1.0f,0.5f);
	Texture backgroundRetirementImage;
	private SpriteBatch batch;
	private Texture	singlePixelTexture;
	private OrthographicCamera camera;
	private TextureAtlas controlAtlas;
	private TouchButtonNoFade backButton;
	private TouchButtonNoFade sendButton;
	private Label loadingFailedLabel;
	private Label loadingLabel;
	private Label pressLabel;
	/**
	 * Set by either request callback; once true, update stops animating the loading dots.
	 */
	private boolean requestComplete;
	private DeltaTimer loadingTimer;
	/**
	 * Stays null until the board request succeeds; it then holds local scores that would make the
	 * board's top ten and are not already on it.
	 */
	private Array<Score> scoresToSubmit;
	private ShapeRenderer shapeRenderer;
	/**
	 * Left and right edges of the score table, fixed when the rows are built; outputEndX is taken
	 * from the first row only, since every row has the same width.
	 */
	private float outputStartX;
	private float outputEndX;
	private Skin skin;
	private ScalingViewport viewport;
	
	public LeaderScreen(TossYourBossGame game) {
		requestComplete = false;
		// update feeds this timer elapsed milliseconds and restarts it whenever it expires, so the
		// loading animation repeats each 1000 ms cycle.
		loadingTimer = new DeltaTimer(1000);
		tossBossGame = game;
		// The request is made in the constructor, so its callbacks can run before show() has
		// created any labels.
		tossBossGame.requestLeaderBoardScores(new RequestListener() {

			@Override
			public void requestComplete() {
				handleRequestComplete();
			}

			@Override
			public void requestFailed() {
				handleRequestFailed();				
			}
		});
		
		loadingTimer.start();
	}

	protected void handleRequestFailed() {
		// Both labels are null until show() runs, so a callback that fires early only records
		// completion.
		if(loadingFailedLabel != null ) {
			loadingFailedLabel.setVisible(true);
		}
		if(loadingLabel != null) {
			loadingLabel.setVisible(false);
		}
		
		requestComplete = true;
	}

	protected void handleRequestComplete() {
		if(loadingLabel != null) {
			loadingLabel.setVisible(false);
		}

		requestComplete = true;
		Array<Score> topTenScores = tossBossGame.getTopTenScores();
		ObjectSet<Score> boardScores = new ObjectSet<Score>();
		boardScores.addAll(tossBossGame.getLeaderBoardScores());
		
		scoresToSubmit = new Array<Score>();
		for (Score score : topTenScores) {			
			// Every local score is tagged with this device's serial number, even ones not
			// submitted; createOutputChannels matches the same tag to colour the player's own rows
			// red.
			score.datatag =  Hmu.versionInformation.getSerialNumber();
			// A score is queued only if its value would place in the board's top ten and the board
			// set does not already contain it.
			if(tossBossGame.isInLeaderBoardTopTen(score.score) && !boardScores.contains(score)) {
				scoresToSubmit.add(score);
			}
		}
		
		createOutputChannels();
	}

	@Override
	public void resize(int width, int height) {
		viewport.update(width,height);
	}

	@Override
	public void show() {
		DataCollector.getInstance().sendTelementry("appstate", "Leader Board" );
		backgroundRetirementImage = new Texture(Gdx.files.internal("retirementBackground.png"));
		shapeRenderer = new ShapeRenderer();
		controlAtlas = new TextureAtlas( Gdx.files.internal("atlas/controls.atlas"));

		batch = new SpriteBatch();
		camera = new OrthographicCamera();
		// Centres the camera on the fixed 1024x576 world, so all layout below uses world
		// coordinates from (0,0) to (1024,576).
		camera.position.set(1024 / 2, 576 / 2, 0);
		camera.update();  
		
		viewport = new FitViewport(1024, 576, camera);
		createGrayOutScreen();
		createAndLayoutStage();

		Gdx.input.setInputProcessor(stage);
		
		viewport.apply();
		
		// Labels slide in from the right, staggered 20 ms apart from 50 ms (50, 70, 90, ...), so
		// table rows arrive one after another; other actors drop from above together at 50 ms, and
		// actors named "backdrop" are not animated.
		long startDelay = 50;
		StartLocation defaultStart = StartLocation.UP;
		float duration = 0.5f;
		for (Actor actor : stage.getActors()) {
			if(actor.getName() != null && actor.getName().equals("backdrop")){
				continue;
			}
			StartLocation startLocation = defaultStart;
			if(actor instanceof Label) {
				startLocation = StartLocation.RIGHT;
				addActorAction(actor, startDelay, startLocation, duration);
				startDelay += 20;
			} else {
				addActorAction(actor, 50, startLocation, duration);
			}
		}
		
		// Starts the scheduled entry actions; update advances them each frame through
		// updateFutureActions.
		startFutureActions();

	}

	private void createGrayOutScreen() {
		// A 100x100 half-transparent black image, stretched later over the whole world, dims
		// whatever background is drawn beneath it.
		Pixmap pixmap = new Pixmap(100, 100, Pixmap.Format.RGBA8888);
		pixmap.setColor(0, 0, 0, 0.5f);
		pixmap.fill();
		PixmapTextureData textureData = new PixmapTextureData(pixmap, Pixmap.Format.RGBA8888, false,
				false, true);		
	    this.singlePixelTexture = new Texture(textureData);
	    this.singlePixelTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
	    // The managed texture reloads from the pixmap after a lost context, so dispose() frees it.
	}

	private void createAndLayoutStage() {
	    // Disposes any earlier stage so that show() can rebuild the screen without keeping the old
	    // one.
	    if(stage != null) {
	    	stage.dispose();
	    	stage = null;
	    }
	    skin = new Skin(Gdx.files.internal("skin/uiskin.json"));
	    stage = new Stage(viewport);
	    
		setBackgroundImage(backgroundRetirementImage);
		
		// The overlay is added before every control and label, so scene2d draws them on top of the
		// dimming.
		Image background = new Image(this.singlePixelTexture);
		background.setSize(1024, 576);
		stage.addActor(background);
		
		createControls();

		loadingLabel = new Label("Loading", skin);
		// Centred horizontally, one label height below the vertical middle; the failure label uses
		// the same spot and only one of the two is ever made visible.
		loadingLabel.setPosition(1024 / 2.0f - loadingLabel.getWidth() / 2, (576 / 2.0f) - (loadingLabel.getHeight()));
		stage.addActor(loadingLabel);

		loadingFailedLabel = new Label("Could not load", skin);
		loadingFailedLabel.setPosition(1024 / 2.0f - loadingFailedLabel.getWidth() / 2, (576 / 2.0f) - (loadingFailedLabel.getHeight()));
		loadingFailedLabel.setVisible(false);
		stage.addActor(loadingFailedLabel);
   }
	
	protected void createOutputChannels() {
		Label titleLabel = new Label("** Leaderboard Retirees **", skin);
		titleLabel.setPosition(1024 / 2.0f - titleLabel.getWidth() / 2, 576 - titleLabel.getHeight() - 5);
		stage.addActor(titleLabel);

		// Column widths come from sample text: ten W's for the widest name, nine zeros for the
		// score column, and "10." for the rank column.
		Label tmpLabel = new Label("WWWWWWWWWW", skin);
		float height = tmpLabel.getHeight();
		float nameColumnWidth = tmpLabel.getPrefWidth();
		tmpLabel.setText("000000000");
		float scoreColumnWidth = tmpLabel.getPrefWidth();
		tmpLabel.setText("10.");
		float countColumnWidth = tmpLabel.getPrefWidth();
		
		float margin = 3.0f;
		// For ten rows with nine 3-unit gaps, y starts at the top row so the block is centred
		// vertically. With a row height of 20: total = 227, first y = 113.5 + 288 - 20 = 381.5,
		// and each row then drops 23.
		float totalHeight = (height*10) + (margin*9);
		float y = (totalHeight/2.0f) + (576 / 2.0f) - (height);
		float gapX = 7.0f;
		float width = countColumnWidth + nameColumnWidth + (scoreColumnWidth*2) + (gapX*2);
		
		float x = (1024 - width) / 2.0f;
		outputStartX = x;
		outputEndX = 0;
		
		// The send button and its prompt appear only when at least one score qualifies for
		// submission.
		if(scoresToSubmit.size > 0) {
			sendButton.setVisible(true);
			pressLabel.setVisible(true);
		}
		
		Array<Score> scores = tossBossGame.getLeaderBoardScores();
		for (int i = 0; i < 10; i++) {			
			boolean myScore = false;
			Label numberLabel = null;
			Label nameLabel = null;
			Label scoreLabel = null;
			Label fundLabel = null;
			if(i < scores.size) {
				Score score = scores.get(i);
				myScore = score.datatag.equals(Hmu.versionInformation.getSerialNumber());
				
				numberLabel = new Label(Integer.toString((i+1)) + ".", skin);				
				numberLabel.setPosition(x, y);
				stage.addActor(numberLabel);
				
				nameLabel = new Label(score.name, skin);
				if(myScore) {
					nameLabel.setColor(Color.RED);
				} else {
					nameLabel.setColor(Color.WHITE);
				}
				nameLabel.setPosition(x + countColumnWidth + 7, y );
				stage.addActor(nameLabel);
				
				// Scores are capped at 999999999 so they fit the nine-digit column measured above.
				long scoreValue = score.score > 999999999 ? 999999999 : score.score;
				scoreLabel = new Label(Long.toString(scoreValue), skin);
				if(myScore) {
					scoreLabel.setColor(Color.RED);
				} else {
					scoreLabel.setColor(Color.WHITE);
				}
				
				scoreLabel.setAlignment(Align.center | Align.right);
				// The label is right-aligned in its column by shifting it right by the column
				// width minus its own preferred width; the literal 7 used for the name offset
				// equals gapX.
				scoreLabel.setPosition((x + countColumnWidth + 7 + nameColumnWidth + gapX) + (scoreColumnWidth - scoreLabel.getPrefWidth()), y );
				stage.addActor(scoreLabel);

				fundLabel = new Label(Long.toString(score.retirementFundValue), skin);
				if(myScore) {
					fundLabel.setColor(Color.RED);
				} else {
					fundLabel.setColor(Color.WHITE);
				}
				fundLabel.setAlignment(Align.center | Align.right);
				fundLabel.setPosition((x + countColumnWidth + 7 + nameColumnWidth + gapX + scoreColumnWidth + gapX) + 
						(scoreColumnWidth - fundLabel.getPrefWidth()), y );
				stage.addActor(fundLabel);
				
			} else {
				// Rows beyond the board's entries are filled with "..." placeholders, so the table
				// always shows ten rows.
				numberLabel = new Label(Integer.toString((i+1)) + ".", skin);				
				numberLabel.setPosition(x, y);
				stage.addActor(numberLabel);
				
				nameLabel = new Label("...", skin);
				nameLabel.setPosition(x + countColumnWidth + 7, y );
				stage.addActor(nameLabel);
				
				scoreLabel = new Label("...", skin);
				scoreLabel.setAlignment(Align.center | Align.right);
				scoreLabel.setPosition((x + countColumnWidth + 7 + nameColumnWidth + gapX) + (scoreColumnWidth - scoreLabel.getPrefWidth()), y );
				stage.addActor(scoreLabel);

				fundLabel = new Label("...", skin);
				fundLabel.setAlignment(Align.center | Align.right);
				fundLabel.setPosition((x + countColumnWidth + 7 + nameColumnWidth + gapX + scoreColumnWidth + gapX) + 
						(scoreColumnWidth - fundLabel.getPrefWidth()), y );
				stage.addActor(fundLabel);
				
			}
					
			float endX = x + countColumnWidth + gapX + nameColumnWidth + gapX + scoreColumnWidth + gapX + scoreColumnWidth + gapX ;
			if(outputEndX == 0) {
				outputEndX = endX;
			}
			y = y - (margin) - height;
		}
	}

	private void createControls()  
	{
           // layoutGap is treated as inches: multiplying by pixels per inch and by the
           // world-to-screen height ratio gives world units. For example, 160 ppi on a
           // 1152-pixel-tall screen gives 80 world units per inch, so a gap of 0.25 becomes 20.
           float screenHeight = Gdx.graphics.getHeight();
           float yddpi = Gdx.graphics.getPpiY() * viewport.getWorldHeight() / screenHeight;
           float gap = TossYourBossGame.layoutGap * yddpi;
           float buttonSize = TossYourBossGame.buttonSize;
           
           Sprite backSprite = controlAtlas.createSprite("back");
           backButton = new TouchButtonNoFade(backSprite, buttonSize, viewport, true) {
				@Override
				public void handleTouchDown() {
					// navigateAway defers the screen change; render keeps drawing until
					// updateNavigationAway reports the transition is done.
					navigateAway(new NavigationCommand() {
						
						@Override
						public void execute() {
							tossBossGame.setScreen(new ScoreScreen(tossBossGame));
						}
					});
				}
           };
           backButton.setPosition(10,gap);
           stage.addActor(backButton);

           Sprite sendSprite = controlAtlas.createSprite("send");
           sendButton = new TouchButtonNoFade(sendSprite, buttonSize, viewport, true) {
				@Override
				public void handleTouchDown() {
					// Hiding the button at once stops a second press from starting another
					// submission while the request is pending.
					sendButton.setVisible(false);
					tossBossGame.submitLeaderboardScores(scoresToSubmit, new DataCollector.HighScoresCallback() {
						
						@Override
						public void highScores(Array<Score> scores) {
							// On success, a fresh LeaderScreen is opened, which requests the board
							// again; on failure nothing changes and the button stays hidden.
							tossBossGame.setScreen(new LeaderScreen(tossBossGame));
						}
						
						@Override
						public void failed() {
													
						}
					});
				}
            };
            // Placed 10 units from the right edge; pressLabel is then laid out 10 units to its
            // left.
            sendButton.setPosition(1024 - 10 - sendButton.getWidth(),gap);
            stage.addActor(sendButton);
            sendButton.setVisible(false);
            
            pressLabel = new Label("Press Send to submit your scores", skin);
            pressLabel.setPosition((sendButton.getX() - 10 - pressLabel.getWidth()), gap);
            stage.addActor(pressLabel);
            pressLabel.setVisible(false);
	}

    @Override
    public void render(float delta) {
        // While navigating away, the stage still acts and draws, but update is skipped, so the
        // loading animation and scheduled actions pause. Once navigation completes, nothing more
        // is drawn.
        if(navigatingAway) {
            boolean navigatingComplete = updateNavigationAway(delta);
            if(navigatingComplete) {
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
        // Hiding releases every resource, so a hidden instance is not shown again; code that
        // returns here builds a new LeaderScreen.
        dispose();
    }

    @Override
    public void dispose() {
        stage.dispose();
        batch.dispose();
        controlAtlas.dispose();
        singlePixelTexture.dispose();
        singlePixelTexture.getTextureData().consumePixmap().dispose();
        backgroundRetirementImage.dispose();
        shapeRenderer.dispose();
        skin.dispose();
    }



    private void update(float delta)
    {
    	if(!requestComplete) {
    		long millis = (long) (1000 * delta);
    		if(loadingTimer.tick(millis)) {
    			loadingTimer.start();
    		} else {
    			// The share of the current second becomes 0 to 9 dots: 0.35 gives 35 percent, 35 /
    			// 10 = 3 dots, and the label reads "Loading...".
    			float percentComplete = loadingTimer.getPercentageCompleteNoTick(millis) * 100;
    			int count = ((int) percentComplete) / 10;
    			char[] dots = new char[count];
    			Arrays.fill(dots, '.');
    			loadingLabel.setText("Loading" + new String(dots));
    		}
    	}
    	
    	updateFutureActions(delta);
    	
		stage.act();
    }

	

	private void clearScreen()
	{
        Gdx.gl.glClearColor(background.r, background.g, background.b, background.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
	}

	private void draw()
	{   
		stage.draw();
	}
	
}
