package com.elbevio.tossboss;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

/**
 * Camera for the background layers. BackgroundLayer takes the returned matrix as the batch
 * projection and {@link #view} as the batch transform, so their product is the layer's
 * projection-view: a layer scrolls at the given fraction of the camera's movement (0 = fixed to
 * the screen, 1 = moves with the world).
 */
public class ParallaxCamera extends OrthographicCamera {
	private final Vector3 layerPosition = new Vector3();
	private final Vector3 target = new Vector3();

	public ParallaxCamera(float viewportWidth, float viewportHeight) {
		super(viewportWidth, viewportHeight);
	}

	public Matrix4 calculateParallaxMatrix(float parallaxX, float parallaxY) {
		update();
		layerPosition.set(position.x * parallaxX, position.y * parallaxY, position.z);
		view.setToLookAt(layerPosition, target.set(layerPosition).add(direction), up);
		combined.set(projection).mul(view);
		return projection;
	}
}
