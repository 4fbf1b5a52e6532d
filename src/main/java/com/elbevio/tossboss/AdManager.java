/*
 * Declares how the game asks the platform to show or hide ads.
 */
package com.elbevio.tossboss;

public interface AdManager {

	void showFullScreenAd(FullScreenAdListener fullScreenAdListener);
	void hideAds();
	void showAds();

}
