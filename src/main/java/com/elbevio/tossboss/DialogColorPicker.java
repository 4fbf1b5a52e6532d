/*
 * Lets the user set a colour's red, green and blue with three sliders above a swatch. The dialog
 * edits its own copy of the starting colour. Each slider change rewrites that copy, recolours the
 * swatch and calls onColorChange, which subclasses can override for a live preview. Done's result
 * object holds that edited copy; Cancel's holds a separate copy of the starting colour.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

/**
 * Picks a colour with red, green and blue sliders over a swatch. Every slider change goes to
 * onColorChange; Done hands result() the chosen colour, Cancel the colour it opened with.
 */
public class DialogColorPicker extends Dialog {
	public enum ResultCode {
		DONE, CANCEL
	}

	public static class ColorSelection {
		ResultCode resultCode;
		Color selectedColor;

		ColorSelection(ResultCode resultCode, Color selectedColor) {
			this.resultCode = resultCode;
			this.selectedColor = selectedColor;
		}
	}

	private final Color color;
	private final Image swatch;
	private final Slider[] sliders = new Slider[3];

	public DialogColorPicker(String windowStyleName, Color initialColor, Skin skin) {
		super("Color", skin, windowStyleName);
		color = new Color(initialColor);
		swatch = new Image(skin, "white");
		swatch.setColor(color);
		getContentTable().add(swatch).size(120, 120).colspan(2).row();
		float[] start = { color.r, color.g, color.b };
		String[] names = { "R", "G", "B" };
		for (int i = 0; i < sliders.length; i++) {
			sliders[i] = new Slider(0, 1, 0.01f, false, skin);
			// Set before the listener is attached, so the starting values fire no onColorChange.
			sliders[i].setValue(start[i]);
			sliders[i].addListener(new ChangeListener() {
				@Override
				public void changed(ChangeEvent event, Actor actor) {
					// Reads all three sliders whichever one fired; alpha is kept from the starting
					// colour.
					color.set(sliders[0].getValue(), sliders[1].getValue(), sliders[2].getValue(), color.a);
					swatch.setColor(color);
					onColorChange(color);
				}
			});
			getContentTable().add(names[i]).padRight(10);
			getContentTable().add(sliders[i]).width(300).row();
		}
		// This selection holds the same Color instance the sliders keep mutating, so it carries
		// the final slider values.
		button("Done", new ColorSelection(ResultCode.DONE, color));
		button("Cancel", new ColorSelection(ResultCode.CANCEL, new Color(initialColor)));
	}

	protected void onColorChange(Color newColor) {
	}
}
