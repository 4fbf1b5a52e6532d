/*
 * Shows the license agreement image in a vertically scrolling pane with decline and accept
 * buttons, laid out in a fixed 1024x576 world fitted to the window. show builds the camera, stage,
 * skin, atlas, labels and buttons and routes input to the stage. Accepting records the acceptance
 * and switches to SplashScreen. Declining exits the application. Each step sends a telemetry
 * event, and hide releases everything that show created.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.viewport.FitViewport;

public class EULAScreen extends ScreenAdapter {

	private TossYourBossGame tossBossGame;
	private FitViewport viewport;
	private OrthographicCamera camera;
	private Texture texture;
	Skin skin;
	Stage stage;
	private ScrollPane licensePane;
	private TextureAtlas controlAtlas;
	private TouchButtonNoFade acceptButton;
	private TouchButtonNoFade declineButton;

	public EULAScreen(TossYourBossGame tossBossGame) {
		this.tossBossGame = tossBossGame;
	}

	@Override
	public void show() {

		DataCollector.getInstance().sendTelementry("appstate", "EULAScreen");

		controlAtlas = new TextureAtlas(Gdx.files.internal("atlas/controls.atlas"));

		camera = new OrthographicCamera();
		// Centering the camera on half of 1024x576 puts world (0,0) at the bottom-left corner.
		camera.position.set(512, 288, 0);
		camera.update();
		viewport = new FitViewport(1024, 576, camera);
		stage = new Stage(viewport);

		// The stage must receive input, or the pane and buttons would never see touches.
		Gdx.input.setInputProcessor(stage);

		skin = new Skin(Gdx.files.internal("skin/uiskin.json"));
		texture = new Texture(Hmu.resolver.resolve("EULA.png"), true);
		licensePane = new ScrollPane(new Image(texture), skin);
		// Horizontal scrolling is turned off and vertical scrolling stays on.
		licensePane.setScrollingDisabled(true, false);
		licensePane.addListener(new InputListener() {
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				// Stopping the event and returning true makes the pane claim its touch-downs so
				// they go no further.
				event.stop();
				return true;
			}
		});
		licensePane.setWidth(800);

		Label titleLabel = new Label("End User License Agreement", skin);
		Label subtitleLabel = new Label("Please read the following license agreement carefully", skin);
		// Labels stack down from the top edge: the title sits 5 units below it and the subtitle
		// one title height lower.
		titleLabel.setPosition(10, 576 - titleLabel.getHeight() - 5);
		subtitleLabel.setPosition(10, 576 - (titleLabel.getHeight() * 2) - 5);
		stage.addActor(titleLabel);
		stage.addActor(subtitleLabel);

		// This must run after the pane's width is set, because the buttons are placed from it. It
		// must also run before the pane's height is set, which uses declineButton's height.
		createControls();

		// Fills the space between the buttons and the labels, e.g. button 64 and label 20 give
		// 576-64-10-40-10 = 452.
		licensePane.setHeight((576 - declineButton.getHeight()) - 10 - (titleLabel.getHeight() * 2) - 10);
		// With width 800 the pane spans x 112 to 912, and its bottom sits 10 units above the
		// buttons' height.
		licensePane.setPosition((512 - (licensePane.getWidth() / 2)), declineButton.getHeight() + 10);

		stage.addActor(licensePane);

		stage.addActor(declineButton);
		stage.addActor(acceptButton);

		viewport.apply();

	}

	private void createControls() {

		float buttonSize = TossYourBossGame.buttonSize;

		declineButton = new TouchButtonNoFade(controlAtlas.createSprite("decline"), buttonSize, viewport, true) {

			@Override
			public void handleTouchDown() {
				DataCollector.getInstance().sendTelementry("appstate", "Declined EULA");
				dispose();
				// exit app
				Gdx.app.exit();

			}
		};
		// Aligns the decline button with the pane's left edge, 5 units above the bottom.
		declineButton.setPosition(512 - (licensePane.getWidth() / 2), 5);

		acceptButton = new TouchButtonNoFade(controlAtlas.createSprite("accept"), buttonSize, viewport, true) {

			@Override
			public void handleTouchDown() {
				DataCollector.getInstance().sendTelementry("appstate", "Accepted EULA");
				// move to splash screen
				tossBossGame.setLicenseAccepted();
				tossBossGame.setScreen(new SplashScreen(tossBossGame));
				dispose();

			}
		};
		// Right-aligns the accept button with the pane's right edge, x = 912 minus its preferred
		// width.
		acceptButton.setPosition(512 + (licensePane.getWidth() / 2) - acceptButton.getPrefWidth(), 5);

	}

	@Override
	public void render(float delta) {
		Gdx.gl.glClearColor(0.25f, 0.25f, 0.25f, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		stage.act(Gdx.graphics.getDeltaTime());
		stage.draw();

	}

	@Override
	public void resize(int width, int height) {
		// The viewport exists only after show, so a resize that comes earlier is ignored.
		if (viewport != null) {
			viewport.update(width, height, true);
		}
	}

	@Override
	public void hide() {
		// show recreates every resource, so releasing them here keeps each show/hide pair
		// balanced.
		dispose();
	}

	@Override
	public void dispose() {
		stage.dispose();
		skin.dispose();
		texture.dispose();
		controlAtlas.dispose();
	}

}
