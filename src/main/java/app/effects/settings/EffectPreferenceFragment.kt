/*
 * Builds and maintains an audio effect settings screen whose values live in a SharedPreferences
 * file named after the device title passed in the fragment arguments. Setup in onCreatePreferences
 * records whether the current device is a speaker, removes effects that do not apply to it, and
 * fills each slider's summary from its stored value while attaching a listener to keep that
 * summary current. onResume rebuilds the DDC and convolver kernel file lists from app-specific
 * external storage. When a preset broadcast has set needsReload, onResume also copies values from
 * the controller's preferences file into the widgets. Every stored change is forwarded through
 * onSharedPreferenceChanged to each active session on that session's own coroutine scope.
 */
package app.effects.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference
import androidx.preference.get
import app.equalizer.AppUtils
import app.session.AudioDeviceType
import com.torrenor.viperfx.R
import com.torrenor.viperfx.ViPER4Android
import com.torrenor.viperfx.preference.CollapsiblePreferenceGroup
import com.torrenor.viperfx.preference.GraphicEqualizerPreference
import java.io.File
import kotlin.math.exp
import kotlin.math.ln
import kotlinx.coroutines.launch
import unnamed.ValueSummaryListener

/**
 * Acts as its own SharedPreferences listener. It is registered in onCreate and unregistered in
 * onDestroyView, so stored changes in between reach onSharedPreferenceChanged.
 */
class EffectPreferenceFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set by the preset receiver and cleared in onResume right after the stored values have been
     * applied.
     */
    var needsReload = false

    /**
     * Only marks the screen stale. The reload itself waits for onResume, which calls
     * applyStoredPreferences(false). The receiver is registered for the "load_preset" action at
     * the end of onCreatePreferences.
     */
    private val presetReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            needsReload = true
        }
    }

    override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
        // requireArguments throws if the fragment was created without arguments. A missing
        // deviceTitle entry yields null here.
        val deviceTitle = requireArguments().getString("deviceTitle")

        val device = viperApplication.controller.currentDevice
        // A null current device makes the comparison null == SPEAKER, which is false, so such a
        // device takes the headphone branch below.
        val isSpeaker = device?.let { AppUtils.getDeviceType(it) } == AudioDeviceType.SPEAKER

        // Store the effect type for the current device
        preferenceManager.sharedPreferencesName = deviceTitle
        // The file name is set first, so this write and every preference inflated below use the
        // device's own file. Speakers are stored as 2 and every other device as 1. apply() writes
        // asynchronously.
        preferenceManager.sharedPreferences!!.edit().also {
            it.putInt(getString(R.string.key_effect_type), if (isSpeaker) 2 else 1)
            it.apply()
        }

        // Add the layout
        setPreferencesFromResource(R.xml.preference_screen, rootKey)

        // Filter out unsupported preferences
        // Speaker users do not need these effects
        if (isSpeaker) {
            // The if/else chooses one key array, and forEach removes each matching group from its
            // parent. Keys that are absent from the inflated layout are passed over by the
            // null-safe let.
            intArrayOf(
                R.string.key_ddc_enable,
                R.string.key_vse_enable,
                R.string.key_colorful_music_enable,
                R.string.key_differential_surround_enable,
                R.string.key_vhs_enable,
                R.string.key_dynamic_system_enable,
                R.string.key_tube_simulator_enable,
                R.string.key_fidelity_bass_enable,
                R.string.key_fidelity_clarity_enable,
                R.string.key_cure_enable,
                R.string.key_analogx_enable
            )
        } else {

            // Headphone users do not need these effects
            intArrayOf(R.string.key_speaker_optimization)

        }.forEach { id ->
            findPreference<CollapsiblePreferenceGroup>(getString(id))?.let { preference ->
                preference.parent?.removePreference(preference)
            }
        }
        // The pan slider is a single SeekBarPreference rather than a group, so it is removed
        // separately. Once it is gone, the later lookup for the same key returns null and its
        // summary setup is skipped.
        if (isSpeaker) {
            findPreference<SeekBarPreference>(getString(R.string.key_gate_channel_pan))?.let { preference ->
                preference.parent?.removePreference(preference)
            }
        }

        // Custom fragment manager
        val screen = preferenceScreen
        // Only direct children of the screen are checked, so a CollapsiblePreferenceGroup nested
        // inside another group does not receive the fragment manager here.
        for (i in 0 until screen.preferenceCount) {
            val preference = screen[i]
            if (preference is CollapsiblePreferenceGroup) {
                preference.fragmentManager = parentFragmentManager
            }
        }

        // String constants
        val symbolDecibel = getString(R.string.symbol_decibel)
        val symbolMilliseconds = getString(R.string.symbol_milliseconds)
        val symbolTimes = getString(R.string.symbol_times)
        val symbolPercent = getString(R.string.symbol_percent)
        val symbolMeterSquared = getString(R.string.symbol_meter_squared)
        val symbolMeter = getString(R.string.symbol_meter)
        val symbolHertz = getString(R.string.symbol_hertz)

        // FIR equalizer
        findPreference<GraphicEqualizerPreference>(getString(R.string.key_fir_eq))?.let { preference ->
            preference.onPreferenceChangeListener = SUMMARY_LISTENER
        }

        // Validate stereo convolver
        findPreference<SeekBarPreference>(getString(R.string.key_convolver_cross_channel))?.let { preference ->
            val kernel = preference.sharedPreferences?.getString(getString(R.string.key_convolver_kernel), null)
            // The switch is enabled only when getKernelSampleCount reports 2 for the stored kernel
            // name, which is null when no kernel is stored. The same preference receives its
            // percent summary further down.
            val stereo = viperApplication.getKernelSampleCount(kernel) == 2
            preference.isEnabled = stereo
        }

        // Show current values as summaries
        findPreference<SeekBarPreference>(getString(R.string.key_gate_output_volume))?.let { preference ->
            var selected = preference.value
            val output_volume = resources.getStringArray(R.array.output_volume)
            // A stored value below the array size is used directly as the index. Otherwise it is
            // matched against the entries as text, falling back to 0. For example, with five
            // entries and a stored 12, the index of the entry "12" is used if it exists, else
            // entry 0. The limiter, gain volume, room size, room width, bass gain and clarity gain
            // blocks repeat this rule.
            if (output_volume.size <= selected) {
                selected = if (output_volume.contains(selected.toString())) output_volume.indexOf(selected.toString()) else 0
            }
            preference.summary = "${output_volume[selected]}$symbolDecibel"
            // Across this method the ValueSummaryListener instances receive the first arguments 0
            // to 7, each exactly once, together with this fragment and the unit symbol.
            preference.onPreferenceChangeListener = ValueSummaryListener(0, this, symbolDecibel)
        }
        findPreference<SeekBarPreference>(getString(R.string.key_gate_channel_pan))?.let { preference ->
            val left = 100 - preference.value
            // Splits 100 between the two channels, so a stored 30 shows "70:30".
            val right = preference.value
            preference.summary = "$left:$right"
            // Across this method the FormatSummaryListener arguments run from 0 to 8, each used
            // once.
            preference.onPreferenceChangeListener = FormatSummaryListener(4)
        }
        findPreference<SeekBarPreference>(getString(R.string.key_gate_limiter))?.let { preference ->
            var limiter = preference.value
            val limiter_db = resources.getStringArray(R.array.output_db)
            if (limiter_db.size <= limiter) {
                limiter = if (limiter_db.contains(limiter.toString())) limiter_db.indexOf(limiter.toString()) else 0
            }
            preference.summary = "${limiter_db[limiter]}$symbolDecibel"
            preference.onPreferenceChangeListener = ValueSummaryListener(5, this, symbolDecibel)
        }
        findPreference<SeekBarPreference>(getString(R.string.key_playback_gain_ratio))?.let { preference ->
            preference.summary = "${1 + preference.value}"
            // The summary shows one more than the stored value, so a slider at 0 reads "1".
            preference.onPreferenceChangeListener = FormatSummaryListener(7)
        }
        findPreference<SeekBarPreference>(getString(R.string.key_playback_gain_max_scaler))?.let { preference ->
            var scaler = preference.value
            // This looks up the same key as the enclosing preference, so the comparison is against
            // this slider's own max. At the max the summary is "∞" plus the times symbol;
            // otherwise it is 1 + value, so 4 shows "5".
            val scaler_maxlimit = findPreference<SeekBarPreference>(getString(R.string.key_playback_gain_max_scaler))
            val max_gain = if (scaler_maxlimit != null && scaler == scaler_maxlimit.max) "∞" else "${1 + scaler}"
            preference.summary = String.format("$max_gain%s", symbolTimes)
            preference.onPreferenceChangeListener = ValueSummaryListener(6, this, symbolTimes)
        }
        findPreference<SeekBarPreference>(getString(R.string.key_playback_gain_volume))?.let { preference ->
            var volume = preference.value
            val gain_volume = resources.getStringArray(R.array.output_db)
            if (gain_volume.size <= volume) {
                volume = if (gain_volume.contains(volume.toString())) gain_volume.indexOf(volume.toString()) else 0
            }
            preference.summary = "${gain_volume[volume]}$symbolDecibel"
            preference.onPreferenceChangeListener = ValueSummaryListener(7, this, symbolDecibel)
        }
        // FET compressor
        findPreference<SeekBarPreference>(getString(R.string.key_fet_threshold))?.let { preference ->
            val threshold = if (preference.value < 1) 0.0 else -0.6 * preference.value
            // Positions map linearly to negative decibels at 0.6 per step, with 0 pinned to 0.0. A
            // value of 50 shows "-30.0" plus the decibel symbol.
            val fetThreshold = String.format("%.1f", threshold)
            preference.summary = "$fetThreshold$symbolDecibel"
            // Across this method the SuffixSummaryListener arguments run from 0 to 16, each used
            // once, with the unit symbol passed alongside.
            preference.onPreferenceChangeListener = SuffixSummaryListener(15, symbolDecibel)
        }
        // The ratio is 100 / (100 − value) to two decimals: 0 gives 1.00:1, 50 gives 2.00:1 and 75
        // gives 4.00:1. Any value above 99 shows ∞:1, which also keeps the divisor from reaching
        // zero at 100.
        findPreference<SeekBarPreference>(getString(R.string.key_fet_ratio))?.let { preference ->
            val ratio_value = if (preference.value > 99) "∞" else String.format(
                "%.2f", 100.0 / (100.0 - preference.value)
            )
            preference.summary = "$ratio_value:1"
            preference.onPreferenceChangeListener = FormatSummaryListener(8)
        }
        findPreference<SeekBarPreference>(getString(R.string.key_fet_knee))?.let { preference ->
            val knee = preference.value * 0.6
            // Uses 0.6 dB per step with one decimal, so 10 shows 6.0.
            val fetKnee = String.format("%.1f", knee)
            preference.summary = "$fetKnee$symbolDecibel"
            preference.onPreferenceChangeListener = SuffixSummaryListener(16, symbolDecibel)
        }
        findPreference<SeekBarPreference>(getString(R.string.key_fet_knee_multi))?.let { preference ->
            val knee_multiplier = preference.value * 0.04
            // Uses 0.04 per step with two decimals, so 25 shows 1.00 with the times symbol.
            val fetKneeMulti = String.format("%.2f", knee_multiplier)
            preference.summary = "$fetKneeMulti$symbolTimes"
            preference.onPreferenceChangeListener = SuffixSummaryListener(0, symbolTimes)
        }
        findPreference<SeekBarPreference>(getString(R.string.key_fet_gain))?.let { preference ->
            val gain = preference.value * 0.6
            // Uses the same 0.6 dB per step as the knee, so 20 shows 12.0.
            val fetGain = String.format("%.1f", gain)
            preference.summary = "$fetGain$symbolDecibel"
            preference.onPreferenceChangeListener = SuffixSummaryListener(1, symbolDecibel)
        }
        findPreference<SeekBarPreference>(getString(R.string.key_fet_attack))?.let { preference ->
            val p = preference.value / 100.0
            val a = 0.0001
            val b = 0.2
            // Interpolates logarithmically between a and b seconds, because exp((ln b − ln a)·p +
            // ln a) equals a·(b/a)^p, then converts the result to milliseconds. With a = 0.0001
            // and b = 0.2, p = 0 gives 0.10 ms, p = 0.5 about 4.47 ms and p = 1 gives 200.00 ms.
            val result_val = exp((ln(b) - ln(a)) * p + ln(a)) * 1000.0
            val fetAttack = String.format("%.2f", result_val)
            preference.summary = "$fetAttack$symbolMilliseconds"
            preference.onPreferenceChangeListener = SuffixSummaryListener(2, symbolMilliseconds)
        }
        findPreference<SeekBarPreference>(getString(R.string.key_fet_max_attack))?.let { preference ->
            val p = preference.value / 100.0
            val a = 0.0001
            val b = 0.2
            // Uses the same curve and bounds as the attack summary, so equal slider positions show
            // equal times.
            val result_val = exp((ln(b) - ln(a)) * p + ln(a)) * 1000.0
            val fetMaxAttack = String.format("%.2f", result_val)
            preference.summary = "$fetMaxAttack$symbolMilliseconds"
            preference.onPreferenceChangeListener = SuffixSummaryListener(3, symbolMilliseconds)
        }
        findPreference<SeekBarPreference>(getString(R.string.key_fet_release))?.let { preference ->
            val p = preference.value / 100.0
            val a = 0.005
            val b = 2.0
            // Release runs from 0.005 to 2 seconds on the same logarithmic curve: about 5 ms at p
            // = 0, 100 ms at p = 0.5 and 2000 ms at p = 1. toInt truncates the fraction instead of
            // rounding it.
            val result_val = exp((ln(b) - ln(a)) * p + ln(a)) * 1000.0
            preference.summary = "${result_val.toInt()}$symbolMilliseconds"
            preference.onPreferenceChangeListener = SuffixSummaryListener(4, symbolMilliseconds)
        }
        findPreference<SeekBarPreference>(getString(R.string.key_fet_max_release))?.let { preference ->
            val p = preference.value / 100.0
            val a = 0.005
            val b = 2.0
            // Uses the same curve, bounds and truncation as the release summary.
            val result_val = exp((ln(b) - ln(a)) * p + ln(a)) * 1000.0
            preference.summary = "${result_val.toInt()}$symbolMilliseconds"
            preference.onPreferenceChangeListener = SuffixSummaryListener(5, symbolMilliseconds)
        }
        findPreference<SeekBarPreference>(getString(R.string.key_fet_crest))?.let { preference ->
            val crest = preference.value * 0.2
            // Uses 0.2 dB per step with two decimals, so 15 shows 3.00.
            val fetCrest = String.format("%.2f", crest)
            preference.summary = "$fetCrest$symbolDecibel"
            preference.onPreferenceChangeListener = SuffixSummaryListener(6, symbolDecibel)
        }
        findPreference<SeekBarPreference>(getString(R.string.key_fet_adapt))?.let { preference ->
            val p = preference.value / 100.0
            val a = 1.0
            val b = 4.0
            // Runs from 1 to 4 on the logarithmic curve, multiplied by 1000 and shown without a
            // unit. Position 0.5 gives 2 × 1000, about 2000 before toInt truncates it.
            val result_val = exp((ln(b) - ln(a)) * p + ln(a)) * 1000.0
            preference.summary = "${result_val.toInt()}"
            preference.onPreferenceChangeListener = FormatSummaryListener(0)
        }
        // VSE
        findPreference<SeekBarPreference>(getString(R.string.key_vse_value))?.let { preference ->
            preference.summary = "${preference.value}$symbolPercent"
            preference.onPreferenceChangeListener = SuffixSummaryListener(7, symbolPercent)
        }
        // Convolver cross channel
        findPreference<SeekBarPreference>(getString(R.string.key_convolver_cross_channel))?.let { preference ->
            preference.summary = "${preference.value}$symbolPercent"
            preference.onPreferenceChangeListener = SuffixSummaryListener(8, symbolPercent)
        }
        // Colorful Music
        findPreference<SeekBarPreference>(getString(R.string.key_colorful_music_coefficients))?.let { preference ->
            preference.summary = "${1 + preference.value}"
            // The Colorful Music, VHS, CURE and AnalogX sliders all show the stored value plus one
            // with no unit, so 0 reads "1".
            preference.onPreferenceChangeListener = FormatSummaryListener(1)
        }
        findPreference<SeekBarPreference>(getString(R.string.key_colorful_music_mid_image))?.let { preference ->
            preference.summary = "${1 + preference.value}"
            preference.onPreferenceChangeListener = FormatSummaryListener(2)
        }
        // Differential Surround
        findPreference<SeekBarPreference>(getString(R.string.key_differential_surround_delay))?.let { preference ->
            preference.summary = "${1 + preference.value}$symbolMilliseconds"
            // The delay summary above is one more than the stored value in milliseconds, so 0
            // reads 1 ms.
            preference.onPreferenceChangeListener = SuffixSummaryListener(9, symbolMilliseconds)
        }
        // VHS
        findPreference<SeekBarPreference>(getString(R.string.key_vhs_quality))?.let { preference ->
            preference.summary = "${1 + preference.value}"
            preference.onPreferenceChangeListener = FormatSummaryListener(3)
        }
        // Reverberation
        findPreference<SeekBarPreference>(getString(R.string.key_reverberation_room_size))?.let { preference ->
            var selected = preference.value
            val reverb_roomsize = resources.getStringArray(R.array.reverb_roomsize)
            if (reverb_roomsize.size <= selected) {
                selected = if (reverb_roomsize.contains(selected.toString())) reverb_roomsize.indexOf(selected.toString()) else 0
            }
            preference.summary = "${reverb_roomsize[selected]}$symbolMeterSquared"
            preference.onPreferenceChangeListener = ValueSummaryListener(1, this, symbolMeterSquared)
        }
        findPreference<SeekBarPreference>(getString(R.string.key_reverberation_room_width))?.let { preference ->
            var selected = preference.value
            val reverb_roomwidth = resources.getStringArray(R.array.reverb_roomwidth)
            if (reverb_roomwidth.size <= selected) {
                selected = if (reverb_roomwidth.contains(selected.toString())) reverb_roomwidth.indexOf(selected.toString()) else 0
            }
            preference.summary = "${reverb_roomwidth[selected]}$symbolMeter"
            preference.onPreferenceChangeListener = ValueSummaryListener(2, this, symbolMeter)
        }
        findPreference<SeekBarPreference>(getString(R.string.key_reverberation_damp))?.let { preference ->
            preference.summary = "${preference.value}$symbolPercent"
            preference.onPreferenceChangeListener = SuffixSummaryListener(10, symbolPercent)
        }
        findPreference<SeekBarPreference>(getString(R.string.key_reverberation_wet))?.let { preference ->
            preference.summary = "${preference.value}$symbolPercent"
            preference.onPreferenceChangeListener = SuffixSummaryListener(11, symbolPercent)
        }
        findPreference<SeekBarPreference>(getString(R.string.key_reverberation_dry))?.let { preference ->
            preference.summary = "${preference.value}$symbolPercent"
            preference.onPreferenceChangeListener = SuffixSummaryListener(12, symbolPercent)
        }
        // Dynamic System
        findPreference<SeekBarPreference>(getString(R.string.key_dynamic_system_strength))?.let { preference ->
            preference.summary = "${preference.value}$symbolPercent"
            preference.onPreferenceChangeListener = SuffixSummaryListener(13, symbolPercent)
        }
        // Fidelity Bass
        findPreference<SeekBarPreference>(getString(R.string.key_fidelity_bass_frequency))?.let { preference ->
            preference.summary = "${15 + preference.value}$symbolHertz"
            // The frequency summary above is offset by 15 Hz, so a stored 0 reads 15 Hz and 100
            // reads 115 Hz.
            preference.onPreferenceChangeListener = SuffixSummaryListener(14, symbolHertz)
        }
        findPreference<SeekBarPreference>(getString(R.string.key_fidelity_bass_gain))?.let { preference ->
            var selected = preference.value
            val vbass_boost = resources.getStringArray(R.array.vbass_boost)
            if (vbass_boost.size <= selected) {
                selected = if (vbass_boost.contains(selected.toString())) vbass_boost.indexOf(selected.toString()) else 0
            }
            preference.summary = "${vbass_boost[selected]}$symbolDecibel"
            preference.onPreferenceChangeListener = ValueSummaryListener(3, this, symbolDecibel)
        }
        // Fidelity Clarity
        findPreference<SeekBarPreference>(getString(R.string.key_fidelity_clarity_gain))?.let { preference ->
            var selected = preference.value
            val vclarity_boost = resources.getStringArray(R.array.vclarity_boost)
            if (vclarity_boost.size <= selected) {
                selected = if (vclarity_boost.contains(selected.toString())) vclarity_boost.indexOf(selected.toString()) else 0
            }
            preference.summary = "${vclarity_boost[selected]}$symbolDecibel"
            preference.onPreferenceChangeListener = ValueSummaryListener(4, this, symbolDecibel)
        }
        // CURE
        findPreference<SeekBarPreference>(getString(R.string.key_cure_cross_feed))?.let { preference ->
            preference.summary = "${1 + preference.value}"
            preference.onPreferenceChangeListener = FormatSummaryListener(5)
        }

        // AnalogX
        findPreference<SeekBarPreference>(getString(R.string.key_analogx_mode))?.let { preference ->
            preference.summary = "${1 + preference.value}"
            preference.onPreferenceChangeListener = FormatSummaryListener(6)
        }

        // Reload stored values when a preset is loaded
        val intent = IntentFilter()
        intent.addAction("load_preset")
        // The filter holds only "load_preset", and any such broadcast just sets needsReload.
        requireContext().registerReceiver(presetReceiver, intent)
    }

    /**
     * Copies every entry of the controller's preferences file onto the preference with the same
     * key on this screen. The update flag decides whether each key is also passed straight to
     * onSharedPreferenceChanged.
     */
    fun applyStoredPreferences(update: Boolean) {
        val preferenceName = viperApplication.controller.preferencesName
        val oldPreferences = requireContext().getSharedPreferences(
            preferenceName,
            Context.MODE_MULTI_PROCESS
        )
        // Keys with no matching preference, or whose preference is none of the four handled types,
        // change no widget. They still reach the update call below.
        val entries = oldPreferences.all
        for ((key, value) in entries.entries) {
            val preference = findPreference<Preference>(key)
            if (preference is CheckBoxPreference) {
                // callChangeListener lets the attached listener reject a value before it is
                // written to the widget. The casts require the stored type to match the widget:
                // Boolean for check boxes and groups, Int for sliders.
                if (preference.callChangeListener(value)) {
                    preference.isChecked = value as Boolean
                }
            } else if (preference is CollapsiblePreferenceGroup) {
                if (preference.callChangeListener(value)) {
                    val enabled = value as Boolean

                    // The switch follows the group's isChecked rather than value, so it mirrors
                    // whatever state the group holds after its listener ran.
                    preference.switchWidget?.let { switcher ->
                        switcher.isChecked = preference.isChecked
                    }

                    // Update view
                    preference.setChildrenVisible(preference.isChecked)

                    // Notify dependencies if necessary
                    if (preference.initialized != enabled) {
                        // Dependents are notified only when the incoming flag differs from the
                        // group's initialized state. Because that state is updated just after,
                        // applying the same value again triggers no further notification.
                        preference.notifyDependencyChange(preference.shouldDisableDependents())
                        preference.notifyChanged()
                    }

                    // Set value
                    preference.initialized = enabled
                }
            } else if (preference is SeekBarPreference) {
                if (preference.callChangeListener(value)) {
                    preference.value = value as Int
                }
            } else if (preference is ListPreference) {
                if (preference.callChangeListener(value)) {
                    // List values are held as text, so the stored value is converted with toString
                    // whatever its type.
                    preference.value = value.toString()
                }
            }
            // With update true each key is pushed on with this screen's own preferences file, not
            // with the file read above. onResume passes false.
            if (update) {
                onSharedPreferenceChanged(preferenceManager.sharedPreferences!!, key)
            }
        }
    }

    /**
     * PreferenceFragmentCompat runs onCreatePreferences inside super.onCreate. By this point the
     * manager already points at the device's file, so the listener is attached to that file.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferenceManager.sharedPreferences!!
            .registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Detaches the listener that onCreate attached, on the same file.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        preferenceManager.sharedPreferences!!
            .unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        // The first list entry is a fixed file built from the request_vdc string, so the list is
        // never empty. A size of 1 therefore means no .vdc files were found.
        findPreference<ListPreference>(getString(R.string.key_ddc_device))?.let { preference ->
            val devices = arrayListOf(File(getString(R.string.request_vdc)))
            // listFiles returns null for a missing directory, and orEmpty turns that into an empty
            // list. The extension comparison is case-sensitive, so "VDC" is not matched.
            val requestedDirectory = requireContext().getExternalFilesDir(null)
            val directory = File(requestedDirectory, "DDC")

            // Accept only Viper DDC files
            devices.addAll(
                directory.listFiles().orEmpty().toList().filter { file ->
                    file.extension == "vdc"
                }
            )

            val openLink = getString(R.string.vdc_link)
            val uri = Uri.parse(openLink)
            val intent = Intent(Intent.ACTION_VIEW, uri)

            // No files detected
            // The click listener is only installed when the directory holds no usable files.
            preference.onPreferenceClickListener =
                if (devices.size == 1) FileChangeListener(0, directory, this) else null
            // The entries use file names without the extension for display, and the entry values
            // use full names. Both are mapped from the same list, so index i pairs them.
            preference.onPreferenceChangeListener = RequestVdcPreferenceListener(intent, this)

            // Replace entries
            preference.entries = devices.map { file ->
                file.nameWithoutExtension
            }.toTypedArray()

            // Replace entry values
            preference.entryValues = devices.map { file ->
                file.name
            }.toTypedArray()
        }
        findPreference<ListPreference>(getString(R.string.key_convolver_kernel))?.let { preference ->
            val requestedDirectory = requireContext().getExternalFilesDir(null)
            val directory = File(requestedDirectory, "Kernel")

            // Accept only Viper kernels
            val extensions = listOf("irs", "wav")
            // Only names ending in irs or wav are kept, compared case-sensitively. This list has
            // no fixed first entry, so emptiness is tested directly.
            val kernels = directory.listFiles().orEmpty().toList().filter { file ->
                val extension = file.extension
                extensions.contains(extension)
            }
            preference.onPreferenceClickListener =
                if (kernels.isEmpty()) FileChangeListener(1, directory, this) else null
            // Entries and entry values are built below in the same way as the DDC list, so display
            // names and stored file names stay index-aligned.
            preference.onPreferenceChangeListener = ConvolverFileChangeListener(this)

            // Replace entries
            preference.entries = kernels.map { file ->
                file.nameWithoutExtension
            }.toTypedArray()

            // Replace entry values
            preference.entryValues = kernels.map { file ->
                file.name
            }.toTypedArray()
        }
        // Runs after both file lists have been rebuilt. With update false, applyStoredPreferences
        // makes no direct onSharedPreferenceChanged calls.
        if (needsReload) {
            applyStoredPreferences(false)
            needsReload = false
        }
    }

    /**
     * A graphic equalizer preference opens EqualizerDialogFragment, passing the preference key
     * under KEY, the device title, and this fragment as target. Every other preference type falls
     * back to the library's default dialog handling.
     */
    override fun onDisplayPreferenceDialog(preference: Preference?) {
        if (preference is GraphicEqualizerPreference) {
            val device = requireArguments().getString("deviceTitle")
            val fragment = EqualizerDialogFragment().apply {
                arguments = bundleOf(KEY to preference.key, "deviceTitle" to device)
                setTargetFragment(this@EffectPreferenceFragment, 0)
            }
            fragment.show(parentFragmentManager, null)
        } else {
            super.onDisplayPreferenceDialog(preference)
        }
    }

    /**
     * Walks the sessions by index with keyAt and valueAt and launches one coroutine per session in
     * that session's own scope. The context is read when the coroutine runs; if the fragment is
     * detached by then, the safe cast yields null and nothing is applied. With no sessions the
     * loop does nothing.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        val sessions = viperApplication.presets.sessions
        for (index in 0 until sessions.size()) {

            // Get session information
            val sessionId = sessions.keyAt(index)
            val session = sessions.valueAt(index)
            val scope = session.scope
            scope.launch {
                (context?.applicationContext as ViPER4Android?)?.applyPreference(sessionId, session, sharedPreferences!!, key!!)
            }
        }
    }

    /**
     * requireContext throws when the fragment is not attached to a context, so this property is
     * usable only while attached.
     */
    val viperApplication: ViPER4Android
        get() = requireContext().applicationContext as ViPER4Android

    override fun onStop() {
        super.onStop()
    }

    companion object {
        /**
         * The argument name under which EqualizerDialogFragment receives the equalizer
         * preference's key.
         */
        const val KEY = "key"

        // The dialog stores the bands without rebinding the preference, so its curve is set here.
        val SUMMARY_LISTENER = Preference.OnPreferenceChangeListener { preference, newValue ->
            (newValue as String).split(";").dropLastWhile(String::isEmpty).forEachIndexed { index, value ->
                (preference as GraphicEqualizerPreference).equalizerSurface?.setLevel(index, value.toFloat(), false)
            }
            // The new value is a semicolon-separated list of band levels, and trailing empty
            // pieces are dropped. "1.5;-2;0;" sets bands 0, 1 and 2 to 1.5, -2 and 0. Returning
            // true lets the preference keep the new string.
            true
        }
    }
}
