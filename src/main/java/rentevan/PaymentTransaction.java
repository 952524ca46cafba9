/*
 * Java-side peer of a managed payment transaction with the same background and processing markers
 * as LoyaltyTransaction, but without a chunk callback. The two boolean queries, toString,
 * onSuccess and onFailure forward to native methods bound when the class loads. The constructor
 * activates the managed object when the exact class is PaymentTransaction.
 */
package rentevan;

import io.renbeza.client.Action;
import io.renbeza.client.CallbackMethod;
import io.renbeza.client.Failure;
import io.renbeza.client.FailureHandler;
import io.renbeza.client.FailureHandlerOnFailure;
import io.renbeza.client.Manager;
import io.renbeza.client.MustRemainInBackground;
import io.renbeza.client.ProcessingAction;
import io.renbeza.client.Request;

import java.util.ArrayList;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

public class PaymentTransaction
	extends TransactionAction_2
	implements
		IGCUserPeer,
		MustRemainInBackground,
		ProcessingAction,
		Action,
		FailureHandler,
		FailureHandlerOnFailure,
		CallbackMethod
{
	public static final String __md_methods;
	static {
		// The table has five entries: unlike the loyalty version, it has no n_onCallback. The
		// success and failure entries carry the action and failure-handler invoker types.
		__md_methods = 
			"n_getProcessingUpdates:()Z:GetGetProcessingUpdatesHandler\n" +
			"n_getEarlyResult:()Z:GetGetEarlyResultHandler\n" +
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"n_onSuccess:(Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnSuccess_Lio_renbeza_client_Request_Ljava_lang_Object_Handler:IO.Renbeza.Client.IActionInvoker, renbeza-client-xamarin\n" +
			"n_onFailure:(Lio/renbeza/client/Manager;Lio/renbeza/client/Request;Lio/renbeza/client/Failure;)V:GetOnFailure_Lio_renbeza_client_Manager_Lio_renbeza_client_Request_Lio_renbeza_client_Failure_Handler:IO.Renbeza.Client.IFailureHandlerInvoker, renbeza-client-xamarin\n" +
			"";
		mono.android.Runtime.register ("IO.Renbeza.Client.Transaction.Action.PaymentTransaction, renbeza-client-xamarin", PaymentTransaction.class, __md_methods);
	}

	public PaymentTransaction (int value){

		super (value);
		// A subclass would fail this check and be expected to activate from its own constructor.
		// This avoids creating a second managed object for the same Java instance.
		if (getClass () == PaymentTransaction.class)
			TypeManager.Activate ("IO.Renbeza.Client.Transaction.Action.PaymentTransaction, renbeza-client-xamarin", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { value });
	}




	@Override
	public boolean
getProcessingUpdates () {
		// The value is recomputed by managed code on each call and nothing is stored on this side.
		return n_getProcessingUpdates ();
	}

	private native boolean
n_getProcessingUpdates ();


	@Override
	public boolean
getEarlyResult () {
		return n_getEarlyResult ();
	}

	private native boolean
n_getEarlyResult ();


	@Override
	public java.lang.String
toString () {
		return n_toString ();
	}

	private native java.lang.String
n_toString ();


	@Override
	public void
onSuccess (Request request, java.lang.Object result)
	{
		n_onSuccess (request, result);
	}

	private native void
n_onSuccess (Request request, java.lang.Object result);


	@Override
	public void
onFailure (Manager manager, Request request, Failure failure)
	{
		n_onFailure (manager, request, failure);
	}

	private native void
n_onFailure (Manager manager, Request request, Failure failure);

	private ArrayList refList;
	@Override
	public void
monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// The list is created on first use and keeps each added object reachable until the list is
		// cleared.
		refList.add (obj);
	}

	@Override
	public void
monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
