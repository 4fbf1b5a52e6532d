/*
 * When a full-screen ad closes, switches the game reached through the given tutorial button's
 * screen to a new FreeMenuScreen.
 */
package com.elbevio.tossboss;

class AdClosedListener implements FullScreenAdListener {
    final QuitTutorialButton button;

    AdClosedListener(QuitTutorialButton button) {
        this.button = button;
    }

    @Override
    public void onAdClosed() {
        button.screen.tossBossGame.setScreen(new FreeMenuScreen(button.screen.tossBossGame));
    }
}
