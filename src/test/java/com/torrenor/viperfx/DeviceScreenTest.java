/*
 * Robolectric tests of the per-device effect screen. The speaker and Bluetooth screens must show
 * different preference sets, and the speaker screen stores its values in a file named by its
 * device title. Every seek bar summary written on a change must match the one written when the
 * screen is rebuilt.
 */
package com.torrenor.viperfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;

import app.effects.settings.EffectPreferenceFragment;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceScreenTest {
    @After
    public void tearDown() {
        Host.resetRouter();
    }

    @Test
    public void eachDeviceShowsItsOwnEffects() {
        MainActivity activity = EffectScreens.start().get();
        EffectPreferenceFragment speaker = EffectScreens.screen(activity);
        String speakerName = speaker.requireArguments().getString("deviceTitle");
        assertEquals(speakerName, speaker.getPreferenceManager().getSharedPreferencesName());
        assertNotNull(speaker.findPreference(activity.getString(R.string.key_speaker_optimization)));
        // Speaker optimization appears here but DDC and channel pan do not; on Bluetooth it is the
        // reverse.
        assertNull(speaker.findPreference(activity.getString(R.string.key_ddc_enable)));
        assertNull(speaker.findPreference(activity.getString(R.string.key_gate_channel_pan)));

        // Switching the route rebuilds the screen for the new device, and idling lets that happen.
        Host.bluetoothRoute(true);
        EffectScreens.idle();
        EffectPreferenceFragment bluetooth = EffectScreens.screen(activity);
        assertFalse(speakerName.equals(bluetooth.requireArguments().getString("deviceTitle")));
        assertNull(bluetooth.findPreference(activity.getString(R.string.key_speaker_optimization)));
        assertNotNull(bluetooth.findPreference(activity.getString(R.string.key_ddc_enable)));
        assertNotNull(bluetooth.findPreference(activity.getString(R.string.key_gate_channel_pan)));
    }

    // A changed value's summary is the one the screen writes for that value when it opens.
    @Test
    public void summariesShowAndFollowChanges() {
        MainActivity activity = EffectScreens.start().get();
        Host.bluetoothRoute(true);
        EffectScreens.idle();
        EffectPreferenceFragment screen = EffectScreens.screen(activity);
        String title = screen.requireArguments().getString("deviceTitle");
        Map<String, String> changed = new HashMap<>();
        for (Preference preference : EffectScreens.all(screen.getPreferenceScreen())) {
            if (preference instanceof SeekBarPreference) {
                SeekBarPreference seekBar = (SeekBarPreference) preference;
                assertNotNull(seekBar.getKey(), seekBar.getSummary());
                // For example, min 0 and max 100 give 0 + 100 * 2 / 3 = 66 with integer division.
                int value = seekBar.getMin() + (seekBar.getMax() - seekBar.getMin()) * 2 / 3;
                // The value is stored only when the listener accepts it, as a user's drag would
                // be. Either way, the current summary is recorded.
                if (seekBar.callChangeListener(value)) {
                    seekBar.setValue(value);
                }
                changed.put(seekBar.getKey(), String.valueOf(seekBar.getSummary()));
            }
        }
        // At least one seek bar must exist on the Bluetooth screen for the check to mean anything.
        assertFalse(changed.isEmpty());

        // Reopening the same device title rebuilds the screen, which writes summaries from the
        // stored values.
        activity.onTitleChanged(title);
        EffectScreens.idle();
        EffectPreferenceFragment reopened = EffectScreens.screen(activity);
        for (Map.Entry<String, String> entry : changed.entrySet()) {
            Preference preference = reopened.findPreference(entry.getKey());
            // The key is the failure message, naming the preference whose summary differs.
            assertEquals(entry.getKey(), entry.getValue(), String.valueOf(preference.getSummary()));
        }
    }
}
