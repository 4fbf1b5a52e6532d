/*
 * Draws a QWERTY keyboard as scene2d buttons on its own Stage and turns each tap into a keyTyped
 * call on a text field's InputListener. Two sets of letter buttons sit at identical positions: one
 * has capital sprites and target keys, the other lower-case ones, and only one set is visible at a
 * time. The enter, shift, space and backspace keys are built once and stay visible whenever the
 * keyboard is. touchDown maps the tapped button to a character, runs the three-state shift cycle
 * and ends a one-shot shift after each typed key. The owner must set an input listener before
 * showing the keyboard and must call draw and dispose; this class neither acts the stage nor
 * registers it for input.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.FitViewport;

import java.util.Iterator;

/**
 * Implements the button callback so every key reports back here, and TextField.OnscreenKeyboard so
 * a TextField can call show(boolean).
 */
public class OnScreenKeyboard implements TouchButtonNoFade.TouchButtonListener, TextField.OnscreenKeyboard {
    private TextureAtlas keyboardAtlas;
    private OrthographicCamera camera;
    private FitViewport viewport;
    private Stage stage;
    /**
     * Optional; while null, the enter key always sends a carriage return.
     */
    private EnterListener enterListener;
    /**
     * Receives every typed character, and touchDown calls it without a null check, so it must be
     * set before any key can be pressed.
     */
    private InputListener textFieldInputListener;

    /**
     * Upper-case rows; their lengths also drive layout, and topRow's ten keys set the width of
     * every key in both cases.
     */
    String topRow[] = {
            "Q",
            "W",
            "E",
            "R",
            "T",
            "Y",
            "U",
            "I",
            "O",
            "P"
    };

    String midRow[] = {
            "A",
            "S",
            "D",
            "F",
            "G",
            "H",
            "J",
            "K",
            "L"
    };

    String bottomRow[] = {
            "Z",
            "X",
            "C",
            "V",
            "B",
            "N",
            "M"
    };

    /**
     * Lower-case rows with the same letters and lengths as the upper-case rows, so the two sets
     * line up key for key.
     */
    String topLwrRow[] = {
            "q",
            "w",
            "e",
            "r",
            "t",
            "y",
            "u",
            "i",
            "o",
            "p"
    };

    String midLwrRow[] = {
            "a",
            "s",
            "d",
            "f",
            "g",
            "h",
            "j",
            "k",
            "l"
    };

    String bottomLwrRow[] = {"z", "x", "c", "v", "b", "n", "m"};

    private float keyboardWidth;
    private float keyboardHeight;
    /**
     * Reported by isShowing and set only by the two show methods.
     */
    private boolean showing = false;
    /**
     * Letter buttons of each case, kept apart from the special keys so that switching case toggles
     * letters only.
     */
    private Array<KeyboardTouchButton> upperCaseLetters = new Array<KeyboardTouchButton>();
    private Array<KeyboardTouchButton> lowerCaseLetters = new Array<KeyboardTouchButton>();
    /**
     * shifted without shiftLock is a one-shot capital (shift key grey), both true is caps lock
     * (red), and both false is lower case (white).
     */
    private boolean shifted = false;
    private boolean shiftLock = false;
    /**
     * Assigned in createUpperCaseControls; init and both show methods recolour it, so the stage
     * must be built before they run.
     */
    private KeyboardTouchButton shiftKey;
    private Skin skin;

    public OnScreenKeyboard(FitViewport viewport) {
        this.viewport = viewport;
        init();
    }

    /**
     * Order matters: createAndLayoutStage assigns shiftKey, which the colour call below
     * dereferences. The keyboard ends up hidden but primed for a one-shot capital, the same state
     * that show restores.
     */
    private void init() {
        keyboardAtlas = new TextureAtlas(Gdx.files.internal("atlas/keyboard.atlas"));
        camera = new OrthographicCamera();
        camera.position.set(512f, 288f, 0);
        camera.update();

        createAndLayoutStage();

        switchToUpperCase();
        shifted = true;
        shiftKey.setColor(Color.GRAY);
    }

    public void setEnterListener(EnterListener listener) {
        this.enterListener = listener;
    }

    public void setInputListener(InputListener listener) {
        this.textFieldInputListener = listener;
    }

    public Stage getStage() {
        return stage;
    }

    /**
     * Replaces the text-field listener, shows every key and resets to the one-shot shift the
     * keyboard starts in.
     */
    public void show(InputListener listener) {
        // Unlike show(boolean), this accepts a null listener, which then fails on the first key
        // press.
        this.textFieldInputListener = listener;
        showing = true;
        Iterator<Actor> actorIterator = stage.getActors().iterator();
        while(actorIterator.hasNext()) {
            actorIterator.next().setVisible(true);
        }
        switchToUpperCase();
        shifted = true;
        shiftLock = false;
        shiftKey.setColor(Color.GRAY);
    }

    /**
     * This is required for external implementation of onScreen keyboard
     * @param show
     */
    @Override
    public void show(boolean show) {
        // Keys are forwarded to this listener in touchDown, so showing without one would fail on
        // the first key press. Hiding needs none.
        if(show && textFieldInputListener == null) {
            throw new RuntimeException("Set the text field input listener");
        }
        showing = show;
        Iterator<Actor> actorIterator = stage.getActors().iterator();
        while(actorIterator.hasNext()) {
            actorIterator.next().setVisible(show);
        }
        if(show) {
            switchToUpperCase();
            shifted = true;
            shiftLock = false;
            shiftKey.setColor(Color.GRAY);
        }
    }

    public boolean isShowing() {
        return showing;
    }

    private void createAndLayoutStage() {
        stage = new Stage(viewport);
        createUpperCaseControls();
        createLowerCaseControls();

        // Every button is created and then hidden, so the keyboard stays invisible until a show
        // call makes every actor visible again.
        Iterator<Actor> actorIterator = stage.getActors().iterator();
        while(actorIterator.hasNext()) {
            actorIterator.next().setVisible(false);
        }
    }

    /**
     * Lays out the 26 lower-case letters on the same grid as createUpperCaseControls, with no
     * special keys.
     */
    private void createLowerCaseControls() {
        Sprite sprite = keyboardAtlas.createSprite("a");
        float buttonWidth = sprite.getWidth();
        float buttonHeight = sprite.getHeight();
        float spaceBetweenButtons = 5;
        float totalKeyboardWidth = 1014; // the size of the background keyboard sprite image.
        // With 10 keys and gaps of 5, containerWidth = 1014 - 45 = 969, so each key is 96.9 wide
        // and a row runs from x=5 to 5 + 9*101.9 + 96.9 = 1019.
        float containerWidth = totalKeyboardWidth-(spaceBetweenButtons*(topRow.length-1));
        float btnWidth = containerWidth/topRow.length;
        // A probe button, never added to the stage, supplies the key height before any letter is
        // built.
        KeyboardTouchButton button = new KeyboardTouchButton(sprite,btnWidth, "W");
        float btnHeight = button.getPrefHeight();
        keyboardWidth = (buttonWidth*topRow.length) + (spaceBetweenButtons*(topRow.length-1));
        // Three rows plus two gaps; this is the value getKeyboardHeight reports.
        keyboardHeight = (btnHeight*3) + (spaceBetweenButtons*2);
        float x = spaceBetweenButtons;
        // Rows are placed top down: the top row sits two rows and two gaps up, and each later row
        // drops by btnHeight+5, leaving the bottom row at y=0.
        float y = (btnHeight*2)+(spaceBetweenButtons*2);
        for(int i=0;i<topLwrRow.length;i++) {
            String letter = topLwrRow[i].toLowerCase();
            Sprite letterSprite = keyboardAtlas.createSprite(letter);
            KeyboardTouchButton btn = new KeyboardTouchButton(letterSprite,btnWidth, letter);
            lowerCaseLetters.add(btn);
            btn.setListener(this);
            btn.setPosition(x,y);
            stage.addActor(btn);
            // btnHeight is refreshed from each real button, so the next row's drop uses the height
            // of the last key built.
            btnHeight = btn.getPrefHeight();
            x+=btnWidth+spaceBetweenButtons;
        }

        y -= btnHeight+spaceBetweenButtons;
        x = btnWidth/3; // position this row a third to the right of the first
        for(int i=0;i<midLwrRow.length;i++) {
            String letter = midLwrRow[i].toLowerCase();
            Sprite letterSprite = keyboardAtlas.createSprite(letter);
            KeyboardTouchButton btn = new KeyboardTouchButton(letterSprite,btnWidth, letter);
            lowerCaseLetters.add(btn);
            btn.setListener(this);
            btn.setPosition(x,y);
            stage.addActor(btn);
            btnHeight=btn.getPrefHeight();
            x+=btnWidth+spaceBetweenButtons;
        }

        y -= (btnHeight+spaceBetweenButtons);
        // This reduces to 0.9*btnWidth + 5, about 92.2 for 96.9-wide keys. That matches the x the
        // upper-case Z gets after the shift key (0.1*btnWidth + 0.8*btnWidth + 5).
        x = (btnWidth/4)+(btnWidth/2) - (btnWidth*0.65f) + (btnWidth*0.8f) + spaceBetweenButtons;
        for(int i=0;i<bottomLwrRow.length;i++) {
            String letter = bottomLwrRow[i].toLowerCase();
            Sprite letterSprite = keyboardAtlas.createSprite(letter);
            KeyboardTouchButton btn = new KeyboardTouchButton(letterSprite,btnWidth, letter);
            lowerCaseLetters.add(btn);
            btn.setListener(this);
            btn.setPosition(x,y);
            stage.addActor(btn);
            btnHeight = btn.getPrefHeight();
            x+=btnWidth+spaceBetweenButtons;
        }
    }

    /**
     * Builds the capital letters plus the enter, shift, space and backspace keys, which exist only
     * in this set and so stay visible in both cases.
     */
    private void createUpperCaseControls() {
        Sprite sprite = keyboardAtlas.createSprite("a");
        float buttonWidth = sprite.getWidth();
        float buttonHeight = sprite.getHeight();
        float spaceBetweenButtons = 5;
        float totalKeyboardWidth = 1014; // the size of the background keyboard sprite image.
        float containerWidth = totalKeyboardWidth-(spaceBetweenButtons*(topRow.length-1));
        float btnWidth = containerWidth/topRow.length;
        KeyboardTouchButton button = new KeyboardTouchButton(sprite,btnWidth, "W");
        float btnHeight = button.getPrefHeight();
        keyboardWidth = (buttonWidth*topRow.length) + (spaceBetweenButtons*(topRow.length-1));
        keyboardHeight = (btnHeight*3) + (spaceBetweenButtons*2);
        float x = spaceBetweenButtons;
        float y = (btnHeight*2)+(spaceBetweenButtons*2);
        for(int i=0;i<topRow.length;i++) {
            // Lower-casing first forms the sprite name and upper-casing again gives the target
            // key, so Q uses sprite qcap and sends Q.
            String letter = topRow[i].toLowerCase();
            Sprite letterSprite = keyboardAtlas.createSprite(letter+"cap");
            KeyboardTouchButton btn = new KeyboardTouchButton(letterSprite,btnWidth, letter.toUpperCase());
            upperCaseLetters.add(btn);
            btn.setListener(this);
            btn.setPosition(x,y);
            stage.addActor(btn);
            btnHeight = btn.getPrefHeight();
            x+=btnWidth+spaceBetweenButtons;
        }

        y -=(btnHeight+spaceBetweenButtons);
        x = btnWidth/3; // position this row a third to the right of the first
        for(int i=0;i<midRow.length;i++) {
            String letter = midRow[i].toLowerCase();
            Sprite letterSprite = keyboardAtlas.createSprite(letter+"cap");
            KeyboardTouchButton btn = new KeyboardTouchButton(letterSprite,btnWidth, letter.toUpperCase());
            upperCaseLetters.add(btn);
            btn.setListener(this);
            btn.setPosition(x,y);
            stage.addActor(btn);
            btnHeight=btn.getPrefHeight();
            x+=btnWidth+spaceBetweenButtons;
        }

        // Enter follows the ninth mid-row key, at about 32.3 + 9*101.9 = 949.4, and is 0.75 of a
        // key wide.
        Sprite returnSprite = keyboardAtlas.createSprite("enter");
        KeyboardTouchButton returnBtn = new KeyboardTouchButton(returnSprite,0.75f*btnWidth,btnHeight,"enter");
        returnBtn.setListener(this);
        returnBtn.setPosition(x,y);
        stage.addActor(returnBtn);

        y -= (btnHeight+spaceBetweenButtons);
        // Shift starts at 0.1*btnWidth, is 0.8 of a key wide and takes the enter key's height; the
        // letters after it begin one gap past its right edge.
        x = (btnWidth/4)+(btnWidth/2) - (btnWidth*0.65f);
        Sprite shiftSprite = keyboardAtlas.createSprite("shift");
        shiftKey = new KeyboardTouchButton(shiftSprite,0.8f*btnWidth,returnBtn.getHeight(),"shift");
        shiftKey.setListener(this);
        shiftKey.setPosition(x,y);
        stage.addActor(shiftKey);
        x+=(0.8f*btnWidth) + spaceBetweenButtons;
        for(int i=0;i<bottomRow.length;i++) {
            String letter = bottomRow[i].toLowerCase();
            Sprite letterSprite = keyboardAtlas.createSprite(letter+"cap");
            KeyboardTouchButton btn = new KeyboardTouchButton(letterSprite,btnWidth, letter.toUpperCase());
            upperCaseLetters.add(btn);
            btn.setListener(this);
            btn.setPosition(x,y);
            stage.addActor(btn);
            btnHeight = btn.getPrefHeight();
            x+=btnWidth+spaceBetweenButtons;
        }

        // Space sits right after M and backspace one key further on; their target keys, a space
        // and Bksp, are what touchDown matches on.
        Sprite spaceSprite = keyboardAtlas.createSprite("space");
        KeyboardTouchButton spaceBtn = new KeyboardTouchButton(spaceSprite, btnWidth, " ");
        spaceBtn.setListener(this);
        spaceBtn.setPosition(x,y);
        stage.addActor(spaceBtn);

        Sprite bkSpaceSprite = keyboardAtlas.createSprite("bksp");
        KeyboardTouchButton bkSpaceBtn = new KeyboardTouchButton(bkSpaceSprite,btnWidth, "Bksp");
        bkSpaceBtn.setListener(this);
        bkSpaceBtn.setPosition(x + (btnWidth+spaceBetweenButtons),y);
        stage.addActor(bkSpaceBtn);
    }

    /**
     * Changes letter buttons only, and sets their visibility whether or not the keyboard is
     * showing.
     */
    public void switchToUpperCase() {
        Iterator<KeyboardTouchButton> upperBtnIter = upperCaseLetters.iterator();
        while(upperBtnIter.hasNext()) {
            upperBtnIter.next().setVisible(true);
        }

        Iterator<KeyboardTouchButton> lowerBtnIter = lowerCaseLetters.iterator();
        while(lowerBtnIter.hasNext()) {
            lowerBtnIter.next().setVisible(false);
        }

    }

    public void switchToLowerCase() {
        Iterator<KeyboardTouchButton> upperBtnIter = upperCaseLetters.iterator();
        while(upperBtnIter.hasNext()) {
            upperBtnIter.next().setVisible(false);
        }

        Iterator<KeyboardTouchButton> lowerBtnIter = lowerCaseLetters.iterator();
        while(lowerBtnIter.hasNext()) {
            lowerBtnIter.next().setVisible(true);
        }
    }

    public float getKeyboardHeight() {
        return keyboardHeight;
    }

    /**
     * Drops only the viewport reference; the stage built on it is left for dispose to release.
     */
    public void cleanUp() {
        viewport = null;
    }

    /**
     * Releases the stage and the atlas whose regions every key sprite uses, so the keyboard must
     * not be drawn afterwards.
     */
    public void dispose() {
        stage.dispose();
        keyboardAtlas.dispose();
    }

    /**
     * Draws only; the stage is not acted here, so the caller reaches it through getStage for input
     * and actions.
     */
    public void draw() {
        stage.draw();
    }

    @Override
    public void touchDown(TouchButtonNoFade touchButton) {
        // The cast holds because every button that reports here was created as a
        // KeyboardTouchButton with this object as its listener.
        KeyboardTouchButton keyboardButton = (KeyboardTouchButton)touchButton;
        String targetKey = keyboardButton.getTargetKey();
        // The first character of the target key is the default: a letter for letter keys and a
        // space for the space key. The special keys replace it below or return first.
        char character = keyboardButton.getTargetKey().charAt(0);
        if(targetKey.equals("Bksp")) {
            character = '\b';
        }

        // Shift cycles from one-shot capital to caps lock to lower case, and from lower case back
        // to one-shot; it sends nothing to the text field.
        if(targetKey.equals("shift")) {
            if (shifted) {
                if(shiftLock) {
                    switchToLowerCase();
                    shiftLock = false;
                    shifted = false;
                    shiftKey.setColor(Color.WHITE);
                } else {
                    shiftLock = true;
                    shiftKey.setColor(Color.RED);
                }
            } else {
                switchToUpperCase();
                shifted = true;
                shiftKey.setColor(Color.GRAY);
            }
            return;
        }

        // If the enter listener reports the key handled, nothing is sent, and a pending one-shot
        // shift stays in effect because the method returns before the reset at the end.
        if(targetKey.equals("enter")) {
            if(enterListener != null) {
                if(enterListener.handleEnterKey()) {
                    return; // if this returns true, don't send an enter character to the listener. The keyboard has done the work.
                }
            }
            character = '\r';
        }

        if(targetKey.equals("Bksp")) {
            character = '\b';
        }

        // send this key event the to text field
        InputEvent event= new InputEvent();
        event.setType(InputEvent.Type.keyTyped);
        event.setCharacter(character);
        textFieldInputListener.keyTyped(event,character);

        // A one-shot shift ends after one typed key, enter and backspace included; caps lock is
        // left as it is.
        if(shifted && !shiftLock) {
            switchToLowerCase();
            shifted = false;
            shiftKey.setColor(Color.WHITE);
        }
    }

    /**
     * Keys act on touch down only.
     */
    @Override
    public void touchUp(TouchButtonNoFade touchButtonNoFade) {

    }

    /**
     * Consulted on each enter press before any carriage return is sent.
     */
    public interface EnterListener {
        //return true if the keyboard has handled the enter key, false if not.
        public boolean handleEnterKey();
    }

}
