/*
 * Stand-in for the ad service (an AdManager): no ad is shown, and a full-screen ad closes at once.
 */
package com.elbevio.tossboss.standin;

import com.elbevio.tossboss.AdManager;
import com.elbevio.tossboss.FullScreenAdListener;

public class NoAdManager implements AdManager {
	public boolean showingAds = false;

	@Override
	public void showFullScreenAd(FullScreenAdListener fullScreenAdListener) {
		fullScreenAdListener.onAdClosed();
	}

	@Override
	public void hideAds() {
		showingAds = false;
	}

	@Override
	public void showAds() {
		showingAds = true;
	}
}
