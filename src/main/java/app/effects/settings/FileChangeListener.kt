/*
 * Answers a click on a file-list preference with a long toast naming the directory's absolute
 * path. Type 0 picks the DDC message and any other type the kernel one, and the click counts as
 * handled.
 */
package app.effects.settings

import android.widget.Toast
import androidx.preference.Preference
import com.torrenor.viperfx.R
import java.io.File

class FileChangeListener(
    private val type: Int,
    private val directory: File,
    private val fragment: EffectPreferenceFragment
) : Preference.OnPreferenceClickListener {

    override fun onPreferenceClick(preference: Preference): Boolean {
        // Type 0 is the DDC list, type 1 the convolver kernel list.
        val message = fragment.getString(
            if (type == 0) R.string.ddc_no_files else R.string.kernel_no_files,
            directory.absolutePath
        )
        Toast.makeText(fragment.requireContext(), message, Toast.LENGTH_LONG).show()
        return true
    }
}
