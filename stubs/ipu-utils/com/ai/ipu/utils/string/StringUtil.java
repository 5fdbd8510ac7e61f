package com.ai.ipu.utils.string;

/**
 * Stand-in for the maker's com.ai.ipu.utils library, which can't be had here:
 * string helpers.
 */
public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
