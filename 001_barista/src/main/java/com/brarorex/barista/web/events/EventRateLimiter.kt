/*
 * Throttles a stream of events so that the consumer sees at most one event per period. Events
 * pushed through invoke enter an RxJava observable, which samples them and delivers them on an IO
 * thread.
 */
package com.brarorex.barista.web.events

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.schedulers.Schedulers
import java.time.Duration
import java.util.concurrent.TimeUnit

class EventRateLimiter<T : Any>(
        rateLimitPeriod: Duration,
        consumer: (T) -> Unit
) {

    /**
     * Assigned inside the init block when subscribe runs the create lambda, so it is set before
     * invoke can be reached.
     */
    private lateinit var emitter: ObservableEmitter<T>

    // Only the latest event of each period is passed on to the consumer.
    init {
        Observable.create<T> { emitter = it.serialize() }
                .observeOn(Schedulers.io())
                .sample(rateLimitPeriod.toMillis(), TimeUnit.MILLISECONDS)
                .subscribe(consumer)
    }

    operator fun invoke(event: T) = emitter.onNext(event)

}
