/*
 * Queues the current level's map, a texture atlas, two textures and a set of sounds on the game's
 * AssetManager in show. Each frame then lets the manager load a little more and draws a white bar
 * whose width follows the load progress. When everything has loaded it switches to a GameScreen
 * and disposes its ShapeRenderer. The null check in draw covers the rest of that same frame. Ads
 * are hidden as soon as the screen is constructed, before show runs.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

public class LoadingScreen extends ScreenAdapter
{
	/**
	 * Size of the full bar in world units; it is centred on the 1024x576 world.
	 */
	private static final float PROGRESS_BAR_WIDTH = 100f;
	private static final float PROGRESS_BAR_HEIGHT = 25f;

	private ShapeRenderer shapeRenderer;
	private OrthographicCamera camera;
	private Viewport viewport;

	/**
	 * Load progress in the 0–1 range reported by AssetManager.getProgress.
	 */
	private float progress = 0f;
	private TossYourBossGame tossBossGame;

	public LoadingScreen(TossYourBossGame game)
	{
		this.tossBossGame = game;

		Hmu.adManager.hideAds();
	}

	@Override
	public void resize(int width, int height)
	{
		// The viewport is created in show, so this relies on show running before the first resize,
		// as libGDX's Game.setScreen does.
		this.viewport.update(width, height);
	}

	@Override
	public void show()
	{
		this.camera = new OrthographicCamera();
		this.camera.position.set(512f, 288f, 0f);
		this.camera.update();

		this.viewport = new FitViewport(1024f, 576f, camera);

		this.shapeRenderer = new ShapeRenderer();

		// Queue the game assets that need to be loaded into the asset manager
		// here.
		this.tossBossGame.getAssetManager().load(Gdx.files.internal(tossBossGame.getCurrentLevelMapName()).path(),
				TiledMap.class);
		this.tossBossGame.getAssetManager().load("atlas/body1.atlas", TextureAtlas.class);
		this.tossBossGame.getAssetManager().load("employee1.png", Texture.class);
		this.tossBossGame.getAssetManager().load("PowerUp1.png", Texture.class);
		this.tossBossGame.getAssetManager().load("sound/boink1.wav", Sound.class);
		this.tossBossGame.getAssetManager().load("sound/throw8.wav", Sound.class);
		this.tossBossGame.getAssetManager().load("sound/health.wav", Sound.class);
		this.tossBossGame.getAssetManager().load("sound/gem.wav", Sound.class);
		this.tossBossGame.getAssetManager().load("sound/gears.wav", Sound.class);
		this.tossBossGame.getAssetManager().load("sound/heartbeat.wav", Sound.class);
		this.tossBossGame.getAssetManager().load("sound/jump.wav", Sound.class);
		this.tossBossGame.getAssetManager().load("sound/oof.wav", Sound.class);
		this.tossBossGame.getAssetManager().load("sound/cheer.wav", Sound.class);
		this.tossBossGame.getAssetManager().load("sound/death.wav", Sound.class);
		this.tossBossGame.getAssetManager().load("sound/powerup.wav", Sound.class);
		this.tossBossGame.getAssetManager().load("sound/launch.wav", Sound.class);
		this.tossBossGame.getAssetManager().load("sound/jetpack.wav", Sound.class);
		this.tossBossGame.getAssetManager().load("sound/jetpack2.wav", Sound.class);
		this.tossBossGame.getAssetManager().load("sound/squish.wav", Sound.class);
		this.tossBossGame.getAssetManager().load("sound/squish2.wav", Sound.class);
		this.tossBossGame.getAssetManager().load("sound/bigboss1.wav", Sound.class);
		this.tossBossGame.getAssetManager().load("sound/bigbossdeath.wav", Sound.class);
		this.tossBossGame.getAssetManager().load("sound/windmillbreak.wav", Sound.class);
	}

	@Override
	public void render(float delta)
	{
		update();

		clearScreen();
		draw();
	}

	@Override
	public void dispose()
	{
		this.shapeRenderer.dispose();
		this.shapeRenderer = null;
	}

	private void update()
	{

		// Loads some, returns true once everything is loaded
		if (this.tossBossGame.getAssetManager().update())
		{
			// The new screen is set first, then the renderer is disposed and set to null. render
			// still calls draw after update in this frame, and the null check there then skips
			// drawing.
			this.tossBossGame.setScreen(new GameScreen(this.tossBossGame));
			dispose();
		}
		else
		{
			// Progress is only refreshed while loading continues; the last value stays once
			// loading is done.
			this.progress = this.tossBossGame.getAssetManager().getProgress();
		}

	}

	private void clearScreen()
	{
		Gdx.gl.glClearColor(Color.BLACK.r, Color.BLACK.g, Color.BLACK.b, Color.BLACK.a);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
	}

	private void draw()
	{

		if (this.shapeRenderer != null)
		{

			// Projection and view come straight from the camera, so the rectangle is given in
			// world coordinates.
			this.shapeRenderer.setProjectionMatrix(this.camera.projection);
			this.shapeRenderer.setTransformMatrix(this.camera.view);

			this.shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
			this.shapeRenderer.setColor(Color.WHITE);
			// For example, progress 0.4 gives a width of 40. The bar starts at x=462, y=275.5 and
			// grows rightward to a full 100.
			float width = this.progress * PROGRESS_BAR_WIDTH;
			this.shapeRenderer.rect((512f - (PROGRESS_BAR_WIDTH / 2f)),
					(288f - (PROGRESS_BAR_HEIGHT / 2f)), width, PROGRESS_BAR_HEIGHT);
			this.shapeRenderer.end();
		}
	}
}
