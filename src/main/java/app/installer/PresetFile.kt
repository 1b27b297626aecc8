/*
 * Copies preset files under the app's external Preset directory to and from the shared-preferences
 * XML file named after the current preferences name.
 */
package app.installer

import android.content.Context
import com.torrenor.viperfx.ViPER4Android
import java.io.File
import java.io.FileNotFoundException

/**
 * The non-null assertion throws if the external files directory is unavailable.
 */
class PresetFile(val context: Context, presetName: CharSequence) :
    File("${context.getExternalFilesDir(null)!!.path}/Preset", presetName.toString()) {

    /**
     * The current device's preferences name, read anew on every access.
     */
    val currentPresetName: String
        get() = (context.applicationContext as ViPER4Android).controller.preferencesName

    fun exportToSharedPrefs() {
        val internalDir = File("${context.applicationInfo.dataDir}/shared_prefs")
        val presetPrefs = File(internalDir, "$currentPresetName.xml")

        // A preset that does not exist on disk leaves the preferences file untouched.
        if (exists())
            copyTo(presetPrefs, true)
    }

    fun exportFromSharedPrefs(): Boolean {
        try {
            val internalDir = File(context.applicationInfo.dataDir, "shared_prefs")
            // The match is on the name without extension, so only the first file with that base
            // name is used.
            val presetPrefs = internalDir.listFiles()?.firstOrNull {
                it.nameWithoutExtension == currentPresetName
            }

            // When no match is found, or the directory cannot be listed, nothing is copied and
            // true is still returned.
            presetPrefs?.copyTo(this, true)
        } catch (e: FileNotFoundException) {
            return false
        }

        return true
    }
}
