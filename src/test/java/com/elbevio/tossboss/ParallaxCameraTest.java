/*
 * Projects layer points through ParallaxCamera's per-layer matrix to check that a 400-unit pan
 * shifts a 0.5 layer by 200 units and a 0 layer not at all.
 */
package com.elbevio.tossboss;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.GdxNativesLoader;

import org.junit.Test;

public class ParallaxCameraTest {
	/** Where a layer point lands on screen (-1..1) through the layer's matrix. */
	private static float screenX(ParallaxCamera camera, float parallax, float layerX) {
		return new Vector3(layerX, 0, 0).prj(camera.calculateParallaxMatrix(parallax, 0)).x;
	}

	@Test
	public void layersScrollByTheirFractionOfTheCamera() {
		GdxNativesLoader.load();
		ParallaxCamera camera = new ParallaxCamera(1024, 576);
		camera.position.set(512, 288, 0);
		float halfAtStart = screenX(camera, 0.5f, 512);
		float fixedAtStart = screenX(camera, 0, 512);
		camera.position.x += 400;
		assertEquals(halfAtStart, screenX(camera, 0.5f, 512 + 200), 1e-4f);
		assertEquals(fixedAtStart, screenX(camera, 0, 512), 1e-4f);
		// Factor 1 tracks the camera fully, so its new centre, 512 + 400 = 912, projects to screen
		// middle 0.
		assertEquals(0, screenX(camera, 1, 912), 1e-4f);
	}
}
