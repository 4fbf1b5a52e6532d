/*
 * Declares a single no-argument show method with no return value.
 */
package com.elbevio.tossboss;

public interface StoreRating
{
	void show();
}
