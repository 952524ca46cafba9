/*
 * Java-side peer of a managed loyalty transaction that also declares MustRemainInBackground and
 * ProcessingAction. Both boolean queries, the chunk callback, toString, onSuccess and onFailure
 * are forwarded to native methods registered in the static block. All answers and callback
 * handling therefore come from the managed class. Construction activates the managed peer only
 * when the class is exactly LoyaltyTransaction.
 */
package rentevan;

import io.renbeza.client.Action;
import io.renbeza.client.CallbackMethod;
import io.renbeza.client.ChunkedList;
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

public class LoyaltyTransaction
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
		// The six entries list the native methods this class adds or rebinds. Here onSuccess is
		// tied to the IActionInvoker binding, whereas the list action uses the transaction-action
		// invoker.
		__md_methods = 
			"n_getProcessingUpdates:()Z:GetGetProcessingUpdatesHandler\n" +
			"n_getEarlyResult:()Z:GetGetEarlyResultHandler\n" +
			"n_onCallback:(Lio/renbeza/client/Request;Ljava/lang/Object;Lio/renbeza/client/ChunkedList$Chunk;ILio/renbeza/client/Action$Callback;)V:GetOnCallback_Lio_renbeza_client_Request_Ljava_lang_Object_Lio_renbeza_client_ChunkedList_Chunk_ILio_renbeza_client_Action_Callback_Handler\n" +
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"n_onSuccess:(Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnSuccess_Lio_renbeza_client_Request_Ljava_lang_Object_Handler:IO.Renbeza.Client.IActionInvoker, renbeza-client-xamarin\n" +
			"n_onFailure:(Lio/renbeza/client/Manager;Lio/renbeza/client/Request;Lio/renbeza/client/Failure;)V:GetOnFailure_Lio_renbeza_client_Manager_Lio_renbeza_client_Request_Lio_renbeza_client_Failure_Handler:IO.Renbeza.Client.IFailureHandlerInvoker, renbeza-client-xamarin\n" +
			"";
		mono.android.Runtime.register ("IO.Renbeza.Client.Transaction.Action.LoyaltyTransaction, renbeza-client-xamarin", LoyaltyTransaction.class, __md_methods);
	}

	public LoyaltyTransaction (int value){

		super (value);
		if (getClass () == LoyaltyTransaction.class)
			TypeManager.Activate ("IO.Renbeza.Client.Transaction.Action.LoyaltyTransaction, renbeza-client-xamarin", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { value });
	}




	@Override
	public boolean
getProcessingUpdates () {
		// The flag is not cached. Each call asks managed code again, so the answer may change
		// between calls.
		return n_getProcessingUpdates ();
	}

	private native boolean
n_getProcessingUpdates ();


	@Override
	public boolean
getEarlyResult () {
		// Like getProcessingUpdates, this value comes straight from managed code on every call.
		return n_getEarlyResult ();
	}

	private native boolean
n_getEarlyResult ();


	@Override
	public void
onCallback (Request request, java.lang.Object result, ChunkedList.Chunk chunk, int index, Action.Callback callback)
	{
		// The chunk of a ChunkedList, its int index and the Action.Callback go to managed code
		// together. This class never invokes the callback itself, so completing it is left to the
		// managed handler.
		n_onCallback (request, result, chunk, index, callback);
	}

	private native void
n_onCallback (Request request, java.lang.Object result, ChunkedList.Chunk chunk, int index, Action.Callback callback);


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

	/**
	 * The list starts as null and is only created when the first reference is added.
	 */
	private ArrayList refList;
	@Override
	public void
monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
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
