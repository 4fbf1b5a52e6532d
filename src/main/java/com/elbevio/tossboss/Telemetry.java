/*
 * Declares two calls: sending a labelled message and recording the current screen name.
 */
package com.elbevio.tossboss;

public interface Telemetry
{
	public void sendTelemetry(String label, String message);

	public void setScreen(String screenName);
}
