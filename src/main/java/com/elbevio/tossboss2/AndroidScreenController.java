/*
 * Adapts the shared ScreenController interface to Android by requesting landscape orientation on
 * the libGDX Android activity and exiting through libGDX; the fullscreen and mobile checks return
 * fixed true values.
 */
package com.elbevio.tossboss2;

import android.content.pm.ActivityInfo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.elbevio.tossboss.ScreenController;

public class AndroidScreenController implements ScreenController {
    @Override
    public void switchToLandscape() {
        ((AndroidApplication)Gdx.app).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    public boolean isLandscape() {
        // Reads the requested orientation, so it reports what was asked for rather than how the
        // display currently sits.
        return ((AndroidApplication)Gdx.app).getRequestedOrientation() ==  ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    @Override
    public void exitApp() {
        Gdx.app.exit();
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Override
    public boolean isMobile() {
        return true;
    }

    @Override
    public void setFullscreenMode() {

    }

    @Override
    public boolean switchToFullscreenThenLandscape() {
        return true;
    }
}
