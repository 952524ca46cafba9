/*
 * Java peer for a managed transaction action. The processing, early-result and chunk-callback
 * methods, and toString, are forwarded to native methods that the Mono runtime binds. The static
 * block registers those bindings before any instance exists, and the constructor activates the
 * managed object for exact instances.
 */
package rentevan;

import io.renbeza.client.Action;
import io.renbeza.client.CallbackMethod;
import io.renbeza.client.ChunkedList;
import io.renbeza.client.ProcessingAction;
import io.renbeza.client.Request;
import io.renbeza.client.transaction.TransactionAction;

import java.util.ArrayList;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

/**
 * Base of the single transaction actions; the managed type answers the processing, early-result
 * and chunked-callback hooks that its subclasses may override.
 */
public class TransactionAction_2
	implements
		IGCUserPeer,
		TransactionAction,
		ProcessingAction,
		CallbackMethod
{
	public static final String __md_methods;
	static {
		// Each line names a native method, its JVM signature and the managed handler to bind, and
		// the list ends with an empty string.
		__md_methods = 
			"n_getProcessingUpdates:()Z:GetGetProcessingUpdatesHandler:IO.Renbeza.Client.IProcessingActionInvoker, renbeza-client-xamarin\n" +
			"n_getEarlyResult:()Z:GetGetEarlyResultHandler:IO.Renbeza.Client.IProcessingActionInvoker, renbeza-client-xamarin\n" +
			"n_onCallback:(Lio/renbeza/client/Request;Ljava/lang/Object;Lio/renbeza/client/ChunkedList$Chunk;ILio/renbeza/client/Action$Callback;)V:GetOnCallback_Lio_renbeza_client_Request_Ljava_lang_Object_Lio_renbeza_client_ChunkedList_Chunk_ILio_renbeza_client_Action_Callback_Handler:IO.Renbeza.Client.ICallbackMethodInvoker, renbeza-client-xamarin\n" +
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"";
		// Binds the methods listed above for this class to the managed type named in the first
		// argument.
		mono.android.Runtime.register ("IO.Renbeza.Client.Transaction.Action.TransactionAction`2, renbeza-client-xamarin", TransactionAction_2.class, __md_methods);
	}

	public TransactionAction_2 (int value){

		super ();
		// Only an exact instance is activated here, with the int argument; an instance of a
		// subclass is not activated by this constructor.
		if (getClass () == TransactionAction_2.class)
			TypeManager.Activate ("IO.Renbeza.Client.Transaction.Action.TransactionAction`2, renbeza-client-xamarin", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { value });
	}




	@Override
	public boolean
getProcessingUpdates () {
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
	public void
onCallback (Request request, java.lang.Object result, ChunkedList.Chunk chunk, int index, Action.Callback callback)
	{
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


	private ArrayList refList;

	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Created on first use, so a peer that never receives a reference holds no list.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		// Dropping the references lets their objects be collected if nothing else holds them.
		if (refList != null)
			refList.clear ();
	}
}
