/*
 * Java-side peer of a managed single-transaction lookup on TransactionAction_2. It registers
 * itself, activates its managed object on construction, and routes toString there.
 */
package rentevan;

import java.util.ArrayList;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

public class GetTransaction
	extends TransactionAction_2
	implements IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"";
		// This runs during class initialisation, before any constructor can run. That order means
		// n_toString is bound before it can be called, so the call cannot fail with
		// UnsatisfiedLinkError.
		mono.android.Runtime.register ("IO.Renbeza.Client.Transaction.Action.GetTransaction, renbeza-client-xamarin", GetTransaction.class, __md_methods);
	}

	public GetTransaction (int value){

		super (value);
		if (getClass () == GetTransaction.class)
			TypeManager.Activate ("IO.Renbeza.Client.Transaction.Action.GetTransaction, renbeza-client-xamarin", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { value });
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
