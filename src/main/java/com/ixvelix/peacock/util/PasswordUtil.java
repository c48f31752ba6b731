package com.ixvelix.peacock.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PasswordUtil {
    /**
     * The lower-case MD5 hex of the password, the form in which the user service stores it.
     */
    public static String md5ify(String password) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    /**
     * 6 to 16 characters holding at least one letter and one digit.
     */
    public static boolean passwordIsValid(String password) {
        return password.matches("(?=.*[A-Za-z])(?=.*[0-9]).{6,16}");
    }
}
