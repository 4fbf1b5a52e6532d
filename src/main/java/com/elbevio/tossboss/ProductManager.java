/*
 * Keeps the app's Product objects and declares the store operations a platform subclass must
 * provide. The constructor registers each product in two maps, one keyed by ProductId and one by
 * billing SKU, and both hold the same instance, so a change made through a SKU lookup shows
 * through an id lookup. The abstract operations report back through the listener interfaces, each
 * of which receives the Product, plus an error message on failure.
 */
package com.elbevio.tossboss;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class ProductManager {
    public interface ProductInfoListener {
        public void recievedProductInfo(Product product);
        public void error(Product product, String errorMessage);
    }

    public interface PurchaseInfoListener {
        public void recievedPurchaseInfo(Product product);
        public void error(Product product, String errorMessage);
    }

    public interface PurchaseListener {
        public void purchaseComplete(Product product);
        public void error(Product product, String errorMessage);
    }
    protected Map<ProductId, Product> productMap = new HashMap<ProductId, Product>();
    protected Map<String, Product> skuToProductMap = new HashMap<String, Product>();

    public ProductManager() {
        Product fullVersion = new Product(ProductId.FULL_VERSION_1);
        productMap.put(ProductId.FULL_VERSION_1,fullVersion);
        skuToProductMap.put(ProductId.FULL_VERSION_1.getGoogleBillingId(),fullVersion);
    }

    /**
     * Clears both update flags and the purchased state on every registered product.
     */
    public void clearUpdateFlags() {
        Iterator<Product> iterator = productMap.values().iterator();
        while(iterator.hasNext()) {
            Product product = iterator.next();
            product.clearUpdateFlags();
        }
    }

    /**
     * Returns null for an id the constructor did not register; getProductBySku likewise returns
     * null for an unknown SKU.
     */
    public Product getProduct(ProductId productId) {
        return productMap.get(productId);
    }

    public Product getProductBySku(String productId) {
        return skuToProductMap.get(productId);
    }

    public abstract void getProductInfo(ProductId productId, ProductInfoListener listener);

    public abstract void getPurchaseInfo(ProductId productId, PurchaseInfoListener listener);

    public abstract void getAllProductInfo(ProductInfoListener listener);

    public abstract void getAllPurchaseInfo(PurchaseInfoListener listener);

    public abstract void purchase(ProductId productId, PurchaseListener listener);
}
