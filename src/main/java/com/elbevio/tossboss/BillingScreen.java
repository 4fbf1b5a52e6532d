/*
 * Shows a black waiting screen while it asks the product manager for purchase information, then
 * switches the game to the full or the free version according to the answer. show() loads the
 * control atlas, sets up a fitted 1024 by 576 view and builds the stage before it sends the
 * request. That order matters because the error callback reveals a label and a quit button, and
 * both must already exist. After a billing error the player can only leave through that button,
 * which sends telemetry and exits the application.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.ScalingViewport;

public class BillingScreen extends ScreenAdapter implements ProductManager.PurchaseInfoListener{

    private OrthographicCamera camera;
    private ScalingViewport viewport;
    private Stage stage;
    private Skin skin;
    private TextureAtlas controlAtlas;
    /**
     * Centered message that error() reveals; it stays hidden on every other path.
     */
    private Label billingErrorMessage;
    private Label errorMessage;
    private TossYourBossGame tossBossGame;
    /**
     * Quit button placed under billingErrorMessage and hidden until error() runs.
     */
    private TouchButtonNoFade okButton;
    
    public BillingScreen(TossYourBossGame game) {
        tossBossGame = game;
    }
    
    @Override
    public void show() {
        //setup camera and viewport
        controlAtlas = new TextureAtlas(Gdx.files.internal("atlas/controls.atlas"));
        camera = new OrthographicCamera();
        // Centers the camera on the 1024 by 576 virtual area, so stage coordinates run from 0 up
        // to those sizes.
        camera.position.set(1024/2f, 576/2f, 0);
        camera.update();
        viewport = new FitViewport(1024, 576, camera);
        
        // create the stage
        createAndLayoutStage();

        //add inputprocessor to stage
        Gdx.input.setInputProcessor(stage); 

        // Passing true recenters the camera on the viewport's world size.
        viewport.apply(true);
        
        
        Gdx.app.debug("BillingManager", "Requesting purchase information from BillingScreen");
        // The stage is already built at this point, so a callback that arrives at once can still
        // show the error controls.
        Hmu.productManager.getAllPurchaseInfo(this);
    }

    private void createAndLayoutStage() {
        // Disposes a stage left over from an earlier show() before replacing it.
        if(stage != null) {
            stage.dispose();
            stage = null;
        }
        stage = new Stage(viewport);
        skin = new Skin(Gdx.files.internal("skin/uiskin.json"));
        
        createControls();
    }

    private void createControls() {
        float specialButtonSize = TossYourBossGame.buttonSize;

        billingErrorMessage = new Label("Billing Error", skin);
        billingErrorMessage.setVisible(false);
        stage.addActor(billingErrorMessage);
        // Centers the label on screen; a label 100 px wide gets x = 512 - 50 = 462.
        billingErrorMessage.setPosition(1024/2f - billingErrorMessage.getWidth()/2f, 576/2f - billingErrorMessage.getHeight()/2f);
        
        errorMessage = new Label("Application is not licensed", skin);
        errorMessage.setVisible(false);
        stage.addActor(errorMessage);
        errorMessage.setPosition(1024/2f - errorMessage.getWidth()/2f, 576/2f - errorMessage.getHeight()/2f);

        Sprite sprite = controlAtlas.createSprite("quit");
        okButton = new TouchButtonNoFade(sprite, specialButtonSize, viewport, true){

            @Override
            public void handleTouchUp() {
                DataCollector.getInstance().sendTelementry("appstate", "billing error exit app");
                Gdx.app.exit();
            }
            
        };
        okButton.setVisible(false);
        // Centers the button horizontally and puts its top 10 px below the billing error label.
        okButton.setPosition(1024/2f - okButton.getWidth()/2f, billingErrorMessage.getY() - okButton.getHeight() - 10);
        stage.addActor(okButton);
    }
    
    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(Color.BLACK.r, Color.BLACK.g, Color.BLACK.b, Color.BLACK.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        stage.act();
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        viewport.update(width, height);
        // Keeps the camera centered when the fitted area changes with the window size.
        viewport.apply(true);
    }

    @Override
    public void hide() {
        // Releases the atlas, skin and stage whenever the screen is hidden, and show() loads them
        // again.
        dispose();
    }

    @Override
    public void dispose() {
        controlAtlas.dispose();
        skin.dispose();
        stage.dispose();
    }

    @Override
    public void recievedPurchaseInfo(Product product) {
        
        Hmu.productManager.getAllProductInfo(new ProductManager.ProductInfoListener() {
            
            @Override
            public void recievedProductInfo(Product product) {
                
            }
            
            @Override
            public void error(Product product, String msg) {
                    
            }
        });
        
        // Having no purchase information at all counts as the free version.
        if(product == null) {
            tossBossGame.switchState(new TossYourBossFree());
        }
        else if(product.getProductId() == ProductId.FULL_VERSION_1) {

            if(product.isPurchased()) { 
                tossBossGame.switchState(new TossYourBossFull());
            }
            else { // never purchased
                tossBossGame.switchState(new TossYourBossFree());
            }
            
        }
    }

    @Override
    public void error(Product product, String msg) {
        // A null message skips the telemetry but still reveals the error controls.
        if(msg != null) {
            DataCollector.getInstance().sendTelementry("appstate", "billing error " + msg);
        }
        billingErrorMessage.setVisible(true);
        okButton.setVisible(true);
    }

}
