/*
 * Runs a scripted, step-by-step tutorial on top of the live game world, and draws a dimming
 * overlay that leaves only the parts a step is teaching visible. The constructor queues eight
 * Lesson objects and selects the first. skipToNextLesson advances the index, clears listeners,
 * disables controls and removes the previous step's invisible walls. Each frame update() shows the
 * selected lesson's instructions, then after a 2000 ms delay calls its activateControls, and it
 * toggles the blink flag. The Next button forwards to the current lesson's onNext. The lessons
 * share this class's highlight flags, timers, touch-sprite vectors and single wall body.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.ChainShape;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.ScalingViewport;

import java.util.Map;

public class Tutorial {

    /**
     * Delay between a lesson showing its instructions and update() calling its activateControls,
     * so input is off while the player reads. Lesson 5 also uses it as the length of its scripted
     * drag.
     */
    private final DeltaTimer inhibitControlsTimer = new DeltaTimer(2000L);
    /**
     * Started and set to full completion in skipToNextLesson; update() reacts to its trigger by
     * showing the new lesson's instructions.
     */
    private final DeltaTimer lessonSwitchTimer = new DeltaTimer(15000L);
    /**
     * Each time it triggers, update() flips blinkWidgetOn and restarts it, so the highlighted
     * widget blinks on a 600 ms period.
     */
    private final DeltaTimer blinkTimer = new DeltaTimer(600L);

    /**
     * Held and disposed with this object; nothing else in this class draws with it.
     */
    ShapeRenderer shapeRenderer = new ShapeRenderer();
    /**
     * Widget drawn at full alpha above the dim overlay while blinkWidgetOn is true; null means no
     * single widget blinks.
     */
    Widget highlightedWidget;
    boolean blinkWidgetOn = true;
    /**
     * Chooses the drawing mode in drawHighlight. When true, the screen is dimmed and only the
     * selected parts are drawn above the overlay. When false, only the stage and the touch sprite
     * are drawn.
     */
    boolean highlightMessage = false;
    boolean highlightBoss = false;
    boolean highlightEmployee = false;
    private Rectangle boundsRect = new Rectangle();

    /**
     * Set to -1 at the end of the constructor so the first skipToNextLesson call lands on index 0.
     */
    private int currentLessonIndex = 0;
    private Array<Lesson> lessons = new Array<Lesson>();
    boolean showTouchSprite;
    /**
     * When true, drawHighlight draws all four movement and toss buttons above the overlay, not
     * just highlightedWidget.
     */
    private boolean highlightAllComponents = false;
    private boolean draggingToLaunch = false;
    Interpolation interp = Interpolation.linear;
    /**
     * Screen point where lesson 5's touch-sprite animation starts before it slides onto the boss.
     */
    Vector2 startTouch = new Vector2(512.0f, 288.0f);
    /**
     * bossTouch is the boss's drag point in lesson 5, and dragTouch is that point offset by (-85,
     * -70). The scripted drag pulls the boss back from bossTouch to dragTouch.
     */
    Vector2 bossTouch = new Vector2();
    Vector2 dragTouch = new Vector2();
    /**
     * Centre of the touch sprite. Lesson 5 writes it each frame and drawHighlight centres the
     * sprite on it.
     */
    Vector2 touchSpritePosition = new Vector2();
    /**
     * The atlas is owned here and disposed in dispose(); its "simple1" region serves as the
     * on-screen finger marker.
     */
    private TextureAtlas touchAtlas = new TextureAtlas(Gdx.files.internal("atlas/projectiles.atlas"));
    private Sprite touchSprite = touchAtlas.createSprite("simple1");
    private World world;
    private Employee employee;
    private TouchButtonNoFade leftButton;
    private TouchButtonNoFade rightButton;
    private TouchButtonNoFade jumpButton;
    private TouchButtonNoFade tossButton;
    /**
     * The one static loop body that keeps the employee inside the current lesson's area.
     * createWalls and skipToNextLesson destroy it before anything replaces it, so at most one
     * exists.
     */
    private Body wallBody;
    private Stage stage;
    private Label messageLabel;
    private float messageWidthPixels;
    private float messageHeightPixels;
    private TouchButtonNoFade nextButton;
    private Lesson currentLesson;
    private GameScreen gameScreen;
    private TextureAtlas controlAtlas;
    /**
     * Lesson areas looked up by integer key; the lessons read keys 1 and 2, and a missing key
     * would make getRectangle throw.
     */
    private Map<Integer, RectangleMapObject> lessonRanges;
    /**
     * Progress markers read by key: lessons 3 and 4 compare the employee's x with key 1's
     * rectangle x, and lesson 7 compares it with key 3's.
     */
    private Map<Integer, RectangleMapObject> lessonTests;
    /**
     * Camera whose view the dim overlay covers and whose matrices draw the highlighted widgets.
     * The employee, boss and touch sprite are drawn with gameScreen's camera instead.
     */
    Camera camera;
    /**
     * One pixel of black at 0.66 alpha, stretched over the whole camera view to dim everything not
     * drawn on top of it.
     */
    private Texture singlePixelTexture;

    /**
     * The order of the steps matters. resize() needs the label to exist, and showNextButton needs
     * the label already sized. Lessons must be queued before skipToNextLesson selects the first
     * one.
     */
    public Tutorial(GameScreen gameScreen, World world, Skin skin, Employee employee,
                    TouchButtonNoFade leftButton, TouchButtonNoFade rightButton, TouchButtonNoFade jumpButton, TouchButtonNoFade tossButton,
                    ScalingViewport viewport, Camera camera, Map<Integer, RectangleMapObject> lessonRanges,
                    Map<Integer, RectangleMapObject> lessonTests) {
        this.gameScreen = gameScreen;
        this.world = world;
        this.employee = employee;
        this.leftButton = leftButton;
        this.rightButton = rightButton;
        this.jumpButton = jumpButton;
        this.tossButton = tossButton;
        this.camera = camera;
        stage = new Stage(viewport);
        this.lessonRanges = lessonRanges;
        this.lessonTests = lessonTests;
        messageLabel = new Label("This is a short tutorial for playing Toss Your Boss. Press the Next button to continue...",
                skin, "smallYellowBack");
        messageLabel.setWrap(true);
        messageLabel.setAlignment(Align.topLeft);
        stage.addActor(messageLabel);
        // Sets width first so the label's preferred height reflects wrapping at that width, then
        // places it.
        resize();

        final float buttonSize = TossYourBossGame.buttonSize;

        controlAtlas = new TextureAtlas(Gdx.files.internal("atlas/controls.atlas"));

        nextButton = new TouchButtonNoFade(controlAtlas.createSprite("next"),
                buttonSize, viewport, true);
        // touchDown acts on press. With no current lesson, meaning the list is exhausted or
        // cleared, the button ends the tutorial instead.
        nextButton.setListener(new TouchButtonNoFade.TouchButtonListener() {
            @Override
            public void touchDown(TouchButtonNoFade button) {
                if (currentLesson != null) {
                    currentLesson.onNext();
                } else {
                    Tutorial.this.gameScreen.exitTutorial();
                }
            }

            @Override
            public void touchUp(TouchButtonNoFade button) {

            }
        });
        stage.addActor(nextButton);
        // Places the button under the sized label; later instruction changes reposition it through
        // showNextButton calls.
        showNextButton();

        // Index in this array is the lesson number sent with telemetry and compared in
        // skipToNextLesson, so insertion order is the playing order.
        lessons.add(new TutorialLesson0());
        lessons.add(new TutorialLesson1());
        lessons.add(new TutorialLesson2());
        lessons.add(new TutorialLesson3());
        lessons.add(new TutorialLesson4());
        lessons.add(new TutorialLesson5());
        lessons.add(new TutorialLesson6());
        lessons.add(new TutorialLesson7());

        // Builds the overlay texture from a single RGBA pixel. The filter is Nearest, so
        // stretching it does not blend with anything.
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(0, 0, 0, 0.66f);
        pixmap.fill();
        PixmapTextureData textureData = new PixmapTextureData(pixmap, Pixmap.Format.RGBA8888, false, false, true);
        singlePixelTexture = new Texture(textureData);
        singlePixelTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        // The managed texture reloads from the pixmap after a lost context, so dispose() releases it.

        currentLessonIndex = -1;
        // Moves the index from -1 to 0 and starts the switch timer; lesson 0's instructions then
        // appear on the first update() call.
        skipToNextLesson();
    }

    public Stage getStage() {
        return stage;
    }

    /**
     * Clearing every callback keeps a previous lesson's handlers, such as counting tosses, from
     * firing during a later one.
     */
    void resetAllButtonListeners() {
        leftButton.setListener(null);
        rightButton.setListener(null);
        jumpButton.setListener(null);
        tossButton.setListener(null);
        employee.setListener(null);
        gameScreen.setListener(null);
    }

    /**
     * The y value is the label's top minus its wrapped text height, then 10 more units and the
     * button height. Example: a label top of 501 with a preferred height of 100 puts the button's
     * top edge at 391.
     */
    void showNextButton() {
        // position nextButton just below message text box
        nextButton.setPosition(512.0f - (nextButton.getWidth() / 2),
                (messageLabel.getY() + messageLabel.getHeight()) - messageLabel.getPrefHeight()
                        - 10.0f - nextButton.getHeight());
        nextButton.setVisible(true);
    }

    void hideNextButton() {
        nextButton.setVisible(false);
    }

    /**
     * Order matters. Listeners and controls are cleared before the next lesson is chosen, so
     * nothing from the old lesson stays active. The old walls are destroyed because a lesson may
     * not create new ones.
     */
    void skipToNextLesson() {
        // Restores the standard 2000 ms control delay in case a lesson changed it.
        inhibitControlsTimer.setTriggerDeltaTime(2000L);
        currentLessonIndex++;
        resetAllButtonListeners();
        disableAllControls();
        if (wallBody != null) {
            world.destroyBody(wallBody);
            wallBody = null;
        }
        if (currentLessonIndex < lessons.size) {
            currentLesson = lessons.get(currentLessonIndex);
            // Starting the timer and setting it to full completion lets update() take the
            // instructions branch for this lesson without waiting out the 15000 ms period.
            lessonSwitchTimer.start();
            lessonSwitchTimer.setPercentComplete(1.0f);
        } else {
            currentLesson = null;
            gameScreen.exitTutorial();
        }
    }

    /**
     * Detaches the game-screen listener before dropping the reference, then nulls every borrowed
     * object and empties the lessons. The methods that dereference these fields cannot run after
     * this. Textures, atlases and the stage are released separately by dispose().
     */
    public void cleanUp() {
        gameScreen.setListener(null);
        gameScreen = null;
        world = null;
        employee = null;
        leftButton = null;
        rightButton = null;
        jumpButton = null;
        tossButton = null;
        wallBody = null;
        camera = null;

        currentLesson = null;
        lessons.clear();
    }

    /**
     * Releases the two atlases, the stage (which owns the label and Next button), the shape
     * renderer and the overlay texture.
     */
    public void dispose() {
        touchAtlas.dispose();
        controlAtlas.dispose();
        stage.dispose();
        shapeRenderer.dispose();
        singlePixelTexture.dispose();
        singlePixelTexture.getTextureData().consumePixmap().dispose();
    }

    /**
     * Fixed layout in stage units. The label is centred on x 512 with width 853.3333, so it spans
     * about 85.3 to 938.7. Its top edge stays at y 501 whatever the text height.
     */
    public void resize() {
        messageLabel.setWidth(853.3333f);
        messageLabel.setHeight(288.0f);
        // The temporary 288 height is replaced by the wrapped text's preferred height, so the
        // label box fits the current instructions.
        messageLabel.setHeight(messageLabel.getPrefHeight());
        messageLabel.setPosition(512.0f - (messageLabel.getWidth() / 2),
                501.0f - messageLabel.getHeight());
    }

    /**
     * Drives the lesson sequence each frame. The lesson's own update runs first, then the
     * lesson-switch, control-delay and blink timers are checked in turn, all with the same elapsed
     * milliseconds.
     */
    public void update(float delta) {
        // Example: a delta of 0.0166 s becomes 16 ms; the fraction is truncated, not rounded.
        long millis = (long)(delta * 1000f);

        if (currentLesson != null) {
            currentLesson.update(delta);
        }

        // Runs once per lesson switch, because the timer is reset as soon as it triggers.
        if (lessonSwitchTimer.isRunning() && lessonSwitchTimer.tickWasTriggered(millis)) {
            lessonSwitchTimer.reset();
            if (currentLesson != null) {
                showNextButton();
                disableAllControls();
                // Controls stay disabled until this timer triggers, after which the lesson's
                // activateControls runs.
                inhibitControlsTimer.start();
                DataCollector.getInstance().sendTelementry("tut", "lesson " + currentLessonIndex);
                // Called after the inhibit timer starts. This lets a lesson's displayInstructions
                // reset or adjust that timer, as lesson 5 does.
                currentLesson.displayInstructions();
            } else {
                gameScreen.exitTutorial();
            }
        }

        // Assumes a current lesson exists, because the timer is started only in the branch that
        // has one.
        if (inhibitControlsTimer.isRunning() && inhibitControlsTimer.tickWasTriggered(millis)) {
            inhibitControlsTimer.reset();
            currentLesson.activateControls();
        }

        // Restarting after each trigger keeps the blink repeating until a lesson resets the timer.
        if (blinkTimer.isRunning() && blinkTimer.tickWasTriggered(millis)) {
            blinkWidgetOn = !blinkWidgetOn;
            blinkTimer.start();
        }
    }

    /**
     * Clears the movement flags as well as disabling the buttons, so the employee does not keep
     * walking when a button is disabled while held.
     */
    private void disableAllControls() {
        leftButton.setEnabled(false);
        rightButton.setEnabled(false);
        jumpButton.setEnabled(false);
        tossButton.setEnabled(false);
        gameScreen.setTossEnabled(false);
        gameScreen.setKeyTossEnabled(false);

        // Without these resets a held direction would stay latched after the button stops
        // receiving input.
        employee.setMovingLeft(false);
        employee.setMovingRight(false);
        employee.setAllowRightKeyboardInput(false);
        employee.setAllowLeftKeyboardInput(false);
        employee.setAllowUpKeyboardInput(false);
    }

    /**
     * Draw order sets the layering: stage, dim overlay, highlighted controls, stage again, then
     * world objects. This keeps the message box, employee and boss above the overlay.
     */
    public void drawHighlight(Batch spriteBatch) {

        // draw Stage
        stage.draw();

        // Without a highlight the game is left undimmed, and only the finger marker is added, in
        // world coordinates.
        if (!highlightMessage) {
            // if not highlighting, just draw touch/drag animation
            if (showTouchSprite && touchSprite != null) {
                touchSprite.setPosition(touchSpritePosition.x - touchSprite.getWidth() / 2,
                        touchSpritePosition.y - touchSprite.getHeight() / 2);
                // The touch sprite's position is in world coordinates, so it uses the game
                // screen's camera matrices.
                spriteBatch.setProjectionMatrix(gameScreen.getCamera().projection);
                spriteBatch.setTransformMatrix(gameScreen.getCamera().view);
                spriteBatch.begin();
                touchSprite.draw(spriteBatch);
                spriteBatch.end();
            }
            return;
        }

        // The overlay rectangle is the camera's view: centre minus half the viewport in each axis,
        // stretched to the full viewport size.
        final float miniScreenCenterX = camera.position.x;
        final float miniScreenCenterY = camera.position.y;
        final float width = camera.viewportWidth;
        final float height = camera.viewportHeight;
        spriteBatch.setProjectionMatrix(camera.projection);
        spriteBatch.setTransformMatrix(camera.view);
        spriteBatch.begin();

        // Copied before drawing because widget drawing may change the batch colour, and the
        // original is restored before the batch ends.
        final Color orgBatchColor = new Color(spriteBatch.getColor());

        // draw filtered screen
        spriteBatch.draw(singlePixelTexture, miniScreenCenterX - width / 2, miniScreenCenterY - height / 2, width, height);

        // Alpha is forced to 1 for the draw and then restored, so a faded or disabled-looking
        // widget still shows fully above the overlay. Its stored colour stays unchanged for normal
        // drawing.
        if (highlightedWidget != null && blinkWidgetOn) {
            // draw UI components on top of the filtered screen (but not Stage components, such as the message box)
            float prevWidgetAlpha = highlightedWidget.getColor().a;
            highlightedWidget.getColor().a = 1;
            highlightedWidget.draw(spriteBatch, 1);
            highlightedWidget.getColor().a = prevWidgetAlpha;
        }
        // Set by highlightAllComponents (used in lesson 7), so all four game controls show through
        // the overlay together.
        if (highlightAllComponents) {
            drawHighlightedWidget(leftButton, spriteBatch);
            drawHighlightedWidget(rightButton, spriteBatch);
            drawHighlightedWidget(jumpButton, spriteBatch);
            drawHighlightedWidget(tossButton, spriteBatch);
        }
        // The tutorial's quit button is always drawn above the overlay, so the player can leave
        // from any highlighted step.
        drawHighlightedWidget(gameScreen.getQuitTutorialButton(), spriteBatch);

        // restore original spriteBatch color
        spriteBatch.setColor(orgBatchColor);

        spriteBatch.end();

        // Drawn a second time so the message box and Next button sit above the overlay drawn after
        // the first stage pass.
        stage.draw();

        // draw employee and boss on top of filtered screen
        spriteBatch.setProjectionMatrix(gameScreen.getCamera().projection);
        spriteBatch.setTransformMatrix(gameScreen.getCamera().view);
        // Switches to the game camera, because the employee, boss and touch sprite live in world
        // coordinates.
        spriteBatch.begin();
        if (highlightEmployee) {
            employee.draw(spriteBatch);
        }
        if (highlightBoss && employee.getBoss() != null) {
            employee.getBoss().draw(spriteBatch);
        }

        // Here the touch sprite is drawn without a null check; in the unhighlighted branch above
        // it is checked.
        if (showTouchSprite)  {
            touchSprite.setPosition(touchSpritePosition.x - touchSprite.getWidth() / 2,
                    touchSpritePosition.y - touchSprite.getHeight() / 2);
            touchSprite.draw(spriteBatch);
        }

        spriteBatch.end();
    }

    /**
     * Draws the widget at full opacity with parentAlpha 1, then restores its stored alpha so later
     * normal drawing is unaffected.
     */
    public void drawHighlightedWidget(Widget widget, Batch spriteBatch) {
        float widgetAlpha = widget.getColor().a;
        widget.getColor().a = 1;
        widget.draw(spriteBatch, 1);
        widget.getColor().a = widgetAlpha;
    }

    /**
     * Lets every control show through the overlay at once. The blinking single widget is turned
     * off, and both characters are drawn above the dim layer.
     */
    public void highlightAllComponents() {
        highlightAllComponents = true;
        highlightedWidget = null;
        highlightEmployee = true;
        highlightBoss = true;
    }

    public Rectangle getBoundsRect() {
        return boundsRect;
    }

    /**
     * Re-runs resize() so the label height and position fit the new text. Callers that then call
     * showNextButton get the button placed under the new text.
     */
    protected void setInstructions(String instructions) {
        messageLabel.setText(instructions);
        resize();
    }

    /**
     * Turns a pixel-space rectangle into a closed static boundary, replacing any previous wall
     * body.
     */
    private void createWalls(Rectangle boundsRect) {
        if (wallBody != null) {
            world.destroyBody(wallBody);
            wallBody = null;
        }

        // Dividing by 64 converts pixels to world units. Example: x 640 and width 1280 give left
        // 10 and right 30.
        final float left = boundsRect.getX() / 64.0f;
        final float right = left + (boundsRect.getWidth() / 64.0f);
        final float bottom = boundsRect.getY() / 64.0f;
        final float top = bottom + boundsRect.getHeight() / 64.0f;

        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyDef.BodyType.StaticBody;
        bodyDef.position.set(0, 0);

        // createLoop joins the last vertex back to the first, so the four corners form a closed
        // box with no gap at the top.
        ChainShape chainShape = new ChainShape();
        chainShape.createLoop(new Vector2[]{new Vector2(left, top), new Vector2(left, bottom),
                new Vector2(right, bottom), new Vector2(right, top)});

        FixtureDef boundsFixtureDef = new FixtureDef();
        boundsFixtureDef.shape = chainShape;
        boundsFixtureDef.friction = 0.5f;
        boundsFixtureDef.restitution = 0.5f;

        // The fixture is created before its filter is edited, so the filter copy is read, changed
        // and written back.
        wallBody = world.createBody(bodyDef);
        Fixture boundsFixture = wallBody.createFixture(boundsFixtureDef);
        Filter boundsFilter = boundsFixture.getFilterData();
        // Category 1 with mask 255 lets the walls collide with the first eight categories. A
        // positive group index means fixtures sharing group 1 always collide, whatever their masks
        // say.
        boundsFilter.categoryBits = 1;
        boundsFilter.maskBits = 255;
        boundsFilter.groupIndex = 1;
        boundsFixture.setFilterData(boundsFilter);
        // Tagged as ground in its user data, which code reading fixture user data can tell apart
        // from other fixtures.
        boundsFixture.setUserData("Ground");
        // The chain shape is only needed while the fixture is created, so it is disposed right
        // away.
        chainShape.dispose();
    }

    /**
     * Contract for one tutorial step. displayInstructions runs when the step is shown,
     * activateControls runs once the delay timer triggers, update runs every frame, and onNext
     * runs on Next presses.
     */
    interface Lesson {

        void displayInstructions();
        void update(float delta);
        void activateControls();
        void onNext();
    }

    /**
     * Intro step: shows the welcome text over a dimmed screen and has no controls to teach.
     */
    class TutorialLesson0 implements Lesson {

        @Override
        public void displayInstructions() {
            setInstructions("This is a short tutorial for playing Toss Your Boss.\nHit Next to continue or hit Quit to exit this tutorial.");
            showNextButton();
            // The returned boss is ignored here; the call resets the boss state before the
            // tutorial begins.
            gameScreen.resetAndGetBoss();
            highlightMessage = true;
            // Tells the game screen the intro is active and hands it the Next button; onNext
            // clears the flag after switching lessons.
            gameScreen.setInitialTutorialScreen(true, nextButton);
        }

        @Override
        public void update(float delta) {
            // do nothing;
        }

        @Override
        public void activateControls() {
            // no controls to activate
        }

        @Override
        public void onNext() {
            // The highlight and blink are cleared before the switch, so nothing of the intro stays
            // on screen.
            highlightMessage = false;
            highlightedWidget = null;
            blinkTimer.reset();
            skipToNextLesson();
            gameScreen.setInitialTutorialScreen(false, nextButton);
        }
    }

    /**
     * Teaches moving left, and accepts either the on-screen Left button or the left key.
     */
    class TutorialLesson1 implements Lesson {
        @Override
        public void displayInstructions() {
            setInstructions("This is you, the employee, with your helpful boss. Lets move him around. Press the Left button highlighted below.");
            highlightBoss = true;
            highlightEmployee = true;
            highlightMessage = true;
            messageLabel.setVisible(true);
            // Clears listeners again before adding this lesson's own, so only the left-press
            // callbacks remain.
            resetAllButtonListeners();
            hideNextButton();
            leftButton.setListener(new TouchButtonNoFade.TouchButtonListener() {
                @Override
                public void touchDown(TouchButtonNoFade button) {
                    leftButtonDown();
                }
                @Override
                public void touchUp(TouchButtonNoFade button) {}
            });
            employee.setListener(new Employee.EmployeeAdapter() {
                @Override
                public void leftKeyHit() {
                    leftButtonDown();
                }
            });
            // Area 1 walls keep the employee inside the practice space for the movement lessons.
            boundsRect = lessonRanges.get(1).getRectangle();
            createWalls(boundsRect);
        }

        @Override
        public void update(float delta) {
            // do nothing
        }

        /**
         * Can run on every press or key hit. It only rewrites the text, shows Next and stops the
         * highlight, so repeated calls change nothing more.
         */
        public void leftButtonDown() {
            setInstructions("Great! That moves the Employee left as long as you hold the button down.\nPress Next to continue...");
            showNextButton();
            highlightMessage = false;
            highlightedWidget = null;
            blinkTimer.reset();
        }

        /**
         * Only the left control is enabled, so the player cannot move any other way during this
         * step.
         */
        @Override
        public void activateControls() {
            leftButton.setEnabled(true);
            employee.setAllowLeftKeyboardInput(true);
            highlightedWidget = leftButton;
            blinkWidgetOn = true;
            blinkTimer.start();
        }

        @Override
        public void onNext() {
            highlightMessage = false;
            highlightedWidget = null;
            blinkTimer.reset();
            skipToNextLesson();
        }
    }

    /**
     * Same pattern as lesson 1 for the Right button and right key, inside the same area 1 walls.
     */
    class TutorialLesson2 implements Lesson {
        @Override
        public void displayInstructions() {
            setInstructions("Press the Right button highlighted below.");
            highlightMessage = true;
            messageLabel.setVisible(true);
            resetAllButtonListeners();
            hideNextButton();
            rightButton.setListener(new TouchButtonNoFade.TouchButtonListener() {
                @Override
                public void touchDown(TouchButtonNoFade button) {
                    rightButtonDown();
                }
                @Override
                public void touchUp(TouchButtonNoFade button) {}
            });
            employee.setListener(new Employee.EmployeeAdapter() {
                @Override
                public void rightKeyHit() {
                    rightButtonDown();
                }
            });
            boundsRect = lessonRanges.get(1).getRectangle();
            createWalls(boundsRect);
        }

        @Override
        public void update(float delta) {
            // do nothing
        }

        public void rightButtonDown() {
            setInstructions("Good! That moves the Employee right.\nPress Next to continue...");
            showNextButton();
            highlightMessage = false;
            highlightedWidget = null;
            blinkTimer.reset();
        }

        @Override
        public void activateControls() {
            highlightedWidget = rightButton;
            blinkWidgetOn = true;
            blinkTimer.start();
            rightButton.setEnabled(true);
            employee.setAllowRightKeyboardInput(true);
        }

        @Override
        public void onNext() {
            resetAllButtonListeners();
            highlightMessage = false;
            highlightedWidget = null;
            blinkTimer.reset();
            skipToNextLesson();
        }
    }

    /**
     * Has the player walk right until the employee's x passes the lesson-test 1 marker.
     */
    class TutorialLesson3 implements Lesson {
        @Override
        public void displayInstructions() {
            setInstructions("Lets move to the right a bit, then we will practice tossing");
            highlightMessage = true;
            messageLabel.setVisible(true);
            resetAllButtonListeners();
            hideNextButton();
            rightButton.setListener(new TouchButtonNoFade.TouchButtonListener() {
                @Override
                public void touchDown(TouchButtonNoFade button) {
                    rightButtonDown();
                }
                @Override
                public void touchUp(TouchButtonNoFade button) {}
            });
            employee.setListener(new Employee.EmployeeAdapter() {
                @Override
                public void rightKeyHit() {
                    rightButtonDown();
                }
            });
            boundsRect = lessonRanges.get(1).getRectangle();
            createWalls(boundsRect);
        }

        /**
         * First press swaps the instruction text and drops the highlight. Then all listeners are
         * cleared, so later presses only move the employee.
         */
        public void rightButtonDown() {
            setInstructions("Keep moving right...");
            highlightMessage = false;
            highlightedWidget = null;
            blinkTimer.reset();
            resetAllButtonListeners();
        }

        @Override
        public void update(float delta) {
            // Checked every frame. Once past the marker the text and Next button are set again
            // each frame, which keeps the message in place.
            if (employee.getX() > lessonTests.get(1).getRectangle().getX()) {
                setInstructions("That's far enough, lets toss that boss!\nPress Next to continue...");
                showNextButton();
            }
        }

        @Override
        public void activateControls() {
            highlightedWidget = rightButton;
            blinkWidgetOn = true;
            blinkTimer.start();
            rightButton.setEnabled(true);
            employee.setAllowRightKeyboardInput(true);
        }

        @Override
        public void onNext() {
            highlightMessage = false;
            highlightedWidget = null;
            blinkTimer.reset();
            skipToNextLesson();
        }
    }

    /**
     * Teaches button tossing. Three tosses, by toss button or space bar, unlock Next.
     */
    class TutorialLesson4 implements Lesson {
        /**
         * Counts toss presses; the first press only changes the text, and the step completes when
         * the count reaches 3.
         */
        int numTosses = 0;

        @Override
        public void displayInstructions() {
            setInstructions("There are two ways to toss your boss. First, hit the button on the lower right.");
            // If the employee has not reached the marker, it is moved just past it. The body width
            // times 64 gives the employee's width in pixels.
            if (employee.getX() < lessonTests.get(1).getRectangle().getX()) {
                employee.setPosition(lessonTests.get(1).getRectangle().getX() +
                        (employee.getBodyWidth() * 64.0f), employee.getY());
                employee.setFacingRight();
            }
            hideNextButton();
            highlightMessage = true;
            messageLabel.setVisible(true);
            resetAllButtonListeners();
            tossButton.setListener(new TouchButtonNoFade.TouchButtonListener() {
                @Override
                public void touchDown(TouchButtonNoFade button) {
                    tossButtonDown();
                }
                @Override
                public void touchUp(TouchButtonNoFade button) {}
            });
            gameScreen.setListener(new GameScreen.GameScreenListener() {
                @Override
                public void spaceBarHit() {
                    tossButtonDown();
                }
            });
            boundsRect = lessonRanges.get(2).getRectangle();
            // Drag tossing stays off in this step, leaving only the button and space-bar toss that
            // activateControls enables.
            gameScreen.setTossEnabled(false);
        }

        @Override
        public void update(float delta) {
            // do nothing
        }

        /**
         * Example: press 1 sets the count to 1; press 2 sets it to 2; press 3 sets it to 3, which
         * clears the listeners and shows Next.
         */
        public void tossButtonDown() {
            highlightedWidget = null;
            blinkTimer.reset();
            if (numTosses == 0) {
                setInstructions("Yay! Bosses are so useful! Toss a few more...");
                highlightMessage = false;
                blinkTimer.reset();
                numTosses++;
            } else {
                numTosses++;
                if (numTosses >= 3) {
                    resetAllButtonListeners();
                    setInstructions("Good job! Feels good to find a use for that boss!\nPress Next to continue...");
                    showNextButton();
                    gameScreen.setTossEnabled(false);
                    employee.setFacingRight();
                }
            }
        }

        @Override
        public void activateControls() {
            // Area 2 walls are built here rather than in displayInstructions, so the employee
            // moved in displayInstructions is placed before the box exists.
            createWalls(boundsRect);
            employee.setFacingRight();
            highlightedWidget = tossButton;
            blinkWidgetOn = true;
            blinkTimer.start();
            leftButton.setEnabled(true);
            rightButton.setEnabled(true);
            tossButton.setEnabled(true);
            employee.setAllowLeftKeyboardInput(true);
            employee.setAllowRightKeyboardInput(true);
            // Keeps drag tossing disabled while key tossing is enabled, so this step practises
            // only the button and key.
            gameScreen.setTossEnabled(false);
            gameScreen.setKeyTossEnabled(true);
        }

        @Override
        public void onNext() {
            // go to next lesson
            highlightMessage = false;
            skipToNextLesson();
        }
    }

    /**
     * Slingshot step. It first plays a scripted demo: a finger sprite slides onto the boss and
     * drags it back, and the game performs that toss. Then it counts the player's own drag tosses,
     * one per boss cycle.
     */
    class TutorialLesson5 implements Lesson {
        Boss boss;
        int numTosses = 0;
        /**
         * Length of the demo's first phase, where the finger sprite moves from startTouch to the
         * boss.
         */
        DeltaTimer startTossingTimer = new DeltaTimer(1200L);
        boolean draggedToLaunch = false;
        boolean tossed = false;
        /**
         * Last point of the scripted drag, fed to boss.touchDrag each frame and then passed to
         * gameScreen.toss when the demo releases.
         */
        Vector2 unprojectedTouchDragged = new Vector2(1, 1);
        /**
         * True until the first Next press starts the demo; while true, update does nothing.
         */
        boolean waitingForNext = true;
        /**
         * Guards the toss count. It is set after a toss and cleared once the employee holds a boss
         * again, so each boss is counted only once.
         */
        boolean waitingForBossTimer = false;

        @Override
        public void displayInstructions() {
            // The boss reference is kept for the demo and dropped once the demo toss is made.
            boss = gameScreen.resetAndGetBoss();
            // Stops the game screen attaching a boss while the scripted drag runs;
            // activateControls lifts this at release.
            gameScreen.setInhibitAttachBoss(true);
            setInstructions("The second way to toss your boss is to drag on the Boss to launch like a slingshot...\npress Next to see how.");
            showNextButton();
            highlightMessage = true;
            inhibitControlsTimer.setTriggerDeltaTime(2000L);
            // Resets the timer that update() started just before this call, so activateControls
            // waits until onNext starts the timer again for the demo.
            inhibitControlsTimer.reset();
            highlightBoss = true;
            highlightEmployee = true;
            messageLabel.setVisible(true);
            resetAllButtonListeners();
            gameScreen.setTossEnabled(false);
            boundsRect = lessonRanges.get(2).getRectangle();
            createWalls(boundsRect);
            employee.setFacingRight();
            showTouchSprite = false;
            // Refreshes the boss's touch location so the drag point read next matches where the
            // boss is now.
            boss.updateTouchDownLocation();
            Vector2 unprojectedDragToToss = boss.getUnprojectedDragToToss();
            bossTouch.x = unprojectedDragToToss.x;
            bossTouch.y = unprojectedDragToToss.y;
            // Example: a boss drag point at (600, 300) gives a drag target of (515, 230), pulling
            // the boss down and to the left.
            dragTouch.x = bossTouch.x - 85.0f;
            dragTouch.y = bossTouch.y - 70.0f;
            waitingForNext = true;
        }

        @Override
        public void update(float delta) {

            // Nothing animates until the player presses Next to start the demo.
            if (waitingForNext) {
                return;
            }

            // Phase 1: the sprite's position is interpolated linearly from startTouch to bossTouch
            // by the timer's completion fraction.
            if (startTossingTimer.isRunning()) {
                touchSpritePosition.x = interp.apply(startTouch.x, bossTouch.x, startTossingTimer.getPercentageCompleteNoTick((long)(delta * 1000f)));
                touchSpritePosition.y = interp.apply(startTouch.y, bossTouch.y, startTossingTimer.getPercentageCompleteNoTick((long)(delta * 1000f)));
            }

            if (startTossingTimer.isRunning()) {
                // When phase 1 ends, the boss is grabbed for the slingshot and phase 2 begins. The
                // return keeps later phases from running in the same frame.
                if (startTossingTimer.tickWasTriggered((long)(delta * 1000f))) {
                    employee.setFacingRight();
                    gameScreen.setStretchingToLaunch(true);
                    boss.dragToToss();
                    draggedToLaunch = true;
                    startTossingTimer.reset();
                }
                return;
            }

            // Phase 2: the drag point moves from bossTouch to dragTouch over the inhibit timer's
            // 2000 ms, and each position is sent to the boss as a drag.
            if (draggedToLaunch && !tossed) {
                if (inhibitControlsTimer.isRunning()) {
                    // Example: at 50% completion with bossTouch (600, 300) and dragTouch (515,
                    // 230), the drag point is (557.5, 265).
                    touchSpritePosition.x = interp.apply(bossTouch.x, dragTouch.x, inhibitControlsTimer.getPercentageCompleteNoTick((long)(delta * 1000f)));
                    touchSpritePosition.y = interp.apply(bossTouch.y, dragTouch.y, inhibitControlsTimer.getPercentageCompleteNoTick((long)(delta * 1000f)));
                    unprojectedTouchDragged.x = touchSpritePosition.x;
                    unprojectedTouchDragged.y = touchSpritePosition.y;
                    boss.touchDrag(unprojectedTouchDragged);
                }
                return;
            }

            // Before the demo release there is nothing to count.
            if (!tossed) {
                return;
            }

            // A null boss after a toss means the boss is in flight. The first frame that sees this
            // runs the counting block and sets the guard so it is skipped until a new boss is
            // attached.
            if (employee.getBoss() == null) {
                // The demo toss itself sets this flag, so the demo release is never counted as the
                // player's toss.
                if (waitingForBossTimer) {
                    return;
                }
                waitingForBossTimer = true;
                highlightMessage = false;
                highlightedWidget = null;
                blinkTimer.reset();
                // The player's first counted toss removes the walls so the employee can walk on to
                // the building, and shows Next so the step can be left.
                if (numTosses == 0) {
                    // first toss was successful, now try again
                    highlightMessage = false;
                    setInstructions("That's it! try a few more, move forward to knock down that building");
                    if (wallBody != null) {
                        world.destroyBody(wallBody);
                        wallBody = null;
                    }
                    showNextButton();
                }
                // Example: counted tosses raise numTosses to 1, 2, 3, 4, 5. The text changes at 2
                // and at 4, and at 5 it adds the Next prompt and hides the touch sprite.
                numTosses++;
                if (numTosses > 1) {
                    setInstructions("That extra thick bone-headed boss makes a great hammer!");
                    showNextButton();
                    if (wallBody != null) {
                        world.destroyBody(wallBody);
                        wallBody = null;
                    }
                }
                if (numTosses > 3) {
                    setInstructions("You have unlimited supply of bosses. Just like the real world. It's impossible to get rid of them!");
                    showNextButton();
                }
                if (numTosses > 4) {
                    showTouchSprite = false;
                    setInstructions("You have unlimited supply of bosses. Just like the real world. It's impossible to get rid of them!\nPress Next to continue...");
                    showNextButton();
                }
            } else {
                // A boss is held again, so the next time it is gone counts as a new toss.
                waitingForBossTimer = false;
            }
        }

        @Override
        public void activateControls() {
            // Reached when update() sees the inhibit timer trigger during the demo. The scripted
            // drag is released here as a real toss at the last dragged point.
            if (draggedToLaunch) {
                gameScreen.setTossEnabled(true);
                gameScreen.setKeyTossEnabled(false);
                gameScreen.setInhibitAttachBoss(false);
                // Tossing is enabled just before this call so the game screen accepts the scripted
                // toss.
                gameScreen.toss(unprojectedTouchDragged);
                tossed = true;
                draggedToLaunch = false;
                showTouchSprite = false;
                // set new instruction
                setInstructions("Now you give it a try!");
                highlightMessage = false;
                boss = null;
                // Schedules a replacement boss. waitingForBossTimer is set so the missing boss
                // during that wait is not counted as a toss.
                gameScreen.startAddBossTimer();
                waitingForBossTimer = true;
            }
            leftButton.setEnabled(true);
            rightButton.setEnabled(true);
            tossButton.setEnabled(true);
            employee.setAllowLeftKeyboardInput(true);
            employee.setAllowRightKeyboardInput(true);
            gameScreen.setTossEnabled(true);
            gameScreen.setKeyTossEnabled(false);
        }

        @Override
        public void onNext() {
            // The first press starts the demo by running both timers, showing the touch sprite and
            // hiding Next. Later presses leave the lesson.
            if (waitingForNext) {
                highlightMessage = true;
                startTossingTimer.start();
                showTouchSprite = true;
                waitingForNext = false;
                hideNextButton();
                inhibitControlsTimer.start();
            } else {
                // go to next lesson
                highlightMessage = false;
                highlightBoss = true;
                highlightEmployee = true;
                // Both character highlights are set again before switching, so later steps keep
                // drawing them above the overlay.
                skipToNextLesson();
            }
        }
    }

    /**
     * Teaches jumping. Five counted jumps unlock Next, while left and right presses only change
     * the text.
     */
    class TutorialLesson6 implements Lesson {
        int numJumps = 0;

        @Override
        public void displayInstructions() {
            setInstructions("Lets try jumping. Hit the highlighted button on the right to jump.");
            highlightMessage = true;
            messageLabel.setVisible(true);
            hideNextButton();
            jumpButton.setListener(new TouchButtonNoFade.TouchButtonListener() {
                @Override
                public void touchDown(TouchButtonNoFade button) {
                    jumpButtonDown();
                }
                @Override
                public void touchUp(TouchButtonNoFade button) {}
            });
            rightButton.setListener(new TouchButtonNoFade.TouchButtonListener() {
                @Override
                public void touchDown(TouchButtonNoFade button) {
                    rightButtonDown();
                }
                @Override
                public void touchUp(TouchButtonNoFade button) {}
            });
            leftButton.setListener(new TouchButtonNoFade.TouchButtonListener() {
                @Override
                public void touchDown(TouchButtonNoFade button) {
                    leftButtonDown();
                }
                @Override
                public void touchUp(TouchButtonNoFade button) {}
            });
            // Uses the full listener interface so all three keys are handled. Jump, left and right
            // keys call the same methods as the on-screen buttons.
            employee.setListener(new Employee.EmployeeListener() {
                @Override
                public void upKeyHit() {
                    jumpButtonDown();
                }
                @Override
                public void rightKeyHit() {
                    rightButtonDown();
                }

                @Override
                public void leftKeyHit() {
                    leftButtonDown();
                }
            });
        }

        @Override
        public void update(float delta) {
            // do nothing
        }

        /**
         * The first press always counts. Later presses count only if the employee is on the ground
         * at the press, so presses in mid-air add nothing.
         */
        public void jumpButtonDown() {
            if (numJumps == 0) {
                setInstructions("Good jump! Now combine that with left or right movement to jump up and forward");
                highlightMessage = false;
                highlightedWidget = null;
                blinkTimer.reset();
                numJumps++;
            } else {
                if (employee.isLanded()) {
                    numJumps++;
                }
                // Example: counts 3 and 4 show the encouragement text. At 5 all listeners are
                // cleared and Next appears, so later jumps stop updating the text.
                if (numJumps >= 3) {
                    setInstructions("Try a few more...");
                }
                if (numJumps >= 5) {
                    resetAllButtonListeners();
                    setInstructions("Press Next to continue...\n");
                    showNextButton();
                }
            }
        }

        /**
         * Left and right presses only change the text, and only after the first jump.
         */
        public void leftButtonDown() {
            if (numJumps > 0) {
                setInstructions("That's it...");
            }
        }

        public void rightButtonDown() {
            if (numJumps > 0) {
                setInstructions("That's it...");
            }
        }

        /**
         * Enables every control, including both toss paths, because jumping is practised together
         * with movement and tossing.
         */
        @Override
        public void activateControls() {
            highlightedWidget = jumpButton;
            blinkWidgetOn = true;
            blinkTimer.start();
            jumpButton.setEnabled(true);
            leftButton.setEnabled(true);
            rightButton.setEnabled(true);
            tossButton.setEnabled(true);
            employee.setAllowLeftKeyboardInput(true);
            employee.setAllowRightKeyboardInput(true);
            employee.setAllowUpKeyboardInput(true);
            gameScreen.setTossEnabled(true);
            gameScreen.setKeyTossEnabled(true);
        }

        @Override
        public void onNext() {
            highlightMessage = false;
            highlightedWidget = null;
            blinkTimer.reset();
            skipToNextLesson();
        }
    }

    /**
     * Free-practice step with every control enabled; it ends once the employee passes the
     * lesson-test 3 marker.
     */
    class TutorialLesson7 implements Lesson {
        int numJumps = 0;

        @Override
        public void displayInstructions() {
            setInstructions("Keep moving forward and jumping on platforms for a bit to practice... feel free to Toss some Bosses too!");
            hideNextButton();
            highlightMessage = true;
            // Shows all four controls and both characters above the overlay while the instructions
            // are read.
            highlightAllComponents();
            messageLabel.setVisible(true);
            inhibitControlsTimer.setTriggerDeltaTime(2000L);
        }

        @Override
        public void update(float delta) {
            // Checked every frame. Past the marker the final text and Next button are set again
            // each frame.
            if (employee.getX() >
                     lessonTests.get(3).getRectangle().getX()) {
                setInstructions("You got pretty far! It's time to play Toss Your Boss!\nPress Next to continue...");
                showNextButton();
            }
        }

        @Override
        public void activateControls() {
            // Turning the highlight off when controls activate lifts the overlay after the 2000 ms
            // reading delay.
            highlightMessage = false;
            jumpButton.setEnabled(true);
            leftButton.setEnabled(true);
            rightButton.setEnabled(true);
            tossButton.setEnabled(true);
            employee.setAllowLeftKeyboardInput(true);
            employee.setAllowRightKeyboardInput(true);
            employee.setAllowUpKeyboardInput(true);
            gameScreen.setTossEnabled(true);
            gameScreen.setKeyTossEnabled(true);
        }

        @Override
        public void onNext() {
            // This is the last lesson, so skipToNextLesson steps past the end and exits the
            // tutorial.
            highlightMessage = false;
            skipToNextLesson();
        }
    }
}
