/*
 * Shows a black screen while the license check runs. show builds a stage holding hidden message
 * labels and a hidden quit button, makes the stage the input processor, and then passes itself as
 * the listener to the license manager held by Hmu. The licensed and not-licensed callbacks both
 * hand control to the game through initializeGame. The error callback reveals a message and the
 * quit button, whose touch-up exits the application.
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
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.ScalingViewport;

public class LicenseScreen extends ScreenAdapter implements LicenseManagerListener
{	
	private OrthographicCamera camera;
	private ScalingViewport viewport;
	private TossYourBossGame tossBossGame;
	private TextureAtlas controlAtlas;
	private TouchButtonNoFade okButton;
	private Stage stage;
	private Skin skin;
	private Label notLicensedMessage;
	private Label errorMessage;
	
	public LicenseScreen(TossYourBossGame tossBossGame)
	{
		this.tossBossGame = tossBossGame;
	}
	
	@Override
	public void show() 
	{
		this.controlAtlas = new TextureAtlas(Gdx.files.internal("atlas/controls.atlas"));

		this.camera = new OrthographicCamera();
		this.camera.position.set(512f, 288f, 0f);
		this.camera.update();
		
		this.viewport = new FitViewport(1024f, 576f, camera);
		
		createAndLayoutStage();
				
		Gdx.input.setInputProcessor(this.stage);
		
		// apply(true) also recentres the camera on the world, so the position set above is reset
		// to the same centre.
		this.viewport.apply(true);
		
		// Started last so that any callback, even one that fires at once, finds the labels and
		// button already built.
		Hmu.licenseManager.checkLicense(this);
	}

	private void createAndLayoutStage()
	{
		// Disposes any earlier stage so that building the stage again does not leave it behind.
		if (this.stage != null)
		{
			this.stage.dispose();
			this.stage = null;
		}
		
		this.stage = new Stage(this.viewport);
		this.skin = new Skin(Gdx.files.internal("skin/uiskin.json"));
		
		createControls();
	}
	
	private void createControls() 
	{
		float buttonSize = TossYourBossGame.buttonSize;
		
		this.notLicensedMessage = new Label("Application is not licensed", this.skin);
		// Hidden at build time; the labels and button stay invisible until a callback reveals
		// them.
		this.notLicensedMessage.setVisible(false);
		this.stage.addActor(this.notLicensedMessage);
		this.notLicensedMessage.setPosition(512f - (this.notLicensedMessage.getWidth() / 2f), 288f - (this.notLicensedMessage.getHeight() / 2f));

		this.errorMessage = new Label("Application is not licensed", this.skin);
		this.errorMessage.setVisible(false);
		this.stage.addActor(this.errorMessage);
		this.errorMessage.setPosition(512f - (this.errorMessage.getWidth() / 2f), 288f - (this.errorMessage.getHeight() / 2f));

		Sprite quitSprite = controlAtlas.createSprite("quit");
		// Reacts on touch-up rather than touch-down, so the app exits only when the finger is
		// released.
		this.okButton = new TouchButtonNoFade(quitSprite, buttonSize, this.viewport, true)
		{
			public void handleTouchUp()
			{
				Gdx.app.exit();
			}
		};
		this.okButton.setVisible(false);
		float x = 512f - (this.okButton.getWidth() / 2f);
		// The button is centred and placed 10 units below the message, which is itself centred on
		// the 1024x576 world.
		float y = (this.notLicensedMessage.getY() - this.okButton.getHeight()) - 10f;
		this.okButton.setPosition(x, y);
		this.stage.addActor(this.okButton);
	}

	@Override
	public void render(float delta) 
	{
		Gdx.gl.glClearColor(Color.BLACK.r, Color.BLACK.g, Color.BLACK.b, Color.BLACK.a);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		
		this.stage.act();
		this.stage.draw();
	}

	@Override
	public void resize(int width, int height)
	{
		this.viewport.update(width, height);
		// Recentres the camera after each resize so the layout stays centred in the letterboxed
		// view.
		this.viewport.apply(true);
	}
	
	@Override
	public void dispose() 
	{
		this.controlAtlas.dispose();
		this.skin.dispose();
		this.stage.dispose();
	}

	@Override
	public void handleLicensed()
	{
		this.tossBossGame.initializeGame();
	}

	@Override
	public void handleNotLicensed()
	{
		this.tossBossGame.initializeGame();
	}

	@Override
	public void handleError() 
	{
		this.errorMessage.setVisible(true);
		this.okButton.setVisible(true);
	}

}
