/*
 * Marks the actions of transaction requests; it adds nothing to Action's hooks.
 */
package io.renbeza.client.transaction

import io.renbeza.client.Action

interface TransactionAction : Action
