/*
 * Ties a payment service to the single Manager that every callCatching helper runs its request
 * through, plus a logger tagged "renbeza" by default.
 */
package io.renbeza.client

import logging.Logger

/**
 * The payment client: requests go through [transactionManager] to the payment service, and
 * [log] is the logger its callers write to.
 */
class Client(service: PaymentService, val log: Logger = Logger("renbeza")) {
    val transactionManager = Manager(service)
}

/**
 * The payment service the client asks.
 */
interface PaymentService {
    /**
     * Answers a request for its action, reporting progress texts; throws the service's Failure
     * when the request fails.
     */
    fun answer(request: Request, progress: (String) -> Unit): Any?
}
