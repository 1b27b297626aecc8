/*
 * Intercepts the request-VDC choice: picking it launches the given intent and returns false, so
 * the stored value stays unchanged. Any other value is accepted.
 */
package app.effects.settings

import android.content.Intent
import androidx.preference.Preference
import com.torrenor.viperfx.R

class RequestVdcPreferenceListener(
    private val intent: Intent,
    private val fragment: EffectPreferenceFragment
) : Preference.OnPreferenceChangeListener {

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        if ((newValue as String) == fragment.getString(R.string.request_vdc)) {
            fragment.startActivity(intent)
            return false
        }
        return true
    }
}
