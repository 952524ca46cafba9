package io.renbeza.client

import json.ErrorInfo
import java.util.Locale

/**
 * What the payment service reports when a request fails.
 */
class Failure(override val code: String, override val message: String, override val locale: Locale? = null) :
    Exception(message), ErrorInfo

/**
 * A failed request: [error] is the service's Failure, [requestId] the request's id.
 */
class FailureException(val error: Failure, val requestId: String) : Exception("$requestId: ${error.message}", error)
