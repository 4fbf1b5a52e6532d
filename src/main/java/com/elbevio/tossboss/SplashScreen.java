/*
 * Animated splash screen in which the words of the title fall under Box2D physics, bosses rain
 * down, and the screen then moves on. show builds a world with gravity of -15, three word bodies
 * that each land on their own ground line, an anvil that starts inactive, and five SplashBoss
 * objects. Each render steps the world by a fixed 1/60 s, copies body positions onto the sprites,
 * and ticks four DeltaTimers. At 900 ms the bosses activate and start being drawn, and at 1400 ms
 * the anvil activates. From 1000 ms a touch leaves the screen, and at 6000 ms it leaves by itself.
 * Leaving calls setScreen, whose hide call disposes everything and sets exited, which stops later
 * update and draw work.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Box2DDebugRenderer;
import com.badlogic.gdx.physics.box2d.ChainShape;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.FitViewport;

import java.util.Random;

public class SplashScreen extends ScreenAdapter {

    private OrthographicCamera box2dCam;

    /**
     * The world always advances by this fixed step per frame, while the timers use the real frame
     * delta.
     */
    public static final float timeStep = 1/60f;

    private World world;

    /**
     * Bit flags for fixture filtering: two fixtures collide only when each one's category bits
     * appear in the other's mask.
     */
    public static final short CATEGORY_NONE = 0x0000;
    public static final short CATEGORY_GROUND = 0x0001;
    public static final short CATEGORY_TOSS = 0x0002;
    public static final short CATEGORY_YOUR = 0x0004;
    public static final short CATEGORY_BOSS = 0x0008;
    public static final short CATEGORY_SPLASH_BOSS = 0x0020;
    public static final short CATEGORY_ANVIL =  0x0010;
    public static final short CATEGORY_ALL = (short) 255;


    private InputAdapter touchInputProcessor;
    private Body bossBody;
    private Body yourBody;
    private Body tossBody;
    private Box2DDebugRenderer debugRenderer;
    /**
     * 16 x 9 metres matches the 1024 x 576 pixel view at 64 pixels per metre.
     */
    private float UNIT_WIDTH = 16;
    private float UNIT_HEIGHT = 9;
    private OrthographicCamera camera;
    private FitViewport viewport;
    private Sprite tossWord;
    private Sprite yourWord;
    private Sprite bossWord;
    private SpriteBatch batch;
    /**
     * Durations are in milliseconds, because update converts the frame delta from seconds before
     * ticking.
     */
    private DeltaTimer minimumDisplayTimer = new DeltaTimer(1000);
    private DeltaTimer maxDisplayTimer = new DeltaTimer(6000);
    private DeltaTimer anvilTimer = new DeltaTimer(1400);
    private DeltaTimer bossTimer = new DeltaTimer(900);
    private Sprite anvilSprite;
    private Body anvilBody;
    private TextureAtlas splashAtlas;
    private Color background = new Color(106f/255, 45f/255, 45f/255, 1);
    private Array<SplashBoss> splashBosses = new Array<>();
    Random rand = new Random();
    private Sprite copyrightSprite;
    private TextureAtlas bossAtlas;
    private boolean exited = false;

    Texture backgroundImage;
    protected TossYourBossGame tossBossGame;

    public SplashScreen(TossYourBossGame tossBossGame) {
        this.tossBossGame = tossBossGame;
    }

    @Override
    public void resize(int width, int height) {
        // box2dCam is rebuilt only once show has created it, because resize can run before show.
        viewport.update(width, height);

        if(box2dCam!=null){
            box2dCam = new OrthographicCamera(UNIT_WIDTH, UNIT_HEIGHT);
        /* Set our camera to center it over our map */
            box2dCam.position.set(UNIT_WIDTH / 2, UNIT_HEIGHT / 2, 0);
            box2dCam.update();
        }

    }

    @Override
    public void show() {


        DataCollector.getInstance().sendTelementry("appstate","splashScreen");
        backgroundImage = new Texture(Gdx.files.internal("splashBackground.png"));
        // Gravity pulls at 15 m/s² downward. Sleeping is allowed world-wide, but createBody
        // switches it off for every body it makes.
        world = new World(new Vector2(0,-15f),true);
        debugRenderer = new Box2DDebugRenderer();
        batch = new SpriteBatch();
        camera = new OrthographicCamera();
        camera.position.set(512, 512,0);
        // Centre of the 1024 x 576 virtual area, which FitViewport scales to the window.
        camera.position.set(512, 288,0);
        camera.update();
        viewport = new FitViewport(1024,576,camera);
        createAndLayoutWords();

        touchInputProcessor = new InputAdapter() {
            @Override
            public boolean touchDown(int screenX, int screenY, int pointer, int button) {
                // Touches are ignored until the 1000 ms minimum has passed. Returning false leaves
                // the event unconsumed.
                if (minimumDisplayTimer.wasTriggered) {
                    switchToNextScreen();
                }
                return false;
            }

        };

        Gdx.input.setInputProcessor(touchInputProcessor);


        box2dCam = new OrthographicCamera(UNIT_WIDTH, UNIT_HEIGHT);
        /* Set our camera to center it over our map */
        box2dCam.position.set(UNIT_WIDTH / 2, UNIT_HEIGHT / 2, 0);
        box2dCam.update();

        bossAtlas = new TextureAtlas(Gdx.files.internal("atlas/body1.atlas"));
        // Each boss gets x from 675 to 874 (874 minus 0 to 199) and y from 676 to 1351 in steps of
        // 75.
        for(int i = 0; i< 5; i++){
            float x = 874 - rand.nextInt(200);
            float y = rand.nextInt(10) * 75 + 676;
            SplashBoss splashBoss = new SplashBoss(x,y,bossAtlas,world,null);
            splashBosses.add(splashBoss);
        }

        minimumDisplayTimer.start();
        maxDisplayTimer.start();
        anvilTimer.start();
        bossTimer.start();

        viewport.apply(true);
    }

    /**
     * Picks the next screen in priority order: pending messages first, then the tutorial's loading
     * screen, then the free or full menu.
     */
    protected void switchToNextScreen() {
        if(tossBossGame.getMessages().size>0){
            tossBossGame.setScreen(new MessageScreen(tossBossGame, true));
        }else if(tossBossGame.isShowingTutorial()) {

            tossBossGame.setScreen(new LoadingScreen(tossBossGame));
        }else if(tossBossGame.isFreeVersion()) {

             tossBossGame.setScreen(new FreeMenuScreen(tossBossGame));
        } else{
            tossBossGame.setScreen(new MenuScreen(tossBossGame));
        }
    }

    /**
     * Builds the scene from the bottom up: each ground line is placed above the previous one by
     * the height of the word resting below it plus 10 pixels.
     */
    private void createAndLayoutWords() {
        splashAtlas = new TextureAtlas(Gdx.files.internal("atlas/splash.atlas"));
        tossWord = splashAtlas.createSprite("toss");
        yourWord = splashAtlas.createSprite("my");
        bossWord = splashAtlas.createSprite("bossWord");
        anvilSprite = splashAtlas.createSprite("anvil5");
        float scale = 0.75f;
        float anvilWidth = anvilSprite.getWidth()*scale;
        float anvilHeight = anvilSprite.getHeight()*scale;
        anvilSprite.setSize(anvilWidth,anvilHeight);
        anvilSprite.setOriginCenter();
        Texture copyrightTex = new Texture("copyright.png");
         copyrightSprite = new Sprite(copyrightTex);
        copyrightSprite.setOrigin(0,0);
        copyrightSprite.setPosition(10,20);
        float firstBotWall = copyrightSprite.getHeight() * 0.5f + 10 + 20;
        copyrightSprite.setScale(0.5f);

        createHorizontalGround(firstBotWall, CATEGORY_BOSS, CATEGORY_BOSS);
        // The words start above the 576-pixel top of the view: toss at 576, the second word at 2
        // heights above, and the boss word at 4 heights above, where a height is yourWord's. Each
        // then falls onto its own ground line.
        bossWord.setPosition(10,576+yourWord.getHeight()*4);
        bossBody = createBody(bossWord, CATEGORY_BOSS,(short) (CATEGORY_GROUND|CATEGORY_BOSS|CATEGORY_ANVIL),5);
        // For example, with firstBotWall 94 and a boss word 100 pixels tall, the second ground is
        // at 204.
        float secondBotWall = firstBotWall + (bossWord.getHeight()+10);
        createHorizontalGround(secondBotWall,CATEGORY_YOUR, CATEGORY_YOUR);
        yourWord.setPosition(10,576+yourWord.getHeight()*2);
        yourBody = createBody(yourWord,CATEGORY_YOUR, (short) (CATEGORY_GROUND|CATEGORY_YOUR|CATEGORY_ANVIL),-5);

        float thirdBotWall = secondBotWall + (yourWord.getHeight()+10);
        createHorizontalGround(thirdBotWall,CATEGORY_TOSS,CATEGORY_TOSS);
        tossWord.setPosition(10,576);
        tossBody = createBody(tossWord,CATEGORY_TOSS, (short) (CATEGORY_GROUND|CATEGORY_TOSS|CATEGORY_ANVIL),5);
        // The anvil starts 50 pixels in from the right edge and 7 word heights above the top of
        // the view.
        anvilSprite.setPosition(1024 - anvilSprite.getWidth() - 50,576+yourWord.getHeight()*7);

        // the scaled size is passed in because the sprite's scale is not applied yet
        anvilBody = createAnvilBody(anvilSprite, CATEGORY_ANVIL, (short) (CATEGORY_GROUND|CATEGORY_TOSS|CATEGORY_YOUR|CATEGORY_SPLASH_BOSS),0,anvilWidth,anvilHeight,1.1f,8,true);
        // The anvil hangs inactive, taking no part in the simulation, until anvilTimer fires at
        // 1400 ms.
        anvilBody.setActive(false);

        createWalls();


    }

    /**
     * One static chain forms a U shape: a left wall at x 0, a floor at y 0, and a right wall at 16
     * metres, which is the right edge of the view. Its default filter puts it in the GROUND
     * category that the word and anvil masks include.
     */
    private void createWalls() {

        BodyDef wallDef = new BodyDef();
        wallDef.type = BodyDef.BodyType.StaticBody;
        wallDef.position.set(0,0);
        ChainShape wallShape = new ChainShape();

        wallShape.createChain(new Vector2[]{
                new Vector2(0, 0 + 576 + 433),
                new Vector2(0, 0),
                new Vector2(16, 0),
                new Vector2(16, 0 + 576 + 433)});

        FixtureDef wallFixtureDef = new FixtureDef();
        wallFixtureDef.shape = wallShape;
        wallFixtureDef.friction = .5f;
        wallFixtureDef.restitution = 0f;

        Body body = world.createBody(wallDef);
        body.createFixture(wallFixtureDef);
        wallShape.dispose();

    }

    /**
     * groundPos is in pixels; 94 becomes about 1.47 metres. With category and mask both set to one
     * bit, the line stops only bodies whose category is that bit and whose mask includes it, so
     * each word passes through the lines meant for the others.
     */
    private void createHorizontalGround(float groundPos, short ownCategory,short collide) {
        float metreY = groundPos /64f;

        BodyDef def = new BodyDef();
        def.type = BodyDef.BodyType.StaticBody;
        def.position.set(0,0);
        ChainShape shape = new ChainShape();

        // a horizontal line across the world width; the origin is bottom left.
        shape.createChain(new Vector2[]{
                new Vector2(0, metreY),
                new Vector2(16, metreY)});


        FixtureDef fdef = new FixtureDef();
        fdef.shape = shape;
        fdef.friction = .1f;
        fdef.restitution = .4f;

        Body body = world.createBody(def);
        Fixture fixture = body.createFixture(fdef);
        Filter filter = fixture.getFilterData();
        filter.categoryBits = ownCategory;
        filter.maskBits = collide;
        fixture.setFilterData(filter);

        shape.dispose();
    }

    /**
     * Uses the sprite's own size, a gravity scale of 1.1 and a density of 3.8, and leaves rotation
     * free.
     */
    public Body createBody(Sprite sprite, short category,short collides, float angleDegrees){
        return createBody(sprite,category,collides,angleDegrees,sprite.getWidth(),sprite.getHeight(),1.1f,3.8f,false);

    }

    /**
     * The sprite's position is read as its bottom-left corner and centred using the width and
     * height passed in, then converted to metres. Sleeping is turned off so that the bodies keep
     * simulating. The screen itself is the fixture's user data.
     */
    public Body createBody(Sprite sprite,short category, short collideMask,float angleDegrees, float width, float height, float gravityScale, float density,boolean fixedRot) {

        float spriteCenterX = sprite.getX()+ width/2;
        float spriteCenterY = sprite.getY()+height/2;

        PolygonShape boxShape = new PolygonShape();
        Vector2 colPoint = new Vector2(0, 0);

        boxShape.setAsBox(width * .5f / 64f, height * .5f / 64f, colPoint, 0);



        BodyDef bd = new BodyDef();
        bd.type = BodyDef.BodyType.DynamicBody;
        bd.position.set(spriteCenterX/64f,spriteCenterY/64f);
        bd.angle = angleDegrees * MathUtils.degreesToRadians;
        Body newBody = world.createBody(bd);

        newBody.setSleepingAllowed(false);
        newBody.setAwake(true);
        newBody.setActive(true);
        newBody.setGravityScale(gravityScale);
        newBody.setFixedRotation(fixedRot);

        Fixture fixture = newBody.createFixture(boxShape,density);
        fixture.setRestitution(0.2f);
        fixture.setFriction(0.2f);
        fixture.setUserData(this);



        Filter filter = fixture.getFilterData();
        filter.categoryBits = category;
        filter.maskBits = collideMask;
        fixture.setFilterData(filter);

        boxShape.dispose();

        return newBody;

    }

    /**
     * Like createBody, but the fixture has restitution 0, friction 1 and no linear damping, so the
     * anvil lands without bouncing.
     */
    public Body createAnvilBody(Sprite sprite,short category, short collideMask,float angleDegrees, float width, float height, float gravityScale, float density,boolean fixedRot) {

        float spriteCenterX = sprite.getX()+ width/2;
        float spriteCenterY = sprite.getY()+height/2;

        PolygonShape boxShape = new PolygonShape();
        Vector2 colPoint = new Vector2(0, 0);

        boxShape.setAsBox(width * .5f / 64f, height * .5f / 64f, colPoint, 0);

        BodyDef bd = new BodyDef();
        bd.type = BodyDef.BodyType.DynamicBody;
        bd.position.set(spriteCenterX/64f,spriteCenterY/64f);
        bd.angle = angleDegrees * MathUtils.degreesToRadians;
        Body newBody = world.createBody(bd);

        newBody.setSleepingAllowed(false);
        newBody.setAwake(true);
        newBody.setActive(true);
        newBody.setGravityScale(gravityScale);
        newBody.setFixedRotation(fixedRot);
        newBody.setLinearDamping(0);

        Fixture fixture = newBody.createFixture(boxShape,8f);
        fixture.setRestitution(0f);
        fixture.setFriction(1f);
        fixture.setUserData(this);

        Filter filter = fixture.getFilterData();
        filter.categoryBits = category;
        filter.maskBits = collideMask;
        fixture.setFilterData(filter);

        boxShape.dispose();


        return newBody;

    }

    @Override
    public void render(float delta) {
        // Once dispose has set exited, render touches nothing, so no freed world, batch or texture
        // is used.
        if(exited){
            return;
        }

        update(delta);
        clearScreen();
        draw();
    }

    @Override
    public void hide() {
        // Game.setScreen calls hide on the outgoing screen, so switching away frees this screen's
        // resources.
        dispose();
    }

    @Override
    public void dispose() {
        if(splashAtlas!=null) {
            splashAtlas.dispose();
        }
        if(bossAtlas!=null) {
            bossAtlas.dispose();
        }
        batch.dispose();
        for (SplashBoss splashBoss : splashBosses) {
            splashBoss.cleanUp();
        }
        // exited is set before the world is freed, so update and draw stop using it. The bosses
        // are cleaned up while the world still exists.
        exited= true;
        world.dispose();
        world = null;
        debugRenderer.dispose();
        backgroundImage.dispose();
        copyrightSprite.getTexture().dispose();

    }

    private void updateSpritePosition(Sprite sprite, Body body) {
        // Converts the body's centre from metres to the pixel position of the sprite's bottom-left
        // corner.
        sprite.setPosition(body.getWorldCenter().x * 64f-sprite.getWidth()/2,body.getWorldCenter().y * 64f-sprite.getHeight()/2);
        sprite.setRotation(body.getAngle() * MathUtils.radiansToDegrees);
    }

    private void update(float delta) {
        if(world==null){
            return;
        }
        if(exited){
            return;
        }
        if(world!=null){
            // Uses 6 velocity and 2 position iterations. The sprites are synced only after the
            // step, so they show the newest positions.
            world.step(timeStep, 6, 2);
        }
        if(exited){
            return;
        }

        updateSpritePosition(tossWord,tossBody);
        updateSpritePosition(yourWord,yourBody);
        updateSpritePosition(bossWord,bossBody);
        updateSpritePosition(anvilSprite,anvilBody);

        // Truncates to whole milliseconds; a 0.0167 s frame becomes 16 ms.
        long deltaMillis = (long) (delta * 1000);
        minimumDisplayTimer.tick(deltaMillis);

        boolean triggered = maxDisplayTimer.tickWasTriggered(deltaMillis);
        if(triggered) {
            // switchToNextScreen disposes this screen through hide, so nothing else may run after
            // it.
            switchToNextScreen();
            return;
        }
        if(exited){
            return;
        }
        if (anvilTimer.tickWasTriggered(deltaMillis)) {
            // The anvil joins the simulation from here on and falls. Its mask holds GROUND, TOSS,
            // YOUR and SPLASH_BOSS but not BOSS, so it passes through the boss word.
            anvilBody.setActive(true);
        }

        if (bossTimer.tickWasTriggered(deltaMillis)) {
            for (SplashBoss splashBoss : splashBosses) {
                splashBoss.activate();
            }
        }

    }

    private void clearScreen() {
        Gdx.gl.glClearColor(background.r, background.g, background.b, background.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
    }

    private void draw() {
        if(exited){
            return;
        }

        batch.setProjectionMatrix(camera.projection);
        batch.setTransformMatrix(camera.view);
        batch.begin();

        batch.draw(backgroundImage,0,0, 1024,576);
        bossWord.draw(batch);
        yourWord.draw(batch);
        tossWord.draw(batch);
        anvilSprite.draw(batch);
        //using bossTimer, as this triggers guys to appear.
        if(bossTimer.wasTriggered && world!=null) {
            for (SplashBoss splashBoss : splashBosses) {
                splashBoss.draw(batch);
            }
        }
        copyrightSprite.draw(batch);

        batch.end();
    }
}
