/*
 * Java-side peer of a managed cancellation action. The static block registers the class and its
 * one native method with the Mono runtime. The constructor then creates the managed object,
 * toString hands off to it, and refList holds Java objects that must stay reachable.
 */
package rentevan;

import java.util.ArrayList;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

public class CancellationTransaction
	extends TransactionAction_2
	implements IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"";
		mono.android.Runtime.register ("IO.Renbeza.Client.Transaction.Action.CancellationTransaction, renbeza-client-xamarin", CancellationTransaction.class, __md_methods);
	}

	public CancellationTransaction (int value){

		super (value);
		// Only the exact class activates its managed peer here. A subclass skips this step and
		// activates from its own constructor, with its own type name.
		if (getClass () == CancellationTransaction.class)
			TypeManager.Activate ("IO.Renbeza.Client.Transaction.Action.CancellationTransaction, renbeza-client-xamarin", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { value });
	}




	@Override
	public java.lang.String
toString () {
		return n_toString ();
	}

	private native java.lang.String
n_toString ();


	private ArrayList refList;

	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
