// Stand-in for the managed (C#) runtime's peer activation: not the real runtime.
// There is no managed side here, so no peer is created; it records which Java instance asked for a
// peer of which managed type.
package mono.android;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class TypeManager {

    private static final Map<Object, String> ACTIVATED = Collections.synchronizedMap(new WeakHashMap<>());

    private TypeManager() {
    }

    public static void Activate(String typeName, String signature, Object instance, Object[] args) {
        ACTIVATED.put(instance, typeName);
    }

    /** The managed type activated for the instance, or null if none was. */
    public static String activatedType(Object instance) {
        return ACTIVATED.get(instance);
    }
}
