/*
 * Declares the hooks Manager.call invokes on an action, plus the optional interfaces it checks for
 * by type. Every hook defaults to doing nothing, so an action overrides only the points it needs.
 */
package io.renbeza.client

/**
 * Called back by the Manager at each point of a request's life that is reached.
 */
interface Action {
    /** Lets an action that receives a chunk cancel the request. */
    fun interface Callback {
        fun cancel()
    }

    /**
     * Called before the options are set, so request.options is still null here.
     */
    fun onRequest(request: Request) {}

    fun onRequestOptions(request: Request, options: RequestOptions) {}

    fun onProcessing(request: Request, text: String) {}

    fun onSuccess(request: Request, result: Any?) {}

    /**
     * Manager.call passes true and no failure when a chunk callback cancelled the request.
     */
    fun onAbort(request: Request, flag: Boolean, failure: Failure?) {}

    fun onComplete(manager: Manager, value: Long?, request: Request, result: Any?) {}

    fun onFinal(manager: Manager, value: Long?, request: Request, result: Any?) {}
}

interface FailureHandler {
    fun onFailure(manager: Manager, request: Request, failure: Failure)
}

interface FailureHandlerOnFailure : FailureHandler

/** An action that takes a chunked result chunk by chunk. */
interface CallbackMethod {
    fun onCallback(request: Request, result: Any?, chunk: ChunkedList.Chunk?, index: Int, callback: Action.Callback)
}

interface ProcessingAction {
    /** True to receive progress texts through onProcessing. */
    val processingUpdates: Boolean
    val earlyResult: Boolean
}

interface MustRemainInBackground
