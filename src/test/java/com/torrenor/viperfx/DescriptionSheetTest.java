/*
 * Checks that a long press on the FET group's row in the effect screen opens a PresetDetailsSheet.
 * The sheet must be titled with the group's title and show the group's description string.
 */
package com.torrenor.viperfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import app.effects.settings.EffectPreferenceFragment;
import app.effects.settings.PresetDetailsSheet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DescriptionSheetTest {
    @After
    public void tearDown() {
        // Runs after each test so that routing changed here does not carry into the next test.
        Host.resetRouter();
    }

    @Test
    public void longPressOnAGroupOpensItsDescription() {
        MainActivity activity = EffectScreens.start().get();
        EffectPreferenceFragment screen = EffectScreens.screen(activity);
        PreferenceGroup group = screen.findPreference(activity.getString(R.string.key_fet_enable));
        RecyclerView list = screen.getListView();
        // The adapter maps the preference to its row position, which may be off screen at first.
        int position = ((androidx.preference.PreferenceGroup.PreferencePositionCallback) list.getAdapter())
                .getPreferenceAdapterPosition(group);
        // Scrolling and then idling binds a view holder for that position, so the lookup below
        // finds one.
        list.scrollToPosition(position);
        EffectScreens.idle();
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        EffectScreens.idle();

        PresetDetailsSheet sheet = null;
        // Keeps the last PresetDetailsSheet among the fragments. If there is none, sheet stays
        // null and the assertion fails.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PresetDetailsSheet) {
                sheet = (PresetDetailsSheet) fragment;
            }
        }
        assertNotNull(sheet);
        TextView title = sheet.requireView().findViewById(R.id.bottom_sheet_title);
        TextView text = sheet.requireView().findViewById(R.id.bottom_sheet_text_content);
        assertEquals(group.getTitle().toString(), title.getText().toString());
        assertEquals(activity.getString(R.string.description_fet_enable), text.getText().toString());
    }
}
