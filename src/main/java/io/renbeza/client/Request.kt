/*
 * Identifies one request and its action; Manager.call fills in the options after onRequest.
 */
package io.renbeza.client

import java.util.Locale

class Request(val id: String, val action: Action) {
    var options: RequestOptions? = null

    override fun toString() = id
}

class RequestOptions(val requestCode: Long?, val locale: Locale?)
