/*
 * Shows a live driver status text in a persistent dialog. A background coroutine started in
 * onCreate rebuilds message every 100 ms from integer parameters read from the active session's
 * effect. The message delegate then posts message 0 to a main-looper handler made in
 * configureBuilder, which copies the text into the dialog's message view found in onStart. While
 * attached, the dialog listens for session changes and writes 1 to parameter 36866 on effects. On
 * detach it stops polling first, then writes 0 to every session's effect.
 */
package app.effects.settings

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.util.keyIterator
import androidx.core.util.valueIterator
import app.equalizer.AppUtils
import app.session.AudioEffectManager
import app.session.EffectHolder
import app.session.SessionWrapper
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.torrenor.viperfx.R
import com.torrenor.viperfx.ViPER4Android
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class StatusDialog : PersistentDialog(), AudioEffectManager.ChangeListener {

    /**
     * Only a changed value triggers a redraw, and hasMessages keeps at most one redraw queued.
     * Before configureBuilder creates the handler, new values are only stored.
     */
    class MessageDelegate(private val statusDialog: StatusDialog) : ObservableProperty<String?>("") {
        override fun afterChange(property: KProperty<*>,
                                 oldValue: String?, newValue: String?) {
            if(oldValue == newValue) return
            with(statusDialog.handler) {
                if(this != null) {
                    if(!hasMessages(0))
                        sendEmptyMessage(0)
                }
            }
        }
    }


    val app : ViPER4Android
        get() = requireContext().applicationContext as ViPER4Android

    private var statusJob: Job? = null
    private var handler: Handler? = null
    private var statusText: TextView? = null

    override var message: String? by MessageDelegate(this)

    /**
     * Picks the first session in the SparseArray's ascending key order whose driver effect is
     * enabled. An IllegalStateException while reading a session is recorded and that session is
     * skipped. With sessions 3 (disabled) and 7 (enabled) it returns 7's state. With none enabled
     * it falls back to the highest key, and with no sessions it returns null.
     */
    val activeEffectState: EffectHolder.EffectState?
        get() {
            val manager = app.presets
            val sessions = manager.sessions
            var sessionId: Int? = null
            for (i in 0 until sessions.size()) {
                val key = sessions.keyAt(i)
                val session = sessions.valueAt(i)
                try {
                    val effect = session.v4aDriver?.effect
                    if (effect != null && effect.enabled) {
                        sessionId = key
                        break
                    }
                } catch (e: IllegalStateException) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
            // Fall back to the last session when none has an enabled effect
            if (sessionId == null) {
                sessionId = manager.sessions.keyIterator().asSequence().lastOrNull()
            }
            return sessionId?.let { manager.sessions.get(it).v4aDriver?.effectState() }
        }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Poll the driver status and refresh the message
        statusJob = CoroutineScope(Dispatchers.Default).launch {
            // Labels are resolved once, before the loop, and reused on every pass.
            val yes = getString(R.string.yes);val no = getString(R.string.no)
            val normal = getString(R.string.normal);val abnormal = getString(R.string.abnormal)
            val supported = getString(R.string.supported);val unsupported = getString(R.string.unsupported)

            while (true) {
                // Assigning from this background thread only queues the UI update; the TextView is
                // touched on the main looper. activeEffectState is recomputed for each argument.
                // Each flag shows its first label only when the parameter reads exactly 1, and any
                // other value or a missing effect gives the second. The last argument is the raw
                // value, or 0 without an effect.
                this@StatusDialog.message = getString(R.string.dialog_driver_status_description)
                    .format(
                        (requireActivity().applicationContext as ViPER4Android).versionName,
                        if(activeEffectState?.holder?.effect?.let { AppUtils.getEffectInt(it, 32770) } == 1) yes else no,
                        if(activeEffectState?.holder?.effect?.let { AppUtils.getEffectInt(it, 32771) } == 1) yes else no,
                        if(activeEffectState?.holder?.effect?.let { AppUtils.getEffectInt(it, 32773) } == 1) normal else abnormal,
                        if(activeEffectState?.holder?.effect?.let { AppUtils.getEffectInt(it, 32772) } == 1) supported else unsupported,
                        if(activeEffectState?.holder?.effect?.let { AppUtils.getEffectInt(it, 32774) } == 1) yes else no,
                        activeEffectState?.holder?.effect?.let { AppUtils.getEffectInt(it, 32776) } ?: 0
                    )
                // delay is the point where cancellation from onDetach ends the loop. Because the
                // delegate ignores equal text, an unchanged status causes no redraw.
                delay(100)
            }
        }
    }

    /**
     * Sets parameter 36866 to 1 on each listed session that has an effect, so sessions that appear
     * while the dialog is attached get the same value onAttach gives the active one.
     */
    override fun onSessionsChanged(sessionList: SparseArray<SessionWrapper>) {
        for(i in 0 until sessionList.size()) {
            val sessionId = sessionList.keyAt(i)

            sessionList.valueAt(i).v4aDriver?.effectState()?.holder?.effect?.let { effect ->
                AppUtils.setEffectInt(
                    effect,
                    36866,
                    1
                )
            }
        }
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        app.presets.addChangeListener(this)
        // Writes at once to the active effect rather than waiting for the next session change.
        activeEffectState?.holder?.effect?.let { AppUtils.setEffectInt(it, 36866, 1) }
    }

    override fun onStart() {
        super.onStart()
        // The standard message view exists only once the dialog is shown. Until then statusText
        // stays null and redraws do nothing.
        statusText = (dialog?.window?.decorView?.findViewById(android.R.id.message))
    }

    override fun onDetach() {
        super.onDetach()
        // Waits for the polling coroutine to stop before the listener is removed and the
        // parameters are reset.
        runBlocking { statusJob?.cancelAndJoin() }
        app.presets.removeChangeListener(this)
        // Resets parameter 36866 to 0 on every session's effect, not only on those set while
        // attached.
        app.presets.sessions.valueIterator().forEach { session ->
            session.v4aDriver?.effectState()?.holder?.effect?.let { AppUtils.setEffectInt(it, 36866, 0) }
        }
    }

    override fun onDismissed() {
    }

    override fun configureBuilder(builder: AlertDialog.Builder): AlertDialog.Builder {
        // Handles any message posted by MessageDelegate on the main looper by copying the current
        // message into the view. It returns true to mark the message handled.
        handler = Handler(Looper.getMainLooper(), Handler.Callback {
            statusText?.text = this@StatusDialog.message
            statusText?.invalidate()

            true
        })

        return builder
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
