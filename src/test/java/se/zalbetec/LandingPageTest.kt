/*
 * Checks where each tappable item of the landing screen leads: two login buttons, a policy link
 * shown in the app's web screen and a contact link that opens a mail chooser. Each tap is read
 * back through the Intent that startedScreen returns.
 */
package se.zalbetec

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.base.views.activities.WebViewActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import se.zalbetec.login.ClassroomActivity
import se.zalbetec.login.LandingPageZalbetecActivity
import se.zalbetec.login.LoginZalbetecActivity

/** Job 2: the landing page leads to the student and teacher logins, the policy and the mail. */
class LandingPageTest : AppTest() {
    @Test
    fun landingPageOpensLoginsPolicyAndMail() {
        val landing = start(LandingPageZalbetecActivity::class.java)
        // Taps the view and returns the Intent of the screen that tap asked for; the !! below
        // fails the test if that Intent names no component.
        fun click(id: Int): Intent {
            landing.findViewById<View>(id).performClick()
            return startedScreen()
        }
        assertEquals(ClassroomActivity::class.java.name, click(R.id.student_login_button).component!!.className)
        assertEquals(LoginZalbetecActivity::class.java.name, click(R.id.login_button).component!!.className)

        val policy = start(WebViewActivity::class.java, click(R.id.privacy_policy_link))
        assertEquals("Privacy policy", policy.findViewById<TextView>(com.base.R.id.toolbar_title).text.toString())
        assertEquals("https://www.company.example/integritetspolicy",
            shadowOf(policy.findViewById<WebView>(com.base.R.id.webview)).lastLoadedUrl)

        // The mail Intent arrives wrapped in a chooser and is unwrapped from EXTRA_INTENT below.
        val chooser = click(R.id.contact_link)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertArrayEquals(arrayOf("support@company.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
    }
}
