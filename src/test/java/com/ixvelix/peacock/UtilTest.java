/*
 * Pins down the password and email rules and the URL builder's behaviour with worked inputs.
 */
package com.ixvelix.peacock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvelix.peacock.util.PasswordUtil;
import com.ixvelix.peacock.util.RegExpUtil;
import com.ixvelix.peacock.util.UrlBuilder;

import org.junit.jupiter.api.Test;

class UtilTest {
    @Test
    void passwordNeedsSixToSixteenCharactersWithALetterAndADigit() {
        assertTrue(PasswordUtil.passwordIsValid("abc123"));
        assertTrue(PasswordUtil.passwordIsValid("abcdefghijklmn12"));
        assertFalse(PasswordUtil.passwordIsValid("abc12"));
        // Seventeen characters, one past the limit.
        assertFalse(PasswordUtil.passwordIsValid("abcdefghijklmn123"));
        // No digit here; 12345678 below has no letter.
        assertFalse(PasswordUtil.passwordIsValid("abcdefgh"));
        assertFalse(PasswordUtil.passwordIsValid("12345678"));
    }

    @Test
    void emailNeedsANameAnAtAndADottedDomain() {
        assertTrue(RegExpUtil.isEmail("bob.smith+tag@mail.example.com"));
        assertFalse(RegExpUtil.isEmail("bob@example"));
        assertFalse(RegExpUtil.isEmail("@example.com"));
        assertFalse(RegExpUtil.isEmail("bob example@example.com"));
    }

    @Test
    void urlBuilderAppendsOnlyTheFirstMethod() {
        // The second method call is ignored, and each kv appends name=value&, so the URL ends with
        // &.
        assertEquals("http://QUESTION-SERVICE/todo/adjustStatus?todoId=12&status=2&",
                UrlBuilder.service(UrlBuilder.QUESTION_SERVICE).method("todo/adjustStatus").method("adjustStatus")
                        .kv("todoId", 12L).kv("status", 2L).getUrl());
    }
}
