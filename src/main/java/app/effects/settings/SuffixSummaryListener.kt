/*
 * Formats a preference's new integer value by type, scaling it linearly or logarithmically. It
 * then sets the summary to that text followed by the fixed suffix and always accepts the change.
 */
package app.effects.settings

import androidx.preference.Preference
import kotlin.math.exp
import kotlin.math.ln

class SuffixSummaryListener(private val type: Int, private val suffix: String) :
    Preference.OnPreferenceChangeListener {

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        val value = newValue as Int
        // Each type writes the number as onCreatePreferences does for its preference.
        val text = when (type) {
            0 -> String.format("%.2f", value * 0.04)
            1, 16 -> String.format("%.1f", value * 0.6)
            // A value of 0 gives 0.0001 s, shown as 0.10, and a value of 100 gives 0.2 s, shown as
            // 200.00.
            2, 3 -> String.format("%.2f", logScale(value, 0.0001, 0.2))
            4, 5 -> "${logScale(value, 0.005, 2.0).toInt()}"
            6 -> String.format("%.2f", value * 0.2)
            9 -> "${1 + value}"
            14 -> "${15 + value}"
            // Zero or less shows 0.0, and 10 shows -6.0.
            15 -> String.format("%.1f", if (value < 1) 0.0 else -0.6 * value)
            else -> "$value"
        }
        preference.summary = "$text$suffix"
        return true
    }

    // a·(b/a)^p seconds in milliseconds, p being the slider position out of 100
    private fun logScale(value: Int, a: Double, b: Double) =
        exp((ln(b) - ln(a)) * (value / 100.0) + ln(a)) * 1000.0
}
