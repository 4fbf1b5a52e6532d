/*
 * Drives BillingManager directly, with Gdx.app replaced by a proxy that queues posted runnables,
 * so each test can check what happens before and after drain(). Listener callbacks are logged as
 * strings in events, and the assertions compare that log and the FULL_VERSION_1 Product's state.
 * The tests cover product info, the switch to the free edition when nothing is owned, a canceled
 * purchase, and signature checking with acknowledgement.
 */
package com.elbevio.tossboss2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.elbevio.tossboss.BillingScreen;
import com.elbevio.tossboss.Hmu;
import com.elbevio.tossboss.Product;
import com.elbevio.tossboss.ProductId;
import com.elbevio.tossboss.ProductManager;
import com.elbevio.tossboss.TossYourBossBilling;
import com.elbevio.tossboss.TossYourBossFree;
import com.elbevio.tossboss.TossYourBossGame;
import com.elbevio.tossboss.TossYourBossState;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * BillingManager against the billing stand-in, as the launcher makes it. Gdx.app only queues
 * posted runnables; drain() runs them as the render thread would.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    /**
     * Runnables handed to Gdx.app.postRunnable, in order; drain() empties it.
     */
    private final List<Runnable> posted = new ArrayList<>();
    /**
     * Log of listener callbacks: "info <id>", "complete <id>" or the raw error message.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private Product fullVersion;

    @Before
    public void setUp() {
        // Every Application call returns null and only postRunnable does anything, so no runnable
        // runs until drain().
        Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(),
                new Class<?>[] { Application.class }, (proxy, method, args) -> {
                    if (method.getName().equals("postRunnable")) {
                        posted.add((Runnable) args[0]);
                    }
                    return null;
                });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Also installs the manager as Hmu.productManager, which the BillingScreen test reaches it
     * through, and keeps the full-version Product for the assertions.
     */
    private BillingManager start(String key) {
        BillingManager billing = new BillingManager(activity, key);
        billing.startConnection(null);
        Hmu.productManager = billing;
        fullVersion = billing.getProduct(ProductId.FULL_VERSION_1);
        return billing;
    }

    private void drain() {
        // Emptiness is checked again on each pass, so runnables posted while draining also run, in
        // posting order.
        while (!posted.isEmpty()) {
            posted.remove(0).run();
        }
    }

    private final ProductManager.PurchaseListener purchaseListener = new ProductManager.PurchaseListener() {
        @Override
        public void purchaseComplete(Product product) {
            events.add("complete " + product.getProductId());
        }

        @Override
        public void error(Product product, String errorMessage) {
            events.add(errorMessage);
        }
    };

    private final ProductManager.ProductInfoListener productInfoListener = new ProductManager.ProductInfoListener() {
        @Override
        public void recievedProductInfo(Product product) {
            events.add("info " + product.getProductId());
        }

        @Override
        public void error(Product product, String errorMessage) {
            events.add(errorMessage);
        }
    };

    @Test
    public void productInfoComesFromTheStore() {
        start("CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE").getAllProductInfo(productInfoListener);

        // The event is logged without drain(), so the info listener is called directly, not
        // posted.
        assertEquals(List.of("info FULL_VERSION_1"), events);
        // These values come from BillingClient's catalogue entry.
        assertEquals("$1.99", fullVersion.getFormattedPrice());
        assertEquals("Full Version", fullVersion.getTitle());
        assertEquals("All levels, 11 custom bosses and no ads", fullVersion.getDescription());
    }

    @Test
    public void noPurchasesAtStartSwitchesToTheFreeEdition() {
        start("CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE");
        // A one-element array lets the anonymous subclass record the state it was given.
        TossYourBossState[] switchedTo = new TossYourBossState[1];
        // Stops at the switch: the free state's screens need GL, which Robolectric lacks.
        TossYourBossGame game = new TossYourBossGame(new TossYourBossBilling()) {
            @Override
            public void switchState(TossYourBossState state) {
                switchedTo[0] = state;
            }
        };

        Hmu.productManager.getAllPurchaseInfo(new BillingScreen(game));
        // Nothing switches until drain(), because the purchase answer reaches the game through a
        // posted runnable.
        assertNull(switchedTo[0]);
        drain();

        assertTrue(switchedTo[0] instanceof TossYourBossFree);
        assertFalse(fullVersion.isPurchased());
    }

    @Test
    public void buyingAnswersUnpaid() {
        BillingManager billing = start("CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE");
        billing.purchase(ProductId.FULL_VERSION_1, purchaseListener);
        // Before any product info is loaded, purchase fails at once, with no drain needed.
        assertEquals(List.of("Product is not available"), events);

        events.clear();
        // Loading product info first lets purchase reach the billing flow; the info event is
        // cleared so that only the purchase result remains.
        billing.getAllProductInfo(productInfoListener);
        events.clear();
        billing.purchase(ProductId.FULL_VERSION_1, purchaseListener);
        drain();

        // BillingClient's flow always reports USER_CANCELED, which BillingManager turns into this
        // message after drain().
        assertEquals(List.of("Transaction Canceled"), events);
        assertFalse(fullVersion.isPurchased());
    }

    @Test
    public void signedPurchaseIsVerifiedAndAcknowledged() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // BillingManager gets the Base64 of the X.509-encoded public key, so purchases are checked
        // against this key pair.
        BillingManager billing = start(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        // Set directly because onPurchasesUpdated is called here without a purchase() call to
        // register a listener.
        billing.purchaseListener = purchaseListener;
        // purchaseState 1 is PURCHASED and acknowledged is false, so a verified purchase goes on
        // to be acknowledged.
        String json = "{\"productId\":\"hmutyb00001\",\"purchaseToken\":\"token-1\",\"purchaseState\":1,\"acknowledged\":false}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        BillingResult ok = new BillingResult(BillingClient.BillingResponseCode.OK, "");

        // The token is changed after signing, so the signature no longer matches and the purchase
        // is refused.
        billing.onPurchasesUpdated(ok, Collections.singletonList(new Purchase(json.replace("token-1", "token-2"), signature)));
        drain();
        assertEquals(List.of("Could not complete transaction"), events);
        assertFalse(fullVersion.isPurchased());

        events.clear();
        billing.onPurchasesUpdated(ok, Collections.singletonList(new Purchase(json, signature)));
        drain();
        assertEquals(List.of("complete FULL_VERSION_1"), events);
        assertTrue(fullVersion.isPurchased());
        Field clientField = BillingManager.class.getDeclaredField("billingClient");
        clientField.setAccessible(true);
        Field tokensField = BillingClient.class.getDeclaredField("acknowledgedTokens");
        tokensField.setAccessible(true);
        // Only the valid purchase's token was acknowledged; the refused token-2 never reached
        // BillingClient.
        assertEquals(Set.of("token-1"), tokensField.get(clientField.get(billing)));
    }
}
