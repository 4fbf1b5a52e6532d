/*
 * JUnit tests that drive the custom-boss builder screen through a GameHarness, reaching it from
 * the picker's customFree slot. Helpers find actors on the stage and read the builder's private
 * fields through LevelPlay.field. face() turns each selection, offset and sprite size and colour
 * into text, so one assertEquals compares two builder states. The tests cover Cancel against Save,
 * the colour dialog's live preview with its Cancel and Done, texture reload after a lost context,
 * and reading back the whole saved canvas under a wrapped GL20.
 */
package com.elbevio.tossboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.Array;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The custom-boss builder, reached from the free picker's custom slot. */
public class BossBuilderTest {
	/**
	 * The first test clicks these tabs in turn; each tab shows its own style buttons and, on some,
	 * colour swatches.
	 */
	static final String[] TABS = { "Eyes", "Noses", "Lips", "Hair", "Brow", "Ears", "Heads" };

	/** Picker on customFree → Create... → the builder. */
	static GameHarness atBuilder() {
		GameHarness harness = BossPickerTest.atPicker();
		BossPickerTest.spinTo(harness, "customFree", true);
		harness.click(harness.textButton("Create..."));
		harness.untilScreen(BossBuilderScreen.class);
		return harness;
	}

	/** The visible image buttons cut from the named atlas page (builder.png styles or buildclr.png swatches). */
	static List<ImageButton> imageButtons(GameHarness harness, String page) {
		List<ImageButton> buttons = new ArrayList<>();
		for (Actor actor : harness.actors()) {
			// Matches on the texture file behind the button's up image; the cast means every
			// ImageButton on stage must use a SpriteDrawable up image.
			if (actor instanceof ImageButton
					&& BossPickerTest.textureFile(((SpriteDrawable) ((ImageButton) actor).getStyle().imageUp).getSprite()).endsWith("/" + page)) {
				buttons.add((ImageButton) actor);
			}
		}
		return buttons;
	}

	@SuppressWarnings("unchecked")
	static Color color(GameHarness harness, String feature) {
		// The named field is an Array of sprites; the first sprite's colour is the one compared.
		return ((Array<Sprite>) LevelPlay.field(harness.game.getScreen(), feature)).get(0).getColor();
	}

	/** What the builder holds for the face: selections, offsets, sizes, colours. */
	static Map<String, String> face(GameHarness harness) {
		Map<String, String> face = new LinkedHashMap<>();
		Object builder = harness.game.getScreen();
		// String.valueOf turns each value into text so maps compare by value; LinkedHashMap keeps
		// this order in failure messages.
		for (String name : new String[] { "idxSelectedEye", "idxSelectedBrow", "idxSelectedNose", "idxSelectedHair", "idxSelectedHead",
				"idxSelectedLips", "idxSelectedEar", "headWidth", "headEarOffset", "earAngle", "earSpaceOffset", "noseEarOffset",
				"eyeAngle", "eyeSpaceOffset", "eyeNoseOffset", "noseLipOffset", "lipChinOffset", "browSpaceOffset", "browAngle",
				"browEyeOffset", "hairVerticalOffset", "hairHorizontalOffset", "baseY" }) {
			face.put(name, String.valueOf(LevelPlay.field(builder, name)));
		}
		for (String name : new String[] { "eye1", "nose1", "mouth1", "hair", "brow1", "ear1", "head1" }) {
			Sprite sprite = (Sprite) LevelPlay.field(builder, name);
			// Sprites are reduced to size and colour so faces from two builder sessions compare by
			// value rather than by object identity.
			face.put(name, sprite.getWidth() + "x" + sprite.getHeight() + " " + sprite.getColor());
		}
		return face;
	}

	@Test
	public void builtHeadIsSavedShownAndReopenedForEditing() {
		GameHarness harness = atBuilder();
		harness.click(harness.textButton("Cancel"));
		harness.untilScreen(BossPickerScreen.class);
		// Cancel must leave neither a head image nor any stored face keys behind.
		assertFalse(Gdx.files.local("tossbossheads/customFree.png").exists());
		assertFalse(GameHarness.prefs().contains("/customBosses/customFree/headEarOffset"));

		harness.click(harness.textButton("Create..."));
		harness.untilScreen(BossBuilderScreen.class);
		Map<String, String> defaults = face(harness);
		for (String tab : TABS) {
			harness.click(harness.textButton(tab));
			// Picks the second style on every tab so the face moves away from its opening state.
			harness.click(imageButtons(harness, "builder.png").get(1));
			List<ImageButton> swatches = imageButtons(harness, "buildclr.png");
			// Swatches are clicked only on tabs that show some.
			if (!swatches.isEmpty()) {
				harness.click(swatches.get(1));
			}
			for (Actor actor : harness.actors()) {
				if (actor instanceof TextButton && ((TextButton) actor).getText().toString().equals("+")) {
					harness.click(actor);
				}
			}
		}
		// Color.toString gives RRGGBBAA hex, so these are the colours of the swatches picked on
		// those tabs.
		assertEquals("40a060ff", color(harness, "eyes").toString());
		assertEquals("f1c27dff", color(harness, "ears").toString());
		Map<String, String> built = face(harness);
		assertNotEquals(defaults, built);

		harness.click(harness.textButton("Save"));
		BossPickerScreen picker = harness.untilScreen(BossPickerScreen.class);
		assertTrue(Gdx.files.local("tossbossheads/customFree.png").exists());
		// The stored hair index 1 matches the second style picked on the Hair tab.
		assertEquals(1, GameHarness.prefs().getInteger("/customBosses/customFree/idxSelectedHair"));
		assertEquals("customFree", picker.selectedCarouselBoss.getBossHeadName());
		assertEquals("tossbossheads/customFree.png", BossPickerTest.textureFile(picker.selectedCarouselBoss.getHeadSprite()));
		assertNotNull(harness.button("next"));
		assertNotNull(harness.textButton("Clear"));

		harness.click(harness.textButton("Edit..."));
		harness.untilScreen(BossBuilderScreen.class);
		assertEquals(built, face(harness));
	}

	@Test
	public void colourPickerShowsLiveCancelRestoresDoneKeeps() {
		GameHarness harness = atBuilder();
		harness.click(harness.textButton("Lips"));
		// Copied so later changes to the sprite's colour don't move this reference value.
		Color opened = new Color(color(harness, "lips"));

		harness.click(harness.textButton("clr"));
		// Runs frames so the dialog is on stage and laid out before slider positions are read.
		harness.frames(30);
		DialogColorPicker picker = find(harness, DialogColorPicker.class);
		tapSlider(harness, picker, 0, 0.25f);
		// A tap at a quarter of the track gives red near 0.25; the 0.03 tolerance covers slider
		// stepping and pixel rounding.
		assertEquals(0.25f, color(harness, "lips").r, 0.03f);
		assertNotEquals(opened, color(harness, "lips"));
		harness.click(button(picker, "Cancel"));
		harness.frames(30);
		assertEquals(opened, color(harness, "lips"));
		assertNull(find(harness, DialogColorPicker.class));

		harness.click(harness.textButton("clr"));
		harness.frames(30);
		picker = find(harness, DialogColorPicker.class);
		tapSlider(harness, picker, 0, 0.25f);
		tapSlider(harness, picker, 1, 0.5f);
		harness.click(button(picker, "Done"));
		harness.frames(30);
		assertEquals(0.25f, color(harness, "lips").r, 0.03f);
		assertEquals(0.5f, color(harness, "lips").g, 0.03f);
		assertNull(find(harness, DialogColorPicker.class));
	}

	@Test
	public void builderWhiteTextureReloadsAfterTheGraphicsContextIsLost() {
		GameHarness.wipe();
		// Only this test's textures: an earlier start in this JVM may have left screens shown.
		Texture.clearAllTextures(Gdx.app);
		GameHarness harness = atBuilder();
		// Reloads every managed texture as after a lost context; the following frame must render
		// the builder without throwing.
		Texture.invalidateAllTextures(Gdx.app);
		harness.frame();
	}

	@Test
	public void saveDrawsTheWholeCanvasOfARaisedFace() {
		GameHarness harness = atBuilder();
		harness.click(harness.textButton("Heads"));
		List<TextButton> pluses = new ArrayList<>();
		for (Actor actor : harness.actors()) {
			if (actor instanceof TextButton && ((TextButton) actor).getText().toString().equals("+")) {
				pluses.add((TextButton) actor);
			}
		}
		for (int i = 0; i < 30; i++) {
			harness.click(pluses.get(1));
		}
		assertEquals(90f, (Float) LevelPlay.field(harness.game.getScreen(), "baseY"), 0);

		// The GL viewport (width, height) in force when the saved canvas (width, height) is read back.
		int[] viewport = new int[2];
		int[] atReadBack = new int[4];
		GL20 gl = Gdx.gl20;
		// A dynamic proxy over GL20 records the width and height of the last glViewport. At
		// glReadPixels it stores that viewport next to the read's own width and height. Every call
		// is still forwarded to the real GL.
		Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] { GL20.class }, (proxy, method, args) -> {
			if (method.getName().equals("glViewport")) {
				viewport[0] = (Integer) args[2];
				viewport[1] = (Integer) args[3];
			} else if (method.getName().equals("glReadPixels")) {
				atReadBack[0] = viewport[0];
				atReadBack[1] = viewport[1];
				atReadBack[2] = (Integer) args[2];
				atReadBack[3] = (Integer) args[3];
			}
			return method.invoke(gl, args);
		});
		try {
			harness.click(harness.textButton("Save"));
		} finally {
			// Restored in finally so later tests get the real GL even if Save throws.
			Gdx.gl = Gdx.gl20 = gl;
		}
		harness.untilScreen(BossPickerScreen.class);
		// Something must have been read, from a viewport at least as wide as the read and exactly
		// as tall, so the raised face's canvas is read whole.
		assertTrue(atReadBack[3] > 0);
		assertTrue(atReadBack[0] >= atReadBack[2]);
		assertEquals(atReadBack[3], atReadBack[1]);
	}

	static <T extends Actor> T find(GameHarness harness, Class<T> type) {
		for (Actor actor : harness.actors()) {
			if (type.isInstance(actor)) {
				return type.cast(actor);
			}
		}
		// Null when no actor of that type is on stage; the colour test uses this to check that the
		// dialog closed.
		return null;
	}

	static TextButton button(Group dialog, String text) {
		for (Actor actor : dialog.getChildren()) {
			if (actor instanceof TextButton && ((TextButton) actor).getText().toString().equals(text)) {
				return (TextButton) actor;
			}
			if (actor instanceof Group && button((Group) actor, text) != null) {
				return button((Group) actor, text);
			}
		}
		return null;
	}

	/** Taps the dialog's index-th slider at that fraction of its width. */
	static void tapSlider(GameHarness harness, Group dialog, int index, float fraction) {
		List<Slider> sliders = new ArrayList<>();
		for (Actor actor : harness.actors()) {
			// Index counts sliders in the order harness.actors() yields them, kept only if they
			// sit inside the dialog.
			if (actor instanceof Slider && actor.isDescendantOf(dialog)) {
				sliders.add((Slider) actor);
			}
		}
		Slider slider = sliders.get(index);
		// Takes a point at that fraction of the slider's width, centred vertically, and converts
		// it from slider-local to stage and then to screen coordinates for the touch.
		Vector2 point = slider.localToStageCoordinates(new Vector2(slider.getWidth() * fraction, slider.getHeight() / 2));
		slider.getStage().stageToScreenCoordinates(point);
		harness.touch((int) point.x, (int) point.y);
	}
}
