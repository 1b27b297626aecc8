/*
 * Makes Crashlytics data collection follow a boolean preference, casting the new value to Boolean
 * and always accepting the change.
 */
package app.effects.settings

import androidx.preference.Preference
import com.google.firebase.crashlytics.FirebaseCrashlytics

internal object EnabledChangeListener : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(preference: Preference?, value: Any?): Boolean {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(value as Boolean)
        return true
    }
}
