/*
 * Rewrites a seek bar preference's summary from its new integer value as a ratio or a number, and
 * always accepts the change.
 */
package app.effects.settings

import androidx.preference.Preference
import kotlin.math.exp
import kotlin.math.ln

class FormatSummaryListener(private val type: Int) : Preference.OnPreferenceChangeListener {

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        val value = newValue as Int
        // Each type writes the summary as onCreatePreferences does for its preference.
        preference.summary = when (type) {
            // Runs logarithmically from about 1000 at 0 to about 4000 at 100, truncated to a whole
            // number.
            0 -> "${(exp((ln(4.0) - ln(1.0)) * (value / 100.0) + ln(1.0)) * 1000.0).toInt()}"
            // A value of 30 shows as 70:30.
            4 -> "${100 - value}:$value"
            // A value of 50 gives 100/50 = 2.00:1, and values above 99 show ∞:1.
            8 -> "${if (value > 99) "∞" else String.format("%.2f", 100.0 / (100.0 - value))}:1"
            else -> "${1 + value}"
        }
        return true
    }
}
