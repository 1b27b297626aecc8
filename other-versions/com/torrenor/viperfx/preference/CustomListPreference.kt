/*
 * Builds a list preference's choices, on each click, from the file names in a subdirectory of the
 * storage base directory, picked by the styled attribute read into mode. onClick checks storage
 * and lists the directory. When nothing is found it shows a snackbar; otherwise it sorts the names
 * and fills entries and entryValues through filterEntries before the parent opens its dialog.
 * setValue builds a summary string from the chosen value by cutting it at its first dot.
 */
package com.torrenor.viperfx.preference

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View
import androidx.preference.ListPreference
import com.google.android.material.snackbar.Snackbar
import com.torrenor.viperfx.ActivityHolder
import com.torrenor.viperfx.R
import com.torrenor.viperfx.StyleableAttributes
import com.torrenor.viperfx.storage.StorageHelper
import java.io.File

class CustomListPreference(context: Context, attrs: AttributeSet) : ListPreference(context, attrs,
    R.attr.dialogPreferenceStyle, R.attr.preferenceListStyle) {

    /**
     * mode is both the subdirectory name and the selector for which extensions filterEntries
     * keeps; when the attribute is absent, mode matches no branch, so no file names are kept.
     */
    private var mode = context.obtainStyledAttributes(attrs, StyleableAttributes.ListDirectoryFilesPreference).getString(0) ?: ""

    override fun onClick() {
        // The !! throws if ActivityHolder has no activity at click time.
        val activity = ActivityHolder.getActivity()!!

        if (!StorageHelper.isAvailable(activity)) {
            return
        }

        val dir = File(StorageHelper.baseDirectory, mode)
        // File.list returns null when the path is not a directory or cannot be read, which the
        // check below treats like an empty directory.
        val list : Array<String>? = dir.list()

        // A missing or empty directory shows a snackbar instead of the dialog
        if (list.isNullOrEmpty()) {
            val view : View? = ActivityHolder.getActivity()?.findViewById(R.id.container)
            // Only Kernel and DDC modes give feedback; any other mode returns without showing
            // anything.
            when (mode) {
                "Kernel" -> showEmptyError(view!!, dir)
                "DDC" -> showVdcRequest(view!!)
            }
            return
        }

        // Sorting before both filterEntries calls keeps entries and entryValues in the same order,
        // so index i of each names the same file.
        list.sort()
        entries = filterEntries(list, true)
        entryValues = filterEntries(list, false)

        super.onClick()
    }

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any {
        return a.getString(index) as String
    }

    override fun onSetInitialValue(restoreValue: Any?) {
        value = if (restoreValue == null)
            b("") else restoreValue as String
    }

    override fun setValue(value: String?) {
        super.setValue(value)
        // Each % is doubled before the summary is cut, e.g. "50%.wav" gives "50%%".
        val s = "$value".replace("%".toRegex(), "%%")
        val summary = when {
            // For example "room.irs" becomes "room"; a value with no dot, including null, which
            // prints as "null", falls through to m().
            s.contains(".") -> s.substring(0, s.indexOf("."))
            else -> m()
        }

        a(summary)
    }

    // Keeps only the files with the mode's extensions, optionally without the extension
    private fun filterEntries(list: Array<String>, stripped: Boolean) : Array<String> {
        val strings = mutableListOf<String>()
        when (mode) {
            "DDC" -> strings.add(0, b().getString(R.string.request_vdc))
        }

        list.forEach {
            val e = when(mode) {
                "Kernel" -> if (!it.endsWith(".irs") && !it.endsWith(".wav")) {
                    return@forEach
                } else {
                    // Stripping cuts at the first dot, so "hall.v2.irs" is shown as "hall" while
                    // its value stays the full file name.
                    if (stripped) it.substring(0, it.indexOf(".")) else it
                }
                "DDC"    -> if (!it.endsWith(".vdc")) {
                    return@forEach
                } else {
                    if (stripped) it.substring(0, it.indexOf(".")) else it
                }
                else     -> return@forEach
            }

            strings.add(e)
        }

        return strings.toTypedArray()
    }

    private fun showEmptyError(view: View, dir: File) {
        val errorMsg = b().getString(R.string.error_empty_directory)
        // The error string is used as a format pattern with the directory File as its argument.
        Snackbar.make(view, String.format(errorMsg, dir), Snackbar.LENGTH_LONG).l()
    }

    private fun showVdcRequest(view: View) {
        val snackbar = Snackbar.make(view, b().getString(R.string.request_vdc), Snackbar.LENGTH_LONG)
        snackbar.setAction(R.string.request, RequestVdcListener(this))
        snackbar.l()
    }
}
