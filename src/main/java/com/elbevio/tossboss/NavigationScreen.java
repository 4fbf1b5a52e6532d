/*
 * Base class for menu screens built on a scene2d Stage. Subclasses register entrance animations as
 * FutureActorAction entries: each either slides an actor in from beyond one screen edge to its
 * laid-out position or fades its alpha. They start these together and advance them each frame with
 * the delta in milliseconds. navigateAway runs every entry in reverse, and updateNavigationAway
 * runs the stored NavigationCommand once all report complete. Coordinates assume a 1024 by 576
 * stage, the backdrop's size, with 512 as the horizontal centre. A static helper builds the
 * two-choice violence rating check boxes.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.AlphaAction;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Scaling;

public class NavigationScreen extends ScreenAdapter {

    /**
     * Entries stay in this list after finishing, because the same entries are replayed in reverse
     * when navigating away.
     */
    protected Array<FutureActorAction> actionsToFire = new Array<>();
    /**
     * Stored by navigateAway and run by updateNavigationAway once every action is complete.
     */
    protected NavigationCommand navigationCommand;
    /**
     * Becomes true once navigateAway has started the reverse animations.
     */
    protected boolean navigatingAway = false;
    /**
     * This class never creates the stage, so a subclass must assign it before setBackgroundImage
     * or createViolenceControls is used.
     */
    protected Stage stage;

    public interface NavigationCommand {
        void execute();
    }

    enum StartLocation {
        RIGHT, LEFT, UP, DOWN
    }

    /**
     * Uses a default duration of 0.7 seconds.
     */
    protected void addActorAction(Actor actor, long startTime, StartLocation startLocation) {
        addActorAction(actor, startTime, startLocation, 0.7f);
    }

    /**
     * The actor's current position becomes the target, so the actor must already be laid out
     * before this call. Example: an actor at x 300 with RIGHT is moved to x 1024 and slides
     * smoothly back to 300. LEFT and DOWN place it 10 units past the edge by its own size, and UP
     * places it at y 586. The action is not started here.
     */
    protected FutureActorAction addActorAction(Actor actor, long startTime, StartLocation startLocation, float duration) {
        float ax = actor.getX();
        float ay = actor.getY();

        switch (startLocation) {
            case RIGHT:
                actor.setX(1024f);
                break;
            case LEFT:
                actor.setX(-actor.getWidth() - 10);
                break;
            case UP:
                actor.setY(586f);
                break;
            case DOWN:
                actor.setY(-actor.getHeight() - 10);
                break;
        }

        MoveToAction moveToAction = new MoveToAction();
        moveToAction.setDuration(duration);
        moveToAction.setPosition(ax, ay);
        moveToAction.setInterpolation(Interpolation.smooth);

        FutureActorAction futureActorAction = new FutureActorAction(actor, moveToAction, startTime, startLocation);
        actionsToFire.add(futureActorAction);

        return futureActorAction;
    }

    /**
     * Starts the action at once and then calls update with actorAnimationStartTime + 200, the same
     * millisecond argument that updateFutureActions passes per frame.
     */
    protected void addActorActionAndStart(Actor actor, long actorAnimationStartTime, StartLocation startLocation, float duration) {
        FutureActorAction futureActorAction = addActorAction(actor, actorAnimationStartTime, startLocation, duration);
        futureActorAction.start();
        futureActorAction.update(actorAnimationStartTime + 200);
    }

    /**
     * Unlike the move variant, the created entry is not returned.
     */
    protected void addActorAlphaAction(Actor actor, long startTime, float alpha, float duration) {
        AlphaAction alphaAction = new AlphaAction();
        alphaAction.setDuration(duration);
        alphaAction.setAlpha(alpha);

        FutureActorAction futureActorAction = new FutureActorAction(actor, alphaAction, startTime, 0.05f);
        actionsToFire.add(futureActorAction);
    }

    protected void startFutureActions() {
        for (FutureActorAction futureActorAction : actionsToFire) {
            futureActorAction.start();
        }
    }

    private void startReverseFutureActions(boolean resetAlpha) {
        for (FutureActorAction futureActorAction : actionsToFire) {
            futureActorAction.startReverse(resetAlpha);
        }
    }

    /**
     * Seconds are truncated to whole milliseconds, e.g. 0.0167 s becomes 16.
     */
    protected void updateFutureActions(float delta) {
        for (FutureActorAction futureActorAction : actionsToFire) {
            futureActorAction.update((long) (delta * 1000));
        }
    }

    /**
     * Returns true for an empty list, so a screen without actions navigates on the first poll.
     */
    private boolean areActionsComplete() {
        for (FutureActorAction action : actionsToFire) {
            if (!action.isComplete()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Must only be polled after navigateAway, since navigationCommand is null before then. It runs
     * the command on every call once the actions are complete, so the caller should stop polling
     * after it returns true.
     */
    protected boolean updateNavigationAway(float delta) {
        if (areActionsComplete()) {
            navigationCommand.execute();
            return true;
        }
        return false;
    }

    protected void navigateAway(NavigationCommand navigationCommand) {
        navigateAway(navigationCommand, false);
    }

    /**
     * resetAlpha is passed unchanged to each entry's startReverse.
     */
    protected void navigateAway(NavigationCommand navigationCommand, boolean resetAlpha) {
        this.navigationCommand = navigationCommand;
        navigatingAway = true;
        startReverseFutureActions(resetAlpha);
    }

    /**
     * The stage draws actors in the order they are added, so the backdrop must be added before
     * other actors to stay behind them.
     */
    protected void setBackgroundImage(Texture backdrop) {
        Image backdropImage = new Image(backdrop);
        backdropImage.setName("backdrop");
        backdropImage.setSize(1024f, 576f);
        stage.addActor(backdropImage);
    }

    /**
     * The two check boxes share a ButtonGroup, so checking one unchecks the other. A click sets
     * the game's violence level and sends a telemetry event. All three actors are added to the
     * stage and also returned so the caller can animate them.
     */
    public static Array<Actor> createViolenceControls(Stage stage, float y, final TossYourBossGame tossBossGame, Skin skin, float textHeight) {
        final Array<Actor> actors = new Array<>();

        final ButtonGroup buttonGroup = new ButtonGroup();

        final CheckBox mild = new CheckBox("Below Average", skin, "small");
        mild.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                tossBossGame.setMildViolence();
                DataCollector.getInstance().sendTelementry("btn", "mild violence");
            }
        });
        buttonGroup.add(mild);
        mild.getImage().setScaling(Scaling.fill);
        // The tick image is scaled to 80% of the check box height and kept at the bottom of its
        // cell.
        mild.getImageCell().size(mild.getHeight()*0.8f).align(Align.bottom);
        mild.getLabelCell().padLeft(10);
        mild.layout();

        final CheckBox bloody = new CheckBox("Underachiever", skin, "small");
        bloody.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                tossBossGame.setBloodyViolence();
                DataCollector.getInstance().sendTelementry("btn", "bloody violence");
            }
        });
        buttonGroup.add(bloody);
        bloody.getImage().setScaling(Scaling.fill);
        bloody.getImageCell().size(bloody.getHeight()*0.8f).align(Align.bottom);
        bloody.getLabelCell().padLeft(10);
        bloody.layout();

        final Label violenceLabel = new Label("Boss rating:", skin);
        stage.addActor(violenceLabel);

        stage.addActor(mild);
        stage.addActor(bloody);

        // Center both check boxes horizontally on the screen
        float xOffset = bloody.getImageCell().getPrefWidth();
        // Example: mild 200 wide, bloody 220 wide and xOffset 30 give a total of 460, so mild
        // starts at 282 and bloody at 282 + 240 = 522. The label sits above mild by mild's height
        // plus textHeight.
        float x = 512f - ((mild.getWidth() + 10 + bloody.getWidth() + xOffset)/2);
        violenceLabel.setPosition(x, y + mild.getHeight() + textHeight);
        mild.setPosition(x, y);
        bloody.setPosition(x + (mild.getWidth() + 10 + xOffset), y);

        // With only two boxes, both BLOODY and SLAUGHTER show as the second box checked.
        switch (tossBossGame.getViolenceLevel()) {
            case MILD:
                mild.setChecked(true);
                break;
            case BLOODY:
                bloody.setChecked(true);
                break;
            case SLAUGHTER:
                bloody.setChecked(true);
                break;
        }

        actors.add(violenceLabel);
        actors.add(mild);
        actors.add(bloody);

        return actors;
    }
}
