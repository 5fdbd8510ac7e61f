package com.ai.ipu.utils.reflect;

import java.lang.reflect.Method;

/**
 * Stand-in for the maker's com.ai.ipu.utils library, which can't be had here:
 * creates objects and calls their methods by name.
 */
public class ReflectUtil {

    public static Object newInstance(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /**
     * Calls the public method of that name whose parameters take the arguments.
     */
    public static Object invokeMethod(Object target, String methodName, Object[] args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)) {
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + methodName);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
