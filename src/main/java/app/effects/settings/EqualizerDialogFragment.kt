/*
 * Dialog for editing graphic equalizer band levels, either by touching the surface or by tapping
 * preset buttons. The levels array is the working copy, seeded in onCreate from saved state or
 * from the stored semicolon-separated string. setLevel updates that array and the drawn surface,
 * and it also updates every session's driver when the dialog's device is the active one.
 * Confirming writes the joined levels back, while cancelling re-applies the stored ones.
 */
package app.effects.settings

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import androidx.core.util.valueIterator
import androidx.preference.PreferenceDialogFragmentCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.ChipGroup
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.torrenor.viperfx.R
import com.torrenor.viperfx.ViPER4Android
import com.torrenor.viperfx.preference.GraphicEqualizerPreference
import com.torrenor.viperfx.view.EqualizerSurface
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.pow

class EqualizerDialogFragment : PreferenceDialogFragmentCompat() {

    val key = "key"

    lateinit var levels: FloatArray
    private lateinit var equalizerView: EqualizerSurface

    /**
     * Cleared once state is saved, so a later non-positive close does not replay the stored levels
     * over the edits kept in the saved bundle.
     */
    private var shouldRestoreLevels = true

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)

        equalizerView = view.findViewById(R.id.equalizer_dialog)

        equalizerView.setOnTouchListener { v, event ->
            val touchPoint = event.x
            var closestIndex = 0
            var lowestDistance = 1000000000f
            // Band i sits at 15.625 * 2^(i+1) Hz, so band 0 is at 31.25 and band 1 at 62.5. The
            // strict comparison keeps the lower index on a tie.
            for (index in equalizerView.levels.indices) {
                val controlPoint =
                    EqualizerSurface.frequencyToFraction(15.625 * 2.0.pow(index + 1))
                val currentDistance = abs((controlPoint * equalizerView.width) - touchPoint)

                if (currentDistance < lowestDistance) {
                    lowestDistance = currentDistance
                    closestIndex = index
                }
            }

            // Map the touch height to a level between -12 and 12, snapping values just below zero to zero
            var level = -24f * (event.y / v.height) - -12f

            // With y at a quarter of the view height the level is -6 + 12 = 6. A touch outside the
            // view can go past the range, hence the clamps.
            if (level.toDouble() > -0.05 && level.toDouble() < 0.0) {
                level = 0f
            } else if (level > 12) {
                level = 12f
            } else if (level < -12) {
                level = -12f
            }

            setLevel(closestIndex, level)

            // Returning true consumes the event, so the following move events keep arriving while
            // the finger drags.
            true
        }

        // Pushes the working levels into the surface so it opens showing them.
        for (index in levels.indices) {
            equalizerView.setLevel(index, levels[index], false)
        }

        (preference as GraphicEqualizerPreference).entries.forEachIndexed { index, s ->
            val chip = MaterialButton(
                requireContext(),
                null,
                R.attr.borderlessButtonStyle
            )

            chip.text = s
            chip.setOnClickListener {
                // Each entry value is a semicolon-separated list of levels. Value i goes to band i
                // through setLevel, so applying a preset also updates the drivers.
                val preset = (preference as GraphicEqualizerPreference).entryValues[index].split(";")
                    .dropLastWhile(String::isEmpty)
                    .map { it.toFloat() }

                preset.forEachIndexed { interestingIndex, value ->
                    setLevel(interestingIndex, value)
                }
            }

            val chipGroup: ChipGroup = view.findViewById(R.id.equalizer_presets)

            chipGroup.addView(chip, index)
        }
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            // Levels [1.5, -3.0] become "1.5;-3.0", the same format onCreate parses. The string is
            // saved only if the change listener accepts it.
            val set = levels.joinToString(";")

            if (preference.callChangeListener(set)) {
                val editor = preference.preferenceManager.sharedPreferences.edit()
                editor.putString(preference.key, set)
                editor.apply()
            }
        } else if (shouldRestoreLevels) {
            (preference.sharedPreferences.getString(
                preference.key,
                (preference as GraphicEqualizerPreference).defaultValue
            )!!)
                .split(";").dropLastWhile(String::isEmpty)
                .map(String::toFloat)
                .forEachIndexed { index, value ->
                    setLevel(index, value)
                }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state wins, so edits survive recreation. dropLastWhile removes a trailing empty
        // piece, so "1;2;" parses as 1 and 2.
        levels = savedInstanceState?.getFloatArray("levels") ?:
                preference.sharedPreferences.getString(preference.key, (preference as GraphicEqualizerPreference).defaultValue)!!.split(";")
                    .dropLastWhile(String::isEmpty).map(String::toFloat)
                    .toFloatArray()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        shouldRestoreLevels = false
        outState.putFloatArray("levels", levels)
        super.onSaveInstanceState(outState)
    }

    private fun setLevel(band: Int, level: Float) {
        levels[band] = level
        equalizerView.levels[band] = level
        equalizerView.postInvalidate()

        val application = requireContext().applicationContext as ViPER4Android

        // Drivers are updated only when the dialog was opened for the device whose preferences are
        // active; otherwise only the array and the view change.
        if (requireArguments().getString("deviceTitle") == application.controller.preferencesName) {
            application.presets.sessions.valueIterator().forEach { element ->
                val driver = element.v4aDriver
                try {
                    // Each session applies the change in its own coroutine scope. A
                    // RuntimeException thrown while launching is recorded, and the loop continues
                    // with the remaining sessions.
                    element.scope.launch {
                        driver?.graphicEqualizer()?.bands?.let { bands ->
                            bands[band]?.setLevel(level)
                        }
                    }
                } catch (e: RuntimeException) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        }
    }
}
