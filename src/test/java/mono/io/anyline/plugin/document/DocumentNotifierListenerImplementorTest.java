/*
 * Tests the peer class against the runtime: one test checks which native callbacks it registers
 * and that only its exact class is activated as the managed type, the other that an object handed
 * to monodroidAddReference survives collection until monodroidClearReferences.
 */
package mono.io.anyline.plugin.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import mono.android.TypeManager;

import org.junit.Test;

import java.lang.ref.WeakReference;
import java.util.List;

public class DocumentNotifierListenerImplementorTest {

    @Test
    public void registersItsNativesAndActivatesOnlyItsOwnClass() {
        DocumentNotifierListenerImplementor peer = new DocumentNotifierListenerImplementor();
        assertEquals(List.of("n_notifyCamera", "n_notifyDrawDocumentFeedback", "n_notifyTakeHighPictureResolution"),
                mono.android.Runtime.registered(DocumentNotifierListenerImplementor.class));
        assertEquals("IO.Anyline.Plugin.Document.IDocumentNotifierListenerImplementor, AnylineXamarinSDK.Droid",
                TypeManager.activatedType(peer));
        // An anonymous subclass is a different runtime class, so activatedType is expected to give
        // null for it.
        assertNull(TypeManager.activatedType(new DocumentNotifierListenerImplementor() { }));
    }

    @Test
    public void keepsReferencesUntilCleared() throws Exception {
        DocumentNotifierListenerImplementor peer = new DocumentNotifierListenerImplementor();
        // The helper makes the object, so no local here holds it strongly; only the peer's
        // reference can keep it reachable.
        WeakReference<Object> kept = new WeakReference<>(addReference(peer));
        System.gc();
        assertNotNull(kept.get());
        peer.monodroidClearReferences();
        // One gc call need not collect, so it retries up to 100 times with 10 ms pauses.
        for (int i = 0; i < 100 && kept.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(kept.get());
    }

    private static Object addReference(DocumentNotifierListenerImplementor peer) {
        Object obj = new Object();
        peer.monodroidAddReference(obj);
        return obj;
    }
}
