package io.renbeza.client.domain

import java.util.Currency
import java.util.Locale

/** A batch of transactions; [date] is in epoch milliseconds. */
data class Batch(val batchNumber: String, val date: Long, val currency: Currency)

/** The receipt of a request, in one locale. */
data class Receipt(val requestId: String, val locale: Locale, val lines: List<String>)
