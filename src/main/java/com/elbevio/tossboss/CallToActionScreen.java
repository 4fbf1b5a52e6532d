/*
 * Shows the upsell screen for the full version, with text lines and buttons that animate into
 * place on a 1024x576 world. show() builds the textures, then the stage, then starts the delayed
 * slide-ins. The label builders record where the price line ends so the upgrade button can sit
 * beside it. Each frame ticks the delayed actions, acts the stage, clears to a dark red and draws
 * the background image under the stage. The quit button picks the next screen from the game's
 * free-version state and whether a game screen was passed in.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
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
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.ScalingViewport;

public class CallToActionScreen extends ScreenAdapter {
    /**
     * Clear color used by clearScreen() each frame.
     */
    private Color background = new Color(0.41568628f, 0.1764706f, 0.1764706f, 1.0f);
    private Color highlightBackground = new Color(Color.BLACK).mul(1.0f, 1.0f, 1.0f, 0.5f);

    private SpriteBatch batch;
    private OrthographicCamera camera;
    private ScalingViewport viewport;
    private ShapeRenderer shapeRenderer;
    private TouchButtonNoFade upgradeButton;
    private TouchButtonNoFade quitButton;
    private Texture backgroundImage;
    private TextureAtlas controlAtlas;
    private Skin skin;
    private Stage stage;
    private boolean showingMessage = false;
    private Texture dotTexture;
    private Texture singlePixelTexture;
    /**
     * Right edge and next-line y of the price line, written by createOutputChannels() and read by
     * createControls(), so the outputs must be laid out before the controls.
     */
    private float lastLineEndX;
    private float lastLineY;
    /**
     * Slide-ins that wait for a delay before their move action is attached; started in show() and
     * ticked in update().
     */
    private Array<FutureLabelAction> actionsToFire = new Array<>();

    private TossYourBossGame tossBossGame;
    /**
     * May be null; createControls() uses this to pick both the quit button's sprite and the screen
     * it goes to.
     */
    private GameScreen gameScreen;

    public CallToActionScreen(TossYourBossGame tossBossGame, GameScreen gameScreen) {
        this.tossBossGame = tossBossGame;
        this.gameScreen = gameScreen;
    }

    @Override
    public void resize(int width, int height) {
        this.viewport.update(width, height);
    }

    @Override
    public void show() {
        DataCollector.getInstance().sendTelementry("appstate", "show Call To Action");

        shapeRenderer = new ShapeRenderer();
        backgroundImage = new Texture(Gdx.files.internal("actionbackground.png"));

        skin = new Skin(Gdx.files.internal("skin/uiskin.json"));
        controlAtlas = new TextureAtlas(Gdx.files.internal("atlas/controls.atlas"));
        batch = new SpriteBatch();
        camera = new OrthographicCamera();
        // Centering the camera on half the 1024x576 world puts world (0,0) at the bottom-left of
        // the view.
        camera.position.set(512, 288, 0);
        camera.update();

        viewport = new FitViewport(1024, 576, camera);
        viewport.apply();

        // Both textures must exist before the stage is built, since addLabelDot() draws with
        // dotTexture.
        createGrayOutScreen();
        createDotTexture();

        createAndLayoutStage();

        // The stage takes input so its buttons receive touches.
        Gdx.input.setInputProcessor(stage);

        // Timers start only now, after every delayed action has been queued by the layout.
        for (FutureLabelAction action : actionsToFire) {
            action.start();
        }

    }

    private void createGrayOutScreen() {
        Pixmap p = new Pixmap( 1, 1, Pixmap.Format.RGBA8888 );
        p.setColor(0, 0, 0, 0.66f);
        p.fill();
        // The texture data does not dispose the pixmap: the managed texture reloads from it after a
        // lost context, so dispose() frees it.
        PixmapTextureData td = new PixmapTextureData(p, Pixmap.Format.RGBA8888, false, false, true);
        singlePixelTexture = new Texture( td );
        singlePixelTexture.setFilter( Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
    }
    private void createAndLayoutStage() {
        // Re-laying out replaces the old stage and its actors, and the skin.
        if (stage != null) {
            stage.dispose();
            stage = null;
        }

        skin.dispose();
        skin = new Skin(Gdx.files.internal("skin/uiskin.json"));

        stage = new Stage(viewport);

        createOutputChannels();
        createControls();
    }


    /**
     * Takes y as the top edge, places the label below it and returns the top for the next line;
     * e.g. y 566, height 30, space 20 puts the label at 536 and returns 516.
     */
    private float addLabel(Label label, float x, float y, float space) {
        y = y - label.getHeight();

        label.setPosition(x, y);
        stage.addActor(label);

        return y - space;
    }

    private void addLabelDot(Label label) {
        Image dot = new Image(dotTexture);
        // Sits 7 units left of the label, centered on its height.
        dot.setPosition(label.getX() -7f - dot.getWidth(), label.getY() + (label.getHeight()/2f) - dot.getHeight()/2f);
        MoveToAction action = new MoveToAction();
        action.setPosition(dot.getX(), dot.getY());
        action.setDuration(0.75f);
        action.setInterpolation(Interpolation.smooth);
        // The dot starts just below the screen and rises to its spot at once, while its label
        // waits for its own delay.
        dot.setY(-dot.getHeight());
        dot.addAction(action);
        stage.addActor(dot);

    }
    private void addLabelAction(Label label, long startDelay) {
        float endX = label.getX();
        float endY = label.getY();
        // 1024 is the right edge of the world, so the label starts just out of view and slides
        // left.
        label.setX(1024);//off stage

        MoveToAction action = new MoveToAction();
        action.setDuration(0.9f);
        action.setPosition(endX, endY);
        action.setInterpolation(Interpolation.smooth);

        // The move is held back rather than added to the label, so it begins only once startDelay
        // has run out on the timer.
        FutureLabelAction futureAction = new FutureLabelAction(label, action, startDelay);
        actionsToFire.add(futureAction);
    }
    private void createDotTexture() {
        Pixmap p = new Pixmap( 25, 25, Pixmap.Format.RGBA8888 );
        p.setColor(0.9f, 0.9f, 0.9f, 1);
        // Three concentric circles of radius 10, 8 and 4 at the center of the 25x25 pixmap give a
        // light ring, a blue-green band and a white core.
        p.fillCircle(12,12,10);
        p.setColor(0.5f, 0.7f, 0.7f, 1);
        p.fillCircle(12,12,8);
        p.setColor(1, 1, 1, 1);
        p.fillCircle(12,12,4);
        PixmapTextureData td = new PixmapTextureData(p, Pixmap.Format.RGBA8888, false, false, true);
        dotTexture = new Texture( td );
        dotTexture.setFilter( Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        // Kept for the managed texture to reload from, as for the gray-out pixel.
    }
    protected void createOutputChannels() {
        Label label = new Label("Upgrade to these full version features:", skin, "large");
        // Left at 10 units below the top of the 576-high world.
        float y = 566;//576 - 10

        y = addLabel(label, 10, y, 20);

        MoveToAction action = new MoveToAction();
        action.setPosition(label.getX(), label.getY());
        action.setDuration(0.7f);
        action.setInterpolation(Interpolation.bounce);
        // The title starts just above the top and drops back with a bounce over 0.7 seconds.
        label.setY(label.getHeight() + 576);

        label.addAction(action);

        //TODO: Farm these lines out to an array and iterate
        Label line = new Label("12 Levels of Boss Tossing.", skin, "medium");
        y = addLabel(line, 45, y, 10);
        addLabelDot(line);
        // Delays of 100, 400 and 800 stagger the three feature lines so they slide in one after
        // another.
        addLabelAction(line, 100);

        line = new Label("11 slot rack for custom bosses.", skin, "medium");
        y = addLabel(line, 45, y, 10);
        addLabelDot(line);
        addLabelAction(line, 400);

        line = new Label("Remove all ads.", skin, "medium");
        y = addLabel(line, 45, y, 30);
        addLabelDot(line);
        addLabelAction(line, 800);

        line = new Label("Purchase the Upgrade for only "
                + Hmu.productManager.getProduct(ProductId.FULL_VERSION_1).getFormattedPrice(), skin);
        lastLineY = addLabel(line, 45, y, 20);
        // Recorded before the line is moved below the screen, so it is the line's resting
        // position.
        lastLineEndX = line.getX() + line.getWidth();
        action = new MoveToAction();
        action.setPosition(line.getX(), line.getY());
        action.setDuration(1);
        action.setInterpolation(Interpolation.smoother);
        line.setY(-line.getHeight());
        line.addAction(action);


    }
    private void createControls() {
        float screenHeight = Gdx.graphics.getHeight();
        float viewportHpp = viewport.getWorldHeight() / screenHeight;

        // Turns the gap into world units: gap times screen pixels per inch times world units per
        // pixel; e.g. 0.2 × 160 ppi × (576 / 1152) gives 16.
        float marginY = TossYourBossGame.layoutGap * Gdx.graphics.getPpiY() * viewportHpp;

        float sizeInInches = TossYourBossGame.buttonSize;
        Array<Sprite> buttonSprites = controlAtlas.createSprites("upgrade");
        // A quarter more than the standard button size, so it stands out from the quit button.
        upgradeButton = new TouchButtonNoFade(buttonSprites, sizeInInches + .25f, viewport, true) {
            @Override
            public void handleTouchDown() {
                tossBossGame.purchaseFullVersion();
            }
        };
        // lastLineY is the price label's bottom minus 20, so adding 15 leaves the button 5 units
        // below that bottom, 10 units right of the text.
        upgradeButton.setPosition(lastLineEndX + 10, lastLineY + 15);
        stage.addActor(upgradeButton);

        MoveToAction action = new MoveToAction();
        action.setPosition(upgradeButton.getX(), upgradeButton.getY());
        action.setDuration(1);
        action.setInterpolation(Interpolation.smoother);
        upgradeButton.setY(-upgradeButton.getHeight());
        upgradeButton.addAction(action);


        Sprite sprite = null;
        if( gameScreen == null ) {
            sprite = controlAtlas.createSprite("about");
        } else {
            sprite = controlAtlas.createSprite("next");
        }
        // With no game screen the button shows the about sprite, otherwise the next sprite.
        quitButton = new TouchButtonNoFade(sprite, sizeInInches, viewport, true) {
            @Override
            public void handleTouchDown() {
                // Free players go to the about screen with ads, or to game over if a game screen
                // was given; full-version players go to the menu.
                if( tossBossGame.isFreeVersion() ) {
                    if( gameScreen == null ) {
                        Hmu.adManager.showAds();
                        tossBossGame.setScreen(new AboutScreen(tossBossGame));
                    } else {
                        tossBossGame.setScreen(new GameOverScreen(tossBossGame, gameScreen));
                    }
                 } else {
                    tossBossGame.setScreen( new MenuScreen(tossBossGame));
                }

                // Called inside the anonymous button, so this disposes the button, not the screen.
                this.dispose();
            }
        };
        // Centered horizontally on the 1024-wide world and lifted off the bottom by the layout
        // gap.
        quitButton.setPosition((1024/2) - quitButton.getWidth()/2f, marginY);
        stage.addActor(quitButton);
    }


    private void drawGrayOverlay() {
        float x = camera.position.x;
        float y = camera.position.y;
        float width = camera.viewportWidth;
        float height = camera.viewportHeight;

        batch.setProjectionMatrix(camera.projection);
        batch.setTransformMatrix(camera.view);
        batch.begin();
        // The single pixel is stretched to cover the camera's whole view.
        batch.draw(singlePixelTexture,  x - width/2, y - height/2, width, height);
        batch.end();
    }

    @Override
    public void render(float delta) {
        // Actions advance before the frame is cleared and drawn.
        update(delta);
        clearScreen();
        draw();
    }

    @Override
    public void hide() {
        // Resources go when the screen is hidden; show() rebuilds them all.
        dispose();
    }

    @Override
    public void dispose() {
        stage.dispose();
        batch.dispose();
        controlAtlas.dispose();
        backgroundImage.dispose();
        singlePixelTexture.dispose();
        // The pixmaps were kept for context reloads, so they are taken back and freed only here.
        singlePixelTexture.getTextureData().consumePixmap().dispose();
        shapeRenderer.dispose();
        dotTexture.dispose();
        dotTexture.getTextureData().consumePixmap().dispose();
        skin.dispose();
    }

    private void update(float deltaTime) {
        //This will trigger the other actions
        for (FutureLabelAction action : actionsToFire) {
            // Seconds become whole milliseconds, truncated; e.g. 0.0166 s gives 16.
            action.update((long)(deltaTime * 1000));
        }

        upgradeButton.update(deltaTime);
        stage.act();
    }

    private void clearScreen() {
        Gdx.gl.glClearColor(background.r, background.g, background.b, background.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
    }

    private void draw() {
        //Need to draw game objects using the camera
        batch.setProjectionMatrix(camera.projection);
        batch.setTransformMatrix(camera.view);
        batch.begin();
        {
            // The background is stretched over the whole world, beneath the stage.
            batch.draw(backgroundImage, 0, 0, 1024, 576);
        }
        batch.end();

        stage.draw();
    }

    /**
     * Pairs a label with a move that is attached only after its timer reports done.
     */
    class FutureLabelAction {
        Label label;
        MoveToAction action;
        DeltaTimer timer;

        public FutureLabelAction(Label label, MoveToAction action, long startDelay) {
            this.label = label;
            this.action = action;
            this.timer = new DeltaTimer(startDelay);
        }

        public void start() {
            timer.start();
        }
        public void update(long delta) {
            // Nothing happens until start() runs the timer.
            if( !timer.isRunning() ) return;

            if( timer.tick(

                    delta) ) {
                label.addAction(action);
            }
        }

    }
}
