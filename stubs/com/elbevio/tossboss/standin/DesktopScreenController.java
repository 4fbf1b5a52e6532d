/*
 * Stand-in for the phone's screen control: a desktop window, always landscape, not mobile;
 * exitApp ends the app.
 */
package com.elbevio.tossboss.standin;

import com.badlogic.gdx.Gdx;
import com.elbevio.tossboss.ScreenController;

public class DesktopScreenController implements ScreenController {
	@Override
	public boolean switchToFullscreenThenLandscape() {
		return true;
	}

	@Override
	public void switchToLandscape() {
	}

	@Override
	public boolean isLandscape() {
		return true;
	}

	@Override
	public boolean isFullScreen() {
		return Gdx.graphics.isFullscreen();
	}

	@Override
	public void setFullscreenMode() {
		Gdx.graphics.setFullscreenMode(Gdx.graphics.getDisplayMode());
	}

	@Override
	public boolean isMobile() {
		return false;
	}

	@Override
	public void exitApp() {
		Gdx.app.exit();
	}
}
