/*
 * Lists the purchasable products, each carrying the store SKU that ProductManager also uses as a
 * lookup key.
 */
package com.elbevio.tossboss;

public enum ProductId {
    FULL_VERSION_1("hmutyb00001");

    private String googleBillingId;
    ProductId(String googleBillingId) {
        this.googleBillingId = googleBillingId;
    }

    public String getGoogleBillingId() {
        return googleBillingId;
    }
}
