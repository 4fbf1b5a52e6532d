/*
 * Stand-in for the app store on the desktop (a ProductManager): the full version has a price but
 * is never bought; a purchase is refused.
 */
package com.elbevio.tossboss.standin;

import com.badlogic.gdx.Gdx;
import com.elbevio.tossboss.Product;
import com.elbevio.tossboss.ProductId;
import com.elbevio.tossboss.ProductManager;

public class UnpaidProductManager extends ProductManager {
	@Override
	public void getProductInfo(ProductId productId, ProductInfoListener listener) {
	}

	@Override
	public void getPurchaseInfo(ProductId productId, PurchaseInfoListener listener) {
	}

	@Override
	public void getAllProductInfo(ProductInfoListener listener) {
		Product product = getProduct(ProductId.FULL_VERSION_1);
		product.setFormattedPrice("$1.99");
		product.setTitle("Full Version");
		product.setDescription("All levels, 11 custom bosses and no ads");
		listener.recievedProductInfo(product);
	}

	@Override
	public void getAllPurchaseInfo(PurchaseInfoListener listener) {
		Gdx.app.postRunnable(() -> listener.recievedPurchaseInfo(null));
	}

	@Override
	public void purchase(ProductId productId, PurchaseListener listener) {
		Gdx.app.postRunnable(() -> listener.error(getProduct(productId), "Purchases are not available on this machine"));
	}
}
