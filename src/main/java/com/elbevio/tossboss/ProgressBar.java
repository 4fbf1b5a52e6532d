/*
 * A scene2d widget that draws a solid bar with its own ShapeRenderer. setValue stores the value
 * and picks the fill color, and draw renders a rectangle whose width is the value times the 140 px
 * preferred width. The renderer is created in the constructor and released through dispose.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;
import com.badlogic.gdx.utils.Disposable;

/**
 * Progress bar widget that uses a ShapeRenderer to render the progress fill as a solid color
 * rectangle whose width follows the value and whose color changes as the value drops.
 */
public class ProgressBar extends Widget implements Disposable {
    private float value;
    private float min;
    private float max;
    private float step;
    private ShapeRenderer shapeRenderer;

    public ProgressBar(float min, float max, float step) {
        this.min = min;
        this.max = max;
        this.step = step;

        setSize(getPrefWidth(), getPrefHeight());

        shapeRenderer = new ShapeRenderer();
    }

    public void setValue(float value) {
        // The checks run in order and each later match overwrites the color, so 0.8 ends green,
        // 0.5 yellow and 0.2 red, while a value above 1 keeps the previous color.
        if (value <= 1) {
            setColor(Color.GREEN);
        }

        if (value < 0.66) {
            setColor(Color.YELLOW);
        }

        if (value < 0.33) {
            setColor(Color.RED);
        }

        this.value = value;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // The stage's batch is ended so its queued sprites are flushed before the shapes are
        // drawn, and it is restarted at the end because the stage keeps drawing with it.
        batch.end();

        Camera camera = getStage().getCamera();

        shapeRenderer.setProjectionMatrix(camera.projection);
        shapeRenderer.setTransformMatrix(camera.view);

        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        shapeRenderer.setColor(this.getColor());

        // The value is used directly as a fraction, so 0.5 gives a fill 70 px wide and 10 px tall.
        shapeRenderer.rect(this.getX(), this.getY(), this.value * this.getPrefWidth(),
                this.getPrefHeight());

        shapeRenderer.end();

        batch.begin();
    }

    @Override
    public void dispose() {
        shapeRenderer.dispose();
    }

    @Override
    public float getPrefHeight() {
        return 10;
    }

    @Override
    public float getPrefWidth() {
        return 140;
    }

    @Override
    public float getMaxWidth() {
        return 140;
    }

    @Override
    public float getMaxHeight() {
        return 10;
    }
}
