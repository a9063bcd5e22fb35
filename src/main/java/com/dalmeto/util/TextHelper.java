package com.dalmeto.util;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TextHelper {

    /**
     * Maps null to the empty string so callers can chain String methods without a null check; a
     * non-null input, even an empty one, is returned unchanged.
     */
    @Nonnull
    public static String checkNullEmptyString(@Nullable final String text) {
        return (text != null) ? text : "";
    }

    /**
     * returns {@code true} if a string is not null and not empty, otherwise
     * {@code false}
     * 
     * @param text
     *            a string
     * @return a boolean
     */
    public static boolean isNotNullOrEmpty(@Nullable final String text) {
        return text != null && !text.isEmpty();
    }

    /**
     * returns {@code true} if a string is null or empty, otherwise
     * {@code false}
     * 
     * @param text
     *            a string
     * @return a boolean
     */
    @Nonnull
    public static boolean isNullOrEmpty(@Nullable final String text) {
        // Defined as the exact negation of isNotNullOrEmpty, so the two checks can never disagree.
        return !isNotNullOrEmpty(text);
    }
}
