/*
 * Opens the system notification settings screen for this app when a preference is clicked. The
 * intent carries the package name under both the "app_package" key and the provider APP_PACKAGE
 * key, along with the app's uid. The fragment must be attached when the click arrives, because
 * requireContext throws otherwise.
 */
package app.effects.settings;

import android.content.Context;
import android.content.Intent;

import androidx.preference.Preference;

import com.torrenor.viperfx.fragment.SettingsFragment;

import kotlin.jvm.internal.Intrinsics;

public final class NotificationSettingsListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment fragment;

    public NotificationSettingsListener(SettingsFragment settingsFragment) {
        this.fragment = settingsFragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        SettingsFragment settingsFragment = this.fragment;
        // Each requireContext call reads the same attached context, so the three extras all
        // describe this app.
        Context context = settingsFragment.requireContext();
        Intrinsics.checkNotNullExpressionValue(context, "requireContext()");
        intent.putExtra("app_package", context.getPackageName());
        SettingsFragment settingsFragment2 = this.fragment;
        Context context1 = settingsFragment2.requireContext();
        Intrinsics.checkNotNullExpressionValue(context1, "requireContext()");
        intent.putExtra("app_uid", context1.getApplicationInfo().uid);
        SettingsFragment settingsFragment3 = this.fragment;
        Context context2 = settingsFragment3.requireContext();
        Intrinsics.checkNotNullExpressionValue(context2, "requireContext()");
        intent.putExtra("android.provider.extra.APP_PACKAGE", context2.getPackageName());
        this.fragment.startActivity(intent);
        // Returning true marks the click as handled, so the preference does no default action of
        // its own.
        return true;
    }
}
