/*
 * A process-wide bus: post delivers any object only to current subscribers, without replay, and
 * filteredObservable narrows by class.
 */
package com.base

import com.jakewharton.rxrelay2.PublishRelay

import io.reactivex.Observable

object RxEventBus {

    private val publishSubject = PublishRelay.create<Any>()

    fun post(event: Any) = publishSubject.accept(event)

    fun observable(): Observable<Any> = publishSubject

    fun <T> filteredObservable(eventClass: Class<T>): Observable<T> =
        publishSubject.ofType(eventClass)

}
