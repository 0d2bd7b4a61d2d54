// Stand-in for the managed (C#) runtime's method registry: not the real runtime.
// There is no managed side here, so registering binds nothing.
package mono.android;

public final class Runtime {

    private Runtime() {
    }

    public static void register(String managedType, Class<?> javaType, String methods) {
    }
}
