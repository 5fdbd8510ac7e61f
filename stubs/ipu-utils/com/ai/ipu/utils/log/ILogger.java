package com.ai.ipu.utils.log;

/**
 * Stand-in for the maker's com.ai.ipu.utils library, which can't be had here:
 * the logger that the ipu libraries write to.
 */
public interface ILogger {

    void debug(String message);

    void error(String message, Throwable t);
}
