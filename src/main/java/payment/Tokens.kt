/*
 * Value types for payment and scheme tokens, with the scheme, partial PAN and application data
 * that come with them, plus a processor record.
 */
package payment

import app.common.Named
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.Scheme

data class PaymentToken(val token: String, val scheme: Scheme?, val partialPan: String?, val aid: Aid?)

data class SchemeToken(val token: String, val scheme: Scheme?)

/** The processor that handled a payment; [name] is its own name for it, if any. */
data class ProcessorInfo(val id: String, val processor: Named, val name: String?)
