/*
 * Renders a batch and a receipt field by field into whatever output type is asked for; toString
 * gives their JSON form.
 */
package io.renbeza.client.domain

import io.renbeza.client.Output
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import java.util.Currency
import java.util.Date
import java.util.Locale

/** A batch of transactions; [date] is in epoch milliseconds. */
data class Batch(val batchNumber: String, val date: Long, val currency: Currency) : Output<Batch> {

    /**
     * date is wrapped in a Date so display output types can format it; index is ignored.
     */
    override fun <R> toOutput(type: OutputType<R>, index: Int?): R = type.output()
        .append("batchNumber", batchNumber).append("date", Date(date)).append("currency", currency).content()

    override fun toString() = toOutput(OutputTypes.JSON)
}

/** The receipt of a request, in one locale. */
data class Receipt(val requestId: String, val locale: Locale, val lines: List<String>) : Output<Receipt> {

    /**
     * lines is appended as a single field that holds the whole list.
     */
    override fun <R> toOutput(type: OutputType<R>, index: Int?): R = type.output()
        .append("requestId", requestId).append("locale", locale).append("lines", lines).content()

    override fun toString() = toOutput(OutputTypes.JSON)
}
