// Stand-in for the managed (C#) runtime's peer interface: not the real runtime.
package mono.android;

public interface IGCUserPeer {

    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
