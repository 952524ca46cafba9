/*
 * Pairs a deposited amount with its count text as one immutable value.
 */
package com.norvazo.csjposlib.device.cashchanger;

final class DepositEvent {
    final int amount;
    final String counts;

    DepositEvent(int amount, String counts) {
        this.amount = amount;
        this.counts = counts;
    }
}
