/*
 * Declares platform hooks for showing a EULA and opening a browser.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Screen;

public interface HtmlViewer {

    public void showEula(TossYourBossGame tossYourBossGame, Screen currentScreen);

    void openBrowser(String url);
}
