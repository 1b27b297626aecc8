/*
 * Shows the general preference screen and reapplies presets when the audio session list changes.
 * The fragment is registered with the application's presets as a change listener from
 * onCreatePreferences until onDestroy. On each change it reads the legacy-mode preference and
 * applies presets only when the default session is absent and legacy mode is off. Three
 * preferences get listeners, each only if it is found in the inflated screen.
 */
package com.torrenor.viperfx.fragment

import android.os.Bundle
import android.util.SparseArray
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreference
import app.session.AudioEffectManager
import app.session.SessionWrapper
import app.effects.settings.AudioSessionChangeListener
import app.effects.settings.EnabledChangeListener
import app.effects.settings.NotificationSettingsListener
import com.torrenor.viperfx.R
import com.torrenor.viperfx.ViPER4Android
import com.torrenor.viperfx.service.ViPER4AndroidService

class SettingsFragment : PreferenceFragmentCompat(), AudioEffectManager.ChangeListener {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences_general, rootKey)
        viperApplication.presets.addChangeListener(this)

        findPreference<SwitchPreference>(getString(R.string.key_legacy_mode))
            ?.apply { onPreferenceChangeListener = AudioSessionChangeListener(this@SettingsFragment) }

        findPreference<Preference>(getString(R.string.key_crashlytics))
            ?.apply { onPreferenceChangeListener = EnabledChangeListener }

        findPreference<Preference>(getString(R.string.key_notification_settings))
            ?.apply { onPreferenceClickListener = NotificationSettingsListener(this@SettingsFragment) }
    }

    override fun onDestroy() {
        super.onDestroy()
        viperApplication.presets.removeChangeListener(this)
    }

    /**
     * requireContext throws when the fragment is not attached, so this getter only works while the
     * fragment has a context.
     */
    val viperApplication: ViPER4Android
        get() = requireContext().applicationContext as ViPER4Android

    override fun onSessionsChanged(sessionList: SparseArray<SessionWrapper>) {
        val legacyMode = PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getBoolean(getString(R.string.key_legacy_mode), false)

        // indexOfKey is negative when no entry has id 0. For example, sessions {12, 37} with
        // legacy mode off apply presets, while {0, 12} do not.
        if (sessionList.indexOfKey(ViPER4AndroidService.DEFAULT_SESSION_ID) < 0 && !legacyMode) {
            viperApplication.applyPresets()
        }
    }
}
