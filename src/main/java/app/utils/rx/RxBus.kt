package app.utils.rx

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** An event bus: what is sent reaches every current subscriber of toObservable(). */
class RxBus {
    /**
     * PublishSubject keeps no history, so events sent before a subscription are never seen by it.
     */
    private val bus = PublishSubject.create<Any>()

    fun send(event: Any) = bus.onNext(event)

    fun toObservable(): Observable<Any> = bus
}
