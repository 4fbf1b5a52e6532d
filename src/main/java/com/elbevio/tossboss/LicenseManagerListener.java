/*
 * Callbacks for the three outcomes of a LicenseManager check.
 */
package com.elbevio.tossboss;

public interface LicenseManagerListener
{
	public void handleLicensed();
	public void handleNotLicensed();
	public void handleError();
}
