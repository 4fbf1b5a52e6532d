/*
 * Holds the player on a prompt until the device is in landscape and fullscreen, then moves to the
 * splash screen. In portrait, each frame draws a "Please Rotate to Landscape" label with a looping
 * rotate-phone animation above it; in landscape it shows a start button that requests fullscreen
 * mode. The fullscreen flag is set by show, by that button, or by polling the screen controller on
 * each landscape frame, and once it is true a landscape frame switches screens. Orientation and
 * fullscreen state are reported through DataCollector telemetry when the screen is built and
 * shown.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.ScalingViewport;

public class MobileScreen extends ScreenAdapter {

    private TouchButtonNoFade fullScreenButton;
    private TextureAtlas controlAtlas;
    private TextureAtlas rotateAtlas;
    private ScalingViewport viewport;
    private OrthographicCamera camera;
    private SpriteBatch batch;
    private Animation<Sprite> animation;
    float animationWidth;
    float animationHeight;
    boolean fullscreen = false;
    float animationTimer = 0f;
    private Label landscapeMessage;
    private Stage stage;
    private Skin skin;
    private boolean isLandscape;
    private TossYourBossGame tossBossGame;

    public MobileScreen(TossYourBossGame tossBossGame){
        DataCollector.getInstance().sendTelementry("appstate","mobileScreen");
        this.tossBossGame=tossBossGame;
    }
    @Override
    public void resize(int width, int height){
        // Updates the viewport to the new window size, then applies it with true, which recentres
        // the camera on the 1024×576 world.
        viewport.update(width,height);
        viewport.apply(true);
    }
    @Override
    public void show(){
        batch=new SpriteBatch();
        controlAtlas = new TextureAtlas(Gdx.files.internal("atlas/controls.atlas"));
        // Landscape is requested here, but draw still checks the actual orientation on every frame
        // rather than relying on this request.
        Hmu.screenController.switchToLandscape();

        camera = new OrthographicCamera();
        camera.position.set(512f, 288f, 0);
        camera.update();
        viewport = new FitViewport(1024f, 576f, camera);
        // The stage and its widgets must exist before the animation frames are placed, because
        // those frames are positioned from landscapeMessage.
        createAndLayoutStage();
        Gdx.input.setInputProcessor(stage);
        viewport.apply(true);
        isLandscape=Hmu.screenController.isLandscape();

        fullscreen=Hmu.screenController.isFullScreen();
        DataCollector.getInstance().sendTelementry("screen",isLandscape ? "landscape" :"portrait");
        DataCollector.getInstance().sendTelementry("screen",fullscreen ? "fullscreen" :"not fullscreen");
        rotateAtlas = new TextureAtlas(Gdx.files.internal("atlas/rotatephone.atlas"));
        Array<Sprite> spriteArray =rotateAtlas.createSprites("rotate");
        // Every frame is placed using the first frame's size, so the frames are expected to share
        // one size.
        animationWidth = spriteArray.get(0).getWidth();
        animationHeight = spriteArray.get(0).getHeight();
        for(Sprite sprite : spriteArray){
            sprite.setOriginCenter();
            // Each frame is centred at x 512, its bottom at the label's y plus the label's
            // preferred height, so it sits just above the label.
            sprite.setPosition(512f - animationWidth/2,landscapeMessage.getY() + landscapeMessage.getPrefHeight());
        }
        // 0.125 seconds per frame, looping: at animationTimer 1.3 the key frame is index 10,
        // wrapped by the frame count.
        animation = new Animation<Sprite>(0.125f,spriteArray, Animation.PlayMode.LOOP);
    }
    private void createAndLayoutStage() {

        if (stage != null) {
            stage.dispose();
            stage = null;
        }
        stage = new Stage(viewport);


         skin = new Skin(Gdx.files.internal("skin/uiskin.json"));

        createControls();
    }
    private void createControls(){
        isLandscape=Hmu.screenController.isLandscape();
        Sprite fullScreenSprite = controlAtlas.createSprite("start");
        // Touch-up requests fullscreen and sets the flag directly, so the next landscape frame
        // moves on without waiting for the poll.
        fullScreenButton= new TouchButtonNoFade(fullScreenSprite,256f){
            @Override
            public void handleTouchUp() {
                Hmu.screenController.setFullscreenMode();
                fullscreen=true;
                DataCollector.getInstance().sendTelementry("btn","fullscreenStart");
            }
        };
        fullScreenButton.setPosition(512f-fullScreenButton.getWidth()/2,
                288f - fullScreenButton.getHeight()/2f);
        stage.addActor(fullScreenButton);

        landscapeMessage=new Label("Please Rotate to Landscape", skin);
        stage.addActor(landscapeMessage);
        landscapeMessage.setPosition(512f-landscapeMessage.getWidth()/2f,
                288f - landscapeMessage.getHeight()/2f);
        // Starts hidden; draw decides on every frame which of the button and the label is visible.
        fullScreenButton.setVisible(false);

    }
    @Override
    public void render(float delta){
        update(delta);
        clearScreen();
        draw();


    }

    @Override
    public void hide() {
        dispose();
    }

    @Override
    public void dispose()
    {
        controlAtlas.dispose();
        if (rotateAtlas!=null){
            rotateAtlas.dispose();
        }
        stage.dispose();
        batch.dispose();
        skin.dispose();

    }
    private void update(float delta){
        animationTimer+=delta;
        // Stage.act with no argument uses its own frame time, while the animation clock advances
        // by the render delta passed in.
        stage.act();
    }
    private void clearScreen()
    {
        Gdx.gl.glClearColor(Color.BLACK.r, Color.BLACK.g, Color.BLACK.b, Color.BLACK.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
    }
    private void draw()
    {

        isLandscape=Hmu.screenController.isLandscape();
        if (!isLandscape){
            landscapeMessage.setPosition(512f-landscapeMessage.getWidth()/2f,
                    288f - landscapeMessage.getHeight()/2f);
            landscapeMessage.setVisible(true);
            fullScreenButton.setVisible(false);
        }else{
            landscapeMessage.setVisible(false);
            fullScreenButton.setVisible(true);
            fullScreenButton.setPosition(512f-fullScreenButton.getWidth()/2,
                    288f - fullScreenButton.getHeight()/2f);


            // A true flag ends this screen; otherwise the controller is polled, so a change to
            // fullscreen takes effect on the next landscape frame.
            if (fullscreen){
                tossBossGame.setScreen(new SplashScreen(tossBossGame));
                // Hiding freed this screen, so nothing more is drawn.
                return;

            }else {
                fullscreen=Hmu.screenController.isFullScreen();

            }

        }

        stage.draw();
        // The rotate animation is drawn only in portrait, after the stage, so it lands on top of
        // the label.
        if (!isLandscape){
            // Separate projection and view matrices place the sprites in the same 1024×576 world
            // coordinates the stage uses.
            batch.setProjectionMatrix(camera.projection);
            batch.setTransformMatrix(camera.view);
            batch.begin();


            animation.getKeyFrame(animationTimer).draw(batch);
            batch.end();
        }


    }
}
