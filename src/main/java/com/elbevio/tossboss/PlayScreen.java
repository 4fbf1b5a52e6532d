/*
 * Shows a menu with a start button that opens a LoadingScreen and a back button that returns to
 * BossPickerScreen, over a solid background colour. Everything is built in show rather than the
 * constructor: the atlas, a 1024x576 FitViewport whose camera is centred at (512, 288), and a
 * stage that becomes the input processor. Each frame acts the stage, clears to the background
 * colour and draws the stage. A button hands the game its new screen and then disposes this one.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.ScalingViewport;

public class PlayScreen extends ScreenAdapter {
    private TossYourBossGame tossBossGame;
    private TouchButtonNoFade backButton;
    private TouchButtonNoFade startButton;
    private TouchButtonNoFade helpButton;
    private TouchButtonNoFade scoresButton;
    private TextureAtlas controlAtlas;
    private SpriteBatch batch;
    private OrthographicCamera camera;
    private ScalingViewport viewport;
    private Stage stage;
    private Color background = new Color(0.41568628f, 0.1764706f, 0.1764706f,1.0f);

    public PlayScreen(TossYourBossGame game) {
        this.tossBossGame = game;
    }

    @Override
    public void resize(int width, int height) {
        // Needs the viewport that show creates, so it only works once show has run.
        viewport.update(width, height);
    }

    @Override
    public void show() {
        controlAtlas = new TextureAtlas(Gdx.files.internal("atlas/controls.atlas"));
        batch = new SpriteBatch();
        camera = new OrthographicCamera();
        camera.position.set(512f, 288f, 0);
        camera.update();
        // The viewport fixes a 1024x576 virtual area, and the button positions below are in its
        // units.
        viewport = new FitViewport(1024f, 576f, camera);
        createAndLayoutStage();
        Gdx.input.setInputProcessor(stage);
        viewport.apply();
    }

    private void createAndLayoutStage() {
        // Disposes any stage left from an earlier show before replacing it.
        if(stage != null) {
            stage.dispose();
            stage = null;
        }
        stage = new Stage(viewport);
        createControls();
    }

    private void createControls() {
        // The margin is a quarter of the screen's vertical pixels per inch, so 160 ppi gives 40.
        // It is read from the device but used in virtual units.
        float y = Gdx.graphics.getPpiY() * 0.25f;
        float x = 10;

        Sprite play = controlAtlas.createSprite("play");
        startButton = new TouchButtonNoFade(play,1.0f,viewport,true) {
            @Override
            public void handleTouchDown() {
                tossBossGame.setScreen(new LoadingScreen(tossBossGame));
                // Disposing after setScreen releases this screen's stage, batch and atlas once the
                // game has moved on, so these buttons must not be used afterwards.
                dispose();
            }
        };
        // Puts the start button's top edge the margin below the top of the 576-high area.
        y = 576f - y - startButton.getHeight();
        startButton.setPosition(x, y);
        stage.addActor(startButton);

        Sprite back = controlAtlas.createSprite("back");
        backButton = new TouchButtonNoFade(back,1.0f,viewport,true) {
            @Override
            public void handleTouchDown() {
                tossBossGame.setScreen(new BossPickerScreen(tossBossGame));
                dispose();
            }
        };
        y = Gdx.graphics.getPpiY() * 0.25f;
        x = 10;
        backButton.setPosition(x,y);
        stage.addActor(backButton);
    }

    @Override
    public void render(float delta) {
        update(delta);
        clearScreen();
        draw();
    }

    @Override
    public void dispose() {
        stage.dispose();
        batch.dispose();
        controlAtlas.dispose();
    }

    private void update(float delta) {
        // act() with no argument takes its own delta from Gdx.graphics, so the delta passed in
        // goes unused here.
        stage.act();
    }

    private void clearScreen() {
        Gdx.gl.glClearColor(background.r,background.g,background.b,background.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
    }

    private void draw() {
        stage.draw();
    }
}
