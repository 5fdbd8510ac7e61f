package com.ai.ipu.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Stand-in for the maker's com.ai.ipu.utils library, which can't be had here:
 * a marker for the types that are left out of the published javadoc.
 */
@Target(ElementType.TYPE)
public @interface NonJavaDoc {
}
