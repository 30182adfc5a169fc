/*
 * Records reading-session statistics, Firebase Analytics events and Logentries log lines through
 * one shared instance that is created on first use. Opening a book saves its id and a fresh UUID
 * session id in shared preferences, queues a book-open event and starts a repeating 10-second
 * flush. Later reader actions read that session id, queue their own events and flush early once 10
 * or more are waiting. Closing a book queues a final event, flushes, clears both preferences and
 * stops the repeat. Queued events live in the list held by Cache and are handed to Manager for
 * upload, while analytics and Logentries calls send at once.
 */
package com.base.managers

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import com.base.ZalbetecApplication
import com.base.enums.GAActionEnum
import com.base.enums.LogentriesEventsEnum
import com.base.models.Cache
import com.base.statistics.BookAudioLanguageSelected
import com.base.statistics.BookAudioRateSet
import com.base.statistics.BookAudioTurnedOff
import com.base.statistics.BookClosed
import com.base.statistics.BookOpened
import com.base.statistics.BookPageSought
import com.base.statistics.BookPageTurned
import com.base.statistics.Device
import com.base.statistics.Direction
import com.base.statistics.Spread
import com.base.statistics.Type
import com.base.utilities.AppUtil
import com.base.utilities.DateUtils
import com.base.utilities.SharedPreferenceUtil
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.logentries.logger.AndroidLogger
import java.io.File
import java.io.IOException
import java.util.UUID
import org.joda.time.DateTime
import timber.log.Timber

class TrackingManager(private val context: Context) {

    /**
     * The no-argument Handler binds to the looper of the thread that builds this instance, so
     * every timer flush runs on that thread.
     */
    private val handler: Handler = Handler()
    /**
     * The delay between timer flushes: 10000 ms, or 10 seconds.
     */
    private val TIMER_CHECK_EVENTS_LIST_MILLIS: Long = 10000


    companion object {

        private var instance: TrackingManager? = null

        /**
         * The first call builds the instance from the application context and keeps it, so every
         * later call returns that same object and its timer and logger state.
         */
        fun sharedInstance(): TrackingManager {
            if (instance == null) {
                instance = TrackingManager(ZalbetecApplication.sharedInstance().applicationContext)
            }
            return instance as TrackingManager
        }
    }

    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    private var logger: AndroidLogger? = null

    /**
     * Both setups run in the constructor, so analytics and the logger are ready before any send
     * method is called.
     */
    init {
        setupGoogleAnalytics()
        setupLogentries()
    }

    fun setupGoogleAnalytics()
    {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(ZalbetecApplication.sharedInstance().applicationContext)
    }

    /**
     * The token depends on AppUtil.isDevVersion. If createInstance throws an IOException, the
     * error is logged and logger stays null, so sendLogentriesEvent then writes only its Timber
     * line.
     */
    fun setupLogentries() {
        setupLogentriesLoggerFile()
        val LEToken: String
        LEToken = if (AppUtil.isDevVersion) {
            "YOUR_DEV_LOGENTRIES_TOKEN"
        } else {
            "YOUR_PROD_LOGENTRIES_TOKEN"
        }

        try {
            logger = AndroidLogger.createInstance(
                context,
                true,
                false,
                false,
                null,
                0,
                LEToken,
                true
            )
        } catch (e: IOException) {
            Timber.e(e)
        }
    }

    /**
     * An IOException from createNewFile is printed and ignored, so setupLogentries still goes on
     * to create the logger.
     */
    private fun setupLogentriesLoggerFile() {
        val myFile = File(context.filesDir, "LogentriesLogStorage.log")
        if (!myFile.exists()) {
            try {
                myFile.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The enum's toString() becomes the event name, and label and value go into the bundle under
     * those keys. Any exception, including the one thrown when mFirebaseAnalytics is null, is
     * logged and reported to Crashlytics instead of reaching the caller.
     */
    fun sendGAEvent(actionEnum: GAActionEnum, label: String = "", value: Long = 0 )
    {
        try{
            val bundle = Bundle()
            bundle.putString("label", label)
            bundle.putLong("value", value)
            mFirebaseAnalytics!!.logEvent(actionEnum.toString(), bundle)
            Timber.d("Sending Analytics for action: $actionEnum, label: $label, value: $value")
        }
        catch (exception: Exception)
        {
            Timber.e(exception)
            FirebaseCrashlytics.getInstance().recordException(exception)
        }
    }

    /**
     * Builds a pipe-separated line of the form v1|millis|event value|user id||book id|device
     * name|app version. The doubled pipe leaves an empty field between the user id and the book
     * id. A null user id or app version is appended as the text "null".
     */
    fun sendLogentriesEvent(event: LogentriesEventsEnum, bookId: String) {
        val dateTime = DateTime.now()
        val timestamp = dateTime.getMillis()
        val userId = Cache.sharedInstance().userData?.userId
        val deviceName = getDeviceName()
        val appVersion = getAppVersion()

        var logMsg = StringBuilder()

        logMsg.append("v1")
                .append("|")
                .append(timestamp)
                .append("|")
                .append(event.value)
                .append("|")
                .append(userId)
                .append("|")
                .append("|")
                .append(bookId)
                .append("|")
                .append(deviceName)
                .append("|")
                .append(appVersion)

        if(logger != null) logger!!.log(logMsg.toString())

        // The user token is left out of the local log
        Timber.d("Sending Logentries: v1|$timestamp|${event.value}|$userId|$bookId|$deviceName|$appVersion")
    }

    /**
     * Order matters here: the book id and a new session id are stored before the event is built,
     * so every later event in this session reads the same id from preferences. Requires cached
     * user data with a non-null userId and a readable app version, because the !! operators throw
     * otherwise. The event is flushed at once together with anything still queued, and then the
     * repeating timer starts.
     */
    fun sendBookOpenEvent(bookId: String){
        saveBookIdForReadingSession(bookId)
        val readingSessionId = createAndSaveReadingSessionId()

        val dateTime = DateTime.now()
        val executedOn = DateUtils.getDateWithFormatYearMonthDayHourMinuteSeconds(dateTime.getMillis())
        val userId = Cache.sharedInstance().userData!!.userId
        val profileId = Cache.sharedInstance().userData?.profileId
        val deviceName = getDeviceName()
        val device = Device(deviceName)
        val appVersion = getAppVersion()
        val event = BookOpened(Type.BOOK_OPEN.getType(), readingSessionId, executedOn, userId!!, profileId, bookId, device, appVersion!!)

        Cache.sharedInstance().getEventList().add(event)
        sendEvents()
        startTimer()
    }

    /**
     * This and the following reader actions all follow one pattern: read the session id saved by
     * sendBookOpenEvent, stamp the current time, queue the event, and upload only when the queue
     * has reached 10. Smaller queues wait for the timer or for the book to close.
     */
    fun sendBookPageTurned(direction: Direction, spread: Spread){
        val readingSessionId = SharedPreferenceUtil.sharedInstance(context).getPreference(SharedPreferenceUtil.SHARED_PREFERENCES_READING_SESSION_ID, "")
        val dateTime = DateTime.now()
        val executedOn = DateUtils.getDateWithFormatYearMonthDayHourMinuteSeconds(dateTime.getMillis())
        val event = BookPageTurned(Type.BOOK_PAGE_TURNED.getType(), readingSessionId!!, executedOn, direction, spread)

        Cache.sharedInstance().getEventList().add(event)
        trySendEvents()
    }

    fun sendBookAudioLanguageSelected(selectedLanguage: String) {
        val readingSessionId = SharedPreferenceUtil.sharedInstance(context).getPreference(SharedPreferenceUtil.SHARED_PREFERENCES_READING_SESSION_ID, "")
        val dateTime = DateTime.now()
        val executedOn = DateUtils.getDateWithFormatYearMonthDayHourMinuteSeconds(dateTime.getMillis())
        val event = BookAudioLanguageSelected(Type.BOOK_AUDIO_LANGUAGE_SELECTED.getType(), readingSessionId!!, executedOn, selectedLanguage)

        Cache.sharedInstance().getEventList().add(event)
        trySendEvents()
    }

    fun sendBookAudioTurnedOff(){
        val readingSessionId = SharedPreferenceUtil.sharedInstance(context).getPreference(SharedPreferenceUtil.SHARED_PREFERENCES_READING_SESSION_ID, "")
        val dateTime = DateTime.now()
        val executedOn = DateUtils.getDateWithFormatYearMonthDayHourMinuteSeconds(dateTime.getMillis())
        val event = BookAudioTurnedOff(Type.BOOK_AUDIO_TURNED_OFF.getType(), readingSessionId!!, executedOn)

        Cache.sharedInstance().getEventList().add(event)
        trySendEvents()
    }

    fun sendPageSeek(to: Int){
        val readingSessionId = SharedPreferenceUtil.sharedInstance(context).getPreference(SharedPreferenceUtil.SHARED_PREFERENCES_READING_SESSION_ID, "")
        val dateTime = DateTime.now()
        val executedOn = DateUtils.getDateWithFormatYearMonthDayHourMinuteSeconds(dateTime.getMillis())
        val event = BookPageSought(Type.BOOK_PAGE_SOUGHT.getType(), readingSessionId!!, executedOn, to)

        Cache.sharedInstance().getEventList().add(event)
        trySendEvents()
    }

    fun sendReadingSpeed(rate: Double){
        val readingSessionId = SharedPreferenceUtil.sharedInstance(context).getPreference(SharedPreferenceUtil.SHARED_PREFERENCES_READING_SESSION_ID, "")
        val dateTime = DateTime.now()
        val executedOn = DateUtils.getDateWithFormatYearMonthDayHourMinuteSeconds(dateTime.getMillis())
        val event = BookAudioRateSet(Type.BOOK_AUDIO_RATE_SET.getType(), readingSessionId!!, executedOn, rate)

        Cache.sharedInstance().getEventList().add(event)
        trySendEvents()
    }

    /**
     * The close event is queued and flushed while the session id is still stored. Only after that
     * are both preferences cleared and the timer removed, so no further timer flush runs for this
     * session.
     */
    fun sendBookClosed() {
        val readingSessionId = SharedPreferenceUtil.sharedInstance(context).getPreference(SharedPreferenceUtil.SHARED_PREFERENCES_READING_SESSION_ID, "")
        val dateTime = DateTime.now()
        val executedOn = DateUtils.getDateWithFormatYearMonthDayHourMinuteSeconds(dateTime.getMillis())
        val event = BookClosed(Type.BOOK_CLOSED.getType(), readingSessionId!!, executedOn)

        Cache.sharedInstance().getEventList().add(event)

        sendEvents()
        clearReadingSessionId()
        clearBookIdForReadingSession()
        stopTimer()
    }

    /**
     * The same UUID string is both stored and returned, so the open event and all later events
     * share one session id.
     */
    private fun createAndSaveReadingSessionId(): String{
        val randomUUID = UUID.randomUUID()
        SharedPreferenceUtil.sharedInstance(context).setPreference(SharedPreferenceUtil.SHARED_PREFERENCES_READING_SESSION_ID, randomUUID.toString(), true)
        return randomUUID.toString()
    }

    private fun clearReadingSessionId(){
        SharedPreferenceUtil.sharedInstance(context).clearPreference(SharedPreferenceUtil.SHARED_PREFERENCES_READING_SESSION_ID, true)
    }

    private fun saveBookIdForReadingSession(bookId: String){
        SharedPreferenceUtil.sharedInstance(context).setPreference(SharedPreferenceUtil.SHARED_PREFERENCES_READING_BOOK_ID, bookId, true)
    }

    private fun clearBookIdForReadingSession(){
        SharedPreferenceUtil.sharedInstance(context).clearPreference(SharedPreferenceUtil.SHARED_PREFERENCES_READING_BOOK_ID, true)
    }

    /**
     * Gives "Android X Y" when the manufacturer is "X" and the model is "Y".
     */
    private fun getDeviceName(): String {
        return "Android " + Build.MANUFACTURER + " " + Build.MODEL
    }

    /**
     * Returns null when the package lookup fails or when versionName is null. sendBookOpenEvent
     * treats a null result as an error.
     */
    private fun getAppVersion(): String? {
        val packageInfo: PackageInfo
        var appVersion: String? = null
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
            appVersion = packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            Timber.e(e)
        }
        return appVersion
    }

    private fun startTimer() {
        // Each run flushes the queue and then posts itself again 10 seconds later, so once started
        // the chain repeats until stopTimer removes it. A chain still pending (a book opened again
        // before it was closed) is removed first, so only one runs.
        stopTimer()
        handler.postDelayed({
            sendEvents()
            startTimer()
        }, TIMER_CHECK_EVENTS_LIST_MILLIS)
    }

    private fun stopTimer(){
        // Passing null removes every pending callback and message on this handler, and only the
        // timer posts to it.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * The threshold counts the event just added, so nine waiting events plus one new one gives 10
     * and triggers an upload.
     */
    private fun trySendEvents() {
        if(Cache.sharedInstance().getEventList().size >= 10) sendEvents()
    }

    private fun sendEvents() {
        val events = Cache.sharedInstance().getEventList()
        if (!events.isEmpty()) {
            // The queued events leave the queue as they are sent, so a later flush sends only newer
            // ones; SendStatisticsEventCallback puts them back if the upload fails.
            Manager.sharedInstance().sendStatisticsEvent(ArrayList(events))
            events.clear()
        }
    }

    /**
     * A call with just an action, or an action and a label, resolves to these overloads rather
     * than the defaulted version, because Kotlin prefers a function that needs no default
     * arguments. Each one forwards an empty label and a value of 0 where these are not given.
     */
    fun sendGAEvent(actionEnum: GAActionEnum) {
        sendGAEvent(actionEnum, "", 0)
    }

    fun sendGAEvent(actionEnum: GAActionEnum, label: String) {
        sendGAEvent(actionEnum, label, 0)
    }
}
