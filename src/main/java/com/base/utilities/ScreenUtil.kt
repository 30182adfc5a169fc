/*
 * Reads screen facts from the application's resources: a tablet flag from a boolean resource, and
 * dp-to-pixel conversion by display density that truncates toward zero. For example, 3 dp at
 * density 1.5 is 4.5 and returns 4.
 */
package com.base.utilities

import android.util.TypedValue
import com.base.R
import com.base.ZalbetecApplication

class ScreenUtil {
    companion object {
        fun isTablet(): Boolean {
            val context = ZalbetecApplication.sharedInstance().applicationContext
            return context.resources.getBoolean(R.bool.is_tablet)
        }

        fun dpToPixels(dp: Int): Int {
            val r = ZalbetecApplication.sharedInstance().applicationContext.resources
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics).toInt()
        }

        fun dpToPixels(dp: Float): Int {
            val r = ZalbetecApplication.sharedInstance().applicationContext.resources
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.displayMetrics).toInt()
        }
    }

}
