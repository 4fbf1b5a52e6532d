/*
 * Moves a sprite or a label from where it stood at construction to a target point, eased by
 * fastSlow over a DeltaTimer duration. The caller calls update each frame until it returns true,
 * and draw to render. Each constructor sets either the sprite or the label. The three-argument
 * label constructor stretches the move to 1200 ms and adds a continuous particle effect that
 * follows the label's centre. On arrival the effect is switched to non-continuous so the remaining
 * particles can finish.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

public class SpriteTransporter {
    private float startX;
    private float startY;
    private Sprite sprite;
    private Vector2 target;
    private Label label;
    /**
     * fastSlow moves quickly at first and slows near the target.
     */
    private Interpolation interp = Interpolation.fastSlow;
    private DeltaTimer timer = new DeltaTimer(600);
    private ParticleEffect thrustEffect;

    /**
     * The start point is taken now, so any later move of the sprite before the first update is
     * overwritten.
     */
    public SpriteTransporter(Sprite value,Vector2 target){
        sprite = value;
        this.target = target;
        startX = value.getX();
        startY = value.getY();
        timer.start();
    }

    public SpriteTransporter(Label value,Vector2 target){
        label = value;
        this.target = target;
        startX = value.getX();
        startY = value.getY();
        timer.start();
    }

    public SpriteTransporter(Label value,Vector2 target,boolean thrust){
        label = value;
        this.target = target;
        startX = value.getX();
        startY = value.getY();
        timer.setTriggerDeltaTime(1200);
        timer.start();
        thrustEffect = new ParticleEffect();
        // The body1 atlas must already be loaded in the asset manager, since the effect takes its
        // images from it.
        TextureAtlas atlas = TossYourBossGame.assetManager.get("atlas/body1.atlas");
        thrustEffect.load(Gdx.files.internal("scoreglam1.p"), atlas);

        // keep emitting while the label is moving
        for(ParticleEmitter emitter: thrustEffect.getEmitters()){
            emitter.setContinuous(true);
        }


        thrustEffect.reset();
    }


    public void setLabelAndTarget(Label label, Vector2 target) {
    }

    public boolean update(float delta) {

        if(thrustEffect!=null) {
            // The effect advances by the frame time from Gdx.graphics, not by the delta argument.
            thrustEffect.update(Gdx.graphics.getDeltaTime());
        }
        long deltaMillis = (long) (delta * 1000);
        // Example: 300 ms into a 600 ms move, the progress is 0.5, and fastSlow (pow2Out, 1 - (1 -
        // 0.5)²) gives 0.75, so a move from x 0 to 100 is at 75.
        float percentComplete = timer.getPercentageComplete(deltaMillis);
        float nextX = interp.apply(startX,target.x,percentComplete);
        float nextY = interp.apply(startY,target.y,percentComplete);
        if(sprite!=null) {
            sprite.setPosition(nextX, nextY);
        }else{
            label.setPosition(nextX,nextY);
        }
        if(percentComplete>=1){

            // let the effect run out once the target is reached
            if(thrustEffect!=null) {
                for (ParticleEmitter emitter : thrustEffect.getEmitters()) {
                    emitter.setContinuous(false);
                }
            }



            return true;
        }
        return false;
    }

    public void draw(Batch batch){
        if(thrustEffect!=null) {


            // Only the three-argument constructor creates the effect, and it always sets a label,
            // so label is present here.
            thrustEffect.setPosition(label.getX()+label.getWidth()/2,label.getY()+label.getHeight()/2);
            thrustEffect.draw(batch);
        }
        if(sprite!=null) {
            sprite.draw(batch);
        }
        if(label!=null){
            label.draw(batch,1);
        }
    }

    public Label getLabel() {
        return label;
    }
}
