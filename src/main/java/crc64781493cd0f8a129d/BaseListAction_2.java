/*
 * Acts as the Java peer of a managed list-action type. Implementing Action and CallbackMethod lets
 * the client library call it, and each call passes unchanged to a private native method bound on
 * the managed side. The static block registers this class and its method table with the Mono
 * runtime when the class loads. The constructor then activates the managed counterpart with its
 * int argument. The reference list keeps Java objects reachable for as long as this peer lives.
 */
package crc64781493cd0f8a129d;

import io.renbeza.client.Action;
import io.renbeza.client.CallbackMethod;
import io.renbeza.client.ChunkedList;
import io.renbeza.client.Failure;
import io.renbeza.client.Manager;
import io.renbeza.client.Request;
import io.renbeza.client.RequestOptions;

import java.util.ArrayList;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

/**
 * Base of the list actions; the managed type answers each point of a request's life and the
 * chunks of a chunked list.
 */
public class BaseListAction_2
	implements
		IGCUserPeer,
		Action,
		CallbackMethod
{
	public static final String __md_methods;
	static {
		// Each newline-terminated entry gives a native method's name, its JVM signature and the
		// handler that supplies it. Most entries also name the managed invoker type; n_toString
		// has only a handler.
		__md_methods = 
			"n_onRequest:(Lio/renbeza/client/Request;)V:GetOnRequest_Lio_renbeza_client_Request_Handler:IO.Renbeza.Client.IActionInvoker, renbeza-client-xamarin\n" +
			"n_onRequestOptions:(Lio/renbeza/client/Request;Lio/renbeza/client/RequestOptions;)V:GetOnRequestOptions_Lio_renbeza_client_Request_Lio_renbeza_client_RequestOptions_Handler:IO.Renbeza.Client.IActionInvoker, renbeza-client-xamarin\n" +
			"n_onAbort:(Lio/renbeza/client/Request;ZLio/renbeza/client/Failure;)V:GetOnAbort_Lio_renbeza_client_Request_ZLio_renbeza_client_Failure_Handler:IO.Renbeza.Client.IActionInvoker, renbeza-client-xamarin\n" +
			"n_onProcessing:(Lio/renbeza/client/Request;Ljava/lang/String;)V:GetOnProcessing_Lio_renbeza_client_Request_Ljava_lang_String_Handler:IO.Renbeza.Client.IActionInvoker, renbeza-client-xamarin\n" +
			"n_onComplete:(Lio/renbeza/client/Manager;Ljava/lang/Long;Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnComplete_Lio_renbeza_client_Manager_Ljava_lang_Long_Lio_renbeza_client_Request_Ljava_lang_Object_Handler:IO.Renbeza.Client.IActionInvoker, renbeza-client-xamarin\n" +
			"n_onFinal:(Lio/renbeza/client/Manager;Ljava/lang/Long;Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnFinal_Lio_renbeza_client_Manager_Ljava_lang_Long_Lio_renbeza_client_Request_Ljava_lang_Object_Handler:IO.Renbeza.Client.IActionInvoker, renbeza-client-xamarin\n" +
			"n_onCallback:(Lio/renbeza/client/Request;Ljava/lang/Object;Lio/renbeza/client/ChunkedList$Chunk;ILio/renbeza/client/Action$Callback;)V:GetOnCallback_Lio_renbeza_client_Request_Ljava_lang_Object_Lio_renbeza_client_ChunkedList_Chunk_ILio_renbeza_client_Action_Callback_Handler:IO.Renbeza.Client.ICallbackMethodInvoker, renbeza-client-xamarin\n" +
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"";
		// Runs once, at class initialization, so the natives are bound before any instance exists
		// or any callback arrives.
		mono.android.Runtime.register ("IO.Renbeza.Client.Transaction.Action.BaseListAction`2, renbeza-client-xamarin", BaseListAction_2.class, __md_methods);
	}


	public BaseListAction_2 (int value)
	{
		super ();
		// Activation runs only when the instance is exactly this class; for a subclass instance
		// this constructor skips it. The value goes across as a System.Int32 constructor argument.
		if (getClass () == BaseListAction_2.class) {
			TypeManager.Activate ("IO.Renbeza.Client.Transaction.Action.BaseListAction`2, renbeza-client-xamarin", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { value });
		}
	}

	@Override
	public void onRequest (Request request)
	{
		// Every interface method follows this pattern: all arguments pass unchanged to the
		// matching native, and its result is returned. All behaviour, including what happens with
		// null arguments, is decided on the managed side.
		n_onRequest (request);
	}

	private native void n_onRequest (Request request);


	@Override
	public void onRequestOptions (Request request, RequestOptions options)
	{
		n_onRequestOptions (request, options);
	}

	private native void n_onRequestOptions (Request request, RequestOptions options);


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


	@Override
	public void onComplete (Manager manager, java.lang.Long value, Request request, java.lang.Object result)
	{
		n_onComplete (manager, value, request, result);
	}

	private native void n_onComplete (Manager manager, java.lang.Long value, Request request, java.lang.Object result);


	@Override
	public void onFinal (Manager manager, java.lang.Long value, Request request, java.lang.Object result)
	{
		n_onFinal (manager, value, request, result);
	}

	private native void n_onFinal (Manager manager, java.lang.Long value, Request request, java.lang.Object result);


	@Override
	public void onCallback (Request request, java.lang.Object result, ChunkedList.Chunk chunk, int index, Action.Callback callback)
	{
		// The chunk, its index and the callback are passed through untouched; nothing on the Java
		// side invokes the callback.
		n_onCallback (request, result, chunk, index, callback);
	}

	private native void n_onCallback (Request request, java.lang.Object result, ChunkedList.Chunk chunk, int index, Action.Callback callback);


	@Override
	public java.lang.String toString ()
	{
		// Even the string form comes from the managed object.
		return n_toString ();
	}

	private native java.lang.String n_toString ();

	/**
	 * A strong reference held by this peer, so whatever is added stays reachable until it is
	 * cleared or the peer itself is collected.
	 */
	private ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Created on the first add and never before.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Does nothing before the first add; afterwards it empties the list and keeps it for
		// reuse.
		if (refList != null)
			refList.clear ();
	}
}
