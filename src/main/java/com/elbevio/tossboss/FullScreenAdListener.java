/*
 * Single-method callback that implementers use to react to a full-screen ad closing.
 */
package com.elbevio.tossboss;

public interface FullScreenAdListener {
    public void onAdClosed();
}
