/*
 * Robolectric test for the graphic equalizer preference and its dialog. It opens the dialog from
 * the preference and sets bands two ways: a touch dispatched at a band's x position, and a click
 * on a preset chip. The positive button must write the levels to shared preferences and to the
 * inline surface. The negative button must put the dialog's levels back to the stored ones.
 */
package com.torrenor.viperfx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.effects.settings.EffectPreferenceFragment;
import app.effects.settings.EqualizerDialogFragment;

import com.google.android.material.chip.ChipGroup;
import com.torrenor.viperfx.preference.CollapsiblePreferenceGroup;
import com.torrenor.viperfx.preference.GraphicEqualizerPreference;
import com.torrenor.viperfx.view.EqualizerSurface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EqualizerDialogTest {
    @After
    public void tearDown() {
        Host.resetRouter();
    }

    /**
     * performClick posts the dialog, so the looper is idled before the parent fragment manager's
     * fragments are searched; if none is an EqualizerDialogFragment, an AssertionError stops the
     * test.
     */
    private static EqualizerDialogFragment open(EffectPreferenceFragment screen, GraphicEqualizerPreference preference) {
        preference.performClick();
        EffectScreens.idle();
        for (Fragment fragment : screen.getParentFragmentManager().getFragments()) {
            if (fragment instanceof EqualizerDialogFragment) {
                return (EqualizerDialogFragment) fragment;
            }
        }
        throw new AssertionError("no equalizer dialog");
    }

    private static void touch(EqualizerSurface surface, int band, float y) {
        // Band n is placed at 15.625 × 2^(n+1) Hz, so band 0 is 31.25 Hz and band 4 is 500 Hz; the
        // fraction from frequencyToFraction is scaled by the surface width to get x.
        float x = EqualizerSurface.Companion.frequencyToFraction(15.625 * Math.pow(2, band + 1)) * surface.getWidth();
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN is sent; with y at 0, the top edge, the test then expects a level
        // of 12.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    private static float[] stored(EffectPreferenceFragment screen, String key) {
        // Levels are stored as one semicolon-separated string; a missing key gives an empty
        // string, whose single empty part makes parseFloat throw.
        String[] parts = screen.getPreferenceManager().getSharedPreferences().getString(key, "").split(";");
        float[] levels = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            levels[i] = Float.parseFloat(parts[i]);
        }
        return levels;
    }

    @Test
    public void touchAndPresetSetBandsOkStoresCancelRestores() {
        MainActivity activity = EffectScreens.start().get();
        EffectPreferenceFragment screen = EffectScreens.screen(activity);
        String key = activity.getString(R.string.key_fir_eq);
        CollapsiblePreferenceGroup group = screen.findPreference(activity.getString(R.string.key_fir_eq_enable));
        // The equalizer sits in a collapsible group, so its children are shown and the list is
        // scrolled to it before its surface is checked.
        group.setChildrenVisible(true);
        GraphicEqualizerPreference preference = screen.findPreference(key);
        screen.scrollToPreference(preference);
        EffectScreens.idle();
        assertNotNull(preference.equalizerSurface);

        EqualizerDialogFragment dialogFragment = open(screen, preference);
        AlertDialog dialog = (AlertDialog) dialogFragment.getDialog();
        EqualizerSurface surface = dialog.findViewById(R.id.equalizer_dialog);
        touch(surface, 4, 0f);
        assertEquals(12f, dialogFragment.levels[4], 0f);
        assertEquals(12f, surface.getLevels()[4], 0f);

        ChipGroup chips = dialog.findViewById(R.id.equalizer_presets);
        chips.getChildAt(1).performClick();
        // Chip 1 is compared with entry value 1 of the preference, so the chips are expected to
        // follow the entry values' order.
        String[] preset = preference.getEntryValues()[1].toString().split(";");
        for (int band = 0; band < preset.length; band++) {
            assertEquals(Float.parseFloat(preset[band]), dialogFragment.levels[band], 0f);
        }
        // A copy is kept because levels is the fragment's live array and changes with later
        // touches.
        float[] chosen = dialogFragment.levels.clone();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EffectScreens.idle();
        assertArrayEquals(chosen, stored(screen, key), 0f);
        assertArrayEquals(chosen, preference.equalizerSurface.getLevels(), 0f);

        dialogFragment = open(screen, preference);
        dialog = (AlertDialog) dialogFragment.getDialog();
        touch((EqualizerSurface) dialog.findViewById(R.id.equalizer_dialog), 0, 0f);
        assertEquals(12f, dialogFragment.levels[0], 0f);
        // Cancel after a touch on band 0: the fragment's levels return to the chosen preset and
        // the stored string is unchanged.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        EffectScreens.idle();
        assertArrayEquals(chosen, dialogFragment.levels, 0f);
        assertArrayEquals(chosen, stored(screen, key), 0f);
    }
}
