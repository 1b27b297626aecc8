/*
 * Fills a widget's collection view with preset names. It keeps only the preset files whose text
 * contains the effect-type entry for the current device, and it makes one clickable text row for
 * each name. The name list is rebuilt on create and on every data-set change, and cleared on
 * destroy.
 */
package app.widget

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import app.equalizer.deviceType
import app.session.AudioDeviceType
import com.torrenor.viperfx.R
import com.torrenor.viperfx.ViPER4Android
import java.io.File

class PresetListFactory(val context: Context) : RemoteViewsService.RemoteViewsFactory {
    val presetNames: ArrayList<String> = ArrayList()

    fun loadPresets() {
        presetNames.clear()
        val appContext = context.applicationContext as ViPER4Android
        // A speaker device selects 2. Any other device, or no current device, selects 1.
        val effectType: Int =
            if (appContext.controller.currentDevice?.deviceType == AudioDeviceType.SPEAKER)
                2 else 1
        val presets = File(context.getExternalFilesDir(null), "Preset")
        // Files are sorted and directories skipped, then each file is read whole as text.
        presets.listFiles()?.sorted()?.filter { it.isFile }?.filter { file ->
            val text = file.readText()
            // This is an exact substring test. With a speaker and a key k, it needs `<int name="k"
            // value="2" />` with this exact spacing.
            if (text.contains("<int name=\"${context.getString(R.string.key_effect_type)}\" value=\"$effectType\" />")) {
                true
            } else {
                false
            }
        }
            ?.mapTo(presetNames) { it.nameWithoutExtension }
    }

    override fun getCount(): Int {
        return presetNames.count()
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getLoadingView(): RemoteViews? {
        // Null lets the widget host show its default loading view.
        return null
    }

    override fun getViewAt(position: Int): RemoteViews {
        val view = RemoteViews(context.packageName, android.R.layout.simple_list_item_1)
        val fillIntent = Intent()
        val extras = Bundle().apply {
            // Clicking a row merges this extra, holding the preset name, into the widget's click
            // template intent.
            putString("extra_item", presetNames[position])
        }
        fillIntent.putExtras(extras)
        view.setTextViewText(android.R.id.text1, presetNames[position])
        view.setOnClickFillInIntent(android.R.id.text1, fillIntent)
        return view
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun onCreate() {
        loadPresets()
    }

    override fun onDataSetChanged() {
        loadPresets()
    }

    override fun onDestroy() {
        presetNames.clear()
    }
}
