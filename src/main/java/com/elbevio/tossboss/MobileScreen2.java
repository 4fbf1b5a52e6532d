/*
 * Offers a start button that requests fullscreen mode and then waits for the result. Each drawn
 * frame asks the screen controller, and as soon as it reports both fullscreen and landscape the
 * game moves to BossPickerScreen. Pressing the button starts fullScreenTimer; when update sees it
 * trigger, the game falls back to MobileScreen instead. The exitScreen flag keeps render from
 * drawing after that switch has disposed this screen.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.ScalingViewport;

public class MobileScreen2 extends ScreenAdapter {

    private TouchButtonNoFade fullScreenButton;
    private TextureAtlas controlAtlas;
    private ScalingViewport viewport;
    private OrthographicCamera camera;
    boolean fullscreen = false;
    /**
     * Built with 15000 and advanced by update in milliseconds; show resets it and only the
     * button's touch-up starts it.
     */
    private DeltaTimer fullScreenTimer=new DeltaTimer(15000L);
    private Stage stage;
    boolean exitScreen=false;
    private TossYourBossGame tossBossGame;

    public MobileScreen2(TossYourBossGame tossBossGame){
        DataCollector.getInstance().sendTelementry("appstate","mobileScreen2");
        this.tossBossGame=tossBossGame;
    }
    @Override
    public void resize(int width, int height){
        viewport.update(width,height);
        viewport.apply(true);
    }
    @Override
    public void show(){

        controlAtlas = new TextureAtlas(Gdx.files.internal("atlas/controls.atlas"));

        camera = new OrthographicCamera();
        camera.position.set(512f, 288f, 0);
        camera.update();
        viewport = new FitViewport(1024f, 576f, camera);
        createAndLayoutStage();
        Gdx.input.setInputProcessor(stage);
        viewport.apply(true);

        fullScreenTimer.reset();


    }
    private void createAndLayoutStage() {

        if (stage != null) {
            stage.dispose();
            stage = null;
        }
        stage = new Stage(viewport);


        createControls();
    }
    private void createControls(){
        Sprite fullScreenSprite = controlAtlas.createSprite("start");
        fullScreenButton= new TouchButtonNoFade(fullScreenSprite,256f){
            @Override
            public void handleTouchUp() {
                Hmu.screenController.setFullscreenMode();
                DataCollector.getInstance().sendTelementry("btn","fullscreen");
                // Starting the timer opens the wait: if draw does not see fullscreen landscape
                // before it triggers, update returns to MobileScreen.
                fullScreenTimer.start();
            }
        };
        fullScreenButton.setPosition(512f-fullScreenButton.getWidth()/2,
                288f - fullScreenButton.getHeight()/2f);
        stage.addActor(fullScreenButton);

    }
    @Override
    public void render(float delta){
        update(delta);
        if (exitScreen){
            return;
        }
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
        stage.dispose();

    }
    private void update(float delta){
        stage.act();
        // Frame time is converted to whole milliseconds by truncation: a delta of 0.0167 s adds
        // 16.
        if (fullScreenTimer.tickWasTriggered((long) (delta * 1000))) {
            tossBossGame.setScreen(new MobileScreen(tossBossGame));
            // setScreen has already hidden and disposed this screen, so the flag stops render from
            // clearing and drawing with the freed stage.
            exitScreen=true;
        }
    }
    private void clearScreen()
    {
        Gdx.gl.glClearColor(Color.BLACK.r, Color.BLACK.g, Color.BLACK.b, Color.BLACK.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
    }
    private void draw()
    {

        // Checked on every frame, even before the button is pressed, so a device already in
        // fullscreen landscape leaves on its first drawn frame.
        boolean isFullscreen=Hmu.screenController.isFullScreen();
        boolean isLandscape=Hmu.screenController.isLandscape();
        if (isFullscreen && isLandscape){

            tossBossGame.setScreen(new BossPickerScreen(tossBossGame));
            // Hiding freed this screen, so nothing more is drawn.
            return;
        }
        stage.draw();

    }
}
