/*
 * Java-side peer of a managed receipt-fetching action on TransactionAction_2. Loading the class
 * registers it with the Mono runtime, and construction activates the managed counterpart.
 */
package rentevan;

import java.util.ArrayList;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

public class GetReceipt
	extends TransactionAction_2
	implements IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"";
		mono.android.Runtime.register ("IO.Renbeza.Client.Transaction.Action.GetReceipt, renbeza-client-xamarin", GetReceipt.class, __md_methods);
	}

	public GetReceipt (int value){

		super (value);
		if (getClass () == GetReceipt.class)
			TypeManager.Activate ("IO.Renbeza.Client.Transaction.Action.GetReceipt, renbeza-client-xamarin", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { value });
	}




	@Override
	public java.lang.String
toString () {
		// The text comes entirely from the managed object. Nothing is built or cached on the Java
		// side, so each call crosses into managed code.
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
