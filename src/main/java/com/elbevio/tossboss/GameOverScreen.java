/*
 * End-of-level screen: the constructor takes score, gem count and gem value from the finished
 * GameScreen, adds the gem value to the retirement total and decides on ads and a rating prompt.
 * show loads textures and skins, builds the stage (which also advances the game's level), slides
 * each actor in through future actions and may open a rating dialog. When the whole game is
 * finished with a top-ten score, a name field driven by a custom on-screen keyboard is added and
 * saved when a button is pressed. Buttons start a navigate-away transition to the loading, score
 * or menu screen, and hide disposes the screen's resources.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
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
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.FitViewport;

public class GameOverScreen extends NavigationScreen {
    /**
     * Result objects attached to the rating dialog's Yes and No buttons and switched on in
     * RatingDialog.result.
     */
    private enum DialogOptions {DONE,CANCEL}
    private OrthographicCamera camera;
    private SpriteBatch batch;
    Texture backgroundImage;
    Texture backgroundRetirementImage;
    private TextureAtlas controlAtlas;
    private TouchButtonNoFade nextButton;
    private TouchButtonNoFade menuButton;
    private FitViewport viewport;
    /**
     * Clear colour built from hex bytes scaled to 0-1; it shows in any area the full-world
     * background texture does not cover.
     */
    private Color background = new Color(0x6a/255f, 0x2d/255f, 0x2d/255f, 1);
    private Skin skin;
    private Skin skinDialog;
    private TossYourBossGame tossBossGame;
    private long score;
    private TextField nameEntry;
    private int numCollected;
    private long gemsValue;
    /**
     * Computed once in the constructor; combined with isGameFinished it gates the name field, the
     * keyboard input multiplexer, saving the score and the route to the score screen.
     */
    private boolean inTopTen;
    private OnScreenKeyboard keyboard;
    /**
     * Only ever true here, so the custom OnScreenKeyboard path is the one taken.
     */
    private boolean showCustomOnscreenKeyboard = true;
    private Label descriptionLabel;
    /**
     * Snapshot of isGameFinished taken in createOutputChannels, after bumpLevel, and used by draw
     * to pick the background.
     */
    private boolean gameFinished;
    private boolean showRateMessage = false;

    /**
     * Each construction adds this level's gem value to the retirement total once, so one instance
     * should be built per finished level.
     */
    public GameOverScreen(TossYourBossGame tossYourBossGame, GameScreen gameScreen) {
        tossBossGame = tossYourBossGame;
        score = gameScreen.getScore();
        numCollected = gameScreen.getGemsCollected();
        gemsValue = gameScreen.getGemValue();
        inTopTen = tossYourBossGame.isInTopTen(score);
        tossYourBossGame.addToRetirement(gemsValue);
        if ( tossYourBossGame.shouldAskToRate() ) {
            showRateMessage = true;
        }
        // The free version asks the ad manager to show ads as soon as this screen is built.
        if (tossYourBossGame.isFreeVersion()) {
            Hmu.adManager.showAds();
        }
    }

    @Override
    public void resize(int width, int height) {
        // viewport is created in show, so resize depends on show having run first.
        viewport.update(width,height);
    }

    @Override
    public void show() {
        // The textures and atlas must be loaded before createAndLayoutStage, which builds buttons
        // from controlAtlas.
        DataCollector.getInstance().sendTelementry("appstate", "show game over");
        backgroundImage = new Texture(Gdx.files.internal("gameOverBack.png"));
        backgroundRetirementImage = new Texture(Gdx.files.internal("retirementBackground.png"));
        controlAtlas = new TextureAtlas(Gdx.files.internal("atlas/controls.atlas"));
        batch = new SpriteBatch();
        camera = new OrthographicCamera();
        // Centring the camera on (512, 288) puts world (0,0) at the lower-left of the 1024x576
        // view that all layout numbers below use.
        camera.position.set(512, 288, 0);
        camera.update();
        viewport = new FitViewport(1024,576,camera);

        createAndLayoutStage();

        // The keyboard exists only in this case; its own stage is added to the multiplexer after
        // the main stage so its keys are handled too.
        if (inTopTen && showCustomOnscreenKeyboard && tossBossGame.isGameFinished()) {
            Gdx.input.setInputProcessor(new InputMultiplexer(stage, keyboard.getStage()));
        } else {
            Gdx.input.setInputProcessor(stage);
        }

        viewport.apply();

        // Every actor except one named backdrop gets an entrance: labels come from the RIGHT with
        // delays 50, 70, 90 and so on in stage order, everything else from UP with a fixed 50.
        Array<Actor> actorList = stage.getActors();
        long delay=50;
        for (Actor actor : actorList) {
            if ( actor.getName()!=null && actor.getName().equals("backdrop")) continue;
            StartLocation startPosition = StartLocation.UP;
            if ( actor instanceof Label){
                addActorAction(actor, delay, StartLocation.RIGHT,.5f);
                delay+=20;
            } else {
                addActorAction(actor, 50, startPosition,.5f);
            }
        }
        startFutureActions();

        // The rating dialog is skipped when no rating is due, and also whenever the top-ten name
        // entry is on screen.
        if ( !showRateMessage || (inTopTen && tossBossGame.isGameFinished()) ) return;
        showRatingRequest();

    }

    private void createAndLayoutStage() {
        // Drops a stage from an earlier show so the screen can be shown again without keeping the
        // old stage alive.
        if (stage != null){
            stage.dispose();
            stage = null;
        }
        skin = new Skin(Gdx.files.internal("skin/uiskin.json"));
        skinDialog = new Skin(Gdx.files.internal("skin/tyb-ui.json"));

        stage = new Stage(viewport);
        // bumpLevel runs before any controls or labels are built, so the finished-game checks and
        // level name and description read below see the state after it.
        tossBossGame.bumpLevel();
        // Controls come first because createOutputChannels moves menuButton and sizes the
        // description around nextButton.
        createControls();
        createOutputChannels();

    }

    protected void createOutputChannels() {
        Label headingLabel = new Label("Level Completed!", skin);
        gameFinished = tossBossGame.isGameFinished();
        if ( tossBossGame.isGameFinished()) {
            if ( tossBossGame.isFreeVersion()) {
                headingLabel.setText("You Finished the SAMPLE Game!!!");
            } else{
                headingLabel.setText("You Finished the Game!!!");
            }

        }
        // Centred on x = 512 and placed 10 units below the top of the 576-high world; the score
        // and gems labels stack 10 units apart beneath it.
        float x = 512 - headingLabel.getPrefWidth() / 2;
        float y = 576 - 10.0f - headingLabel.getHeight();
        headingLabel.setPosition(x, y);
        stage.addActor(headingLabel);

        Label scoreLabel = new Label("Score: " + score, skin);
        scoreLabel.setPosition(512 - scoreLabel.getWidth() / 2, y - 10 - scoreLabel.getHeight());
        stage.addActor(scoreLabel);

        Label gemsLabel = new Label("Gems: " + numCollected + " Value: " + gemsValue, skin);
        gemsLabel.setPosition(512 - gemsLabel.getWidth() / 2, scoreLabel.getY() - 10 - gemsLabel.getHeight());
        stage.addActor(gemsLabel);
        // y now marks the bottom of the stacked labels; levelInfo goes 20 below it.
        y=(gemsLabel).getY();

        // Name-entry layout: the keyboard fills the bottom, so the prompt and field sit above it
        // and the heading, score and gems labels are restacked below the field.
        if (inTopTen && tossBossGame.isGameFinished() ) {
            y = 576 - 10.0f;
            if ( showCustomOnscreenKeyboard ) {
                keyboard = new OnScreenKeyboard(viewport);
                // For example a keyboard 250 high and a heading 20 high give y = 250 + 60 + 40 =
                // 350.
                y = keyboard.getKeyboardHeight() +headingLabel.getHeight()*3f + 40;
            }
            Label topTen = new Label("Top Ten Score! Enter your name:", skin);
            topTen.setPosition(512 - topTen.getWidth() / 2, y - topTen.getHeight());
            stage.addActor(topTen);

            // The anonymous subclass fixes the field's preferred width at 200 world units.
            nameEntry = new TextField("", skin) {
                public float getPrefWidth() {
                    return 200;
                }
            };
            nameEntry.setMessageText("Name");
            nameEntry.setMaxLength(10);
            nameEntry.setPosition(512 - nameEntry.getWidth() / 2, y - 10 - topTen.getHeight()*2);
            nameEntry.setOnscreenKeyboard(keyboard);
            stage.addActor(nameEntry);

            headingLabel.setPosition(x, nameEntry.getY() - 10 - headingLabel.getHeight());
            scoreLabel.setPosition(512 - scoreLabel.getWidth() / 2, headingLabel.getY() - 10 - scoreLabel.getHeight());
            gemsLabel.setPosition(512 - gemsLabel.getWidth() / 2, scoreLabel.getY() - 10 - gemsLabel.getHeight());

            // Keys from the custom keyboard go to the text field's own input listener and the
            // field holds stage focus, while the system keyboard is kept hidden.
            keyboard.setInputListener(nameEntry.getDefaultInputListener());
            stage.setKeyboardFocus(nameEntry);
            Gdx.input.setOnscreenKeyboardVisible(false);
            // Enter only hides the custom keyboard; the name is saved later, when a button calls
            // handleTopTen.
            keyboard.setEnterListener(new OnScreenKeyboard.EnterListener() {
                @Override
                public boolean handleEnterKey() {
                    keyboard.show(false);
                    return true;
                }
            });
            if ( showCustomOnscreenKeyboard ) {
                keyboard.show(nameEntry.getDefaultInputListener());
                // The menu button moves to the top-left, away from the keyboard at the bottom.
                menuButton.setPosition(10,576-menuButton.getHeight()-10);
            } else {
                Gdx.input.setOnscreenKeyboardVisible(true);
            }
            // y is reset to the bottom of the restacked gems label so levelInfo follows it.
            y=(gemsLabel).getY();
        }

        Label levelInfo = new Label("Level: " + tossBossGame.getCurrentLevelName(), skin);
        levelInfo.setPosition(256, y - 20 - levelInfo.getHeight());
        stage.addActor(levelInfo);

        descriptionLabel = new Label( tossBossGame.getCurrentLevelDescription(), skin );
        descriptionLabel.setWrap(true);
        // With no next button, which happens when the game is finished, the description reaches
        // down to y = 10 instead of clearing the button.
        if ( nextButton!=null ) {
            descriptionLabel.setPosition(256,nextButton.getHeight()+15);
        } else {
            descriptionLabel.setPosition(256,10);
        }
        descriptionLabel.setTouchable(Touchable.disabled);
        descriptionLabel.setAlignment(Align.top|Align.left);
        if ( nextButton!=null ) {
            // The height fills the gap between levelInfo and the next button: levelInfo at y = 300
            // with a 64-high button gives 300 - 20 - 64 - 10 = 206.
            descriptionLabel.setSize(748, levelInfo.getY() - 20 - nextButton.getHeight() - 10);
        } else {
            descriptionLabel.setSize(748, levelInfo.getY() - 20 );
        }
        stage.addActor(descriptionLabel);

        if ( nextButton!=null ){
            // The next button ends up centred at the bottom, replacing the top-left spot set in
            // createControls.
            nextButton.setPosition(512 - nextButton.getWidth() / 2, 10);
        }
    }

    private void createControls() {
        final float screenHeight = Gdx.graphics.getHeight();
        final float sizeMultiplier = viewport.getWorldHeight() / screenHeight;
        // Converts layoutGap from inches to world units: inches times pixels per inch gives screen
        // pixels, and the world-to-screen height ratio scales them; 0.1 in at 300 ppi on a
        // 1152-pixel-high screen gives 0.1 x 300 x 0.5 = 15.
        final float gap = TossYourBossGame.layoutGap * Gdx.graphics.getPpiY() * sizeMultiplier;
        float y = 576 - gap;
        final float buttonSize = TossYourBossGame.buttonSize;

        Array<Sprite> sprites;

        // Only an unfinished game gets a next button, so nextButton stays null otherwise and later
        // code checks for that.
        if ( !tossBossGame.isGameFinished()) {
            sprites = controlAtlas.createSprites("next");
            nextButton = new TouchButtonNoFade(sprites, buttonSize, viewport, true) {
                @Override
                public void handleTouchDown() {
                    if ( inTopTen && tossBossGame.isGameFinished()) {
                        handleTopTen();
                    }
                    // The score is stored on the game before the transition to the loading screen
                    // starts.
                    tossBossGame.setCurrentScore(score);
                    // Once navigateAway is called, render stops the normal update and lets
                    // updateNavigationAway drive the exit.
                    navigateAway(new NavigationCommand() {
                        @Override
                        public void execute() {
                            tossBossGame.setScreen(new LoadingScreen(tossBossGame));
                        }
                    });
                }
            };

            y = y - nextButton.getHeight();
            nextButton.setPosition(10, y);
            stage.addActor(nextButton);
        }

        Sprite menuSprite = controlAtlas.createSprite("menu");
        menuButton = new TouchButtonNoFade(menuSprite, buttonSize, viewport, true) {
            @Override
            public void handleTouchDown() {
                // The typed name is saved first, so a top-ten score is stored before the score
                // screen opens.
                if ( inTopTen && tossBossGame.isGameFinished()) {
                    handleTopTen();
                }
                tossBossGame.setCurrentScore(score);
                // A top-ten finish goes to the score screen; otherwise the free version returns to
                // the free menu and the full version to the level screen.
                if ( inTopTen && tossBossGame.isGameFinished() ) {
                    navigateAway(new NavigationCommand() {
                        @Override
                        public void execute() {
                            tossBossGame.setScreen(new ScoreScreen(tossBossGame));
                        }
                    });
                } else if ( tossBossGame.isFreeVersion()) {
                    navigateAway(new NavigationCommand() {
                        @Override
                        public void execute() {
                            tossBossGame.setScreen(new FreeMenuScreen(tossBossGame));
                        }
                    });
                } else {
                    navigateAway(new NavigationCommand() {
                        @Override
                        public void execute() {
                            tossBossGame.setScreen(new LevelScreen(tossBossGame));
                        }
                    });
                }
                dispose();
            }
        };
        // Bottom-left, one gap above the edge; the name-entry layout may move it to the top-left.
        menuButton.setPosition(10, gap);
        stage.addActor(menuButton);
    }

    /**
     * An empty name stores nothing and only reports that no name was entered; otherwise a Score
     * with the name, this score and the current retirement fund value is added to the top ten.
     */
    protected void handleTopTen() {
        String name = nameEntry.getText();
        if ( !name.isEmpty()) {
            Score newScore = new Score(name, score, tossBossGame.getRetirementFundValue());
            DataCollector.getInstance().sendTelementry("topname", name);
            tossBossGame.addTopTenScore(newScore);
        } else {
            DataCollector.getInstance().sendTelementry("notop", "no name entered");
        }
    }

    @Override
    public void render(float deltaTime) {
        // During the exit transition a true result from updateNavigationAway ends the frame
        // without drawing; otherwise the stage keeps acting, but future actions and the next
        // button are no longer updated.
        if ( navigatingAway ){
            if ( updateNavigationAway(deltaTime) ) return;
            stage.act();
            clearScreen();
            draw();
        } else {
            update(deltaTime);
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
        // The keyboard is disposed and cleaned up only when the name-entry layout created it.
        if ( keyboard!=null) {
            keyboard.dispose();
            keyboard.cleanUp();
        }
        skin.dispose();
        skinDialog.dispose();
    }

    private void update(float delta) {
        // Future actions are advanced before the stage acts, so an action handed to an actor this
        // frame starts running in the same frame.
        updateFutureActions(delta);
        if ( nextButton!=null ) nextButton.update(delta);
        stage.act();
    }

    private void clearScreen() {
        Gdx.gl.glClearColor(background.r, background.g, background.b, background.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
    }

    private void draw() {
        // Projection with view together equal the camera's combined matrix, so the background is
        // drawn in world units under the same camera as the stage.
        batch.setProjectionMatrix(camera.projection);
        batch.setTransformMatrix(camera.view);
        batch.begin();
        // A finished game shows the retirement background, any other the regular one, each
        // stretched over the full 1024x576 world.
        if ( gameFinished ){
            batch.draw( backgroundRetirementImage, 0, 0, 1024, 576);
        } else {
            batch.draw( backgroundImage, 0, 0, 1024, 576);
        }
        batch.end();
        stage.draw();

        // The keyboard is drawn after the stage, so it sits on top of it.
        if ( keyboard!=null && keyboard.isShowing() ) {
            keyboard.draw();
        }
    }

    /**
     * Yes records the acceptance and opens the store rating; No records that the player was asked.
     */
    private void showRatingRequest(){
        RatingDialog yesNoDialog = new RatingDialog("Would you like to rate this game?",
            new Runnable() {
                @Override
                public void run() {
                    tossBossGame.yesToRating();
                    DataCollector.getInstance().showStoreFrontRating();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    tossBossGame.askedToRate();
                }
            }
        );
        yesNoDialog.show(stage);
    }

    /**
     * Dialog with a message and Yes/No buttons whose result objects pick which of the two
     * runnables to run; a null runnable is skipped.
     */
    class RatingDialog extends Dialog {

        Runnable yesAction;
        Runnable noAction;
        public RatingDialog(String message, Runnable yesAction, Runnable noAction) {
            super("Rate", skinDialog);
            this.yesAction = yesAction;
            this.noAction = noAction;
            getContentTable().add(new Label(message, skinDialog, "black")).left().top();
            button("Yes", DialogOptions.DONE, skinDialog.get("small", TextButton.TextButtonStyle.class));
            button("No", DialogOptions.CANCEL, skinDialog.get("small", TextButton.TextButtonStyle.class));
        }

        @Override
        protected void result(Object object) {
            DialogOptions result = (DialogOptions)object;
            switch ( result ){
                case DONE: if (yesAction!=null) yesAction.run(); break;
                case CANCEL: if (noAction!=null) noAction.run(); break;
            }
        }

        @Override
        public Dialog show(Stage stage) {
            // Fixed to half the 1024-wide world. The base show packs the dialog to its preferred
            // size and centres it, so the width is set afterwards and the dialog centred again.
            float stageWidth = 512;
            super.show(stage);
            this.setWidth(stageWidth);
            this.setX(Math.round((stage.getWidth() - stageWidth) / 2));
            return this;
        }
    }
}
