package com.base.helpers

import android.widget.Toast
import com.base.ZalbetecApplication

/**
 * Shows a toast through the application context, so callers need no context of their own. Every
 * caller runs on the main thread (click handlers and bus subscribers), which Toast requires.
 */
object ToastHelper {

    fun createAndShowShortToast(message: String) {
        Toast.makeText(ZalbetecApplication.sharedInstance(), message, Toast.LENGTH_SHORT).show()
    }

    fun createAndShowLongToast(message: String) {
        Toast.makeText(ZalbetecApplication.sharedInstance(), message, Toast.LENGTH_LONG).show()
    }
}
