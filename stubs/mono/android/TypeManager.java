// Stand-in for the managed (C#) runtime's peer activation: not the real runtime.
// There is no managed side here, so no peer is created.
package mono.android;

public final class TypeManager {

    private TypeManager() {
    }

    public static void Activate(String typeName, String signature, Object instance, Object[] args) {
    }
}
