package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.lang.reflect.Field;

/** Drives a level through the game's own screens: starting it, holding keys and buttons, moving the employee. */
final class LevelPlay {
	private LevelPlay() {
	}

	/** An installed free user (EULA accepted, messages seen) on the free menu, at the given level of the free mission. */
	static GameHarness freeMenu(int currentLevel) {
		GameHarness.wipe();
		Preferences prefs = GameHarness.prefs();
		prefs.putBoolean("/acceptedLicense", true);
		prefs.putLong("/lastMessageDate", Long.MAX_VALUE);
		prefs.putInteger("/currentLevel", currentLevel);
		prefs.flush();
		GameHarness harness = new GameHarness(new TossYourBossBilling(), false);
		harness.untilScreen(FreeMenuScreen.class);
		return harness;
	}

	/** Free menu Start, boss picker Next, employee picker Play; returns once the employee holds a boss. */
	static GameScreen startLevel(GameHarness harness) {
		harness.click(harness.button("start") != null ? "start" : "play");
		harness.untilScreen(BossPickerScreen.class);
		harness.click("next");
		harness.untilScreen(EmployeePickerScreen.class);
		harness.click("play");
		GameScreen screen = harness.untilScreen(GameScreen.class);
		harness.until(() -> employee(screen).getBoss() != null, 120);
		return screen;
	}

	static Employee employee(GameScreen screen) {
		return (Employee) field(screen, "employee");
	}

	static Object field(Object owner, String name) {
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new IllegalArgumentException(name);
	}

	static float finishX(GameScreen screen) {
		return ((RectangleMapObject) field(screen, "finishCheckpoint")).getRectangle().x;
	}

	/** Puts the employee at rest at map pixels (x, y), between frames as the game's own runnables do. */
	static void teleport(GameHarness harness, GameScreen screen, float x, float y) {
		Gdx.app.postRunnable(() -> {
			employee(screen).setPosition(x, y);
			employee(screen).getBody().setLinearVelocity(0, 0);
		});
		harness.frame();
	}

	/** Holds the key for the given frames. */
	static void hold(GameHarness harness, int keycode, int frames) {
		harness.keyDown(keycode);
		harness.frames(frames);
		harness.keyUp(keycode);
	}

	/** Holds the key until the employee is right of x. */
	static void holdRightUntil(GameHarness harness, Employee employee, int keycode, float x) {
		harness.keyDown(keycode);
		harness.until(() -> employee.getX() > x, 3000);
		harness.keyUp(keycode);
	}

	/** Presses the actor where it stands on screen and keeps it pressed for the given frames. */
	static void press(GameHarness harness, Actor actor, int frames) {
		Vector2 point = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
		actor.getStage().stageToScreenCoordinates(point);
		InputProcessor processor = Gdx.input.getInputProcessor();
		processor.touchDown((int) point.x, (int) point.y, 0, 0);
		harness.frames(frames);
		processor.touchUp((int) point.x, (int) point.y, 0, 0);
		harness.frame();
	}

	/** A slingshot toss: touch the employee, drag back and down by (dx, dy) map pixels, let go. */
	static void dragToss(GameHarness harness, GameScreen screen, float dx, float dy) {
		Employee employee = employee(screen);
		Viewport viewport = (Viewport) field(screen, "viewport");
		Vector2 from = viewport.project(new Vector2(employee.getX(), employee.getY()));
		Vector2 to = viewport.project(new Vector2(employee.getX() - dx, employee.getY() - dy));
		InputProcessor processor = Gdx.input.getInputProcessor();
		processor.touchDown((int) from.x, (int) from.y, 0, 0);
		harness.frame();
		for (int i = 1; i <= 10; i++) {
			processor.touchDragged((int) (from.x + (to.x - from.x) * i / 10), (int) (from.y + (to.y - from.y) * i / 10), 0);
			harness.frame();
		}
		processor.touchUp((int) to.x, (int) to.y, 0, 0);
		harness.frame();
	}
}
