/*
 * Names a transaction's origin tier and an entity within it; an entity prints as tier:name, e.g.
 * TERMINAL:t1.
 */
package io.renbeza.client

/** A transaction's origin. */
enum class Tier { TERMINAL, APPLICATION, HOST }

/** One originator within a tier. */
data class Entity(val tier: Tier, val name: String) {
    override fun toString() = "$tier:$name"
}
