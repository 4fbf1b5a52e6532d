package com.elbevio.tossboss;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.HeadlessFileHandle;
import com.badlogic.gdx.backends.headless.HeadlessNet;
import com.badlogic.gdx.backends.headless.HeadlessPreferences;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.TextureAtlasData;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.TextureAtlasData.Region;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FileTextureData;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.elbevio.tossboss.standin.DesktopLauncher;
import com.elbevio.tossboss.standin.GameServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Runs the game as the desktop launcher does, on the headless backend with a GL20 double whose
 * shaders and frame buffers answer "compiled"/"complete", against the game-server stand-in. The
 * test thread drives frames (fixed 1/60 s) and input; the screen is 1024x576.
 */
public class GameHarness {
	public static GameServer server;
	static TestApp app;
	public static final List<String> notices = new ArrayList<>();
	public static final List<String> openedUris = new ArrayList<>();
	public final TossYourBossGame game;

	/** A fresh install: preferences and local files are wiped first. */
	public GameHarness(TossYourBossState state) {
		this(state, true);
	}

	/** Starts on the preferences and local files as they are: a second start, or an install set up by {@link #wipe()}. */
	public GameHarness(TossYourBossState state, boolean fresh) {
		if (fresh) {
			wipe();
		}
		boot();
		DesktopLauncher.fillServices("http://127.0.0.1:" + server.boundPort() + "/");
		if (productManager != null) {
			Hmu.productManager = productManager;
		}
		Hmu.notifier = (message, length) -> notices.add(message);
		app.exited = false;
		// A new process has a new asset manager; an earlier start in this JVM may have left a level
		// loaded, and the game changes a loaded map's tiles while it plays it.
		TossYourBossGame.assetManager = new AssetManager(Hmu.resolver);
		game = new TossYourBossGame(state);
		game.create();
		frame();
	}

	/** Wipes preferences and local files, as on a fresh install. */
	public static void wipe() {
		boot();
		app.clearPreferences();
	}

	static synchronized void boot() {
		if (app != null) {
			return;
		}
		try {
			server = new GameServer(0);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
		config.updatesPerSecond = -1;
		app = new TestApp(config);
		Gdx.gl = Gdx.gl20 = testGL();
		Gdx.graphics = new TestGraphics();
		Gdx.input = new TestInput();
		Gdx.net = new HeadlessNet(config) {
			@Override
			public boolean openURI(String uri) {
				openedUris.add(uri);
				return true;
			}
		};
	}

	public static boolean exited() {
		return app.exited;
	}

	public void frame() {
		app.executeRunnables();
		game.render();
		((TestGraphics) Gdx.graphics).frameId++;
	}

	public void frames(int count) {
		for (int i = 0; i < count; i++) {
			frame();
		}
	}

	/** Runs frames, a millisecond apart so network answers can arrive, until the condition holds. */
	public void until(BooleanSupplier condition, int maxFrames) {
		for (int i = 0; i < maxFrames && !condition.getAsBoolean(); i++) {
			frame();
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("condition not met after " + maxFrames + " frames on " + game.getScreen());
		}
	}

	/** Runs until the screen of that type shows and its actors have slid into place. */
	public <T> T untilScreen(Class<T> type) {
		until(() -> type.isInstance(game.getScreen()), 2000);
		until(this::settled, 600);
		return type.cast(game.getScreen());
	}

	boolean settled() {
		for (Actor actor : actors()) {
			if (actor.hasActions()) {
				return false;
			}
		}
		if (game.getScreen() instanceof NavigationScreen) {
			for (FutureActorAction future : ((NavigationScreen) game.getScreen()).actionsToFire) {
				if (future.action.getTime() < future.action.getDuration()) {
					return false;
				}
			}
		}
		return true;
	}

	public static Preferences prefs() {
		return Gdx.app.getPreferences("com.elbevio.tossboss.state");
	}

	/** Every stage the current screen holds in a field. */
	public List<Stage> stages() {
		List<Stage> stages = new ArrayList<>();
		Object screen = game.getScreen();
		for (Class<?> type = screen.getClass(); type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (Stage.class.isAssignableFrom(field.getType())) {
					try {
						field.setAccessible(true);
						Stage stage = (Stage) field.get(screen);
						if (stage != null) {
							stages.add(stage);
						}
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		return stages;
	}

	public List<Actor> actors() {
		List<Actor> actors = new ArrayList<>();
		for (Stage stage : stages()) {
			collect(stage.getRoot(), actors);
		}
		return actors;
	}

	private static void collect(Actor actor, List<Actor> actors) {
		if (!actor.isVisible()) {
			return;
		}
		actors.add(actor);
		if (actor instanceof Group) {
			for (Actor child : ((Group) actor).getChildren()) {
				collect(child, actors);
			}
		}
	}

	/** The visible button made from the named controls-atlas region (any of its frames), or null. */
	public TouchButtonNoFade button(String region) {
		Array<Region> frames = new TextureAtlasData(Gdx.files.internal("atlas/controls.atlas"), Gdx.files.internal("atlas"), false).getRegions();
		for (Actor actor : actors()) {
			if (actor instanceof TouchButtonNoFade) {
				Drawable drawable = ((TouchButtonNoFade) actor).getDrawable();
				TextureRegion sprite = drawable instanceof SpriteDrawable ? ((SpriteDrawable) drawable).getSprite() : ((TextureRegionDrawable) drawable).getRegion();
				for (Region frame : frames) {
					if (frame.name.equals(region) && sprite.getTexture().getTextureData() instanceof FileTextureData
							&& ((FileTextureData) sprite.getTexture().getTextureData()).getFileHandle().path().equals("atlas/" + frame.page.textureFile.name())
							&& sprite.getRegionX() == frame.left && sprite.getRegionY() == frame.top
							&& sprite.getRegionWidth() == frame.width && sprite.getRegionHeight() == frame.height) {
						return (TouchButtonNoFade) actor;
					}
				}
			}
		}
		return null;
	}

	public TextButton textButton(String text) {
		for (Actor actor : actors()) {
			if (actor instanceof TextButton && ((TextButton) actor).getText().toString().equals(text)) {
				return (TextButton) actor;
			}
		}
		return null;
	}

	/** Every visible label's text, joined by new lines. */
	public String texts() {
		StringBuilder texts = new StringBuilder();
		for (Actor actor : actors()) {
			if (actor instanceof Label) {
				texts.append(((Label) actor).getText()).append('\n');
			}
		}
		return texts.toString();
	}

	/** Presses and releases the named button where it stands on screen, then runs a frame. */
	public void click(String region) {
		TouchButtonNoFade button = button(region);
		if (button == null) {
			throw new AssertionError("no button " + region + " on " + game.getScreen());
		}
		click(button);
	}

	public void click(Actor actor) {
		Vector2 point = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
		actor.getStage().stageToScreenCoordinates(point);
		touch((int) point.x, (int) point.y);
	}

	/** A tap at screen pixels (y down), through the input processor as the backend sends it. */
	public void touch(int x, int y) {
		InputProcessor processor = Gdx.input.getInputProcessor();
		processor.touchDown(x, y, 0, 0);
		processor.touchUp(x, y, 0, 0);
		frame();
	}

	public void key(int keycode) {
		Gdx.input.getInputProcessor().keyDown(keycode);
		Gdx.input.getInputProcessor().keyUp(keycode);
		frame();
	}

	/** Holds a key down, for the input processor and for polling (isKeyPressed), until {@link #keyUp}. */
	public void keyDown(int keycode) {
		((TestInput) Gdx.input).pressed.add(keycode);
		Gdx.input.getInputProcessor().keyDown(keycode);
	}

	public void keyUp(int keycode) {
		((TestInput) Gdx.input).pressed.remove(keycode);
		Gdx.input.getInputProcessor().keyUp(keycode);
	}

	public void type(String text) {
		for (char c : text.toCharArray()) {
			Gdx.input.getInputProcessor().keyTyped(c);
		}
		frame();
	}

	static class TestApp extends HeadlessApplication {
		final File prefsDir;
		final Map<String, Preferences> preferences = new HashMap<>();
		volatile boolean exited;

		TestApp(HeadlessApplicationConfiguration config) {
			super(new ApplicationAdapter() {
			}, config);
			try {
				prefsDir = Files.createTempDirectory("tossboss-prefs").toFile();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public Preferences getPreferences(String name) {
			return preferences.computeIfAbsent(name, n -> new HeadlessPreferences(new HeadlessFileHandle(new File(prefsDir, n), FileType.Absolute)));
		}

		void clearPreferences() {
			preferences.clear();
			for (File file : prefsDir.listFiles()) {
				file.delete();
			}
			Gdx.files.local("tossbossheads").deleteDirectory();
		}

		@Override
		public void exit() {
			exited = true;
		}
	}

	static class TestGraphics extends MockGraphics {
		long frameId;

		@Override
		public int getWidth() {
			return 1024;
		}

		@Override
		public int getHeight() {
			return 576;
		}

		@Override
		public int getBackBufferWidth() {
			return 1024;
		}

		@Override
		public int getBackBufferHeight() {
			return 576;
		}

		@Override
		public float getPpiX() {
			return 96;
		}

		@Override
		public float getPpiY() {
			return 96;
		}

		@Override
		public float getPpcX() {
			return 96 / 2.54f;
		}

		@Override
		public float getPpcY() {
			return 96 / 2.54f;
		}

		@Override
		public float getDensity() {
			return 1;
		}

		@Override
		public float getDeltaTime() {
			return 1 / 60f;
		}

		@Override
		public long getFrameId() {
			return frameId;
		}

		@Override
		public GL20 getGL20() {
			return Gdx.gl20;
		}
	}

	static class TestInput extends MockInput {
		InputProcessor processor;
		final Set<Integer> pressed = new HashSet<>();

		@Override
		public boolean isKeyPressed(int key) {
			return pressed.contains(key);
		}

		@Override
		public void setInputProcessor(InputProcessor processor) {
			this.processor = processor;
		}

		@Override
		public InputProcessor getInputProcessor() {
			return processor;
		}
	}

	/** GL20 that draws nothing: objects get ids, shaders compile, frame buffers are complete. */
	static GL20 testGL() {
		int[] ids = { 0 };
		return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] { GL20.class }, (proxy, method, args) -> {
			String name = method.getName();
			if (name.equals("glGetShaderiv") || name.equals("glGetProgramiv")) {
				int pname = (Integer) args[1];
				IntBuffer out = (IntBuffer) args[2];
				out.put(out.position(), pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS ? 1 : 0);
				return null;
			}
			if (name.equals("glGetIntegerv")) {
				IntBuffer out = (IntBuffer) args[1];
				out.put(out.position(), 4096);
				return null;
			}
			if (name.equals("glCheckFramebufferStatus")) {
				return GL20.GL_FRAMEBUFFER_COMPLETE;
			}
			if (name.startsWith("glCreate") || name.startsWith("glGen")) {
				return ++ids[0];
			}
			Class<?> type = method.getReturnType();
			if (type == int.class) {
				return 0;
			}
			if (type == boolean.class) {
				return false;
			}
			if (type == String.class) {
				return "";
			}
			return null;
		});
	}

	/** When set, replaces the launcher's ProductManager stand-in (e.g. a test's paid one). */
	public static ProductManager productManager;
}
