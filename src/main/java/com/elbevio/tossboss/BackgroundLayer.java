/*
 * Draws one background texture region tiled horizontally repeatCount times. Each copy sits one
 * region width to the right of the last, starting at xOffset. The projection comes from the
 * parallax camera using the layer's parallex factor, and each call opens and closes its own batch.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class BackgroundLayer {
  TextureRegion region;
  float xOffset;
  float yOffset;
  float parallex;
  int repeatCount;

  public BackgroundLayer(TextureRegion region, float parallex, float xOffset, float yOffset, int repeatCount) {
    this.region = region;
    this.parallex = parallex;
    this.xOffset = xOffset;
    this.yOffset = yOffset;
    this.repeatCount = repeatCount;
  }

  public void draw(SpriteBatch batch, ParallaxCamera parallaxCamera) {
    batch.setProjectionMatrix(parallaxCamera.calculateParallaxMatrix(parallex, 0));
    batch.setTransformMatrix(parallaxCamera.view);
    batch.begin();

    for (int i = 0; i < repeatCount; i++) {
      // For a 512-pixel-wide region with xOffset 0, copies land at x = 0, 512, 1024 and so on.
      batch.draw(region, xOffset + region.getRegionWidth() * i, yOffset);
    }

    batch.end();
  }
}
