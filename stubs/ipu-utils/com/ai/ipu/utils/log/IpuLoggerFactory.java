package com.ai.ipu.utils.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the maker's com.ai.ipu.utils library, which can't be had here:
 * gives an ILogger that hands on to slf4j.
 */
public class IpuLoggerFactory {

    public static ILogger createLogger(Class<?> clazz) {
        final Logger logger = LoggerFactory.getLogger(clazz);
        return new ILogger() {
            @Override
            public void debug(String message) {
                logger.debug(message);
            }

            @Override
            public void error(String message, Throwable t) {
                logger.error(message, t);
            }
        };
    }
}
