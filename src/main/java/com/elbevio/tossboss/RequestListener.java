/*
 * A callback contract that reports either completion or failure of a request.
 */
package com.elbevio.tossboss;

public interface RequestListener {
    public void requestComplete();
    public void requestFailed();
}
