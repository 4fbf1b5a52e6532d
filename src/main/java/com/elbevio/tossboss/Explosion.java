package com.elbevio.tossboss;

import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * Plays one animation at a fixed point until it finishes.
 */
public class Explosion {
	private float animationTimer = 0;

	private Animation<Sprite> animation;
	private float originX;
	private float originY;

	public Explosion(Animation<Sprite> _animation, float originX, float originY) {
		animation = _animation;
		this.originX = originX;
		this.originY = originY;
		Sprite[] keyFrames = animation.getKeyFrames();
		for (Sprite keyFrame : keyFrames) {
			// This moves the sprites owned by the shared Animation, so another Explosion built
			// from it repositions them; draw places the frame at this explosion's point again.
			keyFrame.setOriginBasedPosition(originX,originY);
		}
	}


	public void update(float deltaTime) {
		animationTimer += deltaTime;
	}

	public void draw(SpriteBatch batch) {
		Sprite currentFrame = animation.getKeyFrame(animationTimer);
		currentFrame.setOriginBasedPosition(originX, originY);
		currentFrame.draw(batch);
	}

	public boolean isFinished() {
		return animation.isAnimationFinished(animationTimer);
	}
}
