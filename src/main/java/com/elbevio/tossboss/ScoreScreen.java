/*
 * Shows the high-score table and the controls for leaving it. show loads the textures and atlas,
 * sets up a 1024x576 FitViewport, and then builds the stage. When the game has any top scores, the
 * stage gets a translucent dark layer over a different background. It also gets a back button, a
 * leaderboard button and ten rows of rank, name, score and fund value. Every actor not named
 * "backdrop" is then queued to slide in. render either runs the leave transition started by a
 * button or advances the queued actions and the stage, then clears and draws. hide frees
 * everything, so resize and render depend on objects that show creates.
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
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.ScalingViewport;

public class ScoreScreen extends NavigationScreen {
	private Texture singlePixelTexture;
	Texture backgroundImage; 
	Texture backgroundRetirementImage; 
	/**
	 * The clear color used each frame before the stage is drawn.
	 */
	private Color background = Color.BLACK;
	private OrthographicCamera camera;
	private ShapeRenderer shapeRenderer;
	private ScalingViewport viewport;
	private SpriteBatch batch;
	private TextureAtlas controlAtlas;
	private TossYourBossGame tossBossGame;
	private TouchButtonNoFade backButton;
	private Skin skin;
	private boolean hasTopScores = false;
	private Color highlightBackground = new Color(Color.BLACK).mul(1, 1, 1, .5f); 
	/**
	 * Set by createOutputChannels: the table's left edge, and the right edge of its first row.
	 */
	private float outputEndX;
	private float outputStartX;
	

	public ScoreScreen(TossYourBossGame game) {
		tossBossGame = game;
	}

	@Override
	public void resize(int width, int height) {
		// The viewport only exists after show has run.
		viewport.update(width, height);
	}

	@Override
	public void show() {
		DataCollector.getInstance().sendTelementry("appstate", "High Score");
		backgroundImage = new Texture(Gdx.files.internal("highScoreBackground.png"));
		backgroundRetirementImage = new Texture(Gdx.files.internal("retirementBackground.png"));
		shapeRenderer = new ShapeRenderer();
		controlAtlas = new TextureAtlas(Gdx.files.internal("atlas/controls.atlas"));

		batch = new SpriteBatch();
		// The camera is centred on the 1024x576 virtual area, so (0,0) is the bottom-left corner
		// for every layout value below.
		camera = new OrthographicCamera();
		camera.position.set(512f, 288f, 0);
		camera.update();
		viewport = new FitViewport(1024f, 576f, camera);
		Array<Score> topTen = tossBossGame.getTopTenScores();
		// Decides both the background image and whether the translucent layer is added.
		hasTopScores = topTen.size > 0;
		createGrayOutScreen();
		createAndLayoutStage();
		// The stage takes input so its buttons receive touches.
		Gdx.input.setInputProcessor(stage);
		viewport.apply();
		// The first argument to addActorAction: labels get 50, 70, 90 and so on in stage order,
		// while the other actors all get 50.
		long startTime = 50;
		Array<Actor> actors = stage.getActors();
		for (Actor actor:actors) {
			// getName can be null, so it is checked before equals.
			if (actor.getName() == null || !actor.getName().equals("backdrop")) {
				StartLocation sl = StartLocation.UP;
				if (actor instanceof Label) {
					// labels slide in from the right, staggered one after another
					sl = StartLocation.RIGHT;
					addActorAction(actor, startTime, sl, 0.5f);
					startTime += 20;
				} else {
					addActorAction(actor, 50, sl, 0.5f);
				}
			}
		}
		startFutureActions();
	}
	private void createGrayOutScreen() {
		// A 100x100 pixmap filled with half-transparent black; stretched over the screen, it
		// darkens the background behind the table.
		Pixmap pixmap = new Pixmap(100, 100, Pixmap.Format.RGBA8888);
		pixmap.setColor(0, 0, 0, .5f);
		pixmap.fill();
		PixmapTextureData textureData = new PixmapTextureData(
				pixmap, 
				Pixmap.Format.RGBA8888,
				false, // use mipmaps
				false, // dispose pixmap
				true); // managed
		singlePixelTexture = new Texture(textureData);
		singlePixelTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
		// The managed texture reloads from the pixmap after a lost context, so dispose() frees it.
	}
	

	private void createAndLayoutStage() {
		// stage comes from NavigationScreen; a stage left from an earlier build is disposed before
		// a new one is made.
		if (stage != null) {
			stage.dispose();
			stage=null;
		}
		skin = new Skin(Gdx.files.internal("skin/uiskin.json"));
		stage = new Stage(viewport);

		if (hasTopScores) {
			setBackgroundImage(backgroundRetirementImage);
		} else {
			setBackgroundImage(backgroundImage);
		}
		if (hasTopScores) {
			Image backdrop = new Image(singlePixelTexture);
			backdrop.setSize(1024f, 576f);
			stage.addActor(backdrop);
		}
		createControls();
		createOutputChannels();
	}
	
	
	protected void createOutputChannels() {
		// Centred across the 1024-unit width and placed 5 units below the top edge.
		Label label = new Label("** High Score Retirees **", skin);
		label.setPosition(512f-label.getWidth()/2,
                576f-label.getHeight()-5);
		stage.addActor(label);
		// Column widths are measured from sample text: ten W's for the name, nine zeros for each
		// number column, and "10." for the rank. The label height is measured from the same label.
		label = new Label("WWWWWWWWWW", skin);
		float labelHeight = label.getHeight();
		float nameWidth = label.getPrefWidth();
		label.setText("000000000");
		float scoreWidth = label.getPrefWidth();
		label.setText("10.");
		float countWidth = label.getPrefWidth();
		// Centres the block on 288: ten rows plus nine 3-unit gaps (27), minus one row height
		// because labels are placed by their bottom edge. With labelHeight 20 this is 288 + 227/2
		// - 20 = 381.5.
		float y = 288f + (labelHeight * 10 + 27) / 2 - labelHeight;		
		// Centres the measured row width, with its three 7-unit gaps, on 512.
		float x = 512f - (nameWidth + countWidth + 2 * scoreWidth + 21) / 2;
		outputStartX = x;
		outputEndX = 0;
		float gap = 0;
		float outputGap = 7;
		Array<Score> topTen = tossBossGame.getTopTenScores();
		// Always draws ten rows; rows past the end of the score list show "..." placeholders in
		// the same columns.
		for (int i = 0; i < 10; i++) {
			x = outputStartX;
			if (i < topTen.size) {
				Score score = topTen.get(i);
				label = new Label(Integer.toString(i + 1) + ".", skin);
				label.setPosition(x, y);
				stage.addActor(label);
				gap = countWidth;
				gap += outputGap;
				x += gap;
				label = new Label(score.name, skin);
				label.setPosition(x, y);
				stage.addActor(label);
				gap = nameWidth;
				gap += outputGap;
				x += gap;
				long scoreValue = score.score;
				// Capped at nine digits so the value fits the width measured from "000000000".
				if (scoreValue > 999999999L){
					scoreValue = 999999999L;
				}
				label = new Label(Long.toString(scoreValue), skin);
				label.setAlignment(Align.right | Align.center);
				// Right-aligns inside the column: left edge = column start + column width - text
				// width.
				label.setPosition(x + scoreWidth - label.getPrefWidth(), y);
				stage.addActor(label);
				gap = scoreWidth;
				gap += outputGap;
				x += gap;
				// The fund value is not capped the way the score is.
				label = new Label(Long.toString(score.retirementFundValue), skin);
				label.setAlignment(Align.right | Align.center);
				label.setPosition(x + scoreWidth - label.getPrefWidth(), y);
				stage.addActor(label);
				gap = scoreWidth;
				gap += outputGap;
			} else {
				label = new Label(Integer.toString(i + 1) + ".", skin);
				label.setPosition(x, y);
				stage.addActor(label);
				gap = countWidth;
				gap += outputGap;
				x += gap;
				label = new Label("...", skin);
				label.setPosition(x, y);
				stage.addActor(label);
				gap = nameWidth;
				gap += outputGap;
				x += gap;
				label = new Label("...", skin);
				label.setAlignment(Align.right | Align.center);
				label.setPosition(x + scoreWidth - label.getPrefWidth(), y);
				stage.addActor(label);
				gap = scoreWidth;
				gap += outputGap;
				x += gap;
				label = new Label("...", skin);
				label.setAlignment(Align.right | Align.center);
				label.setPosition(x + scoreWidth - label.getPrefWidth(), y);
				stage.addActor(label);
				gap = scoreWidth;
				gap += outputGap;
			}
			// Recorded only on the first row, as the last column's start plus scoreWidth plus 7.
			if (outputEndX == 0) {
				outputEndX = x + gap;
			}
			// Each row moves down by one label height plus the 3-unit gap used in the block height
			// above.
			y -= labelHeight + 3;
		}
	}
	
	private void createControls() {
		float screenHeight = Gdx.graphics.getHeight();
		// Turns screen pixels into world units: on a screen 1152 pixels tall the factor is
		// 576/1152 = 0.5. layoutGap times the vertical PPI gives pixels, which then become world
		// units.
		float viewPortScaling = viewport.getWorldHeight()/screenHeight;
		float bottomGap = TossYourBossGame.layoutGap * Gdx.graphics.getPpiY()*viewPortScaling;
		float buttonSize = TossYourBossGame.buttonSize;
		Sprite sprite = controlAtlas.createSprite("back");
		backButton = new TouchButtonNoFade(sprite, buttonSize, viewport, true) {
			@Override
			public void handleTouchDown() {
				// The free version goes back to FreeMenuScreen and the full version to
				// LevelScreen. In both cases the switch is wrapped in a command for navigateAway
				// rather than called at once.
				if (tossBossGame.isFreeVersion()){				
					NavigationCommand command = new NavigationCommand(){
						@Override
						public void execute(){	
							tossBossGame.setScreen(new FreeMenuScreen(tossBossGame));
						}
					};
					navigateAway(command);
				}
				else {
					NavigationCommand command = new NavigationCommand(){
						@Override
						public void execute(){
							tossBossGame.setScreen(new LevelScreen(tossBossGame));
						}
					};
					navigateAway(command);
				}
			}
		};
		backButton.setPosition(10, bottomGap);
		stage.addActor(backButton);
		sprite = controlAtlas.createSprite("leaderboard");
		TouchButtonNoFade leaderboardButton = new TouchButtonNoFade(sprite, buttonSize+.25f, viewport, true) {
			@Override
			public void handleTouchDown() {
				NavigationCommand command = new NavigationCommand(){
					@Override
					public void execute(){
						tossBossGame.setScreen(new LeaderScreen(tossBossGame));
					}
				};
				navigateAway(command);
			}
		};
		// Placed against the right edge with a 10-unit margin, at the same height as the back
		// button.
		leaderboardButton.setPosition(1024f - leaderboardButton.getWidth()-10, bottomGap);
		stage.addActor(leaderboardButton);
	}

	@Override
	public void render(float delta) {
		// During the leave transition, queued actions are not advanced, and a true result from
		// updateNavigationAway skips the clear and draw for that frame.
		if (navigatingAway) {
			if (updateNavigationAway(delta)) {
				return;
			}
			stage.act();
		} else {
			update(delta);
		}
		clearScreen();
		draw();
	}

	@Override
	public void hide() {
		// Everything is freed on hide, so showing the screen again loads all resources anew.
		dispose();
	}

	@Override
	public void dispose() {
		stage.dispose();
		batch.dispose();
		controlAtlas.dispose();
		singlePixelTexture.dispose();
		singlePixelTexture.getTextureData().consumePixmap().dispose();
		backgroundImage.dispose();
		backgroundRetirementImage.dispose();
		shapeRenderer.dispose();
		skin.dispose();
	}

	private void update(float dt) {
		// Queued slide-in actions are advanced before the stage acts, so actions that start this
		// frame are applied at once.
		updateFutureActions(dt);
		stage.act();
	}

	private void clearScreen() {
		Gdx.gl.glClearColor(background.r, background.g, background.b, background.a);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
	}

	private void draw() {
		stage.draw();
	}
}
