/*
 * Matches text against an email shape: name, at sign, dotted domain.
 */
package com.ixvelix.peacock.util;

public class RegExpUtil {
    public static boolean isEmail(String text) {
        return text.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }
}
