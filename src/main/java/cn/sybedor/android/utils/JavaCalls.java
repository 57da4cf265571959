/*
 * Creates objects and calls methods by reflection, choosing a member by its name and the runtime
 * types of the given arguments rather than by a declared signature. accepts decides whether a
 * parameter list takes the arguments, boxing primitives to compare. getInstance and the
 * non-throwing call helpers turn any failure into null.
 */
package cn.sybedor.android.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Reflection by the values at hand: the first constructor or method whose parameters accept the
 * arguments is called.
 */
public class JavaCalls {

    @SuppressWarnings("unchecked")
    public static <T> T getInstance(Class<T> clazz, Object... args) {
        try {
            // When several constructors accept the arguments, the first one that
            // getDeclaredConstructors lists is used.
            for (Constructor<?> ctor : clazz.getDeclaredConstructors()) {
                if (accepts(ctor.getParameterTypes(), args)) {
                    // Lets private and package constructors run too.
                    ctor.setAccessible(true);
                    return (T) ctor.newInstance(args);
                }
            }
        } catch (Exception e) {
            // null below
        }
        // Reached when no constructor fits or the chosen one throws.
        return null;
    }

    public static Object callStaticMethodOrThrow(Class<?> clazz, String name, Object... args)
            throws Exception {
        // A null target suits only static methods; errors reach the caller unchanged.
        return findMethod(clazz, name, args).invoke(null, args);
    }

    /**
     * The result, or null when the class or method is missing or throws.
     */
    public static Object callStaticMethod(String className, String name, Object... args) {
        try {
            return callStaticMethodOrThrow(Class.forName(className), name, args);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The result, or null when the method is missing or throws.
     */
    public static Object callMethod(Object target, String name, Object... args) {
        try {
            return findMethod(target.getClass(), name, args).invoke(target, args);
        } catch (Exception e) {
            return null;
        }
    }

    private static Method findMethod(Class<?> clazz, String name, Object[] args)
            throws NoSuchMethodException {
        // Walks up through the superclasses, so methods declared in a parent, private ones
        // included, are found as well.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && accepts(method.getParameterTypes(), args)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + name);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        // Arity must match exactly; a varargs method needs its array passed as one argument.
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i].isPrimitive() ? box(types[i]) : types[i];
            // A null fits any reference parameter but no primitive one. There is no widening: an
            // Integer fits int via Integer.class, but not a long parameter.
            if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> primitive) {
        if (primitive == int.class) return Integer.class;
        if (primitive == long.class) return Long.class;
        if (primitive == boolean.class) return Boolean.class;
        if (primitive == float.class) return Float.class;
        if (primitive == double.class) return Double.class;
        if (primitive == short.class) return Short.class;
        if (primitive == byte.class) return Byte.class;
        // Parameter types can't be void, so char is the only primitive left.
        return Character.class;
    }
}
