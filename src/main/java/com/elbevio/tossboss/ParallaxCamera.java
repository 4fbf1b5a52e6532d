package com.elbevio.tossboss;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

/**
 * Camera for the background layers. calculateParallaxMatrix gives the projection-view matrix of a
 * layer that scrolls at the given fraction of the camera's movement (0 = fixed to the screen, 1 =
 * moves with the world).
 */
public class ParallaxCamera extends OrthographicCamera {
	private final Matrix4 parallaxView = new Matrix4();
	private final Matrix4 parallaxCombined = new Matrix4();
	private final Vector3 layerPosition = new Vector3();
	private final Vector3 target = new Vector3();

	public ParallaxCamera(float viewportWidth, float viewportHeight) {
		super(viewportWidth, viewportHeight);
	}

	public Matrix4 calculateParallaxMatrix(float parallaxX, float parallaxY) {
		update();
		layerPosition.set(position.x * parallaxX, position.y * parallaxY, position.z);
		parallaxView.setToLookAt(layerPosition, target.set(layerPosition).add(direction), up);
		return parallaxCombined.set(projection).mul(parallaxView);
	}
}
