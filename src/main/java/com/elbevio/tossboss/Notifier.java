package com.elbevio.tossboss;

/**
 * Shows short messages from the core code.
 */
public interface Notifier {

    /**
     * Values for the length argument of showMessage.
     */
    public final static int LENGTH_SHORT = 0;
    public final static int LENGTH_LONG = 1;

    void showMessage(String message, int length);
}
