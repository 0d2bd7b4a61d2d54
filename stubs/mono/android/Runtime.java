// Stand-in for the managed (C#) runtime's method registry: not the real runtime.
// There is no managed side here, so registering binds nothing. It checks, as binding would, that
// each listed method ("name:JNI signature:handler getter:managed type" per line) is a native method
// of the Java type with that signature, and records the names it registered for that type.
package mono.android;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Runtime {

    private static final Map<Class<?>, List<String>> REGISTERED = new ConcurrentHashMap<>();

    private Runtime() {
    }

    public static void register(String managedType, Class<?> javaType, String methods) {
        List<String> names = new ArrayList<>();
        for (String line : methods.split("\n")) {
            if (line.isEmpty()) {
                continue;
            }
            String[] parts = line.split(":");
            names.add(find(javaType, parts[0], parts[1]).getName());
        }
        REGISTERED.put(javaType, names);
    }

    /** The native methods registered for the Java type, in the order listed; null if none was registered. */
    public static List<String> registered(Class<?> javaType) {
        return REGISTERED.get(javaType);
    }

    private static Method find(Class<?> javaType, String name, String signature) {
        for (Method m : javaType.getDeclaredMethods()) {
            if (m.getName().equals(name) && Modifier.isNative(m.getModifiers()) && signature.equals(
                    MethodType.methodType(m.getReturnType(), m.getParameterTypes()).toMethodDescriptorString())) {
                return m;
            }
        }
        throw new NoSuchMethodError(javaType.getName() + "." + name + signature);
    }
}
