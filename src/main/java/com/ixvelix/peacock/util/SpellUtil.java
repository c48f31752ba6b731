/*
 * Declares an empty public class with no fields or methods.
 */
package com.ixvelix.peacock.util;

public class SpellUtil {
}
