/*
 * Connects the game's ProductManager to Google Play Billing: it opens a BillingClient connection,
 * loads SKU details for the products in productMap, launches purchase flows and receives their
 * results in onPurchasesUpdated. SKU details fetched by getAllProductInfo are cached in
 * idToSkuDetailsMap, and purchase depends on that cache, so product info must load before a
 * product can be bought. Each reported purchase has its signature checked against the base key, is
 * mapped to a Product by SKU, is marked purchased, is acknowledged when needed and is then
 * reported to a listener. Purchase results and purchase-info results are posted to the libGDX
 * thread with Gdx.app.postRunnable; product-info results, the purchase-info query error and the
 * missing-product error in purchase call the listener directly.
 */
package com.elbevio.tossboss2;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.badlogic.gdx.Gdx;
import com.elbevio.tossboss.Hmu;
import com.elbevio.tossboss.Product;
import com.elbevio.tossboss.ProductId;
import com.elbevio.tossboss.ProductManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager extends ProductManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";
    Activity activity;
    /**
     * Public key passed to Security.verifyPurchase for every purchase signature check.
     */
    private String baseKey;
    /**
     * Set to true only by a successful setup callback and cleared on disconnect or in
     * releaseResources; executeServiceRequest reads it to decide whether to reconnect first.
     */
    private boolean isServiceConnected = false;
    private BillingClient billingClient;
    /**
     * Filled by getAllProductInfo; purchase looks up SkuDetails here and reports "Product is not
     * available" for any product whose details never arrived.
     */
    private Map<ProductId,SkuDetails> idToSkuDetailsMap = new HashMap<>();
    /**
     * Replaced on every purchase call; the runnables posted in onPurchasesUpdated read this field
     * when they run, not when they are posted.
     */
    ProductManager.PurchaseListener purchaseListener;
    /**
     * When true, each verified purchase is also consumed, so the same in-app item can be bought
     * again.
     */
    private boolean testBilling = false;

    public BillingManager(Activity activity, final String baseKey)
    {
        Log.d(TAG, "Initializing Billing Manager");
        this.activity = activity;
        this.baseKey = baseKey;
        // If building the client throws, the exception is only printed and billingClient stays
        // null.
        try {
            billingClient = BillingClient.newBuilder(this.activity).setListener(this)
                    .enablePendingPurchases()
                    .build();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        clearUpdateFlags();
    }

    /**
     * Connects asynchronously; executeOnSuccess runs from the setup callback only on an OK
     * response, and a failed setup is only logged, so the runnable is never run.
     */
    public void startConnection(final Runnable executeOnSuccess) {
        Log.d(TAG, "Starting connection request");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Connected: " + billingResult.getDebugMessage());
                    isServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                else
                {
                    Log.d(TAG, "Connection Error: " + billingResult.getDebugMessage());
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "Not Connected to billing");
                isServiceConnected = false;
            }
        });
    }
    @Override
    public void purchase(ProductId id, PurchaseListener purchaseListener) {
        // Launches the Play purchase screen; the outcome arrives later in onPurchasesUpdated
        // rather than being returned here.
        SkuDetails skuDetails = idToSkuDetailsMap.get(id);
        this.purchaseListener = purchaseListener;
        if (skuDetails != null) {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            billingClient.launchBillingFlow(activity, flowParams);
        }
        else {
            // Reports at once on the calling thread, unlike the posted results of
            // onPurchasesUpdated.
            purchaseListener.error(null, "Product is not available");
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {
        // An OK code with a null list falls through to the error branch and is reported with the
        // generic message.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (final Purchase purchase : list) {
                boolean success = verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature());
                if (success) {
                    // Products are resolved through the shared Hmu.productManager; a verified
                    // purchase with an unknown SKU gets no callback at all.
                    Product product = Hmu.productManager.getProductBySku(purchase.getSku());
                    if (product != null) {
                        // A pending purchase sets purchased to false, so only the PURCHASED state
                        // unlocks the product.
                        product.setPurchased(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED);
                        if (testBilling) {
                            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                                @Override
                                public void onConsumeResponse(BillingResult billingResult, String s) {
                                    Log.d(TAG, "Consumed purchase");
                                }
                            });
                        }
                        // Play refunds purchases left unacknowledged, so each PURCHASED one not
                        // yet acknowledged is acknowledged here and the response is ignored.
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            if (!purchase.isAcknowledged()) {
                                AcknowledgePurchaseParams acknowledgePurchaseParams =
                                        AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                                    }
                                });
                            }
                        }
                        // Notifies even for a pending purchase, in which case the product's
                        // purchased flag is false.
                        if (purchaseListener != null) {
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    purchaseListener.purchaseComplete(product);
                                }
                            });
                        }
                    }
                } else {
                    // A failed signature check reports an error for that purchase only; the loop
                    // goes on with the rest of the list.
                    if (purchaseListener != null) {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                purchaseListener.error(null, "Could not complete transaction");
                            }
                        });
                    }
                }
            }
        }
        else {
            String errorMessage = "Could not complete transaction";
            // Maps response codes to user-facing text; for example USER_CANCELED gives
            // "Transaction Canceled", while any unlisted code, including OK with a null list,
            // keeps the generic message.
            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    errorMessage = "In App purchasing not available";
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    errorMessage = "Transaction Canceled";
                    break;
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    errorMessage = "Could not connect to transaction service";
                    break;
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    errorMessage = "This item is unavailable";
                    break;
            }
            Log.d(TAG, "Error: " + errorMessage);
            if (purchaseListener != null) {
                // Copied into a final local so the anonymous Runnable can capture it.
                final String finalErrorMessage = errorMessage;
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        purchaseListener.error(null, finalErrorMessage);
                    }
                });
            }
        }
    }


    /**
     * Returns the result of Security.verifyPurchase using the base key; an IOException from that
     * call counts as an invalid signature instead of propagating.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        // For security purposes, you should never put your app's private key in the APK.
        // Instead, you can store the key in a separate server and implement this method
        // to send a request to the server to verify the purchase.
        if (baseKey.contains("CONSTRUCT_YOUR")) {
            // Thrown when the base key still contains the marker text, so a purchase check fails
            // with an exception out of the calling callback instead of returning false.
            throw new RuntimeException("Please update your app's public key at: " +
                    "BASE_64_ENCODED_PUBLIC_KEY");
        }
        try {
            return Security.verifyPurchase(baseKey, signedData, signature);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * When connected, runs the request at once on the current thread; otherwise it reconnects and
     * runs the request from the setup callback. If setup fails, the request never runs and its
     * listener gets no callback.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (isServiceConnected) {
            runnable.run();
        } else {
            startConnection(runnable);
        }
    }

    @Override
    public void getProductInfo(ProductId id, ProductInfoListener listener) {

    }

    @Override
    public void getAllPurchaseInfo(final PurchaseInfoListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Synchronous query for owned in-app purchases, run either directly or from the
                // connection setup callback.
                Purchase.PurchasesResult results = billingClient.queryPurchases (BillingClient.SkuType.INAPP);
                if (results.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Got purchase info: " + results.getBillingResult().getDebugMessage());
                    // An empty list produces a single null callback, so listeners must read null
                    // as owning nothing.
                    if (results.getPurchasesList().size() == 0) {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                listener.recievedPurchaseInfo(null);
                            }
                        });
                    }
                    else {
                        // Each purchase produces its own callback: the product when verified and
                        // known, null when the signature fails, and none for a verified but
                        // unknown SKU.
                        for (Purchase purchase : results.getPurchasesList()) {
                            boolean success = verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature());
                            if (success) {
                                final Product finProd = Hmu.productManager.getProductBySku(purchase.getSku());

                                if (finProd != null) {
                                    finProd.setPurchased(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED);
                                    Gdx.app.postRunnable(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.recievedPurchaseInfo(finProd);
                                        }
                                    });
                                    if (testBilling) {
                                        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();

                                        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                                            @Override
                                            public void onConsumeResponse(BillingResult billingResult, String s) {
                                                Log.d(TAG, "Consumed purchase");
                                            }
                                        });
                                    }
                                }
                                // Acknowledgement here runs whether or not the SKU matched a
                                // product, unlike in onPurchasesUpdated, where it happens only for
                                // known products.
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    if (!purchase.isAcknowledged()) {
                                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                                AcknowledgePurchaseParams.newBuilder()
                                                        .setPurchaseToken(purchase.getPurchaseToken())
                                                        .build();
                                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                            @Override
                                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                                            }
                                        });
                                    }
                                }
                            }
                            else {
                                Gdx.app.postRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.recievedPurchaseInfo(null);
                                    }
                                });
                            }
                        }
                    }
                }
                else
                {
                    Log.d(TAG, "Error: " + results.getBillingResult().getDebugMessage());
                    // Called directly instead of being posted to the libGDX thread.
                    listener.error(null, results.getBillingResult().getDebugMessage());
                }
            }
        });
    }

    @Override
    public void getAllProductInfo(final ProductInfoListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Collects the billing ID of every product registered in productMap, so products
                // must be added before this runs or their details will never be cached.
                List<String> skuList = new ArrayList<String>();
                for (Product product : productMap.values()) {
                    skuList.add(product.getProductId().getGoogleBillingId());
                }
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                // Results arrive asynchronously; idToSkuDetailsMap is filled only once this
                // callback runs, so purchase calls made before then report the product as
                // unavailable.
                billingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                             List<SkuDetails> skuDetailsList) {
                                // Process the result.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    Log.d(TAG, "Got product info");
                                    // Each returned SKU is cached for purchase and its price,
                                    // title and description are copied into the Product before
                                    // notifying; SKUs with no matching product are skipped.
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        Product prod = Hmu.productManager.getProductBySku(skuDetails.getSku());
                                        if (prod != null) {
                                            idToSkuDetailsMap.put(prod.getProductId(), skuDetails);
                                            prod.setFormattedPrice(skuDetails.getPrice());
                                            prod.setTitle(skuDetails.getTitle());
                                            prod.setDescription(skuDetails.getDescription());
                                            // Called inside the async response instead of being
                                            // posted to the libGDX thread.
                                            listener.recievedProductInfo(prod);
                                        }
                                    }
                                }
                                else {
                                    Log.d(TAG, "Product info Error: " + billingResult.getDebugMessage());
                                    listener.error(null, billingResult.getDebugMessage());
                                }
                            }
                        });
            }
        });
    }

    @Override
    public void getPurchaseInfo(ProductId id, PurchaseInfoListener listener) {

    }

    /**
     * Closes the client and clears the flag, so the next executeServiceRequest reconnects before
     * querying.
     */
    public void releaseResources() {
        billingClient.endConnection();
        isServiceConnected = false;
    }
}
