/*
 * A TouchButtonNoFade that also stores a key name, given at construction and returned by
 * getTargetKey, alongside the sprite-based button behaviour.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.graphics.g2d.Sprite;

public class KeyboardTouchButton extends TouchButtonNoFade {
	String targetKey;
	
	public KeyboardTouchButton(Sprite sprite, float scale, String targetKey) {
		super(sprite, scale);
		this.targetKey = targetKey;
	}

	public KeyboardTouchButton(Sprite sprite, float x, float y,
			String targetKey) {
		super(sprite, x, y);
		this.targetKey = targetKey;
	}

	public String getTargetKey() {
		return targetKey;
	}
	
}
