/*
 * Listens on the shared event bus for licence results and, when a successful result reports no
 * licence, signals the screen through a LiveData so it can show an alert whose OK button logs the
 * user out. Bus registration follows the lifecycle this object observes, so results only arrive
 * between resume and pause. getLicence starts the request, and the answer comes back through
 * onLicenceEvent.
 */
package com.base.licence

import android.app.AlertDialog
import android.app.usage.UsageEvents
import android.content.DialogInterface

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModel

import com.base.R
import com.base.ResourcesHelper
import com.base.managers.Manager
import com.base.models.Cache
import com.squareup.otto.Subscribe

class LicenceViewModel : ViewModel(), LifecycleObserver {

    /**
     * The emitted value carries no data; observers react to the emission itself.
     */
    private val _showNoLicenceAlertView =  MutableLiveData<UsageEvents.Event>()
    val showNoLicenceAlertView: LiveData<UsageEvents.Event>
        get() = _showNoLicenceAlertView


    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        Manager.sharedInstance().bus().register(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onStop() {
        Manager.sharedInstance().bus().unregister(this)
    }

    fun getLicence(){
        Manager.sharedInstance().getLicence()
    }

    fun showNoLicenceAlert(activity: AppCompatActivity) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(ResourcesHelper.getString(R.string.no_license_error_header))
        val message = getNoLicenceAlertMessage()
        builder.setMessage(message)
        builder.setPositiveButton(ResourcesHelper.getString(R.string.okay), DialogInterface.OnClickListener { _, _ ->
            logout(activity)
        })
        val alertDialog = builder.create()
        alertDialog.show()
    }

    private fun logout(activity: AppCompatActivity) {
        Manager.sharedInstance().logoutUser(activity)
    }

    /**
     * Uses the default message unless the cached user scopes include TEACHER or STUDENT; for
     * example, scopes [STUDENT] give the teacher message, while null or empty scopes keep the
     * default.
     */
    private fun getNoLicenceAlertMessage() : String? {
        var message = ResourcesHelper.getString(R.string.no_license_error_message)
        val scopes = Cache.sharedInstance().userData?.scopes
        if (scopes != null && scopes.isNotEmpty()) {
            if (scopes.contains("TEACHER") || scopes.contains("STUDENT"))
                message = ResourcesHelper.getString(R.string.no_license_error_message_teacher)
        }
        return message
    }

    @Subscribe
    fun onLicenceEvent(event: LicenceEvent) {
        if (event.wasSuccessful() && event.containsContent()) {
            // Successful events with content are expected to hold a licence with hasLicense set;
            // the non-null assertions throw otherwise.
            val licence = event.licence!!
            if (licence.hasLicense!!.not()){
                _showNoLicenceAlertView.value = UsageEvents.Event()
            }
        }
    }
}
