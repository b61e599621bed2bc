/*
 * Lets presenters take their background and UI schedulers from an injected provider.
 */
package app.utils.rx

import io.reactivex.Scheduler

interface SchedulerProvider {
    fun io(): Scheduler
    fun ui(): Scheduler
}
