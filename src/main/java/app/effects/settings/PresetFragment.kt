/*
 * Dialog listing the saved presets that match the current output device and offering actions on
 * each. configureBuilder reads the files in the app's external Preset folder and keeps those whose
 * text holds the effect-type entry for the current device. It then feeds their names to a list
 * adapter. Each row opens a popup whose choice is handled by PresetMenuClickListener, given the
 * row's title.
 */
package app.effects.settings

import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.installer.ItemDiffCallback
import com.torrenor.viperfx.R
import com.torrenor.viperfx.ViPER4Android
import java.io.File
import java.io.FileNotFoundException

class PresetFragment : PersistentDialog() {

    private val adapter by lazy {
        PresetAdapter()
    }

    override fun onDismissed() {}

    override fun configureBuilder(masterBuilder: AlertDialog.Builder): AlertDialog.Builder {
        val masterView = RecyclerView(requireContext(), null)
        masterView.layoutManager = LinearLayoutManager(requireContext())

        val myFile1 = requireContext().getExternalFilesDir(null)
        val presetDir = File(myFile1, "Preset")

        // A missing folder makes listFiles return null, which becomes an empty list;
        // subdirectories are skipped.
        val presets = presetDir.listFiles()?.filter { it.isFile }.orEmpty()
        // Only keep presets saved for the effect type of the current output device
        val appliedPresets = presets.filter {
            try {
                // The speaker device maps to 2 and any other device to 1. A file matches only if
                // it contains the int entry for the effect-type key with exactly that value,
                // written with this exact spacing.
                val effectType = if ((requireContext().applicationContext as ViPER4Android).controller.deviceTitle == requireContext().getString(R.string.device_speaker)) {
                    2
                } else {
                    1
                }
                it.readText().contains("<int name=\"${getString(R.string.key_effect_type)}\" value=\"$effectType\" />")
            } catch (e: FileNotFoundException) {
                false
            }
        }

        val names = appliedPresets.map { it.nameWithoutExtension }.toMutableList()
        adapter.submitList(names)

        masterView.adapter = adapter

        masterBuilder.setView(masterView)

        return masterBuilder
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    inner class PresetViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        @JvmField val presetFragment: PresetFragment = this@PresetFragment

        val titleView: AppCompatTextView = itemView.findViewById(R.id.text_view)

        val menuButton: ImageButton = itemView.findViewById(R.id.menu_more)

        init {
            // Tapping anywhere on the row acts like tapping its menu button.
            itemView.setOnClickListener {
                menuButton.callOnClick()
            }

            menuButton.setOnClickListener {
                val title = titleView.text

                val popupMenu = PopupMenu(requireContext(), it)
                // Item ids 0 to 3 identify the load, overwrite, rename and delete entries for the
                // click listener.
                popupMenu.menu.add(Menu.NONE, 0, 0, getString(R.string.load))
                popupMenu.menu.add(Menu.NONE, 1, 1, getString(R.string.overwrite))
                popupMenu.menu.add(Menu.NONE, 2, 2, getString(R.string.rename))
                popupMenu.menu.add(Menu.NONE, 3, 3, getString(R.string.delete))
                popupMenu.setOnMenuItemClickListener(PresetMenuClickListener(this, title))
                popupMenu.show()
            }
        }
    }

    inner class PresetAdapter : ListAdapter<String, PresetViewHolder>(ItemDiffCallback()) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PresetViewHolder {
            val itemView = layoutInflater.inflate(R.layout.preset_item, parent, false)
            return PresetViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: PresetViewHolder, position: Int) {
            // The menu button later reads this text back as the preset title.
            holder.titleView.text = currentList[holder.bindingAdapterPosition]
        }
    }
}
