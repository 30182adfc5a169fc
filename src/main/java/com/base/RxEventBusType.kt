/*
 * Closed set of events for RxEventBus, where Loading carries one show flag.
 */
package com.base

sealed class RxEventBusType {
    data class Loading(val show: Boolean) : RxEventBusType()
}
