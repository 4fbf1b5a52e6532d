package com.elbevio.tossboss;

// interface back to the main class for screen mode and app control
public interface ScreenController {
	public boolean switchToFullscreenThenLandscape();
	public void switchToLandscape();
	public boolean isLandscape();
	public boolean isFullScreen();
	public void setFullscreenMode();
	public boolean isMobile();
	public void exitApp();
}
