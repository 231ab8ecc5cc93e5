package co.belvazo.outoftune.util

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

/**
 * A value observed through RxJava 2: a subscriber gets the current value at once, then every new
 * one. RxJava 2 can't carry null, so each value travels in a Box and is unwrapped for the
 * subscriber, null included.
 */
class Variable<T> private constructor(initial: T) {
    private class Box<T>(val value: T)

    private val subject = BehaviorSubject.createDefault(Box(initial))

    var value: T
        get() = subject.value!!.value
        set(value) = subject.onNext(Box(value))

    fun asObservable(): Observable<T> = object : Observable<T>() {
        override fun subscribeActual(observer: Observer<in T>) {
            subject.subscribe(object : Observer<Box<T>> {
                override fun onSubscribe(d: Disposable) = observer.onSubscribe(d)
                override fun onNext(box: Box<T>) = observer.onNext(box.value)
                override fun onError(e: Throwable) = observer.onError(e)
                override fun onComplete() = observer.onComplete()
            })
        }
    }

    companion object {
        fun <T> createDefault(value: T) = Variable(value)
    }
}
