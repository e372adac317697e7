package com.valsalia.data.export.util;

/**
 * Checks of a state that the code relies on.
 */
public final class Assertions {

    private Assertions() {
    }

    /**
     * @throws IllegalStateException with the message when the condition is false
     */
    public static void check(boolean condition, String message) {
        if (!condition)
            throw new IllegalStateException(message);
    }
}
