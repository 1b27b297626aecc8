/*
 * Fills in a preference's summary from the value the user has just picked, acting as a change
 * listener. The type code given at construction picks which string-array resource of the fragment
 * supplies the labels, and the suffix is appended unchanged. Most codes turn the integer value
 * into a label by its position, falling back to a label equal to the number as text and then to
 * the first label. Code 6 instead shows the value plus one, or an infinity sign when the value
 * equals the max of the gain scaler seekbar, which it finds by key in the same fragment. Each
 * change is accepted.
 */
package unnamed

import androidx.preference.Preference
import androidx.preference.SeekBarPreference
import app.effects.settings.EffectPreferenceFragment
import com.torrenor.viperfx.R

/**
 * Sets a preference's summary to a label for its new value followed by [suffix].
 * [type] selects the label list (or, for 6, the gain scaler display).
 */
class ValueSummaryListener(@JvmField val type: Int, @JvmField val fragment: Any, @JvmField val suffix: Any) :
    Preference.OnPreferenceChangeListener {
    /**
     * Runs before the new value is stored, so the summary shows the pending value; newValue must
     * be an Int and fragment an EffectPreferenceFragment, or the casts throw.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        // A type outside 0 to 7 reaches the else branch and throws NullPointerException.
        when (type) {
            0 -> {
                val position = newValue as Int
                val labels = (fragment as EffectPreferenceFragment).resources.getStringArray(R.array.output_volume)
                // Index choice, for example with five labels: value 3 gives index 3, while value 9
                // gives the index of a label spelled "9" if one exists, and otherwise 0.
                val index = when {
                    labels.size > position -> position
                    labels.contains(position.toString()) -> labels.indexOf(position.toString())
                    else -> 0
                }
                preference.summary = "${labels[index]}${suffix as String}"
            }
            1 -> {
                val position = newValue as Int
                val labels = (fragment as EffectPreferenceFragment).resources.getStringArray(R.array.reverb_roomsize)
                val index = when {
                    labels.size > position -> position
                    labels.contains(position.toString()) -> labels.indexOf(position.toString())
                    else -> 0
                }
                preference.summary = "${labels[index]}${suffix as String}"
            }
            // Same position-to-label rule as the other list branches, only with a different
            // resource array.
            2 -> {
                val position = newValue as Int
                val labels = (fragment as EffectPreferenceFragment).resources.getStringArray(R.array.reverb_roomwidth)
                val index = when {
                    labels.size > position -> position
                    labels.contains(position.toString()) -> labels.indexOf(position.toString())
                    else -> 0
                }
                preference.summary = "${labels[index]}${suffix as String}"
            }
            3 -> {
                val position = newValue as Int
                val labels = (fragment as EffectPreferenceFragment).resources.getStringArray(R.array.vbass_boost)
                val index = when {
                    labels.size > position -> position
                    labels.contains(position.toString()) -> labels.indexOf(position.toString())
                    else -> 0
                }
                preference.summary = "${labels[index]}${suffix as String}"
            }
            4 -> {
                val position = newValue as Int
                val labels = (fragment as EffectPreferenceFragment).resources.getStringArray(R.array.vclarity_boost)
                val index = when {
                    labels.size > position -> position
                    labels.contains(position.toString()) -> labels.indexOf(position.toString())
                    else -> 0
                }
                preference.summary = "${labels[index]}${suffix as String}"
            }
            5 -> {
                val position = newValue as Int
                val labels = (fragment as EffectPreferenceFragment).resources.getStringArray(R.array.output_db)
                val index = when {
                    labels.size > position -> position
                    labels.contains(position.toString()) -> labels.indexOf(position.toString())
                    else -> 0
                }
                preference.summary = "${labels[index]}${suffix as String}"
            }
            6 -> {
                val value = newValue as Int
                val fragment = fragment as EffectPreferenceFragment
                // The scaler seekbar is looked up on every change, so a changed max is taken into
                // account; if it is not found, isMax stays false and a number is shown.
                val scalerPreference =
                    fragment.findPreference<SeekBarPreference>(fragment.getString(R.string.key_playback_gain_max_scaler))
                val isMax = scalerPreference != null && value == scalerPreference.max
                // The value is shown one-based, so 0 displays "1"; at the scaler's max the
                // infinity sign replaces the number.
                preference.summary = "${if (isMax) "\u221e" else (value + 1).toString()}${suffix as String}"
            }
            7 -> {
                val position = newValue as Int
                // Reads the same label array as type 5.
                val labels = (fragment as EffectPreferenceFragment).resources.getStringArray(R.array.output_db)
                val index = when {
                    labels.size > position -> position
                    labels.contains(position.toString()) -> labels.indexOf(position.toString())
                    else -> 0
                }
                preference.summary = "${labels[index]}${suffix as String}"
            }
            else -> throw NullPointerException()
        }
        // Returning true lets the preference keep the new value.
        return true
    }
}
