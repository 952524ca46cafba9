/*
 * Small value types for batch kinds, countries, payment service providers, card tokens and
 * schemes.
 */
package io.renbeza.client.domain

data class BatchType(val type: String) {
    override fun toString() = type
}

data class Country(val alpha2: String, val alpha3: String, val numeric: Int, val language: String?)

data class PaymentServiceProvider(val id: String, val name: String?)

data class CardToken(val token: String, val provider: PaymentServiceProvider?)

data class Scheme(val id: Int, val name: String?)
