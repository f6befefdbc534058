/*
 * Gives non-negative random ints from one shared SecureRandom.
 */
package com.elvalio.itelmobiledialer.util;

import java.security.SecureRandom;

public final class RandomUtil {

    private static final SecureRandom random = new SecureRandom();

    /** A non-negative random int. */
    public static int randomInt() {
        // Clearing the sign bit maps -1 to Integer.MAX_VALUE.
        return random.nextInt() & Integer.MAX_VALUE;
    }
}
