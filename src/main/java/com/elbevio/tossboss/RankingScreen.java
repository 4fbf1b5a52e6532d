/*
 * An empty Screen that keeps every ScreenAdapter lifecycle method as a no-op.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.ScreenAdapter;

public class RankingScreen extends ScreenAdapter {
}
