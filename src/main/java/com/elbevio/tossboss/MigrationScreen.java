/*
 * Shows a notice read from migration.txt in a vertically scrolling pane on a fixed 1024×576 world,
 * with an OK button, a "Do Not Show Again" checkbox and a register button along the bottom. show
 * builds the atlas, camera, viewport, stage and skin first, because the widget layout reads all of
 * them. Both buttons end in switchScreen, which saves the checkbox choice to preferences and then
 * moves on to the EULA or splash screen. Hiding the screen disposes the stage, skin and atlas that
 * show created.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.FitViewport;

public class MigrationScreen extends ScreenAdapter {

    private TouchButtonNoFade okButton;

    private FitViewport viewport;
    private TextureAtlas controlAtlas;


    Skin skin;
    Stage stage;
    private OrthographicCamera camera;

    private ScrollPane migrationPane;
    private Label migrationLabel;
    private CheckBox cbDoNotShow;
    private TouchButtonNoFade registerButton;

    private TossYourBossGame tossBossGame;

    public MigrationScreen(TossYourBossGame tossBossGame) {
        this.tossBossGame = tossBossGame;
    }

    @Override
    public void show() {
        controlAtlas = new TextureAtlas(Gdx.files.internal("atlas/controls.atlas"));

        camera = new OrthographicCamera();
        // Centring the camera at half of 1024×576 puts world (0,0) at the bottom-left corner, so
        // every position below is in that 1024×576 space.
        camera.position.set(512f, 288f, 0);
        camera.update();
        viewport = new FitViewport(1024f, 576f, camera);
        stage = new Stage(viewport);

        Gdx.input.setInputProcessor(stage);
        skin = new Skin(Gdx.files.internal("skin/uiskin.json"));

        createControlsAndOutputChannels();

        viewport.apply();
    }

    /**
     * Width is set first because a wrapping label's preferred height depends on its width; the 288
     * height is then replaced by the preferred height for text wrapped at 640.
     */
    public void resizeMigrationLabel(){
        migrationLabel.setWidth(640f);
        migrationLabel.setHeight(288f);
        migrationLabel.setHeight(migrationLabel.getPrefHeight());
    }

    private void createControlsAndOutputChannels() {

        FileHandle migrationText = Hmu.resolver.resolve("migration.txt");
        // The notice text is required: with no file, show fails instead of showing an empty pane.
        if (!migrationText.exists()) {

            throw new RuntimeException("Missing migration file");
        }
        String text = migrationText.readString();

        migrationLabel = new Label(text, skin, "smallYellowBack");
        migrationLabel.setWrap(true);
        migrationLabel.setAlignment(Align.topLeft);
        migrationLabel.setVisible(true);
        migrationLabel.setTouchable(Touchable.disabled);


        migrationPane = new ScrollPane(migrationLabel, skin);
        // Horizontal scrolling is off, so the wrapped label keeps the pane's width and only
        // scrolls up and down.
        migrationPane.setScrollingDisabled(true, false);
        //eat touches so only the pane's vertical scrolling works
        migrationPane.addListener(new InputListener() {
            public boolean touchDown(InputEvent event, float x, float y,
                                     int pointer, int button) {
                event.stop();
                return true;
            }
        });
        migrationPane.setWidth(800f);

        Label title = new Label("Important Notice", skin);
        Label subtitle = new Label("Please read the following:", skin);

        // The title sits 5 units under the top edge and the subtitle one title height below it;
        // with a 20-high title they land at y 551 and 531.
        title.setPosition(10f, 576f - title.getHeight() - 5f);
        subtitle.setPosition(10f, 576f - title.getHeight() * 2 - 5f);



        float buttonSize = TossYourBossGame.buttonSize;
        Sprite okButtonSprite = controlAtlas.createSprite("ok");

        okButton = new TouchButtonNoFade(okButtonSprite, buttonSize, viewport, true) {
            @Override
            public void handleTouchDown() {
                switchScreen();
            }
        };
        // Aligns the OK button with the pane's left edge: 512 - 800/2 = 112. It reads the width
        // set above, so that setWidth must come first.
        okButton.setPosition(512f - migrationPane.getWidth() / 2, 5f);
        stage.addActor(okButton);

        cbDoNotShow = new CheckBox("Do Not Show Again", skin, "small");
        cbDoNotShow.setChecked(false);

        cbDoNotShow.getImage().setScaling(Scaling.fill);
        // The box image is sized to 80% of the checkbox's current height and bottom-aligned in its
        // cell.
        cbDoNotShow.getImageCell().size(cbDoNotShow.getHeight() * 0.8f).align(Align.bottom);
        cbDoNotShow.getLabelCell().padLeft(10);
        // Centres the checkbox at x 512 and vertically on the OK button: with that button at y 5
        // and 64 high and a 30-high checkbox, y = 5 + 32 - 15 = 22.
        cbDoNotShow.setPosition(512f - cbDoNotShow.getWidth() / 2, okButton.getY() + (okButton.getHeight() / 2f - cbDoNotShow.getHeight() / 2f));
        stage.addActor(cbDoNotShow);


        Sprite registerButtonSprite = controlAtlas.createSprite("register");
        registerButton = new TouchButtonNoFade(registerButtonSprite, buttonSize + 0.25f, viewport, true) {
            @Override
            public void handleTouchDown() {
                // Registration runs before the switch, so the preference is saved and the next
                // screen chosen only after this call returns.
                DataCollector.getInstance().register();
                switchScreen();
            }


        };
        // Right-aligns the register button with the pane's right edge: 400 + 512 = 912, minus the
        // button's preferred width.
        registerButton.setPosition(migrationPane.getWidth() / 2 + 512f - registerButton.getPrefWidth(),
                5f);
        stage.addActor(registerButton);


        // Fills the space between the button row and the two title lines. For example, with a
        // 64-high button and a 20-high title, 576 - 64 - 10 - 40 - 10 = 452. It reads okButton,
        // so it must stay after that button is created.
        migrationPane.setHeight(576f - okButton.getHeight() - 10f - title.getHeight() * 2 - 10f);

        // The pane is centred, spanning x 112 to 912, and starts 10 units above the button row.
        migrationPane.setPosition(512f - migrationPane.getWidth() / 2f, okButton.getHeight() + 10f);
        stage.addActor(migrationPane);

        stage.addActor(title);
        stage.addActor(subtitle);

    }

    protected void switchScreen() {

        //store the checkbox state in the preferences
        Preferences pref = Gdx.app.getPreferences("com.elbevio.tossboss.state");
        // The saved value is the inverse of the checkbox: checking "Do Not Show Again" stores
        // false, and flush writes it out before the screen changes.
        pref.putBoolean("/showMigration", !cbDoNotShow.isChecked());
        pref.flush();

        // A player who has not accepted the licence goes to the EULA screen first; otherwise
        // straight to the splash screen.
        if (!tossBossGame.isLicenseAccepted()) {
            tossBossGame.setScreen(new EULAScreen(tossBossGame));
        } else {

            tossBossGame.setScreen(new SplashScreen(tossBossGame));
        }
    }

    @Override
    public void render(float delta) {

        Gdx.gl.glClearColor(0.25f, 0.25f, 0.25f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        stage.act(Gdx.graphics.getDeltaTime());
        stage.draw();
    }


    @Override
    public void resize(int width, int height) {
        // The viewport is only created in show, so a resize arriving earlier is ignored; true
        // recentres the camera on the 1024×576 world.
        if (viewport != null) viewport.update(width, height, true);
    }

    @Override
    public void hide() {
        // setScreen hides this screen, which disposes the stage whose button called switchScreen.
        dispose();
    }


    @Override
    public void dispose() {

        stage.dispose();
        skin.dispose();
        controlAtlas.dispose();

    }
}
