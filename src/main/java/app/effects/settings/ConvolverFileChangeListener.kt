/*
 * Checks a newly chosen convolver file before the preference accepts it. The application reports
 * the file's kernel sample count. An unrecognised file shows a snackbar naming the file without
 * its extension and is rejected. Otherwise the cross-channel slider is enabled only when the count
 * is 2.
 */
package app.effects.settings

import androidx.preference.Preference
import androidx.preference.SeekBarPreference
import com.google.android.material.snackbar.Snackbar
import com.torrenor.viperfx.R
import java.io.File

class ConvolverFileChangeListener(private val fragment: EffectPreferenceFragment) : Preference.OnPreferenceChangeListener {

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        val viperApplication = fragment.viperApplication

        val kernelSampleCount =
            viperApplication.getKernelSampleCount(newValue as String)

        // Returning false leaves the stored preference unchanged, so the previous kernel stays
        // selected.
        if (kernelSampleCount == null) {
            val toastText = String.format(
                fragment.getString(R.string.pref_convolver_file_unsupported),
                File(newValue).nameWithoutExtension
            )
            Snackbar.make(fragment.requireView(), toastText, Snackbar.LENGTH_LONG).show()
            return false
        } else {
            val channelPreference = fragment.findPreference(
                fragment.getString(R.string.key_convolver_cross_channel)
            ) as SeekBarPreference?

            if (channelPreference != null) {
                val allowChannel = kernelSampleCount == 2
                channelPreference.isEnabled = allowChannel
            }
        }

        return true
    }
}
