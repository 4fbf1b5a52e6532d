/*
 * Holds one store product's id, display strings, price and purchase state. Two flags mark which
 * kind of information has changed since they were last cleared. setFormattedPrice raises the
 * product-information flag and setPurchased raises the purchase flag; the title and description
 * setters raise neither.
 */
package com.elbevio.tossboss;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class Product {
    ProductId productId;
    boolean productInformationUpdated = false;
    boolean purchaseInformationUpdated = false;
    boolean purchased = false;
    String formattedPrice;
    String title;
    String description;
    /**
     * Read only by getCost and independent of formattedPrice.
     */
    int priceInCents = 100;
    DecimalFormat format = new DecimalFormat("0.00");

    public Product(ProductId productId) {
        this.productId = productId;
    }
    /**
     * Also resets purchased to false, unlike the two single-flag clear methods.
     */
    public void clearUpdateFlags() {
        productInformationUpdated = false;
        purchaseInformationUpdated = false;
        purchased = false;
    }

    public void clearPurchaseInfoFlag() {
        purchaseInformationUpdated = false;
    }

    public void clearProductInfoFlag() {
        productInformationUpdated = false;
    }

    public boolean isProductInformationUpdated() {
        return productInformationUpdated;
    }

    public boolean isPurchaseInformationUpdated() {
        return purchaseInformationUpdated;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
        purchaseInformationUpdated = true;
    }

    public ProductId getProductId() {
        return productId;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public void setFormattedPrice(String formattedPrice) {
        this.formattedPrice = formattedPrice;
        productInformationUpdated = true;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCost() {
        // Dividing by 100 always terminates, so divide needs no rounding mode. 100 cents gives 1,
        // formatted as 1.00, and 250 gives 2.5, formatted as 2.50.
        BigDecimal price = BigDecimal.valueOf(priceInCents).divide(BigDecimal.valueOf(100));
        price.setScale(2);
        return format.format(price);
    }

    /**
     * Callbacks for the outcome of a purchase: completed or cancelled.
     */
    public interface ProductListener {
        public void purchased();
        public void purchaseCanceled();
    }
}
