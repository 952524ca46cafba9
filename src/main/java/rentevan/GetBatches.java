/*
 * Java-side peer of a managed batch-listing action built on ListTransactionAction_3. Registration
 * binds the native toString, and the constructor activates the matching managed object.
 */
package rentevan;

import java.util.ArrayList;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

public class GetBatches
	extends ListTransactionAction_3
	implements IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"";
		mono.android.Runtime.register ("IO.Renbeza.Client.Transaction.Action.GetBatches, renbeza-client-xamarin", GetBatches.class, __md_methods);
	}

	public GetBatches (int value){

		super (value);
		// True only for this exact class, so the parent's own check has already skipped
		// activation. The peer is therefore created once, here, with the one int argument passed
		// on as a System.Int32.
		if (getClass () == GetBatches.class)
			TypeManager.Activate ("IO.Renbeza.Client.Transaction.Action.GetBatches, renbeza-client-xamarin", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { value });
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
