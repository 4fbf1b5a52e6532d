/*
 * An empty screen that keeps ScreenAdapter's no-op callbacks.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.ScreenAdapter;

public class HelpScreen extends ScreenAdapter {
}
