/*
 * Java-side peer of a managed transaction-listing action built on ListTransactionAction_3. It
 * overrides only toString, which is routed through a native method bound at class load.
 */
package rentevan;

import java.util.ArrayList;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

public class GetTransactions
	extends ListTransactionAction_3
	implements IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"";
		mono.android.Runtime.register ("IO.Renbeza.Client.Transaction.Action.GetTransactions, renbeza-client-xamarin", GetTransactions.class, __md_methods);
	}

	public GetTransactions (int value){

		super (value);
		if (getClass () == GetTransactions.class)
			TypeManager.Activate ("IO.Renbeza.Client.Transaction.Action.GetTransactions, renbeza-client-xamarin", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { value });
	}




	@Override
	public java.lang.String
toString () {
		return n_toString ();
	}

	private native java.lang.String
n_toString ();


	/**
	 * The list is created lazily on the first added reference. It holds strong references, so
	 * every added object stays reachable from this instance until monodroidClearReferences runs.
	 */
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
