/*
 * Runs one pit from the tile map: an animated sprite sized to the map rectangle, plus a static
 * Box2D body whose fixture carries this object as user data. setAbyssFloat makes it a fillable
 * abyss with a solid body, which becomes passable once more than passThreshold tossed bosses have
 * landed in it. setDeathRect instead makes it a sensor that kills tossed bosses until more than
 * disableHits have fallen in. update() advances the animation, drops good-and-dead bosses from the
 * count and restores the sprites when the abyss stops being passable. An optional high-pass
 * animation is drawn while the pit is impassable.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

import java.util.Iterator;

public class AbyssAnimation implements Disposable {

	private RectangleMapObject abyssObject;
	private RectangleMapObject abyssFloat;
	private RectangleMapObject passRect;
	private RectangleMapObject deathRect;
	
	private World world;
	private Body body;
	private Array<Sprite> sprites;
	private Animation<Sprite> animation;
	private float animationTimer = 0;
	private Array<Boss> bosses = new Array<Boss>();
	/**
	 * Default of 3 bosses, replaced by a disableHits property. isPassable needs one more than
	 * this, so the default opens at the fourth boss.
	 */
	private int passThreshold = 3;
	/**
	 * True while the sprites are stretched to the pass rectangle. It lets update() restore them
	 * once when the abyss stops being passable.
	 */
	boolean madePassable = false;
	private TextureAtlas atlas;
	private Rectangle rect;
	String deathMessage;
	private boolean disabled = false;
	private int disableHits;
	private boolean disappearOnDisable = false;
	private RectangleMapObject highPass;
	private Animation<Sprite> highPassAnimation;
	private TextureAtlas highPassAtlas;
	private Array<Sprite> highPassSprites;
	private Rectangle highPassRect;
	
	public AbyssAnimation( RectangleMapObject abyssObject, World world ) {
		this.abyssObject = abyssObject;
		this.world = world;
		
		
		String animationName = (String)abyssObject.getProperties().get( "animationName" );
		String atlasName= (String)abyssObject.getProperties().get( "atlasName" );
		
		// this is kind of wacky but some stuff is required.. this is the death message that the  AbyssFloat prints
		if ( abyssObject.getProperties().containsKey( "deathMessage" ) ) {
			deathMessage = (String) abyssObject.getProperties().get("deathMessage" );
		}
		
		// A missing atlas falls back to the default atlas and forces the run animation, so a bad
		// atlas name does not stop the level from loading.
		if ( Gdx.files.internal( "atlas/" + atlasName + ".atlas" ).exists() ) {
			atlas = new TextureAtlas( Gdx.files.internal( "atlas/" + atlasName + ".atlas" ));
		} else {
			atlas = new TextureAtlas( Gdx.files.internal( "atlas/emprun.atlas" ));
			// that is, regardless of animation Name, use a default one.. there could be problems if a user
			// is level editing and forgets to add an atlas but remembers to add the animation name
			animationName = "run";
		}
		
		MapProperties props = abyssObject.getProperties();
		if ( props.containsKey( "disableHits" ) ) {
			// Without this property disableHits stays 0, so a death pit kills one tossed boss and
			// then becomes passable.
			disableHits = props.get( "disableHits", Integer.class );
			// set our pass threshold while we are at it
			 passThreshold = disableHits;
		}
		
		if ( props.containsKey( "disappearOnDisable" ) ) {
			disappearOnDisable = props.get( "disappearOnDisable", Boolean.class );
		}
		
		
		
		sprites = atlas.createSprites( animationName );
		
		rect = abyssObject.getRectangle();
		float width = rect.getWidth();
		float height = rect.getHeight();
		
		Iterator<Sprite> iterator = sprites.iterator();
		while ( iterator.hasNext() ) {
			Sprite sprite = iterator.next();
			sprite.setSize( width, height );
			sprite.setOriginCenter();
			sprite.setPosition( rect.getX(), rect.getY() );
		}
		// Frames switch every 1/8 second and loop.
		animation = new Animation<Sprite>( 1f / 8f, sprites, Animation.PlayMode.LOOP );

		
	}
	public void draw( SpriteBatch batch ) {
		// A passable death pit marked disappearOnDisable is not drawn at all.
		if ( deathRect != null && isPassable() && disappearOnDisable ) {
			return;
		}
		// The high-pass frame goes under the main frame, and only while the pit is still
		// impassable.
		if ( ! isPassable() && highPassAnimation != null ) {
			highPassAnimation.getKeyFrame( animationTimer ).draw( batch );
		}
		animation.getKeyFrame( animationTimer ).draw( batch );
		
	}

	public void update( float delta ) {
		// we only want to continue animation if the whole thing isn't disabled
		if ( deathRect != null ) {
			if ( ! isPassable() ) {
				animationTimer += delta;
			}
		} else {
			animationTimer += delta;
		}

		
		if ( abyssFloat != null ) {
			// Bosses that are good and dead stop counting toward the fill, so a full abyss can
			// drop back under its threshold.
			Iterator<Boss> iterator = bosses.iterator();
			while ( iterator.hasNext() ) {
				Boss boss = iterator.next();
				if ( boss.isGoodAndDead() ) {
					iterator.remove();
				}
			}
		}
		// On the update where that happens, the sprites go back from the pass rectangle to the
		// abyss rectangle.
		if ( abyssFloat != null && ( ! isPassable() ) && madePassable == true ) {
			madePassable = false;
			
			float width = rect.getWidth();
			float height = rect.getHeight();
			
			Iterator<Sprite> iterator = sprites.iterator();
			while ( iterator.hasNext() ) {
				Sprite sprite = iterator.next();
				sprite.setSize( width, height );
				sprite.setOriginCenter();
				sprite.setPosition( rect.getX(), rect.getY() );
			}
			
		}
		
	}

	public void setAbyssFloat( RectangleMapObject object ) {
		abyssFloat = object;

		// Map values are in pixels, and 64 pixels make one Box2D unit. setAsBox takes
		// half-extents, so a 128x64 object gives a 1 by 0.5 box centered at ((x + 64) / 64, (y +
		// 32) / 64).
		float width = (float) object.getProperties().get("width" );
		float height = (float)object.getProperties().get( "height" );

		PolygonShape pshape = new PolygonShape();
		Vector2 pos = new Vector2( 0f, 0f );

		float hw = width * 0.5f;
		float hh = height * 0.5f;

		pshape.setAsBox( hw / 64f, hh / 64f, pos, 0f );

		BodyDef bd = new BodyDef();
		bd.type = BodyDef.BodyType.StaticBody;
		MapProperties props = object.getProperties();
		float x = (Float)props.get( "x" );
		float y = (Float)props.get( "y" );
		bd.position.x = (x + hw ) / 64f;
		bd.position.y = (y + hh ) / 64f;
		
		body = world.createBody( bd );



		FixtureDef shapeFix = new FixtureDef();
		shapeFix.shape = pshape;
		shapeFix.density = 1f;
		shapeFix.restitution = 0f;
		shapeFix.friction = 5f;
		// The fixture collides only with bosses.
		shapeFix.filter.categoryBits = GameScreen.CATEGORY_ABYSSFLOAT;
		shapeFix.filter.maskBits = GameScreen.CATEGORY_BOSS;
		// The float is solid and has high friction, so bosses land on it and stay there.
		shapeFix.isSensor = false;

		Fixture fixture = body.createFixture( shapeFix );
		// The fixture's user data leads back to this object.
		fixture.setUserData( this );

		body.setActive( true );
		body.setAwake( true );
		// Box2D copies the shape into the fixture, so the shape can be released here.
		pshape.dispose();

	}
	
	
	public Rectangle getRectangle() {
		return rect;
	}
	/**
	 * Removes as many references to other objects as possible
	 */
	public void cleanUp() {
		world = null;
		body = null;
		bosses.clear();
		sprites.clear();
		abyssObject = null;
		abyssFloat = null;
		passRect = null;
		deathRect = null;
		
		
		
	}

	@Override
	public void dispose() {
		// Only the atlases are released here. The high-pass atlas exists only if setHighPass found
		// both of its properties.
		atlas.dispose();
		if ( highPassAtlas != null ) {
			highPassAtlas.dispose();
		}
		
	}

	public boolean isPassable() {
		// A death pit is passable once more than disableHits bosses have died in it. A float is
		// passable once more than passThreshold bosses have landed; with 3, the fourth boss opens
		// it. If neither setter was called, the pit is always passable.
		if ( abyssFloat == null && deathRect != null ) {
			if ( bosses.size > disableHits ) {
				return true;
			} else {
				return false;
			}
		}
		if ( abyssFloat == null || bosses.size > passThreshold ) {
			return true;
		} else {
			return false;
		}
		
	}

	public void collided(Boss boss ) {
		// Only bosses that were thrown count.
		if ( ! boss.isTossed() ) {
			return;
		}
		// this is a possible enemy-killing spot for our unfilled death pits
		if ( abyssFloat == null ) {
			// In a death pit, each distinct tossed boss is killed once, until more than
			// disableHits have fallen in; after that, bosses are ignored.
			if ( deathRect != null ) {
				if ( bosses.size > disableHits ) {
					return;
				}
				if ( ! bosses.contains(boss, true)  ) {
					bosses.add( boss );
					boss.die();
				}
			}
			return;
		}
		// once the abyss is well past full, don't allow any more bosses to be added
		if ( bosses.size > passThreshold + 5 ) {
			return;
		}
		if ( ! bosses.contains( boss, true ) ) {
			bosses.add( boss );
			// Only the first passThreshold + 1 bosses get the 15000 timeout; with 3, those are the
			// bosses that bring the count to 1 through 4.
			if ( bosses.size < passThreshold + 2 ) {
				boss.setDisappearTimerTimeout( 15000 );
			}
			boss.setInAbyss( true );
			// passRect must already be set here, because the sprites are resized to it as soon as
			// the abyss becomes passable.
			if ( isPassable() ) {
				madePassable = true;
				// resize the animation to the pass rectangle
				Rectangle rect = passRect.getRectangle();
				float width = rect.getWidth();
				float height = rect.getHeight();
				
				Iterator<Sprite> iterator = sprites.iterator();
				while ( iterator.hasNext() ) {
					Sprite iteratorSprite = iterator.next();
					iteratorSprite.setSize( width, height );
					iteratorSprite.setOriginCenter();
					iteratorSprite.setPosition( rect.getX(), rect.getY() );
				}
			}
		}
		
	}

	public void setPassRect( RectangleMapObject passRect ) {
		this.passRect = passRect;
		
	}
	public String getDeathMessage() {
		return deathMessage;
	}
	/**
	 * The overlay is built only when both atlasName and animationName are present, with no
	 * fallback atlas. Otherwise draw() skips it.
	 */
	public void setHighPass(RectangleMapObject object) {
		highPass = object;
		MapProperties props = highPass.getProperties();
		if ( props.containsKey( "atlasName" ) && props.containsKey( "animationName" ) ) {
			
			String atlasName = (String)props.get( "atlasName" );
			String animationName = (String)props.get( "animationName" );
			highPassAtlas = new TextureAtlas( Gdx.files.internal( "atlas/" + atlasName + ".atlas" ));
			highPassSprites = highPassAtlas.createSprites( animationName );
			highPassRect = highPass.getRectangle();
			Iterator<Sprite> iterator = highPassSprites.iterator();
			while ( iterator.hasNext() ) {
				Sprite sprite = iterator.next();
				sprite.setSize( highPassRect.getWidth(), highPassRect.getHeight() );
				sprite.setOriginCenter();
				sprite.setPosition( highPassRect.getX(), highPassRect.getY() );
			}
			highPassAnimation = new Animation<Sprite>( 1f / 8f, highPassSprites, Animation.PlayMode.LOOP );
		}
	}

	public boolean consumedEmployee(Employee employee) {
		// The high-pass rectangle takes precedence over the death rectangle, and the employee's
		// position is tested as a single point.
		if ( highPassRect != null ) {
			return highPassRect.contains( employee.getX(), employee.getY() );
		} else if ( deathRect != null ) {
			return deathRect.getRectangle().contains(  employee.getX(), employee.getY() );
		}
		return false;
	}

	/**
	 * Same geometry as setAbyssFloat, but the fixture is a sensor, so bosses pass through it and
	 * only the contact is reported.
	 */
	public void setDeathRect(RectangleMapObject object) {
		deathRect = object;
		
		float width = (float) object.getProperties().get("width" );
		float height = (float)object.getProperties().get( "height" );

		PolygonShape pshape = new PolygonShape();
		Vector2 pos = new Vector2( 0f, 0f );

		float hw = width * 0.5f;
		float hh = height * 0.5f;

		pshape.setAsBox( hw / 64f, hh / 64f, pos, 0f );

		BodyDef bd = new BodyDef();
		bd.type = BodyDef.BodyType.StaticBody;
		MapProperties props = object.getProperties();
		float x = (Float)props.get( "x" );
		float y = (Float)props.get( "y" );
		bd.position.x = (x + hw ) / 64f;
		bd.position.y = (y + hh ) / 64f;
		
		body = world.createBody( bd );



		FixtureDef shapeFix = new FixtureDef();
		shapeFix.shape = pshape;
		shapeFix.density = 1f;
		shapeFix.restitution = 0f;
		shapeFix.friction = 5f;
		shapeFix.filter.categoryBits = GameScreen.CATEGORY_ABYSSFLOAT;
		shapeFix.filter.maskBits = GameScreen.CATEGORY_BOSS;
		shapeFix.isSensor = true;

		Fixture fixture = body.createFixture( shapeFix );
		fixture.setUserData( this );

		body.setActive( true );
		body.setAwake( true );
		pshape.dispose();
	}

}
