/*
 * Keeps money as a Long of minor units with a currency. Arithmetic rejects mixed currencies and
 * throws ArithmeticException on overflow, and forDisplay formats through the locale's currency
 * format.
 */
package io.renbeza.client.domain

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * An amount in minor units (cents) of its currency; arithmetic needs one currency.
 */
data class Amount(val minor: Long, val currency: Currency) {

    operator fun plus(other: Amount) = amountOf(Math.addExact(minor, same(other).minor), currency)

    operator fun minus(other: Amount) = amountOf(Math.subtractExact(minor, same(other).minor), currency)

    fun negated() = amountOf(Math.negateExact(minor), currency)

    private fun same(other: Amount) = other.also {
        require(it.currency == currency) { "${it.currency} != $currency" }
    }

    /** The amount as people read it in the locale, e.g. "€12.50". */
    fun forDisplay(locale: Locale): String = currency.defaultFractionDigits.coerceAtLeast(0).let { digits ->
        NumberFormat.getCurrencyInstance(locale).run {
            // The amount's own currency sets the symbol, not the locale's. Pseudo-currencies,
            // whose default digits are -1, are treated as having 0.
            currency = this@Amount.currency
            minimumFractionDigits = digits
            maximumFractionDigits = digits
            // valueOf(1250, 2) gives 12.50 for 1250 cents.
            format(BigDecimal.valueOf(minor, digits))
        }
    }
}

fun amountOf(minor: Long, currency: Currency) = Amount(minor, currency)
