/*
 * Walks the settings screen from the main screen's menu and checks where each setting reaches.
 * Legacy mode switches the service notification to its default text without starting a service,
 * and turning it off again changes the text back. Compatibility disables the main toolbar's
 * driver-status item and sets effect parameter 0x9005 to 1 on the open session. The notifications
 * entry opens the system's notification settings for this app, and the toolbar's up button
 * finishes the activity.
 */
package com.torrenor.viperfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import app.equalizer.AppUtils;

import com.torrenor.viperfx.fragment.SettingsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DriverEffectShadow.class)
public class SettingsScreenTest {
    @After
    public void tearDown() {
        Host.resetRouter();
    }

    @Test
    public void settingsReachTheServiceTheSessionsAndTheSystem() throws Exception {
        Host.signPackage();
        MainActivity main = EffectScreens.start().get();
        AudioEffect effect = PresetsTest.openSession(1);
        Toolbar mainToolbar = main.findViewById(R.id.toolbar);
        // Selecting the menu item records an activity start; that intent builds the
        // SettingsActivity under test.
        main.onOptionsItemSelected(mainToolbar.getMenu().findItem(R.id.settings));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        PresetsTest.idle();
        // The screen's first fragment is the settings fragment whose preferences are found below.
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().getFragments().get(0);

        TwoStatePreference legacy = fragment.findPreference(settings.getString(R.string.key_legacy_mode));
        legacy.performClick();
        PresetsTest.idle();
        assertTrue(legacy.isChecked());
        // Toggling legacy mode starts no service.
        assertNull(shadowOf(settings.getApplication()).getNextStartedService());
        assertEquals(settings.getString(R.string.service_notification_text_default), notificationText(settings));
        legacy.performClick();
        // Turning it off again moves the notification away from the default text.
        assertFalse(notificationText(settings).equals(settings.getString(R.string.service_notification_text_default)));

        TwoStatePreference compatibility = fragment.findPreference(settings.getString(R.string.key_enable_compatibility));
        compatibility.performClick();
        PresetsTest.idle();
        // The main activity stays alive, so its toolbar reflects the compatibility switch
        // directly.
        assertFalse(mainToolbar.getMenu().findItem(R.id.driver_status).isEnabled());
        // Waits until the open session's effect reads 1 for parameter 0x9005.
        PresetsTest.awaitEquals(1, () -> AppUtils.getEffectInt(effect, 0x9005));

        Preference notifications = fragment.findPreference(settings.getString(R.string.key_notification_settings));
        notifications.performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        // The click opens the system page for this app's notification settings, with the package
        // passed as the extra.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", started.getAction());
        assertEquals(settings.getPackageName(), started.getStringExtra("android.provider.extra.APP_PACKAGE"));

        Toolbar toolbar = settings.findViewById(R.id.toolbar);
        // The first ImageButton found in the toolbar is its navigation button; clicking it
        // finishes the activity.
        PresetsTest.find(toolbar, ImageButton.class).performClick();
        assertTrue(settings.isFinishing());
    }

    /**
     * Reads the text of notification 420 without a null check, so a missing notification fails
     * with an exception.
     */
    private static String notificationText(SettingsActivity activity) {
        Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(420);
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
