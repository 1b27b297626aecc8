/*
 * Tracks open audio effect sessions in the application's presets and keeps a foreground
 * notification that describes them. Open and close broadcasts arrive here as service intents. An
 * open adds a SessionWrapper, drops older sessions of the same package and may reapply presets. A
 * close marks the session, then after a short delay removes it unless a reopen has cleared the
 * mark. Each add or remove is pushed to the presets' change listeners, including this service,
 * which rebuilds the notification text. Listeners registered in onCreate are removed in onDestroy.
 */
package com.torrenor.viperfx.service

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.audiofx.AudioEffect
import android.os.IBinder
import android.util.Log
import android.util.SparseArray
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.util.forEach
import androidx.core.util.valueIterator
import androidx.preference.PreferenceManager
import app.session.AudioEffectManager
import app.session.AudioRouteTracker
import app.session.EffectHolder
import app.session.ReleaseSessionAction
import app.session.SessionPackageMatcher
import app.session.SessionWrapper
import app.session.awaitRemoval
import com.torrenor.viperfx.MainActivity
import com.torrenor.viperfx.R
import com.torrenor.viperfx.ViPER4Android
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

// Foreground service that manages audio effect control sessions
class ViPER4AndroidService : Service(), SharedPreferences.OnSharedPreferenceChangeListener,
    AudioRouteTracker.TitleCallback, AudioEffectManager.ChangeListener {

    val viperApplication: ViPER4Android
        get() = application as ViPER4Android

    override fun onTitleChanged(title: String?) {
        if (title == null) return
        viperApplication.refreshWidgets()
        // The resource string is a format pattern that receives the new route title.
        val text = getString(R.string.service_notification_text).format(title)
        updateNotification(this, text)
        viperApplication.applyPresets(0)
    }

    override fun onCreate() {
        super.onCreate()
        viperApplication.controller.run {
            addCallback(this@ViPER4AndroidService, false)
        }
        viperApplication.presets.addChangeListener(this)
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * One lazily built builder is reused by every updateNotification call, so a title or text set
     * earlier stays on later notifications until it is overwritten.
     */
    private val notificationBuilder by lazy {
        val mainActivityIntent = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and FLAG_IMMUTABLE
        // stops receivers from altering it.
        val pendingNotificationIntent = PendingIntent.getActivity(this, 0, mainActivityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        NotificationCompat.Builder(this, getString(R.string.service_channel_id)).apply {
            setPriority(NotificationCompat.PRIORITY_LOW)
            setShowWhen(false)
            setSmallIcon(R.drawable.ic_notification)
            // VISIBILITY_SECRET keeps the notification off the lock screen.
            setVisibility(NotificationCompat.VISIBILITY_SECRET)
            setOnlyAlertOnce(true)
            setContentIntent(pendingNotificationIntent)
            setColor(Color.parseColor("#6100ED"))
        }
    }

    /**
     * Only the legacy-mode and compatibility keys are acted on; any other key is ignored.
     */
    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        if (key == getString(R.string.key_legacy_mode)) {
            // Legacy mode changes which text buildNotificationText returns, so the notification is
            // refreshed right away.
            val notificationText = buildNotificationText(viperApplication.presets.sessions)
            updateNotification(this, contentText = notificationText)
        } else if (key == getString(R.string.key_enable_compatibility)) {
            val sessions = viperApplication.presets.sessions

            sessions.forEach { audioSession, effectHolder ->
                viperApplication.applyPreference(audioSession, effectHolder,
                    preferences!!, key)
            }

        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent occurs when the system restarts the service without redelivering one;
        // nothing is processed then.
        if (intent == null) return Service.START_STICKY

        // Called on every command, so each open or close also puts the service in the foreground
        // with the current builder state.
        startForeground(NOTIFICATION_ID, notificationBuilder.build())

        when (intent.action) {
            AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION -> {
                viperApplication.presets.apply {
                    val sessionId = intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1)

                    // A missing extra gives -1, which leaves the apply block without adding a
                    // session; START_REDELIVER_INTENT is still returned.
                    if (sessionId < 0) return@apply

                    if (sessions[sessionId] == null) {

                        Log.i(TAG, "Adding session $sessionId")
                        val sessionPackageName = intent.getStringExtra(AudioEffect.EXTRA_PACKAGE_NAME)
                        val sessionHolder = SessionWrapper(
                            sessionPackageName,
                            EffectHolder(sessionId, 0),
                            CoroutineScope(Dispatchers.Default),
                            false
                        )

                        // Drop older sessions that belong to the same package
                        sessions.valueIterator().asSequence()
                            .filter(SessionPackageMatcher(intent))
                            .forEach { wrapper ->
                                wrapper.v4aDriver?.effect?.release()
                                // The wrapper's key is found through indexOfValue, and that key is
                                // then removed from the array.
                                sessions.run { remove(keyAt(indexOfValue(wrapper))) }
                            }

                        sessions.run { put(sessionId, sessionHolder) }

                        // Presets are applied for a non-default session outside legacy mode, or
                        // for session 0 in legacy mode. For example, id 5 with legacy off gives
                        // true xor false, which applies them, and id 5 with legacy on gives true
                        // xor true, which does not.
                        if ((sessionId != DEFAULT_SESSION_ID) xor isLegacyMode()) {
                            (context.applicationContext as ViPER4Android).applyPresets(0)
                        }

                        changeListeners.forEach { it.onSessionsChanged(sessions) }
                    } else {
                        // A reopen of a known session clears the mark set by a close, so a removal
                        // still waiting in its delay skips this session.
                        sessions[sessionId].isMarkedForDeath = false
                    }
                }
            }
            AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION -> {
                val sessionId = intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1)
                // The mark is set first, so an open arriving during the delay below can cancel the
                // removal.
                viperApplication.presets.sessions[sessionId]?.isMarkedForDeath = true

                CoroutineScope(Job() + Dispatchers.Main).launch {
                    // Only non-default sessions wait 750 ms before removal. Session 0 is checked
                    // at once.
                    if (sessionId != DEFAULT_SESSION_ID) delay(750L)
                    viperApplication.presets.run {
                        val closedSessionId = intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1)
                        // In legacy mode the lower bound is 1, so id 0 is never removed here. In
                        // normal mode any id of 0 or more is removed, unless a reopen cleared its mark.
                        if (closedSessionId >= (if (isLegacyMode()) 1 else 0) && sessions[closedSessionId]?.isMarkedForDeath == true) {
                            Log.i(TAG, "Removing session $closedSessionId")
                            // Registers ReleaseSessionAction(this, closedSessionId) to run when
                            // the session scope's Job completes.
                            sessions[closedSessionId].scope.coroutineContext[Job]!!
                                .invokeOnCompletion(ReleaseSessionAction(this, closedSessionId))
                            // Blocks the main-thread coroutine until awaitRemoval returns, so
                            // listeners below run only after that point.
                            runBlocking { awaitRemoval(closedSessionId) }
                            changeListeners.forEach { it.onSessionsChanged(sessions) }
                        }
                    }
                    // The foreground state and notification are dropped once no sessions remain.
                    if (viperApplication.presets.sessions.size() == 0) stopForeground(true)
                }
            }
        }

        // If the process is killed, the system restarts the service and redelivers the last
        // intent.
        return START_REDELIVER_INTENT
    }

    override fun onSessionsChanged(sessionList: SparseArray<SessionWrapper>) {
        val notificationText = buildNotificationText(sessionList)
        updateNotification(this, contentText = notificationText)
    }

    /**
     * Builds the text from app labels. For example, sessions from two installed packages give
     * "LabelA, LabelB" inside service_notification_list. Sessions with a null appName or an
     * uninstalled package are skipped, and no usable session gives an empty list.
     */
    fun buildNotificationText(sessionList: SparseArray<SessionWrapper>): String {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.key_legacy_mode),
                false)
        ) return getString(R.string.service_notification_text_default)

        val appsProcessed = ArrayList<CharSequence?>()
        (0 until sessionList.size()).forEach { index ->
            sessionList.valueAt(index).appName?.let { packageName ->
                try {
                    val appInfo = packageManager.getApplicationInfo(packageName, 0)
                    val label = packageManager.getApplicationLabel(appInfo)
                    appsProcessed.add(label)
                } catch (e: PackageManager.NameNotFoundException){}
            }
        }

        // Compile a list of the session app labels
        val sessionString = appsProcessed.joinToString()
        return getString(R.string.service_notification_list, sessionString)
    }

    /**
     * Binding is not supported; the service runs only through started intents.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        viperApplication.run {
            controller.run { removeCallback(this@ViPER4AndroidService) }
            presets.removeChangeListener(this@ViPER4AndroidService)
        }
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this)
    }

    companion object {
        /**
         * Session 0 is treated specially here and in SettingsFragment.
         */
        const val DEFAULT_SESSION_ID = 0
        private const val NOTIFICATION_ID = 420
        private const val TAG = "SessionManager"

        /**
         * Lives in the companion so it can reach the private builder of any service instance; a
         * null title or text leaves the builder's previous value in place.
         */
        fun updateNotification(service: ViPER4AndroidService, contentTitle: String? = null,
            contentText: String? = null) {
            NotificationManagerCompat.from(service).apply {
                service.notificationBuilder.run {
                    contentTitle?.let { s -> setContentTitle(s) }
                    contentText?.let { s -> setContentText(s) }
                    notify(NOTIFICATION_ID, build())
                }
            }
        }
    }
}
