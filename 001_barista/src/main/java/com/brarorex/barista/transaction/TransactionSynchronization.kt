/*
 * Lets code run an action only after the current transaction commits, by registering a
 * synchronization with Spring's thread-bound manager, which needs an active synchronization on the
 * calling thread.
 */
package com.brarorex.barista.transaction

import org.springframework.transaction.support.TransactionSynchronizationAdapter
import org.springframework.transaction.support.TransactionSynchronizationManager

/**
 * Registers a callback to be executed after active transaction has been committed successfully.
 *
 * @param action The callback.
 */
fun afterCommit(action: () -> Unit) {
    TransactionSynchronizationManager.registerSynchronization(object : TransactionSynchronizationAdapter() {
        override fun afterCommit() = action()
    })
}
