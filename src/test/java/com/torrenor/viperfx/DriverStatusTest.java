/*
 * Robolectric test for the driver status dialog opened from the toolbar. It writes raw values
 * under integer ids on one session's driver effect, opens the dialog and polls its message until
 * the text matches the formatted description. It then changes three of the values while the dialog
 * stays open and polls again, so the text is shown to follow the effect. The value read under
 * 36866 is 1 while the dialog is showing and 0 after it is dismissed.
 */
package com.torrenor.viperfx;

import static org.junit.Assert.assertEquals;

import android.media.audiofx.AudioEffect;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.effects.settings.StatusDialog;
import app.equalizer.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DriverEffectShadow.class)
public class DriverStatusTest {
    @After
    public void tearDown() {
        Host.resetRouter();
    }

    @Test
    public void showsTheEffectsStatusAndMarksTheEffectsWhileOpen() throws Exception {
        MainActivity activity = EffectScreens.start().get();
        AudioEffect effect = PresetsTest.openSession(1);
        // ids and values pair up by index, so their order doesn't matter; the last pair's 44100
        // comes back as the last argument of the expected text.
        int[] ids = {32770, 32771, 32773, 32772, 32774, 32776};
        int[] values = {1, 0, 1, 1, 0, 44100};
        for (int i = 0; i < ids.length; i++) effect.setParameter(ids[i], values[i]);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.driver_status));
        PresetsTest.idle();
        // The dialog is found by type among the activity's fragments; if none is shown, dialog
        // stays null and the next use throws.
        StatusDialog dialog = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof StatusDialog) dialog = (StatusDialog) fragment;
        }
        assertEquals(1, AppUtils.getEffectInt(effect, 36866));
        TextView message = dialog.getDialog().findViewById(android.R.id.message);
        awaitText(activity.getString(R.string.dialog_driver_status_description,
                "2.7.2.1", "Yes", "No", "Normal", "Supported", "No", 44100), message);

        // After these three writes the expected text differs in its third, fourth and last
        // arguments.
        effect.setParameter(32771, 1);
        effect.setParameter(32773, 0);
        effect.setParameter(32776, 48000);
        awaitText(activity.getString(R.string.dialog_driver_status_description,
                "2.7.2.1", "Yes", "Yes", "Abnormal", "Supported", "No", 48000), message);

        dialog.dismiss();
        PresetsTest.idle();
        assertEquals(0, AppUtils.getEffectInt(effect, 36866));
    }

    /**
     * Polls up to 100 times, 20 ms apart, idling the main looper each time, which gives the text
     * about two seconds to change; the final assert reports the last text seen.
     */
    private static void awaitText(String expected, TextView view) throws InterruptedException {
        for (int i = 0; i < 100 && !expected.equals(String.valueOf(view.getText())); i++) {
            Thread.sleep(20);
            PresetsTest.idle();
        }
        assertEquals(expected, String.valueOf(view.getText()));
    }
}
