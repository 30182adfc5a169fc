/*
 * Shows short toasts through the application context, so no activity is needed. The error
 * overloads resolve a default or given string resource and pass it to the CharSequence version,
 * which shows the same short toast as showMessage.
 */
package com.base.utilities

import android.widget.Toast
import com.base.R
import com.base.ZalbetecApplication

class ZalbetecToast {
    companion object {
        fun showError() {
            val app = ZalbetecApplication.sharedInstance()
            showError(app.getString(R.string.unknown_error))
        }

        fun showError(stringRes: Int) {
            val app = ZalbetecApplication.sharedInstance()
            showError(app.getString(stringRes))
        }

        fun showError(message: CharSequence) {
            val app = ZalbetecApplication.sharedInstance()
            Toast.makeText(app, message, Toast.LENGTH_SHORT).show()

        }

        fun showMessage(message: CharSequence) {
            val app = ZalbetecApplication.sharedInstance()
            Toast.makeText(app, message, Toast.LENGTH_SHORT).show()

        }
    }

}
