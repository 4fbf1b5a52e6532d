/*
 * Starts a license check that reports its outcome to a listener.
 */
package com.elbevio.tossboss;

public interface LicenseManager
{
	public void checkLicense(LicenseManagerListener listener);
}
