/*
 * Java-side peer of a managed generic list-transaction action, which GetBatches and
 * GetTransactions both extend. Each renbeza client callback is passed unchanged to a private
 * native method bound in the static block: request, options, abort, processing, complete, final,
 * success and failure, plus toString. The constructor's class check ensures that, for the shown
 * subclasses, the managed object is activated once, in the most derived constructor. refList
 * carries the Java references that the managed side asks to keep alive.
 */
package rentevan;

import crc64781493cd0f8a129d.BaseListAction_2;

import io.renbeza.client.Action;
import io.renbeza.client.CallbackMethod;
import io.renbeza.client.Failure;
import io.renbeza.client.FailureHandler;
import io.renbeza.client.FailureHandlerOnFailure;
import io.renbeza.client.Manager;
import io.renbeza.client.Request;
import io.renbeza.client.RequestOptions;
import io.renbeza.client.transaction.TransactionAction;

import java.util.ArrayList;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

public class ListTransactionAction_3 extends BaseListAction_2
	implements
		IGCUserPeer,
		TransactionAction,
		Action,
		FailureHandler,
		FailureHandlerOnFailure,
		CallbackMethod
{
	public static final String __md_methods;
	static {
		// The table has nine entries, each giving the native name, the JNI signature and the
		// handler getter, separated by colons. The last two entries add a fourth field naming a
		// managed invoker type. This ties onSuccess to the TransactionAction binding and onFailure
		// to the FailureHandler binding.
		__md_methods = 
			"n_onRequest:(Lio/renbeza/client/Request;)V:GetOnRequest_Lio_renbeza_client_Request_Handler\n" +
			"n_onRequestOptions:(Lio/renbeza/client/Request;Lio/renbeza/client/RequestOptions;)V:GetOnRequestOptions_Lio_renbeza_client_Request_Lio_renbeza_client_RequestOptions_Handler\n" +
			"n_onAbort:(Lio/renbeza/client/Request;ZLio/renbeza/client/Failure;)V:GetOnAbort_Lio_renbeza_client_Request_ZLio_renbeza_client_Failure_Handler\n" +
			"n_onProcessing:(Lio/renbeza/client/Request;Ljava/lang/String;)V:GetOnProcessing_Lio_renbeza_client_Request_Ljava_lang_String_Handler\n" +
			"n_onComplete:(Lio/renbeza/client/Manager;Ljava/lang/Long;Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnComplete_Lio_renbeza_client_Manager_Ljava_lang_Long_Lio_renbeza_client_Request_Ljava_lang_Object_Handler\n" +
			"n_onFinal:(Lio/renbeza/client/Manager;Ljava/lang/Long;Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnFinal_Lio_renbeza_client_Manager_Ljava_lang_Long_Lio_renbeza_client_Request_Ljava_lang_Object_Handler\n" +
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"n_onSuccess:(Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnSuccess_Lio_renbeza_client_Request_Ljava_lang_Object_Handler:IO.Renbeza.Client.Transaction.ITransactionActionInvoker, renbeza-client-xamarin\n" +
			"n_onFailure:(Lio/renbeza/client/Manager;Lio/renbeza/client/Request;Lio/renbeza/client/Failure;)V:GetOnFailure_Lio_renbeza_client_Manager_Lio_renbeza_client_Request_Lio_renbeza_client_Failure_Handler:IO.Renbeza.Client.IFailureHandlerInvoker, renbeza-client-xamarin\n" +
			"";
		// The managed type name carries the arity suffix `3, matching the generic managed class.
		// Registration happens at class load, so all nine native methods are bound before any
		// callback arrives.
		mono.android.Runtime.register ("IO.Renbeza.Client.Transaction.Action.ListTransactionAction`3, renbeza-client-xamarin", ListTransactionAction_3.class, __md_methods);
	}


	public ListTransactionAction_3 (int value)
	{
		super (value);
		// This is false while a subclass such as GetBatches is being built. In that case the
		// subclass activates the peer under its own type name instead, so two managed objects are
		// never created for one Java instance.
		if (getClass () == ListTransactionAction_3.class) {
			TypeManager.Activate ("IO.Renbeza.Client.Transaction.Action.ListTransactionAction`3, renbeza-client-xamarin", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { value });
		}
	}

	@Override
	public void onRequest (Request request)
	{
		n_onRequest (request);
	}

	private native void n_onRequest (Request request);


	@Override
	public void onRequestOptions (Request request, RequestOptions options)
	{
		n_onRequestOptions (request, options);
	}

	private native void n_onRequestOptions (Request request, RequestOptions options);


	/**
	 * The flag and the failure go through untouched. This class reads neither, so their meaning
	 * and any null handling belong to the managed handler.
	 */
	@Override
	public void onAbort (Request request, boolean flag, Failure failure)
	{
		n_onAbort (request, flag, failure);
	}

	private native void n_onAbort (Request request, boolean flag, Failure failure);


	@Override
	public void onProcessing (Request request, java.lang.String text)
	{
		n_onProcessing (request, text);
	}

	private native void n_onProcessing (Request request, java.lang.String text);


	/**
	 * The manager, the boxed Long, the request and the result reach managed code in the order they
	 * arrive. The Long is not unboxed here, so a null value passes through as null.
	 */
	@Override
	public void onComplete (Manager manager, java.lang.Long value, Request request, java.lang.Object result)
	{
		n_onComplete (manager, value, request, result);
	}

	private native void n_onComplete (Manager manager, java.lang.Long value, Request request, java.lang.Object result);


	@Override
	public void onFinal (Manager manager, java.lang.Long value, Request request, java.lang.Object result)
	{
		// onFinal has the same four parameters as onComplete but is bound to a separate managed
		// handler, so the two can behave differently.
		n_onFinal (manager, value, request, result);
	}

	private native void n_onFinal (Manager manager, java.lang.Long value, Request request, java.lang.Object result);


	@Override
	public java.lang.String toString ()
	{
		return n_toString ();
	}

	private native java.lang.String n_toString ();


	@Override
	public void onSuccess (Request request, java.lang.Object result)
	{
		n_onSuccess (request, result);
	}

	private native void n_onSuccess (Request request, java.lang.Object result);


	@Override
	public void onFailure (Manager manager, Request request, Failure failure)
	{
		// onFailure is bound through the failure-handler invoker named in the table, not the
		// transaction-action one.
		n_onFailure (manager, request, failure);
	}

	private native void n_onFailure (Manager manager, Request request, Failure failure);

	private ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// Adding the same object twice stores it twice. monodroidClearReferences empties the list
		// but keeps it allocated.
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
