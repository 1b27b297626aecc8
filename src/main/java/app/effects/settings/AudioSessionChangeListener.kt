/*
 * Turns a boolean preference into an intent for the effect service: true asks it to open an
 * audio-effect control session and false to close one, both for session id 0.
 */
package app.effects.settings

import android.content.Intent
import android.media.audiofx.AudioEffect
import androidx.preference.Preference
import com.torrenor.viperfx.fragment.SettingsFragment
import com.torrenor.viperfx.service.ViPER4AndroidService

class AudioSessionChangeListener(private val fragment: SettingsFragment) : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(preference: Preference?, value: Any?): Boolean {
        val action = if (value as Boolean) AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION else AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION
        val intent = Intent(fragment.requireContext(), ViPER4AndroidService::class.java)
        intent.setAction(action)
        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0)
        // The application object starts the service. Returning true lets the preference keep the
        // new value.
        fragment.viperApplication.startServiceIfSigned(intent)
        return true
    }
}
