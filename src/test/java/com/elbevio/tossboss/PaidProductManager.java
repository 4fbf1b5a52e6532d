package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.elbevio.tossboss.standin.UnpaidProductManager;

/**
 * Test-only store that answers paid: the desktop stand-in's catalogue, but the full version is
 * bought (or bought from the start) and a purchase completes. Set as GameHarness.productManager.
 */
public class PaidProductManager extends UnpaidProductManager {
	public PaidProductManager(boolean bought) {
		getProduct(ProductId.FULL_VERSION_1).setPurchased(bought);
	}

	@Override
	public void getAllPurchaseInfo(PurchaseInfoListener listener) {
		Gdx.app.postRunnable(() -> listener.recievedPurchaseInfo(getProduct(ProductId.FULL_VERSION_1)));
	}

	@Override
	public void purchase(ProductId productId, PurchaseListener listener) {
		Gdx.app.postRunnable(() -> {
			getProduct(productId).setPurchased(true);
			listener.purchaseComplete(getProduct(productId));
		});
	}
}
