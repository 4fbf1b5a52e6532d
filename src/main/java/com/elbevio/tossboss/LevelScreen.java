/*
 * Shows the screen between levels. On show it loads its textures, skin and control atlas, builds a
 * scene2d Stage on a 1024x576 FitViewport, queues a slide-in action for every actor not named
 * "backdrop", then makes the stage the input processor. Three buttons on the left lead to the boss
 * picker, the scores or the main menu. Each press sends a telemetry event and passes a
 * NavigationCommand to navigateAway; the command's execute switches the screen. Labels in the
 * centre show the mission, score, retirement fund, level name and level description. Everything
 * created in show is disposed in dispose, which hide calls, so each show starts from scratch.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.ScalingViewport;

public class LevelScreen extends NavigationScreen
{
	/**
	 * Clear colour behind the stage, with 0–255 channel values scaled into the 0–1 range GL
	 * expects; for example 106/255 ≈ 0.416 red.
	 */
	private Color background = new Color(106/255.0f, 45/255.0f, 45/255.0f, 1);
	
	private ScalingViewport viewport;
	
	private OrthographicCamera camera;
	private SpriteBatch batch;
	private Texture backgroundImage;
	private Texture backgroundRetirementImage;
	private TextureAtlas controlAtlas;
	private TossYourBossGame tossBossGame;
	/**
	 * Copy of isGameFinished taken in show and used to choose the backdrop. createControls and
	 * update ask the game again rather than reading this field.
	 */
	private boolean gameFinished;
	private Skin skin;
	private TouchButtonNoFade startButton;
	private TouchButtonNoFade scoresButton;
	private TouchButtonNoFade quitButton;
	private Label levelLabel;
	
	public LevelScreen(TossYourBossGame game)
	{
		this.tossBossGame = game;
	}

	@Override
	public void show()
	{
		// Must be set before createAndLayoutStage, which reads it to pick the retirement or normal
		// backdrop.
		this.gameFinished = tossBossGame.isGameFinished();
		
		this.backgroundImage = new Texture(Gdx.files.internal("menuBackground.png"));
		this.backgroundRetirementImage = new Texture(Gdx.files.internal("retirementBackground.png"));
		this.skin = new Skin(Gdx.files.internal("skin/uiskin.json"));
		this.controlAtlas = new TextureAtlas(Gdx.files.internal("atlas/controls.atlas"));
		
		this.batch = new SpriteBatch();
		
		this.camera = new OrthographicCamera();
		// Centring the camera on half the 1024x576 world puts world (0,0) at the bottom-left, so
		// the hard-coded layout coordinates below fall inside the visible area.
		this.camera.position.set(512f, 288f, 0f);
		this.camera.update();
		
		this.viewport = new FitViewport(1024f, 576f, camera);
		this.viewport.apply();
				
		createAndLayoutStage();
		
		// Every actor except a "backdrop" gets the same delay and duration. Only the side it
		// enters from differs: labels come from above and all other actors from below.
		for (Actor actor : this.stage.getActors())
		{
			// getName is null for unnamed actors, so it is checked before equals.
			if ((actor.getName() != null) && (actor.getName().equals("backdrop")))
			{
				continue;
			}
			
			StartLocation startLocation = StartLocation.DOWN;
			if (actor instanceof Label)
			{
				startLocation = StartLocation.UP;
			}
			
			addActorAction(actor, 50L, startLocation, 0.5f);
		}
		
		// Called only after every action above is queued; update then advances them each frame
		// through updateFutureActions.
		startFutureActions();
				
		Gdx.input.setInputProcessor(this.stage);
	}

	private void createAndLayoutStage()
	{
		// A fresh Stage is made on each show because hide disposes the previous one.
		this.stage = new Stage(this.viewport);
		
		if (this.gameFinished)
		{
			setBackgroundImage(this.backgroundRetirementImage);
		}
		else
		{
			setBackgroundImage(this.backgroundImage);
		}
		
		createControls();

		createOutputChannels();
	}

	private void createControls()
	{
		float screenHeight = Gdx.graphics.getHeight();
		float worldHeight = this.viewport.getWorldHeight();
		// Converts screen pixels to world units. For example, a 1152 px tall screen and the 576
		// world height give 0.5, so a 40 px gap becomes 20 world units.
		float scaleFactor = worldHeight / screenHeight;
		
		// layoutGap times the vertical pixels per inch gives a pixel distance, and scaleFactor
		// turns it into world units. The gap is therefore about the same physical size on any
		// screen density.
		float gap = (TossYourBossGame.layoutGap * Gdx.graphics.getPpiY()) * scaleFactor;
	
		float screenTop = 576f - gap;
		
		float buttonSize = TossYourBossGame.buttonSize;
		
		// An unfinished game gets the whole "start" sprite set; a finished game gets the single
		// "retry" sprite. Both handlers behave the same way.
		if (!this.tossBossGame.isGameFinished())
		{
			Array<Sprite> sprites = controlAtlas.createSprites("start");
			
			startButton = new TouchButtonNoFade(sprites, buttonSize, this.viewport, true)
			{
				public void handleTouchDown()
				{
					DataCollector.getInstance().sendTelementry("btn", "start");
					
					// The finished state is checked again at touch time, so restartGame runs only
					// for a game that has ended before the player goes to the boss picker.
					if (LevelScreen.this.tossBossGame.isGameFinished())
					{
						LevelScreen.this.tossBossGame.restartGame();
					}

					// The switch to the boss picker is wrapped in a command instead of being done
					// here; render keeps drawing the stage while navigation is in progress.
					LevelScreen.this.navigateAway(new NavigationCommand()
					{
						public void execute() 
						{
							LevelScreen.this.tossBossGame.setScreen(new BossPickerScreen(LevelScreen.this.tossBossGame));
						}
					});
				};
			};
		}
		else
		{
			Sprite sprite = controlAtlas.createSprite("retry");
			
			startButton = new TouchButtonNoFade(sprite, buttonSize, this.viewport, true)
			{
				public void handleTouchDown()
				{
					DataCollector.getInstance().sendTelementry("btn", "start");
					
					if (LevelScreen.this.tossBossGame.isGameFinished())
					{
						LevelScreen.this.tossBossGame.restartGame();
					}

					LevelScreen.this.navigateAway(new NavigationCommand()
					{
						public void execute() 
						{
							LevelScreen.this.tossBossGame.setScreen(new BossPickerScreen(LevelScreen.this.tossBossGame));
						}
					});
				};
			};			
		}
		
		float x = 10f;
		// Buttons stack down from the top. With a gap of 20 and buttons 100 high, start sits at
		// y=456 and scores at 456-(100+20)=336.
		float y = screenTop - startButton.getHeight();
		startButton.setPosition(x, y);
		this.stage.addActor(startButton);

		Sprite scoreSprite = controlAtlas.createSprite("scores");
		scoresButton = new TouchButtonNoFade(scoreSprite, buttonSize, this.viewport, true)
		{
			public void handleTouchDown()
			{
				DataCollector.getInstance().sendTelementry("btn", "scores");
				
				LevelScreen.this.navigateAway(new NavigationCommand()
				{
					public void execute() 
					{
						LevelScreen.this.tossBossGame.setScreen(new ScoreScreen(LevelScreen.this.tossBossGame));
					}
				});
			};
		};
		
		x = 10f;
		y = y - (scoresButton.getHeight() + gap);
		scoresButton.setPosition(x, y);
		this.stage.addActor(scoresButton);
		
		Sprite quitSprite = controlAtlas.createSprite("menu");
		this.quitButton = new TouchButtonNoFade(quitSprite, buttonSize, this.viewport, true)
		{
			public void handleTouchDown()
			{
				DataCollector.getInstance().sendTelementry("btn", "menu");
				
				LevelScreen.this.navigateAway(new NavigationCommand()
				{
					public void execute() 
					{
						LevelScreen.this.tossBossGame.setScreen(new MenuScreen(LevelScreen.this.tossBossGame));
					}
				});
			};
		};
		
		x = 10f;
		// The menu button is pinned one gap above the bottom edge, not stacked under scores.
		y = gap;
		this.quitButton.setPosition(x, y);
		this.stage.addActor(this.quitButton);
		
		// gap is passed twice, once for each of two spacing arguments.
		createViolenceControls(this.stage, gap, this.tossBossGame, this.skin, gap);
	}

	protected void createOutputChannels()
	{
		Label missionLabel = new Label(this.tossBossGame.getMissionLevelName(), this.skin);
		// Each label is centred on x=512 by subtracting half its width. The mission label's top
		// sits 10 units below the 576 world top, and each label after it sits 10 below the one
		// before.
		missionLabel.setPosition(512f - (missionLabel.getWidth() / 2f), 566f - missionLabel.getHeight());
		this.stage.addActor(missionLabel);
		
		Label currentScoreLabel = new Label("Score: " + this.tossBossGame.getCurrentScore(), this.skin);
		currentScoreLabel.setPosition(512f - (currentScoreLabel.getWidth() / 2f), (missionLabel.getY() - 10f) - currentScoreLabel.getHeight());
		this.stage.addActor(currentScoreLabel);

		Label retirementFundValueLabel = new Label("Retirement Fund: " + this.tossBossGame.getRetirementFundValue(), this.skin);
		retirementFundValueLabel.setPosition(512f - (retirementFundValueLabel.getWidth() / 2f), (currentScoreLabel.getY() - 10f) - retirementFundValueLabel.getHeight());
		this.stage.addActor(retirementFundValueLabel);
		
		this.levelLabel = new Label("Level: " + this.tossBossGame.getCurrentLevelName(), this.skin);
		// The level name is left-aligned at x=256 with a 20-unit gap above it, rather than
		// centred.
		this.levelLabel.setPosition(256f, (retirementFundValueLabel.getY() - 20f) - this.levelLabel.getHeight());
		this.stage.addActor(this.levelLabel);
		
		Label levelDescriptionLabel = new Label(this.tossBossGame.getCurrentLevelDescription(), this.skin);
		levelDescriptionLabel.setWrap(true);
		levelDescriptionLabel.setPosition(256f, 10f);
		levelDescriptionLabel.setAlignment(Align.topLeft);
		// The description box spans x 256–768 and runs from y=10 up to 20 units below the level
		// label. Its top-left alignment keeps wrapped text starting just under the level name.
		levelDescriptionLabel.setSize(512f, levelLabel.getY() - 20f);
		// Disabled so the large description area never takes touches.
		levelDescriptionLabel.setTouchable(Touchable.disabled);
		this.stage.addActor(levelDescriptionLabel);
	}
	
	@Override
	public void render(float delta)
	{
		// While navigating away, update and its button and future actions are skipped; only the
		// stage keeps acting and drawing.
		if (this.navigatingAway)
		{
			// A true result ends the frame without acting or drawing.
			if (updateNavigationAway(delta))
			{
				return;
			}
			
			this.stage.act();
			
			clearScreen();
			draw();
			return;
		}
		
		update(delta);
		
		clearScreen();
		draw();
	}

	@Override
	public void hide()
	{
		// Disposing on hide pairs with show creating every resource again.
		dispose();
	}

	@Override
	public void dispose()
	{
		this.stage.dispose();
		this.batch.dispose();
		this.backgroundImage.dispose();
		this.backgroundRetirementImage.dispose();
		this.controlAtlas.dispose();
		this.skin.dispose();
	}
	
	private void update(float delta)
	{
		// Only the unfinished-game start button gets per-frame updates; the retry button and the
		// other buttons do not.
		if (!this.tossBossGame.isGameFinished())
		{
			this.startButton.update(delta);
		}

		updateFutureActions(delta);
		
		this.stage.act();
	}
	
	private void clearScreen()
	{
		Gdx.gl.glClearColor(background.r, background.g, background.b, background.a);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
	}
	
	private void draw()
	{
		this.stage.draw();
	}
}
