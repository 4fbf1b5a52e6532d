/*
 * Declares an empty class with no fields or methods.
 */
package com.elbevio.tossboss;

public class BigBoss {
}
