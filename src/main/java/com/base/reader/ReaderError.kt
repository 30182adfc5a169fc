/*
 * A closed set of reader failure states; only GeneralError carries a message, and the others are
 * singletons.
 */
package com.base.reader

sealed class ReaderError {
    object NONE: ReaderError()
    object OfflineError: ReaderError()
    object NoAvailableSpace: ReaderError()
    data class GeneralError(val errorMessage: String): ReaderError()
}
