/*
 * Builds a custom face from interchangeable sprite parts, lets the user tune each part through a
 * tabbed panel of pickers, colour swatches and plus/minus buttons, and saves the result as a PNG
 * plus a set of preferences. show() loads the part and palette atlases, pre-scales every part
 * relative to the first head and builds the stage. When autoLoadBossHead is set it then restores
 * stored parameters. It must run before resize(), render() or dispose() because it creates the
 * viewports, batch, atlases and frame buffer they use. The UI listeners only change shared fields
 * and the currently selected sprite of each part. Every frame draw() passes those fields through
 * drawFace() into an offscreen buffer that a stage Image shows as a live preview. The Save button
 * calls convertToHeadTexture(), which runs the same drawFace() into a canvas sized to the head,
 * ears and hair, writes it to a local PNG named after the boss, stores the parameters and opens
 * the picker screen.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Tree;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.PropertiesUtils;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;

/**
 * The stage field and the navigation and delayed-action helpers called here (navigateAway,
 * updateNavigationAway, addActorAction, addActorAlphaAction, startFutureActions,
 * updateFutureActions, navigatingAway) are not declared in this class, so they come from
 * NavigationScreen. All face parameters live in mutable fields that the UI listeners change and
 * drawFace() reads on every frame, so a change shows up on the next render.
 */
public class BossBuilderScreen extends NavigationScreen
{
    /**
     * One SpriteBatch serves the preview buffer, the saved canvas and the overlay drawn after the
     * stage. Its projection and transform are set again before each of these because each one
     * targets a different coordinate space.
     */
    private SpriteBatch batch;
    /**
     * Centred at (512, 288) in show(), which is half of the 1024 by 576 world, so world (0, 0) is
     * the bottom-left corner of the fit viewport.
     */
    private OrthographicCamera camera;
    /**
     * The stage is built on this viewport, so every widget position and size in this class, such
     * as the two 512 by 576 tables, is in the 1024 by 576 world space.
     */
    private Viewport viewport;
    /**
     * Used only when drawing into frame buffers. draw() and convertToHeadTexture() resize it to
     * the target buffer with a centred camera, so one world unit is one buffer pixel and the
     * origin is the buffer's bottom-left corner.
     */
    private Viewport screenViewport;
    /**
     * Colour attachment of previewFrameBuffer; it belongs to the frame buffer and is released when
     * that buffer is disposed.
     */
    private Texture headTexture;
    /**
     * Shows previewRegion in the left half of the stage. draw() hides it once the game reports a
     * custom head texture.
     */
    private Image renderedHeadImage;

    private Table headTable;
    private Table featureTable;
    private Tree featureTree;
    /**
     * Covers the whole preview texture but is flipped vertically in show(), because a frame
     * buffer's colour texture stores rows bottom-up while a region is drawn top-down.
     */
    private TextureRegion previewRegion;
    /**
     * Receives the live face on every frame. It is 512 pixels wide and its height comes from the
     * first head's aspect ratio plus hairMargin.
     */
    private FrameBuffer previewFrameBuffer;
    /**
     * Colour that clearScreen() fills the whole window with before the frame buffer and stage are
     * drawn.
     */
    private Color background = Color.BLACK;
    /**
     * Black with its alpha multiplied by 0.5, giving half-transparent black.
     */
    private Color highlightBackground = new Color(Color.BLACK).mul(1, 1, 1, 0.5f);
    /**
     * Holds the "menu" sprite used for the quit button in createControlsOrig().
     */
    private TextureAtlas controlAtlas;
    /**
     * Source of every face-part sprite, looked up by region name in show().
     */
    private TextureAtlas builderAtlas;

    // Controls
    private TouchButtonNoFade siteButton;
    private TouchButtonNoFade helpButton;
    private TouchButtonNoFade contactButton;
    private TouchButtonNoFade yesButton;
    private TouchButtonNoFade noButton;
    private TouchButtonNoFade registerButton;
    private TouchButtonNoFade quitButton;
    private TouchButtonNoFade resetButton;

    private TextButton renderButton;

    /**
     * The registration fields below start idle: a timer of 2000 and a try count of zero.
     */
    private ShapeRenderer shapeRenderer;

    
    private Skin skin;
    
    private Texture singlePixelTexture;
    
    /**
     * Starts false.
     */
    boolean registrationInProgress = false;
    DeltaTimer registrationTimer = new DeltaTimer(2000);
    int maxTries = 0;

    private Label copyrightLabel;
    /**
     * Refilled on every drawFace() call with the bounding boxes of the left and right eye as
     * drawn, in the coordinates of whichever buffer was last rendered.
     */
    private Rectangle leftEyeRect = new Rectangle();
    private Rectangle rightEyeRect = new Rectangle();
    
    /**
     * The currently selected sprite of each part. drawFace() draws only these, and a paired part
     * (eye, eye base, ear, brow) is one sprite object drawn twice with different flip, rotation
     * and position.
     */
    private Sprite eye1;
    private Sprite eyebase1;
    private Sprite nose1;
    private Sprite mouth1;
    private Sprite mouthbase1;
    private Sprite head1;
    private Sprite ear1;
    private Sprite brow1;
    private Sprite hair;
    
    
    /**
     * Box that show() fits every head sprite into. After a head is picked or the head size buttons
     * run, headWidth is set to the current head width truncated to an int, and drawFace() callers
     * use it to find the face's left edge.
     */
    private int headWidth = 341;
    private int headHeight = 476;
    
    /**
     * Vertical offsets in buffer pixels that drawFace() stacks from the chin upward. lipChinOffset
     * lifts the mouth, noseLipOffset widens the mouth-to-nose gap, eyeNoseOffset the nose-to-eye
     * gap and browEyeOffset the eye-to-brow gap. noseEarOffset raises the ears and baseY raises
     * the whole face. The buttons step each one by 3.
     */
    private float eyeNoseOffset = 0;
    private float lipChinOffset = 50;
    private float noseEarOffset = 0;
    private float browEyeOffset = 0;
    private float baseY = 0;
    private float noseLipOffset;
    
    /**
     * Positions in the matching part arrays. They are saved to preferences so that
     * loadBossHeadParameters() can select the same sprites again; eye and lip indexes also select
     * eyeBases and lipsbase entries.
     */
    protected int idxSelectedEye;
    protected int idxSelectedBrow;
    protected int idxSelectedNose;

    protected int idxSelectedHair;

    protected int idxSelectedHead;

    protected int idxSelectedEar;

    /**
     * Moves each ear inward over the head by this many pixels; show() sets it to 20.
     */
    private float headEarOffset;
    /**
     * Ear tilt in degrees. The left copy is rotated by +earAngle and the right copy by -earAngle,
     * so both tilt symmetrically; the buttons step it by 5.
     */
    private float earAngle;
    
    /**
     * Eye tilt in degrees, applied mirrored like earAngle, and set to 10 in show().
     */
    private float eyeAngle;
    /**
     * Moves both eyes toward the centre line by this many pixels; negative values spread them
     * apart. Example for eyes 40 wide: at 0 the gap between them is 40, at 10 it is 20.
     */
    private float eyeSpaceOffset;
    /**
     * Int fields stepped by 3 (space) and 5 (angle degrees); they are stored with putInteger and
     * read with getInteger, unlike the float offsets.
     */
    protected int browSpaceOffset;
    protected int browAngle;
    /**
     * Moves both ears toward the face by this many pixels, on top of headEarOffset.
     */
    private float earSpaceOffset;

    protected int idxSelectedLips;

    /**
     * Distance from the top of the head down to the bottom of the hair sprite. Derived in show()
     * and on hair selection as hair height minus a per-hair value, so that value is how far the
     * hair rises above the head.
     */
    private float hairVerticalOffset;
    private float hairHorizontalOffset;
    /**
     * Only saved to and loaded from preferences with the other parameters.
     */
    private float hairLine;
    /**
     * Extra height added to the preview buffer above the head so hair has room; set to 50 in
     * show().
     */
    private float hairMargin;

    /**
     * Every variant of one part, in atlas index order. Scroller buttons report positions in these
     * arrays, and eyeBases and lipsbase are read at the same index as eyes and lips, so each base
     * list must be at least as long as its feature list.
     */
    private Array<Sprite> eyes = new Array<Sprite>();
    private Array<Sprite> eyeBases = new Array<Sprite>();
    private Array<Sprite> noses = new Array<Sprite>();
    private Array<Sprite> lips = new Array<Sprite>();
    private Array<Sprite> lipsbase = new Array<Sprite>();
    private Array<Sprite> brows = new Array<Sprite>();
    private Array<Sprite> ears = new Array<Sprite>();
    private Array<Sprite> heads = new Array<Sprite>();
    private Array<Sprite> hairs = new Array<Sprite>();
    /**
     * Colour swatch sprites. A click samples one pixel near the swatch's corner and uses it as the
     * feature colour; these sprites are never drawn on the face.
     */
    private Array<Sprite> skinColors = new Array<Sprite>();    
    private Array<Sprite> lipColors = new Array<Sprite>();    
    private Array<Sprite> eyeColors = new Array<Sprite>();    
    private Array<Sprite> hairColors = new Array<Sprite>();
    
    private String[] noseNames = new String[] 
    {
            "nose1",
            "nose2",
            "nose3",
            "nose4",
            "nose5"
    };

    /**
     * Width and height of each cell in the plus/minus grids of the feature tabs.
     */
    private float controlsDefaultWidth = 90;
    private float controlsDefaultHeight = 40;
    /**
     * Width that part thumbnails are scaled to in a scroller when no size is passed.
     */
    private float featuresDefaultSize = 75;
    private TextureAtlas builderColorAtlas;
    private float padTop = 20;
    /**
     * Width of colour swatch buttons and of ear thumbnails.
     */
    private float colorBoxSize = 37.5f;

    private boolean debug = false;
    private Pixmap pixmap;
    /**
     * Dark grey multiplied by 1.2. Color.mul also multiplies alpha but clamps it back to 1, so the
     * result is an opaque lighter grey, used to clear the preview buffer and as the tab panel
     * background.
     */
    private Color faceBack = new Color(Color.DARK_GRAY).mul(1.2f);
    Texture backgroundImage;
    /**
     * When true, show() restores stored parameters and saving the PNG also stores them. When
     * false, separate Store and Load buttons are added instead.
     */
    private boolean autoLoadBossHead = true;
    /**
     * Region over the canvas rendered by convertToHeadTexture(), flipped for the same reason as
     * previewRegion. draw() draws it at (0, 100) while the game reports a custom head texture.
     */
    private TextureRegion finalTextureRegion;
    /**
     * When true, createControls() adds a SavePos button that calls saveHairInitialPosition().
     */
    private boolean positionHair = false;
    /**
     * Per-hair start values read from hairstart.properties with keys of the form "<hair
     * index>/verticalOffset"; empty if that file does not exist.
     */
    private ObjectMap<String, String> hairPropertyMap = new ObjectMap<String, String>();
    private TossYourBossGame tossBossGame;
    /**
     * Used both as the preferences key segment under "/customBosses/" and as the PNG file name, so
     * two bosses with the same name share both.
     */
    private String customBossName;

    /**
     * Clears the game's custom head texture first so that draw() keeps showing the live preview
     * image instead of finalTextureRegion, which does not exist until a save.
     */
    public BossBuilderScreen(TossYourBossGame tossBossGame, String customBossName)
    {
        this.tossBossGame = tossBossGame; 
        this.tossBossGame.setCustomHeadTexture(null);
        this.customBossName = customBossName;
    }
    
    /**
     * Both viewports must track the window. The stage follows the fit viewport, and screenViewport
     * is resized again to buffer dimensions before each offscreen draw anyway.
     */
    public void resize(int width, int height)
    {
        viewport.update(width, height);
        screenViewport.update(width, height);
    }
    
    /**
     * Sets up everything the screen uses, in an order the later steps rely on: the white texture
     * before any background stack, the sprite arrays before the scrollers that copy them, the
     * preview buffer before the Image that shows it, the viewport before the stage, and the stage
     * before its entry animations and the parameter load.
     */
    public void show() 
    {
        // Must come first, because createAndLayoutStage() builds background stacks from
        // singlePixelTexture.
        createWhiteTexture();

        // Send telemetry that the boss builder was shown.
        DataCollector.getInstance().sendTelementry("appstate", "show boss builder");

        // Load sprite images used
        builderAtlas = new TextureAtlas(Gdx.files.internal("atlas/builder.atlas"));
        builderColorAtlas = new TextureAtlas(Gdx.files.internal("atlas/buildclr.atlas"));

        // createSprites returns every region with that name ordered by its atlas index, so swatch
        // index N in the scroller is entry N here.
        skinColors = builderColorAtlas.createSprites("skinclr");
        lipColors = builderColorAtlas.createSprites("lipclr");
        eyeColors = builderColorAtlas.createSprites("eyeclr");
        hairColors = builderColorAtlas.createSprites("hairclr");

        heads = builderAtlas.createSprites("head");
        // Each head is first scaled to headWidth with its aspect kept, then shrunk if taller than
        // headHeight. Example: a 200 by 300 region becomes 341 by 511.5, which is taller than 476,
        // so proportion = 476 / 511.5 ≈ 0.93 and the head ends at about 317 by 476.
        for (Sprite sprite : heads)
        {
            setSizeProportional(sprite, headWidth);
            sprite.setOriginCenter();
            if(sprite.getHeight() > headHeight) {
                // headHeight is an int but getHeight() is a float, so this is float division, not
                // truncated to zero.
                float proportion = headHeight/ sprite.getHeight();
                setSizeProportional(sprite, headWidth * proportion);
            }
        }
        // Ear defaults are set here because the ear placement and tilt read them every frame from
        // now on.
        headEarOffset = 20;
        earAngle = 20;
        // The first head sets the reference size for every other part through the scale factor
        // below.
        head1 = heads.get(0);

        // Relative scale factor used to size all sub-components.
        float scale = (headWidth / head1.getWidth()) * 0.35f;
        
        // Parts are scaled by multiples of scale. Example: a first head fitted to 341 wide gives
        // scale 0.35; one shrunk to 317 wide gives 341 / 317 × 0.35 ≈ 0.376. Eyes and eye bases
        // use 1.2 times that, so they stay the same size as each other.
        eyes = builderAtlas.createSprites("eye");
        for (Sprite sprite : eyes)
        {
            scaleProportional(sprite, scale * 1.2f);
            sprite.setOriginCenter();
        }
        eye1 = eyes.get(0);
        
        // Scaled exactly like eyes so each base lines up under the eye with the same index.
        eyeBases = builderAtlas.createSprites("eyebase");
        for (Sprite sprite : eyeBases)
        {
            scaleProportional(sprite, scale * 1.2f);
            sprite.setOriginCenter();
        }
        
        eyebase1 = eyeBases.get(0);

        // Starting tilt and spacing for the eyes, used until changed by buttons or loaded
        // parameters.
        eyeAngle = 10;
        eyeSpaceOffset = 10;
        
        // Ears use the plain scale factor, and their origin is centred so rotation in drawFace()
        // turns them about their middle.
        ears = builderAtlas.createSprites("ear");
        for (Sprite sprite : ears)
        {
            scaleProportional(sprite, scale * 1.0f);
            sprite.setOriginCenter();
        }
        ear1 = ears.get(0);
        
        brows = builderAtlas.createSprites("brow");
        for (Sprite sprite : brows)
        {
            scaleProportional(sprite, scale * 1);
            sprite.setOriginCenter();
        }
        brow1 = brows.get(0);
        
        // Loaded before the hair sprites so that the hair 0 entry can set hairVerticalOffset just
        // below.
        loadHairInitialPosition();
        
        hairs = builderAtlas.createSprites("hair");
        for (Sprite sprite : hairs)
        {
            // Hair is scaled 3.6 times the base factor, much larger than the facial features,
            // since it is sized against the whole head.
            scaleProportional(sprite, scale * 3.6f);
            sprite.setOriginCenter();
        }
        hair = hairs.get(0);
        
        // Key "0/..." because hair index 0 is the initial selection. With hair 300 high and a
        // stored value of 50, hairVerticalOffset is 250, so the hair top ends 50 pixels above the
        // head top; without an entry 50 is used as the default.
        String verticalOffset = hairPropertyMap.get("0/verticalOffset");
        if (verticalOffset != null)
        {
            // Float.parseFloat throws NumberFormatException on a value that is not a number, which
            // would abort show().
            float verticalOffsetVal = Float.parseFloat(verticalOffset);
            hairVerticalOffset = hair.getHeight()-verticalOffsetVal;
        }
        else
        {
            hairVerticalOffset = hair.getHeight()-50;
        }
        // Starting hair margin values; hairMargin is read below when sizing the preview buffer, so
        // it must be set before that.
        hairHorizontalOffset = 35;
        hairMargin = 50;
        
        noses = builderAtlas.createSprites("nose");
        // Taken before the scaling loop, but it is the same object as noses.get(0), so it is
        // scaled too.
        nose1 = noses.get(0);
        for (Sprite sprite : noses)
        {
            scaleProportional(sprite, scale );
            sprite.setOriginCenter();
        }
        
        lips = builderAtlas.createSprites("lips");
        for (Sprite sprite : lips)
        {
            scaleProportional(sprite, scale);
            sprite.setOriginCenter();
        }
        mouth1 = lips.get(0);
        
        lipsbase = builderAtlas.createSprites("lipsbase");
        for (Sprite sprite : lipsbase)
        {
            // Skips null entries so the scaling loop does not fail on them.
            if(sprite == null) continue;

            scaleProportional(sprite, scale);
            sprite.setOriginCenter();
        }
        // The mouth base starts at the same index as mouth1, keeping the pair matched as the lips
        // selection requires.
        mouthbase1 = lipsbase.get(0);

        // Initialize texture frame buffer for scee rendering.
        // Note this is NOT power of 2 size here, so must be smooth textures.
        float aspectRatio =  head1.getHeight() / head1.getWidth();

        // Fixed preview width; the face is centred in it by draw(), which leaves room for the ears
        // on both sides of a 341-wide head.
        int fboWidth = 512;
        
        // Change the following to make a different sized render height.
        float fboHeight = (aspectRatio * headWidth) + hairMargin;
        // Example: a 341 by 476 head gives aspect ≈ 1.396, so fboHeight = 1.396 × 341 + 50 = 526
        // and the buffer is 512 by 526. The cast truncates any fraction.
        previewFrameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, fboWidth, (int)fboHeight, false);
        headTexture = previewFrameBuffer.getColorBufferTexture();
        previewRegion = new TextureRegion(headTexture);
        // Flipping only the region leaves the texture alone, so the same texture shows upright in
        // the Image.
        previewRegion.flip(false, true);
        
        controlAtlas = new TextureAtlas(Gdx.files.internal("atlas/controls.atlas"));
        
        
        batch = new SpriteBatch();
        
        camera = new OrthographicCamera();
        // Moving the camera to the world centre before the viewport is built puts world (0, 0) at
        // the bottom-left of the visible area.
        camera.position.set(512, 288, 0);
        camera.update();
        viewport = new FitViewport(1024, 576, camera);
        viewport.apply();
        
        // No size is given here; draw() and convertToHeadTexture() resize it to their buffers
        // before each use.
        screenViewport = new ScreenViewport();
        
        // Needs viewport, previewRegion and singlePixelTexture from the steps above.
        createAndLayoutStage();
        // Input goes to the new stage, so the buttons and scrollers respond as soon as the screen
        // shows.
        Gdx.input.setInputProcessor(stage);

        Array<Actor> actors = stage.getActors();
        Iterator<Actor> iActor;
        Actor a;
        
        // Base delay for the staggered entry animation; it grows per animated actor so that
        // widgets arrive one after another.
        long startDelay = 50;

        for (iActor = actors.iterator(); iActor.hasNext();)
        {
            a = iActor.next();
            // The "backdrop" actor gets an alpha action and starts at alpha 0.25; "backdrop2" is
            // left as it is.
            if((a.getName() != null) && (a.getName().equals("backdrop"))) {
                addActorAlphaAction(a, 10, 1,  0.5f);
                a.getColor().a = 0.25f;
            } else if ((a.getName() != null) && (a.getName().equals("backdrop2"))) {
                
            } else {
                
                StartLocation startLocation = StartLocation.UP;
                
                // Top-level labels enter from the right with the delay growing by 20 each. Tables
                // are searched to any depth, and their text buttons and labels enter from the
                // right while images enter from above, with the delay growing by 5 each. Any other
                // actor enters from above with a fixed delay of 50.
                if(a instanceof Label) {
                    addActorAction(a, startDelay, StartLocation.RIGHT, 0.5f);
                    startDelay += 20;
                } else if (a instanceof Table ){
                    // collectAllChildren() also returns the label inside each TextButton, since a
                    // TextButton is itself a Group, so both the button and its label get an
                    // action.
                    Array<Actor> actorList = new Array<Actor>();
                    collectAllChildren((Table)a, actorList);
                    Iterator<Actor> iTableActor;

                    for (iTableActor = actorList.iterator(); iTableActor.hasNext();) {
                        Actor actor = iTableActor.next();
                        if ((actor instanceof TextButton)||  (actor instanceof Label)) {
                            addActorAction(actor, startDelay, StartLocation.RIGHT, 0.5f);
                            startDelay += 5;
                        }
                        if (actor instanceof Image){
                            addActorAction(actor, startDelay, StartLocation.UP, 0.5f);
                            startDelay += 5;
                        }
                    }
                } else {
                    addActorAction(a, 50, startLocation, 0.5f);
                }
            }
        }  
        
        // Starts the actions queued above; update() then advances them each frame through
        // updateFutureActions().
        startFutureActions();
        
        // Runs last because it replaces selected sprites and resizes them, which needs the arrays
        // filled and scaled above. The preview buffer keeps the size computed from the defaults.
        if(autoLoadBossHead)
        {
            loadBossHeadParameters();
        }
    }
    
    /**
     * Restores the face stored under this boss's name, or leaves every field unchanged when no set
     * exists. All indexes must fit the current atlas arrays, since Array.get throws on an index
     * past the end. Sizes are stored only for the selected sprites, so other variants keep their
     * show() sizes.
     */
    private void loadBossHeadParameters()
    {
            // Read the stored head parameters from preferences
            Preferences prefs = Gdx.app.getPreferences("com.elbevio.tossboss.state");
            
            // Every key is this prefix plus a field path, for example
            // "/customBosses/<name>/eyeAngle", matching saveBossHeadParameters().
            String customBossKey = "/customBosses/" + customBossName;

            // The headEarOffset key acts as the marker that a full set was saved; the rest are
            // read without checks, and a missing integer or float reads as 0.
            if (prefs.contains(customBossKey + "/headEarOffset"))
            {
                // Restoring headWidth matters because drawFace() callers derive the face's left
                // edge from it.
                headWidth = prefs.getInteger(customBossKey + "/headWidth");
                headHeight = prefs.getInteger(customBossKey + "/headHeight");
                headEarOffset = prefs.getFloat(customBossKey + "/headEarOffset");
                earAngle = prefs.getFloat(customBossKey + "/earAngle");
                hairVerticalOffset = prefs.getFloat(customBossKey + "/hairVerticalOffset");
                hairLine = prefs.getFloat(customBossKey + "/hairLine");
                hairHorizontalOffset = prefs.getFloat(customBossKey + "/hairHorizontalOffset");
                hairMargin = prefs.getFloat(customBossKey + "/hairMargin");

                eyeAngle = prefs.getFloat(customBossKey + "/eyeAngle");
                eyeSpaceOffset = prefs.getFloat(customBossKey + "/eyeSpaceOffset");
                eyeNoseOffset = prefs.getFloat(customBossKey + "/eyeNoseOffset");
                noseLipOffset = prefs.getFloat(customBossKey + "/noseLipOffset");

                lipChinOffset = prefs.getFloat(customBossKey + "/lipChinOffset");
                noseEarOffset = prefs.getFloat(customBossKey + "/noseEarOffset");

                browSpaceOffset = prefs.getInteger(customBossKey + "/browSpaceOffset");
                browAngle = prefs.getInteger(customBossKey + "/browAngle");
                browEyeOffset = prefs.getFloat(customBossKey + "/browEyeOffset");
                
                noseEarOffset = prefs.getFloat(customBossKey + "/noseEarOffset");
                earSpaceOffset = prefs.getFloat(customBossKey + "/earSpaceOffset");
                
                baseY = prefs.getFloat(customBossKey + "/baseY");
                
                // Indexes are read before the sprites are chosen below. An eye index also selects
                // the eye base and a lips index also selects the mouth base.
                idxSelectedEye = prefs.getInteger(customBossKey + "/idxSelectedEye");
                idxSelectedBrow = prefs.getInteger(customBossKey + "/idxSelectedBrow");
                idxSelectedNose = prefs.getInteger(customBossKey + "/idxSelectedNose");
                idxSelectedHair = prefs.getInteger(customBossKey + "/idxSelectedHair");
                idxSelectedHead = prefs.getInteger(customBossKey + "/idxSelectedHead");
                idxSelectedLips = prefs.getInteger(customBossKey + "/idxSelectedLips");
                idxSelectedEar = prefs.getInteger(customBossKey + "/idxSelectedEar");
                
                eye1 = eyes.get(idxSelectedEye);
                eyebase1 = eyeBases.get(idxSelectedEye);
                head1 = heads.get(idxSelectedHead);
                hair = hairs.get(idxSelectedHair);
                ear1 = ears.get(idxSelectedEar);
                
                brow1 = brows.get(idxSelectedBrow);
                nose1 = noses.get(idxSelectedNose);
                mouth1 = lips.get(idxSelectedLips);
                mouthbase1 = lipsbase.get(idxSelectedLips);
            
                // Each sprite gets its saved width and height directly, so non-proportional nose
                // and hair sizes come back exactly.
                eye1.setSize(prefs.getFloat(customBossKey + "/eye/width"), prefs.getFloat(customBossKey + "/eye/height"));
                eyebase1.setSize(prefs.getFloat(customBossKey + "/eyebase/width"),prefs.getFloat(customBossKey + "/eyebase/height"));
                head1.setSize(prefs.getFloat(customBossKey + "/head/width"), prefs.getFloat(customBossKey + "/head/height"));
                hair.setSize(prefs.getFloat(customBossKey + "/hair/width"), prefs.getFloat(customBossKey + "/hair/height"));
                ear1.setSize(prefs.getFloat(customBossKey + "/ear/width"), prefs.getFloat(customBossKey + "/ear/height"));
                brow1.setSize(prefs.getFloat(customBossKey + "/brow/width"), prefs.getFloat(customBossKey + "/brow/height"));
                nose1.setSize(prefs.getFloat(customBossKey + "/nose/width"), prefs.getFloat(customBossKey + "/nose/height"));
                mouth1.setSize(prefs.getFloat(customBossKey + "/mouth/width"), prefs.getFloat(customBossKey + "/mouth/height"));
                // The mouth base takes the mouth's saved size, because no separate base size is
                // stored.
                mouthbase1.setSize(prefs.getFloat(customBossKey + "/mouth/width"), prefs.getFloat(customBossKey + "/mouth/height"));
                
                // Color.valueOf parses the hex text that Color.toString() produced when saving.
                // The whole array is tinted, so picking another variant later keeps the colour.
                setFeatureColor(heads, Color.valueOf(prefs.getString(customBossKey + "/headColor")));
                // Ears take the head colour, matching the skin swatch handler, which tints heads
                // and ears together.
                setFeatureColor(ears, Color.valueOf(prefs.getString(customBossKey + "/headColor")));            
                setFeatureColor(hairs, Color.valueOf(prefs.getString(customBossKey + "/hairColor")));            
                setFeatureColor(eyes, Color.valueOf(prefs.getString(customBossKey + "/eyeColor")));            
                setFeatureColor(brows, Color.valueOf(prefs.getString(customBossKey + "/browColor")));            
                setFeatureColor(lips, Color.valueOf(prefs.getString(customBossKey + "/mouthColor")));            

                // setSize does not move a sprite's origin, so each origin is centred again here;
                // otherwise rotation in drawFace() would pivot around the old centre.
                brow1.setOriginCenter();
                hair.setOriginCenter();
                mouth1.setOriginCenter();
                mouthbase1.setOriginCenter();
                nose1.setOriginCenter();
                head1.setOriginCenter();
                ear1.setOriginCenter();
                eye1.setOriginCenter();
                eyebase1.setOriginCenter();
            }
    }

    /**
     * Writes every face field under "/customBosses/<name>/" and flushes, so
     * loadBossHeadParameters() can rebuild the same face. Only the selected sprite of each part
     * has its size stored; colours are read from the selected sprites, which share their array's
     * tint.
     */
    private void saveBossHeadParameters()
    {
        Preferences prefs = Gdx.app.getPreferences("com.elbevio.tossboss.state");
        
        String customBossKey = "/customBosses/" + customBossName;
        
        prefs.putInteger(customBossKey + "/headWidth", headWidth);
        prefs.putInteger(customBossKey + "/headHeight", headHeight);
        prefs.putFloat(customBossKey + "/headEarOffset", headEarOffset);
        prefs.putFloat(customBossKey + "/earAngle", earAngle);
        prefs.putFloat(customBossKey + "/hairVerticalOffset", hairVerticalOffset);
        prefs.putFloat(customBossKey + "/hairLine", hairLine);
        prefs.putFloat(customBossKey + "/hairHorizontalOffset", hairHorizontalOffset);
        prefs.putFloat(customBossKey + "/hairMargin", hairMargin);
        
        prefs.putFloat(customBossKey + "/eyeAngle", eyeAngle);
        prefs.putFloat(customBossKey + "/eyeSpaceOffset", eyeSpaceOffset);
        prefs.putFloat(customBossKey + "/eyeNoseOffset", eyeNoseOffset);
        prefs.putFloat(customBossKey + "/noseLipOffset", noseLipOffset);
        
        prefs.putFloat(customBossKey + "/lipChinOffset", lipChinOffset);
        prefs.putFloat(customBossKey + "/noseEarOffset", noseEarOffset);
        
        prefs.putInteger(customBossKey + "/browSpaceOffset", browSpaceOffset);
        prefs.putInteger(customBossKey + "/browAngle", browAngle);
        prefs.putFloat(customBossKey + "/browEyeOffset", browEyeOffset);
        
        prefs.putFloat(customBossKey + "/noseEarOffset", noseEarOffset);
        prefs.putFloat(customBossKey + "/earSpaceOffset", earSpaceOffset);
        
        prefs.putFloat(customBossKey + "/baseY", baseY);
        
        prefs.putInteger(customBossKey + "/idxSelectedEye", idxSelectedEye);
        prefs.putInteger(customBossKey + "/idxSelectedBrow", idxSelectedBrow);
        prefs.putInteger(customBossKey + "/idxSelectedNose", idxSelectedNose);
        prefs.putInteger(customBossKey + "/idxSelectedHair", idxSelectedHair);
        prefs.putInteger(customBossKey + "/idxSelectedHead", idxSelectedHead);
        prefs.putInteger(customBossKey + "/idxSelectedLips", idxSelectedLips);
        prefs.putInteger(customBossKey + "/idxSelectedEar", idxSelectedEar);
        
        // Eye and eye base sizes are stored separately because their size buttons scale each from
        // its own current width.
        prefs.putFloat(customBossKey + "/eye/width", eye1.getWidth());
        prefs.putFloat(customBossKey + "/eye/height", eye1.getHeight());
        prefs.putFloat(customBossKey + "/eyebase/width",eyebase1.getWidth());
        prefs.putFloat(customBossKey + "/eyebase/height",eyebase1.getHeight());
        prefs.putFloat(customBossKey + "/head/width", head1.getWidth());
        prefs.putFloat(customBossKey + "/head/height", head1.getHeight());
        prefs.putFloat(customBossKey + "/hair/width", hair.getWidth());
        prefs.putFloat(customBossKey + "/hair/height", hair.getHeight());
        prefs.putFloat(customBossKey + "/ear/width", ear1.getWidth());
        prefs.putFloat(customBossKey + "/ear/height", ear1.getHeight());
        prefs.putFloat(customBossKey + "/brow/width", brow1.getWidth());
        prefs.putFloat(customBossKey + "/brow/height", brow1.getHeight());
        prefs.putFloat(customBossKey + "/nose/width", nose1.getWidth());
        prefs.putFloat(customBossKey + "/nose/height", nose1.getHeight());
        prefs.putFloat(customBossKey + "/mouth/width", mouth1.getWidth());
        prefs.putFloat(customBossKey + "/mouth/height", mouth1.getHeight());
        
        // Color.toString() gives hex text of the form RRGGBBAA, which Color.valueOf reads back on
        // load.
        prefs.putString(customBossKey + "/headColor", head1.getColor().toString());
        prefs.putString(customBossKey + "/hairColor", hair.getColor().toString());
        prefs.putString(customBossKey + "/eyeColor", eye1.getColor().toString());
        prefs.putString(customBossKey + "/browColor", brow1.getColor().toString());
        prefs.putString(customBossKey + "/mouthColor", mouth1.getColor().toString());
        
        // Without flush() the values may not reach persistent storage.
        prefs.flush();
    }

    /**
     * Collects, depth first, every TextButton, Image and Label under a group into actorList in
     * child order. It recurses into any Group, including a TextButton, so the button's inner label
     * is collected after the button.
     */
    private void collectAllChildren(Group g, Array<Actor> actorList)
    {
        // Table children get positions and sizes only when the table lays out, so layout runs
        // first to give collected actors their final bounds before any animation reads them.
        if(g instanceof Table) ((Table)g).layout();
        Array<Actor> children = g.getChildren();
        Iterator<Actor> iChild;
        
        for (iChild = children.iterator(); iChild.hasNext();) {
            Actor a = iChild.next();
            if((a instanceof TextButton) || (a instanceof Image) || (a instanceof Label)) {
                actorList.add(a);
            }
            if(a instanceof Group) collectAllChildren((Group) a, actorList);
        }
    }

    /**
     * Example: a sprite 100 by 40 with scale 0.5 becomes 50 by 20.
     */
    private void scaleProportional(Sprite sprite, float scale)
    {
        float newWidth = sprite.getWidth() * scale;
        
        setSizeProportional(sprite, newWidth);
    }

    /**
     * Keeps the aspect ratio: height = height / width × newWidth. Example: 80 by 40 with newWidth
     * 120 gives 120 by 60. A sprite of width 0 would get a non-finite height.
     */
    private void setSizeProportional(Sprite sprite, float newWidth)
    {
        sprite.setSize(newWidth,  (sprite.getHeight()/sprite.getWidth()) * newWidth);
    }
    
    /**
     * Replaces any existing stage with a new one on the fit viewport and a freshly loaded skin.
     * createOutputChannels() must run before createControls() because the control step adds its
     * Cancel and Save row to headTable.
     */
    private void createAndLayoutStage()
    {
        // Disposing the old stage first frees its batch and widgets before the field is replaced.
        if(stage != null) {
            stage.dispose(); 
            stage = null;
        }
        
        skin = new Skin(Gdx.files.internal("skin/tyb-ui.json"));
        stage = new Stage(viewport);
        
        createOutputChannels();
        createControls();
    }

    /**
     * Builds headTable over the left half of the world with the live preview image at its top,
     * keeping a margin scaled from physical screen size.
     */
    protected void createOutputChannels()
    {
        // Let's create some margin space
        float height = Gdx.graphics.getHeight();
        // conversionFactor turns screen pixels into world units. Example: a 1152-pixel-high window
        // gives 576 / 1152 = 0.5.
        float viewportHeight = viewport.getWorldHeight();
        float conversionFactor = viewportHeight/height;
        // TossYourBossGame.layoutGap times pixels per inch gives a pixel gap, treating the gap as
        // inches, then conversionFactor turns it into world units. Example: 0.1 × 160 × 0.5 = 8
        // world units.
        float layoutGap = TossYourBossGame.layoutGap * Gdx.graphics.getPpiY() * conversionFactor;
        
        headTable = new Table();
        headTable.setPosition(0, 0);
        // Covers x 0 to 512 of the 1024-wide world; createControls() places featureTable at x 512
        // for the other half.
        headTable.setSize(512, 576);
        headTable.setDebug(debug);
        headTable.top().right().pad(layoutGap);
        
        headTable.defaults().padRight(layoutGap);
        
        stage.addActor(headTable);
        
        renderedHeadImage = new Image(previewRegion);
        // Spans two columns so the button row added later by createControls() sits under it, with
        // the buttons sharing the width.
        headTable.add(renderedHeadImage).colspan(2).expand();
    }

    /**
     * Shortcut for a single-column plus button.
     */
    private PlusMinusControl addPlusMinusControl(Table containerTable, ClickListener onPlusListener, ClickListener onMinusListener)
    {
        return addPlusMinusControl(containerTable, 1, onPlusListener, onMinusListener);
    }

    /**
     * Adds a "+" cell with the given colspan and a "-" cell to the current row and returns the
     * pair so its listeners can be replaced later through setCommands.
     */
    private PlusMinusControl addPlusMinusControl(Table containerTable, int colspan, ClickListener onPlusListener, ClickListener onMinusListener)
    {
        PlusMinusControl controls = new PlusMinusControl(onPlusListener, onMinusListener);

        containerTable.add(controls.plusControl).colspan(colspan).right();
        containerTable.add(controls.minusControl).right().spaceRight(10);

        return controls;
    }
    
    /**
     * Makes a 1 by 1 opaque white texture. Tinted Image instances stretch it into solid
     * backgrounds, so one texture serves every colour.
     */
    private void createWhiteTexture()
    {
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(1f, 1f, 1f, 1f);
        pixmap.fill();
        // The flags are no mipmaps, do not dispose the pixmap, and managed, so the texture data
        // keeps the pixmap it was built from.
        PixmapTextureData data = new PixmapTextureData(pixmap, Pixmap.Format.RGBA8888, false, false, true);
        singlePixelTexture = new Texture(data);
        // Nearest filtering keeps the single pixel uniform when stretched, without blending at the
        // edges.
        singlePixelTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        // The managed texture reloads from the pixmap after a lost context, so dispose() frees it.
    }
    /**
     * Uses featuresDefaultSize as the thumbnail width.
     */
    private Actor createSpriteScroller(Array<Sprite> sprites, final ClickItemCommand command)
    {
        return createSpriteScroller(sprites, command, featuresDefaultSize);
    }

    /**
     * Builds a scrolling row of image buttons, one per sprite in array order, and reports a click
     * to command with that sprite's position. Each button shows a copy of the sprite, so sizing
     * the thumbnail leaves the face sprite untouched.
     */
    private Actor createSpriteScroller(Array<Sprite> sprites, final ClickItemCommand command, float spriteSize)
    {
        HorizontalGroup hGroup = new HorizontalGroup();
        hGroup.top().left().space(10);
        hGroup.align(Align.left);

        ScrollPane scrollPane = new ScrollPane(hGroup);

        Iterator<Sprite> iSprite = sprites.iterator();
        Sprite sprite = null;
        ImageButton spriteButton;
        int idx = 0;
        
        while(iSprite.hasNext())
        {
            sprite = iSprite.next();
            // A new Sprite made from another copies its region, size and colour, so the resize
            // below affects only this thumbnail.
            Sprite displaySprite = new Sprite(sprite);
            // Example: a 120 by 60 sprite with spriteSize 75 becomes a 75 by 37.5 thumbnail.
            setSizeProportional(displaySprite, spriteSize);
            spriteButton = new ImageButton(new SpriteDrawable(displaySprite));
            // The loop variable idx changes, so each listener stores its own copy of the index;
            // the third button reports 2.
            spriteButton.addListener(new IndexedClickListener(idx)
            {
                public void clicked(InputEvent event, float x, float y)
                {
                    command.handleClick(this.index, event.getListenerActor());
                }
            });
            hGroup.addActor(spriteButton);
            // Counts up with the iterator, so reported indexes always match positions in the array
            // passed in.
            ++idx;
        }
        return scrollPane;
    }

    /**
     * Same as createSpriteScroller, but appends a "clr" text button after the swatches that runs
     * onColorClick, which the callers use to open the colour picker.
     */
    private Actor createSpriteScrollerWithColor(Array<Sprite> sprites, final ClickItemCommand command, float spriteSize, ClickListener onColorClick)
    {
        HorizontalGroup hGroup = new HorizontalGroup();
        hGroup.top().left().space(10);
        hGroup.align(Align.left);

        ScrollPane scrollPane = new ScrollPane(hGroup);

        Iterator<Sprite> iSprite = sprites.iterator();
        Sprite sprite = null;
        ImageButton spriteButton;
        int idx = 0;
        
        while(iSprite.hasNext())
        {
            sprite = iSprite.next();
            Sprite displaySprite = new Sprite(sprite);
            setSizeProportional(displaySprite, spriteSize);
            spriteButton = new ImageButton(new SpriteDrawable(displaySprite));
            spriteButton.addListener(new IndexedClickListener(idx)
            {
                public void clicked(InputEvent event, float x, float y)
                {
                    command.handleClick(this.index, event.getListenerActor());
                }
            });
            hGroup.addActor(spriteButton);
            ++idx;
        }
        
        // Added after the loop so it never gets an index and always sits at the end of the row.
        TextButton otherColor = new TextButton("clr", skin);
        otherColor.addListener(onColorClick);

        hGroup.addActor(otherColor);
        
        return scrollPane;
    }
    
    /**
     * Opens a DialogColorPicker starting at initialColor on the stage and forwards its events.
     * Live changes go to colorChanged, DONE to colorSelected, CANCEL to cancelChange with the
     * selection's colour, and any other result code is ignored.
     */
    private void showColorPickerDialog(Color initialColor, ColorSelectedListener colorListener)
    {
        DialogColorPicker colorPickerDialog = new DialogColorPicker("default", initialColor, skin) 
        {
            @Override
            protected void result(Object object)
            {
                super.result(object);
                DialogColorPicker.ColorSelection colorSelection = (DialogColorPicker.ColorSelection) object;
                // The result object is cast to ColorSelection without a check, so the dialog must
                // pass that type.
                switch(colorSelection.resultCode)
                {
                    case DONE:
                        colorListener.colorSelected(colorSelection.selectedColor);
                    break;
                    case CANCEL:
                        colorListener.cancelChange(colorSelection.selectedColor);
                    break;
                    default:
                        
                    break;
                }
            }
            
            // Called while the user moves the picker, which is how the face preview updates before
            // DONE or CANCEL.
            @Override
            protected void onColorChange(Color newColor)
            {
                colorListener.colorChanged(newColor);
            }
        };

        colorPickerDialog.show(stage);
    }
    
    /**
     * Builds the brow tab: a thumbnail scroller, a colour row, then a grid of Space, Angle, Size
     * and Offset rows, each with a "+" and a "-" button. The colour row uses the hairColors
     * palette, and its swatch and picker results tint every brow sprite.
     */
    private Table createBrowControlsContent()
    {
        Table containerTable = new Table();
        containerTable.top().left().pad(padTop);
        containerTable.setDebug(debug);
        
        Actor stack;
        TextButton button;
        
        // The scroller sits on a white background stack. A click replaces brow1 and records its
        // index, while size changes made to the previous brow stay on that sprite.
        stack = createBackgroundStack(Color.WHITE, createSpriteScroller(brows, new ClickItemCommand()
        {

            @Override
            public void handleClick(int idxSelectedBrow, Actor listenerActor)
            {
                brow1 = brows.get(idxSelectedBrow);
                BossBuilderScreen.this.idxSelectedBrow = idxSelectedBrow;
            }
        }));
        containerTable.add(stack).left().top();
        
        containerTable.row().padTop(padTop);
        // Each swatch click samples the swatch's own pixel and applies it to all brows.
        containerTable.add(createSpriteScrollerWithColor(hairColors, new ClickItemCommand()
        {

            @Override
            public void handleClick(int index, Actor listenerActor)
            {
                Sprite sprite = hairColors.get(index);
                
                Texture texture = sprite.getTexture();

                // Atlas textures loaded from a file drop their pixel data after upload, so
                // prepare() loads the image again before its pixels can be read.
                if(!texture.getTextureData().isPrepared()) {
                    texture.getTextureData().prepare();
                }
                
                // For file-backed data consumePixmap() returns a new pixmap that the caller must
                // free; disposePixmap() reports that, and the last line frees it only in that
                // case.
                Pixmap pixmap = texture.getTextureData().consumePixmap();
                // Region coordinates and pixmap coordinates both count from the top-left of the
                // texture, so this reads one pixel inside the swatch's top-left corner rather than
                // its edge.
                Color color = new Color(pixmap.getPixel(sprite.getRegionX() + 1, sprite.getRegionY() + 1));
                setFeatureColor(brows, color);
                if(texture.getTextureData().disposePixmap()) pixmap.dispose();
            }
            
        },
        colorBoxSize,
        new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                // The picker starts from the first brow's colour, which all brows share after any
                // tint.
                showColorPickerDialog(brows.get(0).getColor(), new ColorSelectedListener()
                {
                    
                    @Override
                    public void colorSelected(Color color)
                    {
                        setFeatureColor(brows, color); 
                    }
                    
                    @Override
                    public void colorChanged(Color color)
                    {
                        setFeatureColor(brows, color); 
                    }
                    
                    @Override
                    public void cancelChange(Color color)
                    {
                        setFeatureColor(brows, color); 
                    }
                });
            }
        }
        
        
        )).left().top();
      
        Table controls = new Table();
        controls.top().left().align(Align.left);
        controls.setDebug(debug);
        // Defaults give every cell in the grid the same width and height, so all rows line up.
        controls.defaults().padRight(10).width(controlsDefaultWidth).height(controlsDefaultHeight);
        containerTable.row().padTop(padTop);
        containerTable.add(controls).top().left();        
        
        controls.row().padTop(padTop).height(controlsDefaultHeight);

        controls.add(new Label("Space", skin,"small"));

        button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                // Moves the left brow right and the right brow left by 3 each, bringing them 6
                // closer together.
                browSpaceOffset += 3;
            }
        });
        controls.add(button).top().right();
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                browSpaceOffset -= 3;
            }
        });
        controls.add(button).top().right().spaceRight(10);        

        controls.row().padTop(padTop);

        controls.add(new Label("Angle", skin,"small"));

        button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                // Tilt step of 5 degrees, applied mirrored in drawFace().
                browAngle += 5;
            }
        });
        controls.add(button).top().right();
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                browAngle -= 5;
            }
        });
        controls.add(button).top().right().spaceRight(10);        
        
        controls.row().padTop(padTop);
        
        controls.add(new Label("Size", skin,"small"));
        
        button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                // Only the selected brow grows, by 5% with its aspect kept. A grow then a shrink
                // does not return exactly: 100 becomes 105, then 99.75.
                setSizeProportional(brow1, brow1.getWidth() * 1.05f);
                brow1.setOriginCenter();
            }
        });
        
        controls.add(button).top().right();
        
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                setSizeProportional(brow1, brow1.getWidth() * 0.95f);
                brow1.setOriginCenter();
            }
        });
        controls.add(button).top().right().spaceRight(10);
        
        controls.row().padTop(padTop).padBottom(padTop);
        controls.add(new Label("Offset", skin,"small"));
        button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                // Raises the brows 3 pixels further above the eyes.
                browEyeOffset += 3;
            }
        });
        controls.add(button).right();
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                browEyeOffset -= 3;
            }
        });
        controls.add(button).right();       
        
        return containerTable;
        
    }
    
    /**
     * Builds the eye tab in the same pattern as the brow tab. Picking an eye also picks the eye
     * base at the same index, swatch and picker colours tint all eyes, and the size buttons scale
     * the eye and its base together so they stay matched.
     */
    private Table createEyeControlsContent()
    {
        Table containerTable = new Table();
        containerTable.top().left().pad(padTop);
        containerTable.setDebug(debug);
        Actor stack = createBackgroundStack(Color.WHITE, createSpriteScroller(eyes, new ClickItemCommand()
        {

            @Override
            public void handleClick(int idxSelectedEye, Actor listenerActor)
            {
                // The base follows the eye index, so eyeBases needs an entry for every eye.
                eye1 = eyes.get(idxSelectedEye);
                eyebase1 = eyeBases.get(idxSelectedEye);
                BossBuilderScreen.this.idxSelectedEye = idxSelectedEye;
            }
        }));
        containerTable.add(stack).left().top();
        
        containerTable.row().padTop(padTop);
        containerTable.add(createSpriteScrollerWithColor(eyeColors, new ClickItemCommand()
        {

            @Override
            public void handleClick(int index, Actor listenerActor)
            {
                Sprite sprite = eyeColors.get(index);
                
                Texture texture = sprite.getTexture();

                if(!texture.getTextureData().isPrepared()) {
                    texture.getTextureData().prepare();
                }
                
                Pixmap pixmap = texture.getTextureData().consumePixmap();
                Color color = new Color(pixmap.getPixel(sprite.getRegionX() + 1, sprite.getRegionY() + 1));
                setFeatureColor(eyes, color);
                if(texture.getTextureData().disposePixmap()) pixmap.dispose();
            }
            
        }, 
        colorBoxSize,
        new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                showColorPickerDialog(eyes.get(0).getColor(), new ColorSelectedListener()
                {
                    
                    @Override
                    public void colorSelected(Color color)
                    {
                        setFeatureColor(eyes, color); 
                    }
                    
                    @Override
                    public void colorChanged(Color color)
                    {
                        setFeatureColor(eyes, color); 
                    }
                    
                    @Override
                    public void cancelChange(Color color)
                    {
                        setFeatureColor(eyes, color); 
                    }
                });
            }
        }
        
        )).left().top();
        
        Table controls = new Table();
        controls.top().left().align(Align.left);
        controls.setDebug(debug);
        controls.defaults().padRight(10).width(controlsDefaultWidth).height(controlsDefaultHeight);
        containerTable.row().padTop(padTop);
        containerTable.add(controls).top().left();        
        
        controls.row().padTop(padTop).height(controlsDefaultHeight);

        controls.add(new Label("Space", skin,"small"));

        TextButton button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                // Positive values move both eyes toward the centre line; see eyeSpaceOffset.
                eyeSpaceOffset += 3;
            }
        });
        controls.add(button).left();

        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                eyeSpaceOffset -= 3;
            }
        });
        controls.add(button).left().spaceRight(10);

        controls.row().padTop(padTop);
        
        controls.add(new Label("Angle", skin,"small"));
        
        button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
               eyeAngle += 5;
            }
        });
        controls.add(button).left();
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                eyeAngle -= 5;
            }
        });
        controls.add(button).left().spaceRight(10);
        
        controls.row().padTop(padTop);
        
        controls.add(new Label("Size", skin,"small"));
        
        button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                // Eye and base are scaled by the same factor from their own widths, which keeps
                // them equal when both started equal.
                setSizeProportional(eye1, eye1.getWidth() * 1.05f);
                eye1.setOriginCenter();
                setSizeProportional(eyebase1, eyebase1.getWidth() * 1.05f); 
                eyebase1.setOriginCenter();
            }
        });
        controls.add(button).top().right();

        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                setSizeProportional(eye1, eye1.getWidth() * 0.95f);
                eye1.setOriginCenter();
                setSizeProportional(eyebase1, eyebase1.getWidth() * 0.95f); 
                eyebase1.setOriginCenter();
            }
        });
        controls.add(button).top().right().spaceRight(10);
        controls.row().padTop(padTop).padBottom(padTop);
        controls.add(new Label("Offset", skin,"small"));
        button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                // Raises the eyes 3 pixels further above the nose, and the brows with them, since
                // browBottom is stacked on eyeBottom.
                eyeNoseOffset += 3;
            }
        });
        controls.add(button).right();
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                eyeNoseOffset -= 3;
            }
        });
        controls.add(button).right();        
        
        return containerTable;
        
    }    
    
    /**
     * Callback for a part thumbnail click: index is the clicked sprite's position in the array
     * given to the scroller, and listenerActor is the button that was clicked.
     */
    protected interface ClickItemCommand
    {
        public void handleClick(int index, Actor listenerActor);
    }

    /**
     * Builds the ear tab: small thumbnails and the Space, Angle, Size and Offset rows. It has no
     * colour row; ears take the skin colour chosen on the head tab.
     */
    private Table createEarsControlsContent()
    {
        Table containerTable = new Table();
        containerTable.top().left().pad(padTop);
        containerTable.setDebug(debug);
        // Thumbnails use colorBoxSize as their width, smaller than other parts.
        Actor stack = createBackgroundStack(Color.WHITE, createSpriteScroller(ears, new ClickItemCommand()
        {
            @Override
            public void handleClick(int idxSelectedEar, Actor listenerActor)
            {
                ear1 = ears.get(idxSelectedEar);
                BossBuilderScreen.this.idxSelectedEar = idxSelectedEar;
            }
        }, colorBoxSize));
        
        
        containerTable.add(stack).left().top();

        Table controls = new Table();
        controls.top().left().align(Align.left);
        controls.setDebug(debug);
        controls.defaults().padRight(10).width(controlsDefaultWidth).height(controlsDefaultHeight);
        containerTable.row().padTop(padTop);
        containerTable.add(controls).top().left();        
        
        controls.row().padTop(padTop).height(controlsDefaultHeight);

        controls.add(new Label("Space", skin,"small"));
        TextButton button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                // Pulls each ear 3 pixels further toward the face on top of headEarOffset.
                earSpaceOffset += 3;
            }
        });
        controls.add(button).top().right();
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                earSpaceOffset -= 3;
            }
        });
        controls.add(button).top().right().spaceRight(10);

        controls.row().padTop(padTop);       

        controls.add(new Label("Angle", skin,"small"));
        button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
               earAngle += 5;
            }
        });
        controls.add(button).top().right();
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                earAngle -= 5;
            }
        });
        controls.add(button).top().right().spaceRight(10);        
        
        controls.row().padTop(padTop);       

        controls.add(new Label("Size", skin,"small"));
        
        button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                setSizeProportional(ear1, ear1.getWidth() * 1.05f);
                ear1.setOriginCenter();
            }
        });
        controls.add(button).top().right();
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                setSizeProportional(ear1, ear1.getWidth() * 0.95f);
                ear1.setOriginCenter();
            }
        });
        controls.add(button).top().right().spaceRight(10);
        
        controls.row().padTop(padTop).padBottom(padTop);
        controls.add(new Label("Offset", skin,"small"));
        button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                // Raises both ears 3 pixels; the ear base is measured from the chin through mouth
                // height and the nose gap.
                noseEarOffset += 3;
            }
        });
        controls.add(button).right();
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                noseEarOffset -= 3;
            }
        });
        controls.add(button).right();        

        
        return containerTable;
        
    }

    /**
     * Scales every sprite in the array by the same factor with aspect kept and recentres its
     * origin, so unselected variants stay in proportion with the selected one.
     */
    private void setScaleProportional(Array<Sprite> sprites, float scaleFactor)
    {
        Iterator<Sprite> iSprite;

        for (iSprite = sprites.iterator(); iSprite.hasNext();)
        {
            Sprite sprite = iSprite.next();
            setSizeProportional(sprite, sprite.getWidth() * scaleFactor); 
            sprite.setOriginCenter();
        }
    }
    /**
     * Tints every variant of a part, so changing the selection later keeps the chosen colour.
     */
    private void setFeatureColor(Array<Sprite> sprites, Color color)
    {
        Iterator<Sprite> iSprite;

        for (iSprite = sprites.iterator(); iSprite.hasNext();)
        {
            Sprite sprite = iSprite.next();
            sprite.setColor(color);
        }
    }
    
    /**
     * Builds the head tab: head thumbnails, a skin colour row that tints heads and ears together,
     * a Size row that scales the whole face, and an Offset row for baseY.
     */
    private Table createHeadControlsContent()
    {
        Table containerTable = new Table();
        containerTable.top().left().pad(padTop);
        containerTable.setDebug(debug);
        Actor stack = createBackgroundStack(Color.WHITE, createSpriteScroller(heads, new ClickItemCommand()
        {
            @Override
            public void handleClick(int idxSelectedHead, Actor listenerActor)
            {
                head1 = heads.get(idxSelectedHead);
                BossBuilderScreen.this.idxSelectedHead = idxSelectedHead;
                // headWidth follows the picked head so the face's left edge and the preview layout
                // match its width; the cast drops any fraction, so 317.3 becomes 317.
                headWidth = (int)head1.getWidth();
            }
        }
        ));
        containerTable.add(stack).left().top();        

        containerTable.row().padTop(padTop);
        containerTable.add(createSpriteScrollerWithColor(skinColors, new ClickItemCommand()
        {

            @Override
            public void handleClick(int index, Actor listenerActor)
            {
                Sprite sprite = skinColors.get(index);
                
                Texture texture = sprite.getTexture();

                if(!texture.getTextureData().isPrepared()) {
                    texture.getTextureData().prepare();
                }
                
                Pixmap pixmap = texture.getTextureData().consumePixmap();
                Color color = new Color(pixmap.getPixel(sprite.getRegionX() + 1, sprite.getRegionY() + 1));
                
                // Skin colour is applied to both heads and ears in one step so they always match.
                setFeatureColor(heads, color);
                setFeatureColor(ears, color);
                if(texture.getTextureData().disposePixmap()) pixmap.dispose();
            }
            
        }, 
        colorBoxSize,
        new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                showColorPickerDialog(heads.get(0).getColor(), new ColorSelectedListener()
                {
                    
                    @Override
                    public void colorSelected(Color color)
                    {
                        setFeatureColor(heads, color); 
                        setFeatureColor(ears, color); 
                    }
                    
                    @Override
                    public void colorChanged(Color color)
                    {
                        setFeatureColor(heads, color); 
                        setFeatureColor(ears, color); 
                    }
                    
                    @Override
                    public void cancelChange(Color color)
                    {
                        setFeatureColor(heads, color); 
                        setFeatureColor(ears, color); 
                    }
                });
            }
        }
        )).left().top();
        
        Table controls = new Table();
        controls.top().left().align(Align.left);
        controls.setDebug(debug);
        controls.defaults().padRight(10).width(controlsDefaultWidth).height(controlsDefaultHeight);
        containerTable.row().padTop(padTop);
        containerTable.add(controls).top().left();        
        
        controls.row().padTop(padTop).height(controlsDefaultHeight);

        controls.add(new Label("Size", skin,"small"));

        TextButton button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                // Every part array is scaled, not only the selected sprites, so switching any part
                // afterwards keeps the new overall scale.
                setScaleProportional(noses, 1.05f);
                setScaleProportional(eyes, 1.05f);
                setScaleProportional(eyeBases, 1.05f);
                setScaleProportional(brows, 1.05f);
                setScaleProportional(lips, 1.05f);
                setScaleProportional(lipsbase, 1.05f);
                setScaleProportional(ears, 1.05f);
                setScaleProportional(hairs, 1.05f);
                setScaleProportional(heads, 1.05f);
                // Kept in sync after scaling; drawFace() callers read headWidth for the face edge.
                headWidth = (int)head1.getWidth();
                // Scaled with the hair so its position relative to the head top stays
                // proportional. Example: 250 becomes 262.5, matching hair that grew 5%.
                hairVerticalOffset = hairVerticalOffset * 1.05f;
            }
        });

        controls.add(button).left();        
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                setScaleProportional(noses, 0.95f);
                setScaleProportional(eyes, 0.95f);
                setScaleProportional(eyeBases, 0.95f);
                setScaleProportional(brows, 0.95f);
                setScaleProportional(lips, 0.95f);
                setScaleProportional(lipsbase, 0.95f);
                setScaleProportional(ears, 0.95f);
                setScaleProportional(hairs, 0.95f);
                setScaleProportional(heads, 0.95f);
                headWidth = (int)head1.getWidth();
                hairVerticalOffset = hairVerticalOffset * 0.95f;
            }
        });
        
        controls.add(button).left().spaceRight(10);
        controls.row().padTop(padTop);
        controls.add(new Label("Offset", skin,"small"));
        button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                // Lifts the whole face 3 pixels within the buffer, since every drawFace() y
                // position adds baseY.
                baseY += 3;
            }
        });
        controls.add(button).left();
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                baseY -= 3;
            }
        });
        controls.add(button).left().expandX();        
        
        return containerTable;
        
    }
    

    /**
     * Builds the nose tab: thumbnails, separate Width and Height rows that scale one axis each, so
     * the aspect can change, and an Offset row for the mouth-to-nose gap.
     */
    private Table createNoseControlsContent()
    {
        Table containerTable = new Table();
        containerTable.top().left().pad(padTop);
        containerTable.setDebug(debug);

        Actor stack = createBackgroundStack(Color.WHITE, createSpriteScroller(noses, new ClickItemCommand()
        {
            @Override
            public void handleClick(int idxSelectedNose, Actor listenerActor)
            {
                nose1 = noses.get(idxSelectedNose);
                BossBuilderScreen.this.idxSelectedNose = idxSelectedNose;
            }
        }));
        containerTable.add(stack).left().top();
        
        Table controls = new Table();
        controls.top().left().align(Align.left);
        controls.setDebug(debug);
        controls.defaults().padRight(10).width(controlsDefaultWidth).height(controlsDefaultHeight);
        containerTable.row().padTop(padTop);
        containerTable.add(controls).top().left();        
        
        controls.row().padTop(padTop).height(controlsDefaultHeight);

        controls.add(new Label("Width", skin,"small"));
        TextButton button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                 // Only the width changes, unlike the proportional sizing used for other parts;
                 // the origin is recentred so later rotation stays centred.
                 nose1.setSize(nose1.getWidth() * 1.05f, nose1.getHeight());
                 nose1.setOriginCenter();
            }
        });
        controls.add(button).left();
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                 nose1.setSize(nose1.getWidth() * 0.95f, nose1.getHeight());
                 nose1.setOriginCenter();

            }
        });
        controls.add(button).left().spaceRight(10);

        controls.row().padTop(padTop);
        
        controls.add(new Label("Height", skin,"small"));
        button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
              nose1.setSize(nose1.getWidth(), nose1.getHeight() * 1.05f);
              nose1.setOriginCenter();
            }
        });
        controls.add(button).left();        
        
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                 nose1.setSize(nose1.getWidth(), nose1.getHeight() * 0.95f);
                 nose1.setOriginCenter();
            }
        });
        controls.add(button).left().spaceRight(10);

        controls.row().padTop(padTop).padBottom(padTop);
        controls.add(new Label("Offset", skin,"small"));
        button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                // Raises the nose 3 pixels above the mouth. The ears, eyes and brows are stacked
                // on it, so they all move up too.
                noseLipOffset += 3;
            }
        });
        controls.add(button).left();
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                noseLipOffset -= 3;
            }
        });
        controls.add(button).left().expandX();        

        
        return containerTable;
        
    }
    /**
     * Builds the lips tab: thumbnails, a colour row that tints every lips sprite, a Size row and
     * an Offset row for the mouth's height above the chin.
     */
    private Table createLipsControlsContent()
    {
        Table containerTable = new Table();
        containerTable.top().left().pad(padTop);
        containerTable.setDebug(debug);

        Actor stack = createBackgroundStack(Color.WHITE, createSpriteScroller(lips, new ClickItemCommand()
        {
            @Override
            public void handleClick(int idxSelectedLips, Actor listenerActor)
            {
                mouth1 = lips.get(idxSelectedLips);
                // The mouth base comes from the same index, so lipsbase needs an entry for each
                // lips sprite.
                mouthbase1 = lipsbase.get(idxSelectedLips);
                BossBuilderScreen.this.idxSelectedLips = idxSelectedLips;
            }
        }));
        containerTable.add(stack).left().top();
        
        containerTable.row().padTop(padTop);
        containerTable.add(createSpriteScrollerWithColor(lipColors, new ClickItemCommand()
        {

            @Override
            public void handleClick(int index, Actor listenerActor)
            {
                Sprite sprite = lipColors.get(index);
                
                Texture texture = sprite.getTexture();

                if(!texture.getTextureData().isPrepared()) {
                    texture.getTextureData().prepare();
                }
                
                Pixmap pixmap = texture.getTextureData().consumePixmap();
                Color color = new Color(pixmap.getPixel(sprite.getRegionX() + 1, sprite.getRegionY() + 1));
                setFeatureColor(lips, color);
                if(texture.getTextureData().disposePixmap()) pixmap.dispose();
            }
        },
        colorBoxSize,
        new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                showColorPickerDialog(lips.get(0).getColor(), new ColorSelectedListener()
                {
                    
                    @Override
                    public void colorSelected(Color color)
                    {
                        setFeatureColor(lips, color); 
                    }
                    
                    @Override
                    public void colorChanged(Color color)
                    {
                        setFeatureColor(lips, color); 
                    }
                    
                    @Override
                    public void cancelChange(Color color)
                    {
                        setFeatureColor(lips, color); 
                    }
                });
            }
        }
        )).left().top();
        
        Table controls = new Table();
        controls.top().left().align(Align.left);
        controls.setDebug(debug);
        controls.defaults().padRight(10).width(controlsDefaultWidth).height(controlsDefaultHeight);
        containerTable.row().padTop(padTop);
        containerTable.add(controls).top().left();        
        
        controls.row().padTop(padTop).height(controlsDefaultHeight);

        controls.add(new Label("Size", skin,"small"));
        TextButton button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                // Mouth and mouth base scale by the same factor so the base keeps fitting under
                // the mouth.
                setSizeProportional(mouth1, mouth1.getWidth() * 1.05f);
                mouth1.setOriginCenter();
                setSizeProportional(mouthbase1, mouthbase1.getWidth() * 1.05f);
                mouthbase1.setOriginCenter();
            }
        });
        controls.add(button).left();
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                setSizeProportional(mouth1, mouth1.getWidth() * 0.95f);
                mouth1.setOriginCenter();
                setSizeProportional(mouthbase1, mouthbase1.getWidth() * 0.95f);
                mouthbase1.setOriginCenter();
            }
        });
        controls.add(button).left().spaceRight(10);

        controls.row().padTop(padTop).padBottom(padTop);
        controls.add(new Label("Offset", skin,"small"));

        button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                // Raises the mouth 3 pixels above the chin. Everything above is stacked on the
                // chin offset, so the whole inner face moves up too.
                lipChinOffset += 3;
            }
        });
        controls.add(button).left();
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                lipChinOffset -= 3;
            }
        });
        controls.add(button).left().expandX();        
        
        return containerTable;
        
    }

    /**
     * Builds the hair tab: thumbnails 70 wide, a hair colour row, separate Width and Height rows,
     * and an Offset row for the hair's vertical position.
     */
    private Table createHairControlsContent()
    {
        Table containerTable = new Table();
        containerTable.top().left().pad(padTop);
        containerTable.setDebug(debug);

        Actor stack = createBackgroundStack(Color.WHITE, createSpriteScroller(hairs, new ClickItemCommand()
        {
            @Override
            public void handleClick(int idxSelectedHair, Actor listenerActor)
            {
                hair = hairs.get(idxSelectedHair);
                BossBuilderScreen.this.idxSelectedHair = idxSelectedHair;
                
                // Looks up this hair's start value in hairPropertyMap under
                // "<index>/verticalOffset", falling back to 50. This resets any earlier Offset
                // clicks or head rescaling of hairVerticalOffset.
                String verticalOffset = hairPropertyMap.get(Integer.toString(idxSelectedHair) + "/verticalOffset");
                if (verticalOffset != null)
                {
                    float verticalOffsetVal = Float.parseFloat(verticalOffset);
                    hairVerticalOffset = hair.getHeight()-verticalOffsetVal;
                }
                else
                {
                    hairVerticalOffset = hair.getHeight()-50;
                }
            }
        }, 70));
        containerTable.add(stack).left().top();
      
        containerTable.row().padTop(padTop);
        containerTable.add(createSpriteScrollerWithColor(hairColors, new ClickItemCommand()
        {

            @Override
            public void handleClick(int index, Actor listenerActor)
            {
                Sprite sprite = hairColors.get(index);
                
                Texture texture = sprite.getTexture();

                if(!texture.getTextureData().isPrepared()) {
                    texture.getTextureData().prepare();
                }
                
                Pixmap pixmap = texture.getTextureData().consumePixmap();
                Color color = new Color(pixmap.getPixel(sprite.getRegionX() + 1, sprite.getRegionY() + 1));
                
                setFeatureColor(hairs, color);
                if(texture.getTextureData().disposePixmap()) pixmap.dispose();
            }
        },
        colorBoxSize,
        new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                showColorPickerDialog(hairs.get(0).getColor(), new ColorSelectedListener()
                {
                    
                    @Override
                    public void colorSelected(Color color)
                    {
                        setFeatureColor(hairs, color); 
                    }
                    
                    @Override
                    public void colorChanged(Color color)
                    {
                        setFeatureColor(hairs, color); 
                    }
                    
                    @Override
                    public void cancelChange(Color color)
                    {
                        setFeatureColor(hairs, color); 
                    }
                });
            }
        }
        )).left().top();
        
        
        Table controls = new Table();
        controls.top().left().align(Align.left);
        controls.setDebug(debug);
        controls.defaults().padRight(10).width(controlsDefaultWidth).height(controlsDefaultHeight);
        containerTable.row().padTop(padTop);
        containerTable.add(controls).top().left();        
        
        controls.row().padTop(padTop).height(controlsDefaultHeight);
        
        controls.add(new Label("Width", skin,"small"));
        TextButton button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                // Width changes alone; the x position in drawFace() centres the hair on
                // centerFace, so it grows equally on both sides.
                hair.setSize(hair.getWidth() * 1.05f, hair.getHeight());
                hair.setOriginCenter();

            }
        });
        controls.add(button).right();
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                hair.setSize(hair.getWidth() * 0.95f, hair.getHeight());
                hair.setOriginCenter();
                
            }
        });
        controls.add(button).right().spaceRight(10);
        controls.row().padTop(padTop);

        controls.add(new Label("Height", skin,"small"));        
        button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                // hairVerticalOffset is unchanged, so the hair's bottom edge stays put and only
                // its top moves.
                hair.setSize(hair.getWidth(), hair.getHeight() * 1.05f);
                hair.setOriginCenter();
            }
        });
        controls.add(button).right();
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                hair.setSize(hair.getWidth(), hair.getHeight() * 0.95f);
                hair.setOriginCenter();
            }
        });
        controls.add(button).right().spaceRight(10);
        controls.row().padTop(padTop).padBottom(padTop);
        controls.add(new Label("Offset", skin,"small"));
        button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                // Smaller offset means a higher hair bottom, so "+" lowers the offset by 3 to lift
                // the hair.
                hairVerticalOffset -= 3;
            }
        });
        controls.add(button).right();
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                hairVerticalOffset += 3;
            }
        });
        controls.add(button).right();        
        
        return containerTable;
    }

    /**
     * Puts actor in front of a tinted copy of the white pixel inside a Stack. A Stack sizes every
     * child to its own size, so the pixel stretches into a solid background exactly behind the
     * actor.
     */
    private Actor createBackgroundStack(Color backColor, Actor actor)
    {
            Image image = new Image(singlePixelTexture);
            image.setColor(backColor);
            Stack stack = new Stack(image);
            stack.add(actor);
            return stack;
    }
    
    
    /**
     * Fills the right half of the world with the tabbed feature panel and adds the Cancel,
     * optional SavePos, Store and Load, and Save buttons in a new row of headTable. headTable must
     * already exist, so this runs after createOutputChannels().
     */
    private void createControls()
    {
        float buttonSize = TossYourBossGame.buttonSize;
        
        // Create the feature scroller/control table
        featureTable = new Table();
        featureTable.setPosition(512, 0);
        featureTable.setSize(512, 576);
        featureTable.top().right().pad(10.0f);
        
        featureTable.defaults().padRight(10);
        stage.addActor(featureTable);

        // Tab pane setup
        TabbedPane tabPane = new TabbedPane();
        
        // The pane's table expands to fill featureTable, anchored at its top-left.
        featureTable.add(tabPane.table).top().left().expand();
        
        // Tabs appear in the order added; the first, Eyes, is the one visible at start. Each panel
        // sits on a faceBack background stack.
        tabPane.addTab("Eyes", 
                createBackgroundStack(faceBack, createEyeControlsContent()));
        tabPane.addTab("Noses",
                createBackgroundStack(faceBack, createNoseControlsContent()));
        tabPane.addTab("Lips", 
                createBackgroundStack(faceBack, createLipsControlsContent()));
        tabPane.addTab("Hair",
                createBackgroundStack(faceBack, createHairControlsContent()));
        tabPane.addTab("Brow", 
                createBackgroundStack(faceBack, createBrowControlsContent()));
        tabPane.addTab("Ears", 
                createBackgroundStack(faceBack, createEarsControlsContent()));
        tabPane.addTab("Heads",
                createBackgroundStack(faceBack, createHeadControlsContent()));
        
        
        
        // Cancel leaves through navigateAway with a command that sends telemetry and opens
        // BossPickerScreen, without saving anything.
        TextButton button = new TextButton("Cancel", skin, "default");
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                navigateAway(new NavigationCommand(){

                    @Override
                    public void execute()
                    {
                        DataCollector.getInstance().sendTelementry("appstate", "Cancel boss builder ");
                        BossBuilderScreen.this.tossBossGame.setScreen(new BossPickerScreen(BossBuilderScreen.this.tossBossGame));
                    }
                }, true);
            }
        });
        // Starts a new row below the preview image so the buttons sit under it.
        headTable.row();
        
        headTable.add(button).left().bottom();
        
        // SavePos is added only when positionHair is set.
        if(positionHair) {
            TextButton tempButton =  new TextButton("SavePos", skin);
            tempButton.addListener(new ClickListener()
            {
                public void clicked(InputEvent event, float x, float y)
                {
                    saveHairInitialPosition();
                }
            });        
            headTable.add(tempButton);
        }
        // Store and Load are offered only when automatic load and save are off; with
        // autoLoadBossHead set, show() loads and Save stores.
        if(!autoLoadBossHead) {
            button =  new TextButton("Store", skin);
            button.addListener(new ClickListener()
            {
                public void clicked(InputEvent event, float x, float y)
                {
                    saveBossHeadParameters();
                }
            });
            headTable.add(button);
            
            button =  new TextButton("Load", skin);
            button.addListener(new ClickListener()
            {
                public void clicked(InputEvent event, float x, float y)
                {
                    loadBossHeadParameters();
                }
            });
            headTable.add(button);
        }
        
        // Save renders the final head. The button is hidden afterwards so it cannot be pressed
        // again while this screen stays visible.
        renderButton = new TextButton("Save", skin, "default");
        renderButton.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                DataCollector.getInstance().sendTelementry("appstate", "Save boss builder ");
                // Renders the face to a PNG, stores parameters when autoLoadBossHead is set, and
                // switches to BossPickerScreen.
                convertToHeadTexture();
                renderButton.setVisible(false);
            }
        });
        
        headTable.add(renderButton).right().bottom();
    }

    /**
     * Reads hairstart.properties from internal files into hairPropertyMap, or leaves the map as it
     * is when the file is absent. On an IOException the trace is printed and the map keeps
     * whatever was read before the error.
     */
    protected void loadHairInitialPosition()
    {
        // Checked first so a missing file is not an error; hair offsets then use the default of
        // 50.
        if(!com.badlogic.gdx.Gdx.files.internal("hairstart.properties").exists()) return;
        
        FileHandle hairPropertiesFile = com.badlogic.gdx.Gdx.files.internal("hairstart.properties");

        // Cleared before loading so keys from an earlier load do not remain.
        hairPropertyMap.clear();
        
            try
            {
                Reader reader = hairPropertiesFile.reader();
                // Entries are read in Java properties format into string pairs, converted to
                // numbers only where used.
                PropertiesUtils.load(hairPropertyMap, reader);
                reader.close();
            } 
            catch (IOException e)
            {
                e.printStackTrace();
            }
    }

    /**
     * Builds a different control layout in which featureTable is one grid with a header row and
     * one row per feature (hair, brow, eyes, nose, lips, ears) holding plus/minus pairs. It
     * changes the same fields with the same steps as the tabs, but here hair and nose size
     * proportionally, eyes come from a SelectBox, and a menu button is added to headTable. It
     * needs stage, skin, viewport, controlAtlas and headTable to exist.
     */
    private void createControlsOrig()
    {
        TextButton button;
        
         //Let's create some margin space
        float height = Gdx.graphics.getHeight();
        float viewportHeight = viewport.getWorldHeight();
        float buttonSize = TossYourBossGame.buttonSize;
        
        // Create the feature scrollers
        featureTable = new Table();
        featureTable.setPosition(512, 0);
        featureTable.setSize(512, 576);
        featureTable.setDebug(debug);
        featureTable.top().right().pad(10.0f);
        
        featureTable.defaults().padRight(10);
        stage.addActor(featureTable);
        
        // Header labels for the columns; each later row has one label or selector cell and pairs
        // of buttons, so the header spans two columns per pair.
        Label featLabel = new Label("Feat", skin,"small");
        featureTable.add(featLabel);
        
        Label spaceLabel = new Label("Spc", skin,"small");
        featureTable.add(spaceLabel).colspan(2);
        
        Label angleLabel = new Label("Ang", skin,"small");
        featureTable.add(angleLabel).colspan(2);
        
        Label sizeLabel = new Label("Sz", skin,"small");
        featureTable.add(sizeLabel).colspan(2);
        
        Label offsetLabel = new Label("Spc", skin,"small");
        featureTable.add(offsetLabel).colspan(2);
        
        featureTable.row().padTop(10);
        
        Label hairLabel = new Label("Hair", skin,"small");
        featureTable.add(hairLabel).colspan(5).left();
        
        // The hair row uses addPlusMinusControl for size, then a separate pair for the vertical
        // offset, stepped like the hair tab.
        addPlusMinusControl(featureTable, new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                setSizeProportional(hair, hair.getWidth() * 1.05f);
                hair.setOriginCenter();

            }
        }, new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                setSizeProportional(hair, hair.getWidth() * 0.95f);
                hair.setOriginCenter();
                
            }
        });
        
        button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                hairVerticalOffset -= 3;
            }
        });
        featureTable.add(button).right();
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                hairVerticalOffset += 3;
            }
        });
        featureTable.add(button).right();
        

        featureTable.row().padTop(10);
        
        Label browLabel = new Label("Brow", skin,"small");
        featureTable.add(browLabel).left();
        
        button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                browSpaceOffset += 3;
            }
        });
        featureTable.add(button).top().right();
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                browSpaceOffset -= 3;
            }
        });
        featureTable.add(button).top().right().spaceRight(10);
        
        button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                browAngle += 5;
            }
        });
        featureTable.add(button).top().right();
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                browAngle -= 5;
            }
        });
        featureTable.add(button).top().right().spaceRight(10);        
        
        button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                setSizeProportional(brow1, brow1.getWidth() * 1.05f);
                brow1.setOriginCenter();
            }
        });
        
        featureTable.add(button).top().right();
        
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                setSizeProportional(brow1, brow1.getWidth() * 0.95f);
                brow1.setOriginCenter();
            }
        });
        featureTable.add(button).top().right().spaceRight(10);
        
        button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                browEyeOffset += 3;
            }
        });
        featureTable.add(button).right();
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                browEyeOffset -= 3;
            }
        });
        featureTable.add(button).right();        
 
        
        featureTable.row().padTop(10);
        
        // Only the selected position is used, not the text, so positions 0, 1 and 2 map to the
        // first three eyes and their bases.
        SelectBox<String> comboBox = new SelectBox<String>(skin);
        comboBox.setItems("eye1", "eye2", "eye3");
        comboBox.setSelected("eye1");
        comboBox.addListener(new ChangeListener()
        {
            
            @Override
            public void changed(ChangeEvent event, Actor actor)
            {
                // The listener is attached only to this SelectBox, so the cast holds.
                SelectBox<String> comboSelect = (SelectBox<String>)actor;
                
                eye1 = eyes.get(comboSelect.getSelectedIndex());
                eyebase1 = eyeBases.get(comboSelect.getSelectedIndex());
            }
        });
        featureTable.add(comboBox).left();

        button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                eyeSpaceOffset += 3;
            }
        });
        featureTable.add(button).top().right();
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                eyeSpaceOffset -= 3;
            }
        });
        featureTable.add(button).top().right().spaceRight(10);

        button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
               eyeAngle += 5;
            }
        });
        featureTable.add(button).top().right();
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                eyeAngle -= 5;
            }
        });
        featureTable.add(button).top().right().spaceRight(10);
        
        button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                setSizeProportional(eye1, eye1.getWidth() * 1.05f);
                eye1.setOriginCenter();
                setSizeProportional(eyebase1, eyebase1.getWidth() * 1.05f); 
                eyebase1.setOriginCenter();
            }
        });
        featureTable.add(button).top().right();

        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                setSizeProportional(eye1, eye1.getWidth() * 0.95f);
                eye1.setOriginCenter();
                setSizeProportional(eyebase1, eyebase1.getWidth() * 0.95f); 
                eyebase1.setOriginCenter();
            }
        });
        featureTable.add(button).top().right().spaceRight(10);
        
        
        button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                eyeNoseOffset += 3;
            }
        });
        featureTable.add(button).right();
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                eyeNoseOffset -= 3;
            }
        });
        featureTable.add(button).right();        
        
        featureTable.row().padTop(10);

        
        Label noseLabel = new Label("Nose", skin,"small");
        featureTable.add(noseLabel).left().colspan(5);
        
        button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                setSizeProportional(nose1, nose1.getWidth() * 1.05f);
                nose1.setOriginCenter();
            }
        });
        featureTable.add(button).right();
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                setSizeProportional(nose1, nose1.getWidth() * 0.95f);
                nose1.setOriginCenter();
            }
        });
        featureTable.add(button).right().spaceRight(10);
        
        button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                noseLipOffset += 3;
            }
        });
        featureTable.add(button).right();
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                noseLipOffset -= 3;
            }
        });
        featureTable.add(button).right();        
        
        featureTable.row().padTop(10);
        
        Label lipsLabel = new Label("Lips", skin,"small");
        featureTable.add(lipsLabel).left().colspan(5);
        
        button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                setSizeProportional(mouth1, mouth1.getWidth() * 1.05f);
                mouth1.setOriginCenter();
            }
        });
        featureTable.add(button).right();
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                setSizeProportional(mouth1, mouth1.getWidth() * 0.95f);
                mouth1.setOriginCenter();
            }
        });
        featureTable.add(button).right().spaceRight(10);
        

        button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                lipChinOffset += 3;
            }
        });
        featureTable.add(button).right();
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                lipChinOffset -= 3;
            }
        });
        featureTable.add(button).right();        
        
        featureTable.row().padTop(10);

        Label earsLabel = new Label("Ears", skin,"small");
        featureTable.add(earsLabel).left();
        
        button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                earSpaceOffset += 3;
            }
        });
        featureTable.add(button).top().right();
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                earSpaceOffset -= 3;
            }
        });
        featureTable.add(button).top().right().spaceRight(10);
        
        button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
               earAngle += 5;
            }
        });
        featureTable.add(button).top().right();
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                earAngle -= 5;
            }
        });
        featureTable.add(button).top().right().spaceRight(10);        
        
        button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                setSizeProportional(ear1, ear1.getWidth() * 1.05f);
                ear1.setOriginCenter();
            }
        });
        featureTable.add(button).top().right();
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                setSizeProportional(ear1, ear1.getWidth() * 0.95f);
                ear1.setOriginCenter();
            }
        });
        featureTable.add(button).top().right().spaceRight(10);
        
        button = new TextButton("+", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                noseEarOffset += 3;
            }
        });
        featureTable.add(button).right();
        button = new TextButton("-", skin);
        button.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                noseEarOffset -= 3;
            }
        });
        featureTable.add(button).right();        
        
        // A menu button from the controls atlas. On touch down it leaves through navigateAway to
        // FreeMenuScreen when the game reports the free version, and otherwise to LevelScreen.
        quitButton = new TouchButtonNoFade(controlAtlas.createSprite("menu"), buttonSize, viewport, true)
        {
            public void handleTouchDown()
            {
                if(tossBossGame.isFreeVersion()) {
                    navigateAway(new NavigationCommand(){

                        @Override
                        public void execute()
                        {
                            BossBuilderScreen.this.tossBossGame.setScreen(new FreeMenuScreen(BossBuilderScreen.this.tossBossGame));
                        }
                        
                    }, true);

                } else {
                    navigateAway(new NavigationCommand(){

                        @Override
                        public void execute()
                        {
                            BossBuilderScreen.this.tossBossGame.setScreen(new LevelScreen(BossBuilderScreen.this.tossBossGame));                            
                        }
                        
                    }, true);
                }
            }
        };
        
        headTable.row();
        headTable.add(quitButton).left().bottom();
    }

    /**
     * Advances and draws one frame. draw() renders the preview into its buffer and then the stage,
     * so the preview Image shows this frame's face.
     */
    public void render(float delta)
    {
        // While navigating away, a true result from updateNavigationAway ends the frame here.
        // Otherwise only the stage is advanced, and the screen is drawn once.
        if(navigatingAway)
        {
            // When updateNavigationAway returns false, stage actions still run but the delayed
            // actions handled in update() do not.
            if(updateNavigationAway(delta)) return;
            
            stage.act();
            clearScreen();
            draw();
            return;
        }
        // Delayed actions and the stage advance before drawing, so draw() shows the current widget
        // state.
        update(delta);
        clearScreen();
        draw();        
    }
    
    /**
     * Leaving the screen releases its resources at once; showing it again needs show() to rebuild
     * them.
     */
    public void hide()
    {   
        dispose();
    }
    
    /**
     * Releases what show() created: the white texture and its kept pixmap, the stage, the batch,
     * the three atlases, the preview frame buffer (whose colour texture is headTexture) and the
     * skin.
     */
    public void dispose()
    {
        singlePixelTexture.dispose();
        // The white texture's data was built to keep its pixmap, so the pixmap is taken from the
        // texture data and freed here.
        singlePixelTexture.getTextureData().consumePixmap().dispose();
        stage.dispose();
        batch.dispose();
        controlAtlas.dispose();
        builderAtlas.dispose();
        builderColorAtlas.dispose();
        previewFrameBuffer.dispose();
        skin.dispose();
    }
    
    /**
     * Runs the delayed action queue before the stage so actions started this frame are applied
     * before the stage acts.
     */
    private void update(float delta)
    {
        updateFutureActions(delta);
        stage.act();
       
    }
    
    /**
     * Clears only the colour buffer of the window, in the background colour, before the preview
     * buffer and stage draw.
     */
    private void clearScreen()
    {
        Gdx.gl.glClearColor(background.r, background.g, background.b, background.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
    }
    
    /**
     * Renders the current face into a canvas just large enough for it, writes it to
     * "tossbossheads/<name>.png" in local storage, records the boss as selected and opens
     * BossPickerScreen. The canvas size comes from the current sprites, so the PNG shows the
     * selected parts at their current sizes.
     */
    private void convertToHeadTexture()
    {
        // Room for the head plus one full ear width on each side. Example: head 341 and ears 60
        // give a canvas 461 wide.
        float canvasWidth = head1.getWidth() + 2 * ear1.getWidth();
        
        // Base of the head is same as the base of the image.
        float canvasHeight = head1.getHeight() + baseY;

        // We also have to accomodate the hair length
        if(hair != null) {
            // hair.getY() is the value from the last preview drawFace(). Its y depends only on
            // head height, hairVerticalOffset and baseY, not on buffer width, so it matches this
            // canvas. Example: head 476, hairVerticalOffset 250 and baseY 0 give y 226; hair 300
            // high gives a top of 526, so the canvas is 526 high.
            float hairTop = hair.getY() + hair.getHeight();
            if(hairTop > canvasHeight) canvasHeight = hairTop;
        }
        
        // Let's create a framebuffer for the sized canvas
        FrameBuffer frameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, (int)canvasWidth, (int)canvasHeight, false);
        Texture texture = frameBuffer.getColorBufferTexture();
        finalTextureRegion = new TextureRegion(texture);
        // The buffer texture stores rows bottom-up, so the region is flipped for upright drawing.
        finalTextureRegion.flip(false, true);
        
        // Binding the buffer sends all drawing and the read-back below to the canvas, and the
        // clear to (0, 0, 0, 0) makes everything outside the face transparent in the PNG.
        frameBuffer.begin();
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        
        // The projection is built from the canvas size with the camera centred, so coordinates
        // start at 0 at the bottom-left of the canvas.
        screenViewport.update((int) canvasWidth, (int) canvasHeight, true);
        screenViewport.apply();

        // The batch must use the canvas camera here; otherwise it would keep the stage or preview
        // matrices from the last frame.
        batch.setProjectionMatrix(screenViewport.getCamera().projection);
        batch.setTransformMatrix(screenViewport.getCamera().view);
        float chinOffset = lipChinOffset;
        float centerFace = canvasWidth/2;
        // headWidth is an int, so headWidth/2 is integer division: 341/2 is 170, which puts the
        // edge half a pixel left of exact centring.
        float leftFaceEdge = centerFace - headWidth/2;
        float chinBottom = baseY;
        // Equals the head width, so the ears in drawFace() are placed against the head edges
        // inside the extra margin.
        float faceWidth = canvasWidth - 2 * ear1.getWidth();
        // Same face layout as the preview, with only the centre and face width changed to fit this
        // canvas.
        drawFace(chinBottom, leftFaceEdge, chinOffset, centerFace, faceWidth);
        
        // Read back the rendered canvas
        Pixmap pixmap = ScreenUtils.getFrameBufferPixmap(0, 0, (int) canvasWidth, (int) canvasHeight);

        // Unbinding happens after the read-back, because the read takes pixels from whichever
        // buffer is bound.
        frameBuffer.end();
        frameBuffer.dispose();

        // The file name is the boss name as given, so saving again under the same name overwrites
        // the earlier PNG.
        PixmapIO.writePNG(Gdx.files.local("tossbossheads/" + customBossName + ".png"), pixmap);
        tossBossGame.setSelectedBossName(customBossName);
        pixmap.dispose();   
        
        // Stores the parameters only when autoLoadBossHead is set, the same flag that makes show()
        // load them.
        if(autoLoadBossHead)
        {
            saveBossHeadParameters();
        }

        // Switches screens straight away; this screen's hide() then disposes its resources.
        tossBossGame.setScreen(new BossPickerScreen(tossBossGame));
    }
    
    /**
     * Draws the face with the shared batch in back-to-front order: ears, head, mouth, mouth base,
     * nose, eye bases, eyes, brows, hair, so later parts cover earlier ones. Paired parts are one
     * sprite drawn flipped and rotated +angle on the left, then unflipped and rotated -angle on
     * the right. Every y adds chinBottom, and the x positions are measured from leftFaceEdge and
     * faceWidth.
     */
    private void drawFace(float chinBottom, float leftFaceEdge,
                          float chinOffset, float centerFace, float faceWidth)
    {
        // Begun here and ended at the end of the method, so callers set the batch matrices before
        // calling and must not have the batch already begun.
        batch.begin();

        // Fixed gap between the mouth and the nose.
        final float FACE_BASE = 40;
        
        // The mouth-to-nose gap starts at FACE_BASE and is adjusted through noseLipOffset.
        final float HEAD_TO_NOSE_OFFSET = FACE_BASE;
        
        // Height of the ears above the chin: mouth, fixed gap and the nose slider value.
        float earBottom = mouth1.getHeight() + HEAD_TO_NOSE_OFFSET + noseLipOffset;

        // Start at the chin offset and add the mouth, the gap and the slider value
        // to get the nose Y position.
        float noseBottom = chinOffset + earBottom;
        // Example: mouth 30 high and noseLipOffset 0 give earBottom 70. With chinOffset 50,
        // noseBottom is 120; a nose 40 high gives eyeBottom 160, and eyes 25 high give browBottom
        // 185, each plus chinBottom when positioned.
        float eyeBottom = noseBottom + nose1.getHeight() + eyeNoseOffset;
        float browBottom = eyeBottom + eye1.getHeight() + browEyeOffset;

        // Left ear: flipped and placed one ear width left of the face edge, then pulled inward by
        // headEarOffset and earSpaceOffset. Example: edge 85, ear 60, offsets 20 and 0 give x 45.
        ear1.setFlip(true, false);
        ear1.setRotation(earAngle);
        ear1.setPosition(leftFaceEdge - ear1.getWidth() + headEarOffset + earSpaceOffset, noseEarOffset + earBottom + chinBottom);
        ear1.draw(batch);
  
        // Flip is reset before the right copy because the flip state stays on the shared sprite
        // into the next draw call and the next frame.
        ear1.setFlip(false, false);
        ear1.setRotation(-earAngle);
        // Mirror of the left ear: starts at the face's right edge and is pulled inward by the same
        // two offsets.
        ear1.setPosition(leftFaceEdge + faceWidth - headEarOffset - earSpaceOffset, noseEarOffset + earBottom + chinBottom);
        ear1.draw(batch);
        
        // The head is centred horizontally and its bottom sits at chinBottom, which is why baseY
        // lifts the whole face.
        head1.setPosition(centerFace - head1.getWidth() / 2, chinBottom);
        head1.draw(batch);
  
        // Mouth, mouth base and nose are centred on the middle of the face width.
        mouth1.setPosition(leftFaceEdge + faceWidth / 2 - mouth1.getWidth() / 2, chinOffset + chinBottom);
        mouth1.draw(batch);
  
        // The mouth base is drawn after the mouth, so it covers the mouth sprite where they
        // overlap.
        if (mouthbase1 != null)
        {
            mouthbase1.setPosition(leftFaceEdge + faceWidth / 2 - mouthbase1.getWidth() / 2, chinOffset + chinBottom);
            mouthbase1.draw(batch);
        }
  
        
        // The nose bottom includes chinOffset through noseBottom, so moving the mouth up also
        // moves the nose.
        nose1.setPosition(leftFaceEdge + faceWidth / 2 - nose1.getWidth() / 2, noseBottom + chinBottom);
        nose1.draw(batch);
  
        eyebase1.setFlip(true, false);
        // Left copy spans from centre - 1.5 width to centre - 0.5 width, the right copy from
        // centre + 0.5 width, leaving one width between them at zero spacing. eyeSpaceOffset
        // shifts both toward the centre by the same amount.
        eyebase1.setPosition(leftFaceEdge + faceWidth / 2 - (1.5f) * eyebase1.getWidth() + eyeSpaceOffset, eyeBottom + chinBottom);
        eyebase1.setRotation(eyeAngle);
        eyebase1.draw(batch);
        eyebase1.setFlip(false, false);
        // The right copy ends unflipped, which is the state the sprite keeps for the next frame.
        eyebase1.setPosition(leftFaceEdge + faceWidth / 2 + eyebase1.getWidth() / 2 - eyeSpaceOffset, eyeBottom + chinBottom);
        eyebase1.setRotation(-eyeAngle);
        eyebase1.draw(batch);

        
        eye1.setFlip(true, false);
        eye1.setPosition(leftFaceEdge + faceWidth / 2 - (1.5f) * eye1.getWidth() + eyeSpaceOffset, eyeBottom + chinBottom);
        eye1.setRotation(eyeAngle);
        eye1.draw(batch);
        // Captured right after each eye copy is drawn, since the next copy changes the same
        // sprite's flip, rotation and position.
        leftEyeRect.set(eye1.getBoundingRectangle());

        eye1.setFlip(false, false);
        eye1.setPosition(leftFaceEdge + faceWidth / 2 + eye1.getWidth() / 2 - eyeSpaceOffset, eyeBottom + chinBottom);
        eye1.setRotation(-eyeAngle);
        eye1.draw(batch);
        rightEyeRect.set(eye1.getBoundingRectangle());

        
        
        brow1.setFlip(true, false);
        brow1.setRotation(browAngle);
        // Brows use the same 1.5-width layout as the eyes with their own spacing, and the int
        // browAngle is widened to float degrees.
        brow1.setPosition(leftFaceEdge + faceWidth / 2 - (1.5f) * brow1.getWidth() + browSpaceOffset, browBottom + chinBottom);
        brow1.draw(batch);
        brow1.setFlip(false, false);
        brow1.setRotation(-browAngle);
        brow1.setPosition(leftFaceEdge + faceWidth / 2 + brow1.getWidth() / 2 - browSpaceOffset, browBottom + chinBottom);
        brow1.draw(batch);
  
        if (hair != null)
        {
            // Hair is centred on centerFace with its bottom hairVerticalOffset below the head top,
            // drawn last so it covers the top of the head.
            hair.setPosition(centerFace - hair.getWidth() / 2, head1.getHeight() - hairVerticalOffset + chinBottom);
            hair.draw(batch);
        }

        // Ends the batch, which flushes every queued sprite to the bound buffer.
        batch.end();

    }
    
    /**
     * Renders the live face into previewFrameBuffer, then draws the stage in the fit viewport, and
     * over it the saved canvas when the game reports a custom head texture. Buffer setup must
     * finish before the stage draws so the preview Image shows this frame's face.
     */
    private void draw()
    {
        // The face is rendered into the frame buffer (FBO), whose texture is shown
        // by the preview image on the stage.
        previewFrameBuffer.begin();
        // Clears to opaque faceBack, so the preview blends into the tab panel colour.
        Gdx.gl.glClearColor(faceBack.r, faceBack.g, faceBack.b, 1.0f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        
        // Centres the camera on the buffer so its coordinates run from 0 to width and height in
        // buffer pixels.
        screenViewport.update(previewFrameBuffer.getWidth(), previewFrameBuffer.getHeight(), true);
        screenViewport.apply();

        batch.setProjectionMatrix(screenViewport.getCamera().projection);
        batch.setTransformMatrix(screenViewport.getCamera().view);
        float chinOffset = lipChinOffset;
        // The face is centred in the 512-wide preview, and unlike the saved canvas the face width
        // is headWidth itself.
        float centerFace = previewFrameBuffer.getWidth() / 2.0f;
        float leftFaceEdge = centerFace - headWidth / 2;
        float chinBottom = baseY;
        float faceWidth = headWidth;
        drawFace(chinBottom, leftFaceEdge, chinOffset, centerFace, faceWidth);

        // Ending the buffer binds the window again; viewport.apply(true) below then restores the
        // fit viewport's area and centred camera.
        previewFrameBuffer.end();
        // Now back to normal rendering
        
        viewport.apply(true);
        batch.setProjectionMatrix(camera.projection);
        batch.setTransformMatrix(camera.view);
        // The stage draws with its own batch and camera, so the batch matrices set above only
        // affect the overlay draw below.
        stage.draw();
        
        // If we have a texture rendered, draw it in place of the live preview
        if(tossBossGame.getCustomHeadTexture() != null) {
            
            // The preview Image is hidden only once, so the overlay below is the only head drawn
            // from then on.
            if(renderedHeadImage.isVisible())
            {
                renderedHeadImage.setVisible(false);
            }
            batch.begin();
            // Drawn at world (0, 100) in the fit viewport's coordinates, at the canvas's pixel
            // size.
            batch.draw(finalTextureRegion, 0, 100);
            batch.end();
            
        }
        
    }

    private boolean newColor(String colorName, Color color)
    {
        return true;
    }

    protected void saveHairInitialPosition()
    {
        
    }
    
    /**
     * Listener that remembers the index it was created with, so a loop can give every button its
     * own index without capturing the changing loop variable.
     */
    class IndexedClickListener extends ClickListener
    {
        int index;
        public IndexedClickListener(int index)
        {
            this.index = index;
        }
    }

    /**
     * A "+" and "-" TextButton pair created from two listeners; addPlusMinusControl places both
     * buttons in a table row.
     */
    class PlusMinusControl
    {
        TextButton plusControl;
        TextButton minusControl;
        
        public PlusMinusControl(ClickListener onPlusListener, ClickListener onMinusListener)
        {
            super();
            plusControl = new TextButton("+", skin);
            plusControl.addListener(onPlusListener);
            minusControl = new TextButton("-", skin);
            minusControl.addListener(onMinusListener);
        }
        
        /**
         * clearListeners() removes every listener on each button, including any the button added
         * itself, before the new listener is added.
         */
        public void setCommands(ClickListener onPlusListener, ClickListener onMinusListener){
            plusControl.clearListeners();
            plusControl.addListener(onPlusListener);
            minusControl.clearListeners();
            minusControl.addListener(onMinusListener);
        }
    }
    
    // Receives the results of the color picker dialog
    private interface ColorSelectedListener
    {
        /**
         * The three events of the colour picker: a confirmed choice, a live change while picking,
         * and a cancel with the colour the dialog reports.
         */
        public void colorSelected(Color color);
        public void colorChanged(Color color);
        public void cancelChange(Color color);
    }

    /**
     * Tab strip plus content area. Tab buttons sit in a horizontal scrolling row, the contents
     * share one Stack, and the visible content is always kept as the Stack's first child.
     */
    class TabbedPane
    {
        HorizontalGroup tabs = new HorizontalGroup();
        /**
         * Lets the tab row scroll when its titles are wider than the panel.
         */
        ScrollPane tabScroller = new ScrollPane(tabs);
        
        /**
         * Adding the buttons to a group makes the toggles exclusive; with the group's default
         * minimum of one checked button, the first tab added starts checked.
         */
        ButtonGroup<TextButton> tabGroup = new ButtonGroup<TextButton>();
        /**
         * A Stack gives every content panel the same bounds; only one is visible at a time, so
         * only that one draws.
         */
        Stack tabContents = new Stack();
        /**
         * Maps each tab button to its content so a click handler shared in form can find what to
         * show.
         */
        ObjectMap<TextButton, Actor> tabToContentMap = new ObjectMap<TextButton, Actor>();
        Table table = new Table();
        
        int gap = 10;
        
        /**
         * The strip goes in the first row and the content below it, expanding to fill the
         * remaining space.
         */
        public TabbedPane()
        {
            table.top().left().pad(gap);            
            table.defaults().padRight(gap);            

            table.add(tabScroller).left();
            table.row();
            table.add(tabContents).expand();
        }
        
        public void addTab(String tabTitle, Actor tabContent)
        {

            // The first content added becomes child 0 and visible; later ones start hidden, which
            // sets the rule that child 0 is the shown panel.
            if(tabContents.getChildren().size == 0) {
                tabContent.setVisible(true);
            } else {
                tabContent.setVisible(false);
            }
            
            tabContents.addActor(tabContent);
            
            // Uses the skin's "toggle" style so the checked tab looks selected.
            TextButton tabButton = new TextButton(tabTitle, skin, "toggle");
            
            // On click, the current child 0 is hidden, the chosen content is shown, and the two
            // swap places so the chosen content becomes child 0. Example with A, B, C: clicking C
            // gives C, B, A; clicking A then gives A, B, C.
            tabButton.addListener(new ClickListener() {
                public void clicked(InputEvent event, float x, float y)
                {
                    // We have to find out which button is being triggered
                    Actor listenerActor = event.getListenerActor();
                    // Given the listener actor, we can use the object map to get the content actor.
                    Actor contentActor = tabToContentMap.get((TextButton) listenerActor);
                    // Now, get the presently visible content frame
                    Actor currentContentActor = tabContents.getChildren().get(0);
                    // And if not the content we want, we perform swap-actor on tabContents stack.
                    if(currentContentActor != contentActor)
                    {
                        currentContentActor.setVisible(false);
                        contentActor.setVisible(true);
                        tabContents.swapActor(currentContentActor, contentActor);
                    }
                }
            });
            
            // Mapped before the button is added to the UI, so the map has the entry before any
            // click can arrive.
            tabToContentMap.put(tabButton, tabContent);
            
            tabs.addActor(tabButton);
            // Buttons join the group in tab order, so the first tab is the one checked at start.
            tabGroup.add(tabButton);
        }

    }
}
