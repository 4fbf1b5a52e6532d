/*
 * Touch button that, when pressed, reports a quit-tutorial event to DataCollector and asks its
 * GameScreen to leave the tutorial; AdClosedListener reads its screen field to reach the game.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.utils.viewport.Viewport;

class QuitTutorialButton extends TouchButtonNoFade {
    final GameScreen screen;

    QuitTutorialButton(GameScreen screen, Sprite sprite, float buttonSize, Viewport viewport, boolean anchorLowerLeft) {
        super(sprite, buttonSize, viewport, anchorLowerLeft);
        this.screen = screen;
    }

    @Override
    public void handleTouchDown() {
        DataCollector.getInstance().sendTelementry("btn","quit tutorial");
        screen.exitTutorial();
    }
}
