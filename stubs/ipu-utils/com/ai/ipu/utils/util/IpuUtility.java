package com.ai.ipu.utils.util;

/**
 * Stand-in for the maker's com.ai.ipu.utils library, which can't be had here:
 * raises an IpuException with the message given.
 */
public class IpuUtility {

    public static void error(String message) throws IpuException {
        throw new IpuException(message);
    }
}
