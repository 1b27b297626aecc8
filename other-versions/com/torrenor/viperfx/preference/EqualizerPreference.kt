/*
 * Stores equalizer band gains as one semicolon-terminated string and draws them on an
 * EqualizerSurface shared through EqualizerSurfaceHolder.surface. Binding the preference view
 * registers that surface and loads the stored bands into it. The dialog fragment copies those
 * levels into its own surface and offers preset chips; on a positive close it formats its ten
 * levels back into a string and calls applyValue. Every close reaches persistLevels, which writes
 * only when the fragment's config argument matches the current config. The dialog reads the shared
 * surface with !!, so the preference view must be bound before it opens.
 */
package com.torrenor.viperfx.preference

import android.content.Context
import android.content.res.TypedArray
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import androidx.preference.DialogPreference
import androidx.preference.PreferenceDialogFragmentCompat
import androidx.preference.PreferenceViewHolder
import com.google.android.material.chip.ChipGroup
import com.torrenor.viperfx.R
import com.torrenor.viperfx.config.EqualizerPrefs
import com.torrenor.viperfx.receivers.ConfigConstants
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class EqualizerPreference(context: Context?, attrs: AttributeSet?)
    : DialogPreference(context, attrs) {
    init {
        d(R.layout.equalizer)
        g(R.layout.equalizer_dialog)
    }

    private fun loadBands() {
        // The stored string ends with ';', so split leaves a trailing empty piece that
        // dropLastWhile removes, e.g. "1.0;-2.5;" gives bands 0 and 1; a non-numeric piece makes
        // toFloat throw.
        val levels = b(null as String?).split(";").dropLastWhile { it.isEmpty() }
        for (band in levels.indices) {
            // The safe call skips drawing while no surface has been bound.
            EqualizerSurfaceHolder.surface?.setLevel(band, levels[band].toFloat(), false)
        }
    }

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any {
        return a.getString(index)!!
    }

    override fun onSetInitialValue(restoreValue: Any?) {
        if (restoreValue != null) {
            c(restoreValue as String)
        }
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // Each bind replaces the shared surface reference, which the dialog later reads its
        // starting levels from.
        EqualizerSurfaceHolder.surface = holder.findViewById(R.id.equalizer_preference) as EqualizerSurface
        loadBands()
    }

    fun applyValue(value: String) {
        c(value)
        loadBands()
        u()
    }

    class EqualizerDialogFragment : PreferenceDialogFragmentCompat() {
        private lateinit var context : Context
        private lateinit var arguments: Bundle
        private lateinit var equalizer: EqualizerSurface
        /**
         * Starts as ten zeros and is replaced by the saved array when state is restored.
         */
        private var levels = FloatArray(10)
        private var savedDialog: EqualizerDialogFragment? = null

        override fun onSaveInstanceState(outState: Bundle) {
            for (index in levels.indices) {
                // Levels are refreshed from the live surface just before saving, so the Bundle
                // holds what the user last set.
                levels[index] = equalizer.getLevel(index)
            }
            outState.putFloatArray("levels", levels)
            super.onSaveInstanceState(outState)

            // Marking savedDialog makes a later negative close persist these levels instead of
            // null.
            savedDialog = this
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            levels = savedInstanceState?.getFloatArray("levels") ?: levels
            context = k()!!
            arguments = i()!!
        }

        private fun collectLevels() {
            persistLevels(FloatArray(10).apply {
                indices.forEach {
                    this[it] = equalizer.getLevel(it)
                }
            })
        }

        // Only the currently active config receives the levels
        private fun persistLevels(levels : FloatArray?) {
            val config = arguments.getString("config")

            // persistLevels(null) from onDialogClosed also passes through this check, so nothing
            // is written for a config other than the current one.
            if (config == ConfigConstants.currentConfig()) {
                EqualizerPrefs.setLevels(levels)
                // The preferences file is named after the config, and the key argument picks the
                // entry inside it.
                EqualizerPrefs.persist(
                    context.getSharedPreferences(config, Context.MODE_PRIVATE)!!,
                    arguments.getString("key")!!
                )
            }
        }

        override fun onDialogClosed(which: Boolean) {
            if (which) {
                var value = ""
                for (band in levels.indices) {
                    // Locale.ROOT keeps '.' as the decimal separator so loadBands can parse the
                    // string back with toFloat on any device locale, e.g. a gain of 3 gives
                    // "3.0;".
                    val format = DecimalFormat("0.0", DecimalFormatSymbols(Locale.ROOT))
                    value += format.format(equalizer.getLevel(band)) + ';'
                }

                (ea() as EqualizerPreference).applyValue(value)
            } else if (savedDialog != null) {
                // Returning here skips the persistLevels(null) call below on this path.
                return persistLevels(levels)
            }

            persistLevels(null)
        }

        override fun onBindDialogView(view: View) {
            super.onBindDialogView(view)
            equalizer = view.findViewById(R.id.equalizer_dialog)
            equalizer.setOnTouchListener(SurfaceTouchListener(this))

            for(index in levels.indices) {
                // The dialog surface starts from the preview surface's levels, not from the
                // restored levels array; the !! throws if the preference view was never bound.
                equalizer.setLevel(
                    band = index,
                    gain = EqualizerSurfaceHolder.surface!!.getLevel(index),
                    fromUser = false
                )
            }

            val resources = u()
            val presets = resources.getStringArray(R.array.equalizer_preset_modes)
            val values = resources.getStringArray(R.array.equalizer_preset_values)
            val presetsView = view.findViewById<ChipGroup>(R.id.equalizer_presets)

            for (index in presets.indices) {
                // Preset values use the same semicolon-terminated format as the stored value, and
                // the presets and values arrays are matched by index.
                val bands = values[index].split(";").dropLastWhile { it.isEmpty() }

                b.b.a.a.b.a(context, null, R.attr.borderlessButtonStyle).apply {
                    text = presets[index]
                    setOnClickListener(PresetClickListener(this@EqualizerDialogFragment, bands))
                    // Adding each chip at its preset's index keeps the group in resource order.
                    presetsView.addView(this, index)
                }
            }
        }

        companion object Factory {
            fun newInstance(key: String, config: String) : EqualizerDialogFragment {
                // Only two arguments are stored: key and config, read back in persistLevels.
                val args = Bundle(2)
                args.putString("key", key)
                args.putString("config", config)

                return EqualizerDialogFragment().apply {
                    m(args)
                }
            }
        }
    }
}
