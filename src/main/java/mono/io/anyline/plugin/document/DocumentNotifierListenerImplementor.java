/*
 * Java peer that hands each DocumentNotifierListener callback to managed code through the Mono
 * Android runtime. The static block registers the native method table against the managed
 * implementor type, the constructor activates its managed peer, and each public callback passes
 * its arguments unchanged to a matching native method. A lazily created list keeps added objects
 * reachable until the runtime clears it.
 */
package mono.io.anyline.plugin.document;

public class DocumentNotifierListenerImplementor
	implements
		mono.android.IGCUserPeer,
		io.anyline.plugin.document.DocumentNotifierListener
{

public static final String __md_methods;
static {
	// Each newline-ended entry pairs a native method name and JNI signature with a managed handler
	// getter and its type; the final empty string ends the concatenation.
	__md_methods = 
		"n_notifyCamera:()V:GetNotifyCameraHandler:IO.Anyline.Plugin.Document.IDocumentNotifierListenerInvoker, AnylineXamarinSDK.Droid\n" +
		"n_notifyDrawDocumentFeedback:(Ljava/util/List;)V:GetNotifyDrawDocumentFeedback_Ljava_util_List_Handler:IO.Anyline.Plugin.Document.IDocumentNotifierListenerInvoker, AnylineXamarinSDK.Droid\n" +
		"n_notifyTakeHighPictureResolution:(Lat/bravalia/anyline/CombinedImageProvider;)V:GetNotifyTakeHighPictureResolution_Lat_bravalia_anyline_CombinedImageProvider_Handler:IO.Anyline.Plugin.Document.IDocumentNotifierListenerInvoker, AnylineXamarinSDK.Droid\n" +
		"";
	mono.android.Runtime.register ("IO.Anyline.Plugin.Document.IDocumentNotifierListenerImplementor, AnylineXamarinSDK.Droid", DocumentNotifierListenerImplementor.class, __md_methods);
}


	public DocumentNotifierListenerImplementor ()
	{
		super ();
		// Only exact instances activate here; a subclass calling super() skips this activation.
		if (getClass () == DocumentNotifierListenerImplementor.class)
			mono.android.TypeManager.Activate ("IO.Anyline.Plugin.Document.IDocumentNotifierListenerImplementor, AnylineXamarinSDK.Droid", "", this, new java.lang.Object[] {  });
	}


	public void notifyCamera ()
	{
		n_notifyCamera ();
	}

	private native void n_notifyCamera ();


	public void notifyDrawDocumentFeedback (java.util.List list)
	{
		n_notifyDrawDocumentFeedback (list);
	}

	private native void n_notifyDrawDocumentFeedback (java.util.List list);


	public void notifyTakeHighPictureResolution (at.bravalia.anyline.CombinedImageProvider provider)
	{
		n_notifyTakeHighPictureResolution (provider);
	}

	private native void n_notifyTakeHighPictureResolution (at.bravalia.anyline.CombinedImageProvider provider);

	private java.util.ArrayList refList;
	/**
	 * Creates the list on first use; added objects, duplicates included, stay strongly referenced
	 * until cleared.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// The null check lets clearing run safely before any reference was ever added.
		if (refList != null)
			refList.clear ();
	}
}
