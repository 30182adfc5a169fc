/*
 * Goes from the login screen to the reset screen. The reset button turns clickable only for a
 * well-formed address. An address the service rejects shows the unknown-error toast and keeps the
 * screen open. A known address finishes the screen with the success toast.
 */
package se.zalbetec

import android.view.View
import android.widget.EditText
import com.base.resetpassword.ForgotPasswordActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import se.zalbetec.login.LoginZalbetecActivity

/** Job 4: the reset button takes only a valid e-mail; an unknown one fails, a known one sends the reset. */
class ForgotPasswordTest : AppTest() {
    @Test
    fun unknownEmailFailsAndKnownEmailSendsTheReset() {
        val login = start(LoginZalbetecActivity::class.java)
        login.findViewById<View>(R.id.forgot_password_button).performClick()
        val forgot = startNext()
        assertEquals(ForgotPasswordActivity::class.java, forgot.javaClass)

        val email = forgot.findViewById<EditText>(R.id.text_input_recover_email)
        val button = forgot.findViewById<View>(R.id.reset_password_button)
        // Not clickable while the field is empty, nor for an address without a dotted domain.
        assertFalse(button.isClickable)
        email.setText("larare@ekskolan")
        assertFalse(button.isClickable)
        email.setText("okand@ekskolan.example")
        assertTrue(button.isClickable)
        button.performClick()
        // The failure shows only as a toast, so the wait is for any toast to appear.
        waitFor("the failed reset") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(forgot.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast())
        assertFalse(forgot.isFinishing)

        email.setText("larare@ekskolan.example")

        button.performClick()
        // Success closes the screen, so finishing is the signal waited for.
        waitFor("the reset") { forgot.isFinishing }
        assertEquals(forgot.getString(R.string.reset_password_success), ShadowToast.getTextOfLatestToast())
    }
}
