/*
 * Stand-in for the Xamarin.Android runtime's IGCUserPeer (a host that cannot run here): the
 * references a Java peer keeps for its managed object.
 */
package mono.android;

public interface IGCUserPeer {
	void monodroidAddReference (java.lang.Object obj);

	void monodroidClearReferences ();
}
