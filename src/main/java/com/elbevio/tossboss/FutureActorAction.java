/*
 * Holds a scene2d TemporalAction that is handed to an actor only after a DeltaTimer delay, and can
 * later replay it towards an off-screen edge or a starting alpha. Callers call start to arm the
 * timer, feed elapsed time through update each frame, and may later call startReverse; isComplete
 * reads progress from the action's own clock.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.AlphaAction;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction;

public class FutureActorAction {
    Actor actor;
    TemporalAction action;
    DeltaTimer timer;
    private float startAlpha;
    private NavigationScreen.StartLocation startLocation;

    public FutureActorAction(Actor actor, TemporalAction action, long millis, NavigationScreen.StartLocation startLocation) {
        this.actor = actor;
        this.action = action;
        this.timer = new DeltaTimer(millis);
        this.startLocation = startLocation;
    }
    public FutureActorAction(Actor actor, TemporalAction action, long millis, float alpha) {
        this.actor = actor;
        this.action = action;
        this.timer = new DeltaTimer(millis);
        this.startAlpha = alpha;
    }

    public void start(){
        this.timer.start();
    }

    public void update(long dt ) {
        // An unstarted timer is never ticked, so the action is not attached before start is
        // called.
        if ( !this.timer.isRunning() ) return;
        // The action is added to the actor on each update where tick reports true.
        if ( this.timer.tick(dt) ){
            actor.addAction(action);
        }
    }

    /**
     * Points a MoveToAction just past the edge named by startLocation in the 1024x576 world (LEFT
     * gives x = -width - 10, fully off the left side), and can return an AlphaAction to the alpha
     * given at construction. restart clears the action's time, so it runs again from wherever the
     * actor now is.
     */
    public void startReverse(boolean resetAlphaOnReverse) {
        if ( action instanceof MoveToAction ){
            MoveToAction move = ((MoveToAction)action);
            switch (startLocation) {
                case RIGHT: move.setX(1024f); break;
                case LEFT: move.setX(-actor.getWidth() - 10); break;
                case UP: move.setY(576 + 10); break;
                case DOWN: move.setY(-actor.getHeight() - 10); break;
            }
        }
        if ( resetAlphaOnReverse && action instanceof AlphaAction ){
            AlphaAction alpha = ((AlphaAction)action);
            alpha.setAlpha(startAlpha);
        }
        action.restart();
        actor.addAction(action);
    }

    /**
     * Complete once the time reaches the duration; the action then stops and its time stops growing.
     */
    public boolean isComplete() {
        return action.getTime()>=action.getDuration();
    }

    public void dumpAction() {
    }
}
