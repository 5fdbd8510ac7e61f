package com.ai.ipu.utils.util;

/**
 * Stand-in for the maker's com.ai.ipu.utils library, which can't be had here:
 * the checked exception of the ipu libraries.
 */
public class IpuException extends Exception {

    private static final long serialVersionUID = 1L;

    public IpuException(String message) {
        super(message);
    }
}
