/*
 * Turns one sprite, or a list of sprites played as a looping animation, into a tappable Image and
 * sizes it in one of three ways: by a width that keeps the sprite's aspect ratio, by an explicit
 * width and height, or by physical inches from the screen's pixel density converted into viewport
 * world units. Each constructor adds a ClickListener that forwards touch down, touch up and click
 * to the overridable hooks and to an optional TouchButtonListener. Animated buttons change frame
 * only when the owner calls update(delta) each frame, since act does not advance the animation.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Logger;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScalingViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

public class TouchButtonNoFade extends Image {
  
  protected String TAG = TouchButtonNoFade.class.getSimpleName();
  /**
   * The logger is created at level NONE, so messages sent through it are suppressed.
   */
  protected Logger log = new Logger(TAG, Logger.NONE);
	  
	/**
	 * Gates touch handling, but the effect differs by constructor: the first two ignore a disabled
	 * touch entirely, while the inch-based and sprite-array constructors still claim it and
	 * deliver touch up and click.
	 */
	private boolean enabled = true;
	/**
	 * Grows only in update and is never reset, so the animation keeps cycling from wherever it
	 * last stopped.
	 */
	private float animationTimer = 0;
	
	private TouchButtonListener listener;
	
	public static interface TouchButtonListener {
	  public void touchDown(TouchButtonNoFade button);
	  public void touchUp(TouchButtonNoFade button);
	}
	
	/**
	 * Assigned only by the single-sprite constructors; the sprite-array constructors leave it
	 * null.
	 */
	private TextureRegionDrawable regionDrawable;
  /**
   * Size in screen pixels before conversion to world units, kept so resize can recompute the world
   * size after the viewport changes.
   */
  private float rawWidth;
  private float rawHeight;
	
	/**
	 * Height follows the sprite's aspect ratio: a 200x100 sprite with width 50 gives ratio 2, a
	 * minimum height of 25 and a 50x25 actor.
	 */
	public TouchButtonNoFade(Sprite sprite, float width) {
		
		regionDrawable = new TextureRegionDrawable(sprite);
		float ratio = sprite.getWidth() / sprite.getHeight();
		float newWidth = width;
		
		regionDrawable.setMinWidth(newWidth);
		regionDrawable.setMinHeight(newWidth/ratio);
		
		this.setScaling(Scaling.stretch);
		this.setAlign(Align.center);
		
		this.setDrawable(regionDrawable);
		
		// Image's preferred size comes from the drawable's minimum size, so this applies the
		// values just set on regionDrawable.
		this.setSize(this.getPrefWidth(), this.getPrefHeight());
		
		addListener(new ClickListener() {
			
			@Override
			public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
				super.enter(event, x, y, pointer, fromActor);
			}
			
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				// Returning false leaves the touch unhandled, so this listener gets no touchUp or
				// clicked for it.
				if(!TouchButtonNoFade.this.enabled) return false;
				super.touchDown(event, x, y, pointer, button);
				TouchButtonNoFade.this.handleTouchDown();
				if(TouchButtonNoFade.this.listener != null) {
				  TouchButtonNoFade.this.listener.touchDown(TouchButtonNoFade.this);
				}
				return true;
			}
			
			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				// super.touchUp is what calls clicked when the pointer is still over the actor, so
				// handleClicked runs before handleTouchUp and the listener's touchUp.
				super.touchUp(event, x, y, pointer, button);
				TouchButtonNoFade.this.handleTouchUp();
				if(TouchButtonNoFade.this.listener != null) {
				  TouchButtonNoFade.this.listener.touchUp(TouchButtonNoFade.this);
				}
				
			}
			
			public void clicked (InputEvent event, float x, float y) {
			    // Button released on top of the actor
			    TouchButtonNoFade.this.handleClicked();
			}
		});
	}

  /**
   * Uses both sizes as given, so the sprite is stretched if they do not match its aspect ratio.
   */
  public TouchButtonNoFade(Sprite sprite, float width, float height) {
    
    regionDrawable = new TextureRegionDrawable(sprite);
    
    regionDrawable.setMinWidth(width);
    regionDrawable.setMinHeight(height);
    
    this.setScaling(Scaling.stretch);
    this.setAlign(Align.center);
    
    this.setDrawable(regionDrawable);
    
    this.setSize(this.getPrefWidth(), this.getPrefHeight());
    
    addListener(new ClickListener() {
      
      @Override
      public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
        super.enter(event, x, y, pointer, fromActor);
      }
      
      @Override
      public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        if(!TouchButtonNoFade.this.enabled) return false;
        super.touchDown(event, x, y, pointer, button);
        TouchButtonNoFade.this.handleTouchDown();
        if(TouchButtonNoFade.this.listener != null) {
          TouchButtonNoFade.this.listener.touchDown(TouchButtonNoFade.this);
        }
        return true;
      }
      
      @Override
      public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
        super.touchUp(event, x, y, pointer, button);
        TouchButtonNoFade.this.handleTouchUp();
        if(TouchButtonNoFade.this.listener != null) {
          TouchButtonNoFade.this.listener.touchUp(TouchButtonNoFade.this);
        }
        
      }
      
      public void clicked (InputEvent event, float x, float y) {
          // Button released on top of the actor
          TouchButtonNoFade.this.handleClicked();
      }
    });
  }

	public TouchButtonNoFade(Sprite sprite, float widthInches, Viewport viewport, boolean loadDpiDependent) {
		
		regionDrawable = new TextureRegionDrawable(sprite);
		// At 160 pixels per inch, 0.5 inches gives 80x80 pixels before the aspect correction.
		float newWidth = Gdx.graphics.getPpiX() * widthInches;
		float newHeight = widthInches*Gdx.graphics.getPpiY();
		// Shrinks only the shorter side: a 200x100 sprite (aspect 2) becomes 80x40, and a 100x200
		// sprite (aspect 0.5) becomes 40x80; without the flag the button stays square.
		if(loadDpiDependent){
      float aspectRatio = sprite.getWidth()/ sprite.getHeight();
      if(aspectRatio > 1) {
        newHeight = newHeight/aspectRatio;
      } else {
        newWidth = newWidth*aspectRatio;
      }
    }

    this.rawWidth = newWidth;
		this.rawHeight = newHeight;

    // resize turns the stored pixel size into world units and installs the drawable, so rawWidth
    // and rawHeight must be set before this call.
    this.resize(viewport);
		
		addListener(new ClickListener() {
			
			@Override
			public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
				super.enter(event, x, y, pointer, fromActor);
			}
			
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				super.touchDown(event, x, y, pointer, button);
				// super.touchDown runs first and the method returns true even when disabled, so
				// the touch is still claimed and touchUp and clicked still reach the hooks.
				if(!TouchButtonNoFade.this.enabled) return true;
				TouchButtonNoFade.this.handleTouchDown();
				if(TouchButtonNoFade.this.listener != null) {
          TouchButtonNoFade.this.listener.touchDown(TouchButtonNoFade.this);
				}
				return true;
			}
			
			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
			  super.touchUp(event, x, y, pointer, button);
				TouchButtonNoFade.this.handleTouchUp();
        if(TouchButtonNoFade.this.listener != null) {
          TouchButtonNoFade.this.listener.touchUp(TouchButtonNoFade.this);
        }
				
			}
			
			public void clicked (InputEvent event, float x, float y) {
			    TouchButtonNoFade.this.handleClicked();
			}
		});
	}
	
	public TouchButtonNoFade(Array<Sprite> sprites, float width) {
		
		// The first sprite sets the aspect ratio for every frame, and an empty array throws here.
		Sprite sprite = sprites.get(0);
		float ratio = sprite.getWidth() / sprite.getHeight();
		float newWidth = width;
		float newHeight = width/ratio;
		
		Array<SpriteDrawable> drawables = new Array<SpriteDrawable>();
		for(Sprite spr: sprites) {
			// Each sprite is sized before it is wrapped, because SpriteDrawable takes its minimum
			// size from the sprite's size at construction.
			spr.setSize(newWidth, newHeight);
			SpriteDrawable drawable = new SpriteDrawable(spr);
			
			drawables.add(drawable);
		}
		
		// Each frame lasts 0.15 seconds and ping-pong play runs 0,1,2,1,0 for three frames.
		animation = new Animation<SpriteDrawable>(0.15f, drawables, Animation.PlayMode.LOOP_PINGPONG);
		
		this.setDrawable(animation.getKeyFrame(0));
		this.setSize(this.getPrefWidth(), this.getPrefHeight());
		
		this.initializeListener();
	}
	
	public TouchButtonNoFade(Array<Sprite> sprites, float widthInches, ScalingViewport viewport, boolean loadDpiDependent) {
		
	  Sprite sprite = sprites.get(0);
		float newWidth = Gdx.graphics.getPpiX() * widthInches;
		float newHeight = widthInches*Gdx.graphics.getPpiY();
		if(loadDpiDependent){
      float aspectRatio = sprite.getWidth()/ sprite.getHeight();
      if(aspectRatio > 1) {
        newHeight = newHeight/aspectRatio;
      } else {
        newWidth = newWidth*aspectRatio;
      }
    }

    this.rawWidth = newWidth;
		this.rawHeight = newHeight;
		
		// Screen pixels per world unit on each axis, for example 1600 pixels over an 800-unit-wide
		// world gives 2.
		float ppcX = Gdx.graphics.getWidth()/viewport.getWorldWidth();
		float ppcY = Gdx.graphics.getHeight()/viewport.getWorldHeight();
		
		// Dividing by pixels per world unit matches resize's multiplication by world units per
		// pixel, so 80 pixels becomes 40 units in the example above.
		newWidth = rawWidth*1/ppcX;
		newHeight = rawHeight*1/ppcY;

		
		Array<SpriteDrawable> drawables = new Array<SpriteDrawable>();
		for(Sprite spr: sprites) {
			spr.setSize(newWidth, newHeight);
			SpriteDrawable drawable = new SpriteDrawable(spr);
			
			drawables.add(drawable);
		}
		
		animation = new Animation<SpriteDrawable>(0.15f, drawables, Animation.PlayMode.LOOP_PINGPONG);
		
		this.setDrawable(animation.getKeyFrame(0));
		this.setSize(this.getPrefWidth(), this.getPrefHeight());
		
		this.initializeListener();
	}
	
	/**
	 * Shared by the sprite-array constructors and behaves like the inch-based constructor's
	 * listener, including claiming touches while disabled.
	 */
	private void initializeListener() {
		addListener(new ClickListener() {
			
			@Override
			public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
				super.enter(event, x, y, pointer, fromActor);
			}
			
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				super.touchDown(event, x, y, pointer, button);
				if(!TouchButtonNoFade.this.enabled) return true;
				TouchButtonNoFade.this.handleTouchDown();
        if(TouchButtonNoFade.this.listener != null) {
          TouchButtonNoFade.this.listener.touchDown(TouchButtonNoFade.this);
        }
				return true;
			}
			
			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				super.touchUp(event, x, y, pointer, button);
				TouchButtonNoFade.this.handleTouchUp();
        if(TouchButtonNoFade.this.listener != null) {
          TouchButtonNoFade.this.listener.touchUp(TouchButtonNoFade.this);
        }
				
			}
			
			public void clicked (InputEvent event, float x, float y) {
			    TouchButtonNoFade.this.handleClicked();
			}
		});
	}
	
	private Animation<SpriteDrawable> animation;

	public void setAlpha(float alpha) {
		// Changes the alpha of the actor's own color, which Image's drawing multiplies by the
		// parent alpha.
		this.getColor().a = alpha;
	}
	
	public void resize(Viewport viewport){
  	// With an 800x480 world on a 1600x960 screen both ratios are 0.5, so a raw 80x40 pixel button
  	// becomes 40x20 world units.
  	float widthRatio = viewport.getWorldWidth()/Gdx.graphics.getWidth();
    float heightRatio = viewport.getWorldHeight()/Gdx.graphics.getHeight();
    float newWidth = this.rawWidth * widthRatio;
    float newHeight = this.rawHeight * heightRatio;
    
    regionDrawable.setMinWidth(newWidth);
    regionDrawable.setMinHeight(newHeight);
    
    this.setScaling(Scaling.stretch);
    this.setAlign(Align.center);
    
    this.setDrawable(regionDrawable);
    
    this.setSize(this.getPrefWidth(), this.getPrefHeight());
	}
	
	@Override
	public void act(float delta) {
		super.act(delta);
	}
	
	public void handleTouchDown() {
	  
	}
	
	public void handleTouchUp() {
	  
	}
	
	public void handleClicked() {
	  
	}
	
	public void setListener(TouchButtonListener listener) {
	  this.listener = listener;
	}
	
	public void setEnabled(boolean isEnabled) {
		this.enabled = isEnabled;
	}
	
	/**
	 * Frame choice depends on the accumulated time, for example 0.35 seconds with 0.15-second
	 * frames gives frame 2.
	 */
	public void update(float delta) {
		if(animation != null) {
			animationTimer += delta;
			this.setDrawable(animation.getKeyFrame(animationTimer));
		}
	}
	
	@Override
	public void draw(Batch batch, float parentAlpha) {
	  super.draw(batch, parentAlpha);
	}
	
	public void dispose() {
		
	}
	
	/**
	 * Returns null for buttons built from a sprite array.
	 */
	public TextureRegionDrawable getRegionDrawable() {
	  return this.regionDrawable;
	}
}
