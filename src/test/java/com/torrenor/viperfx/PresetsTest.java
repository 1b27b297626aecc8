/*
 * Robolectric tests of saving, loading, overwriting, renaming and deleting presets through the
 * toolbar's presets list, plus static helpers that other tests in the package reuse, such as
 * openSession and idle. Presets are XML files named after the preset, in the Preset folder under
 * the app's external files directory. The helpers act as a user would: they open the list from the
 * menu, press dialog buttons, tap a preset row and pick an action from its popup menu, idling the
 * main looper after each step so posted work runs. Overwrite and delete take effect once their
 * snackbar times out, and pressing the snackbar's action leaves the file as it was.
 */
package com.torrenor.viperfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.SeekBarPreference;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.effects.settings.PresetFragment;
import app.effects.settings.PresetNameDialog;
import app.equalizer.AppUtils;

import com.torrenor.viperfx.service.ViPER4AndroidService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DriverEffectShadow.class)
public class PresetsTest {
    /** The speaker's FET threshold id (mode 2). */
    static final int FET_THRESHOLD = 0x1005C;

    @After
    public void tearDown() {
        Host.resetRouter();
    }

    @Test
    public void savedPresetIsListedForItsDeviceTypeAndLoadsBack() throws Exception {
        MainActivity activity = EffectScreens.start().get();
        AudioEffect effect = openSession(1);
        SeekBarPreference threshold = threshold(activity);
        // The change goes through the listener, and the effect's value is then polled for rather
        // than read at once.
        change(threshold, 30);
        awaitEquals(30, () -> AppUtils.getEffectInt(effect, FET_THRESHOLD));

        save(activity, "Quiet");
        assertTrue(read(preset(activity, "Quiet")).contains("name=\"fet_threshold\" value=\"30\""));
        // The copy named Phones differs only in effect_type, 1 instead of the saved 2, and the
        // list opened next holds only Quiet.
        File other = preset(activity, "Phones");
        Files.write(other.toPath(), read(preset(activity, "Quiet")).replace(
                "name=\"effect_type\" value=\"2\"", "name=\"effect_type\" value=\"1\"").getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("Quiet"), names(openPresets(activity)));

        change(threshold, 100);
        awaitEquals(100, () -> AppUtils.getEffectInt(effect, FET_THRESHOLD));
        // Loading brings both the preference and the effect from 100 back to 30.
        choose(activity, "Quiet", R.string.load);
        assertEquals(30, threshold(activity).getValue());
        awaitEquals(30, () -> AppUtils.getEffectInt(effect, FET_THRESHOLD));
    }

    @Test
    public void overwriteAndDeleteWaitForTheirSnackbarAndRenameRenames() throws Exception {
        MainActivity activity = EffectScreens.start().get();
        SeekBarPreference threshold = threshold(activity);
        change(threshold, 30);
        save(activity, "Mine");
        File mine = preset(activity, "Mine");
        String saved = read(mine);
        change(threshold, 100);

        // The first overwrite is undone through the snackbar, so the file keeps the bytes saved at
        // 30; the second is left to time out and writes 100.
        choose(activity, "Mine", R.string.overwrite);
        undo(activity);
        assertEquals(saved, read(mine));
        choose(activity, "Mine", R.string.overwrite);
        timeOut();
        assertTrue(read(mine).contains("name=\"fet_threshold\" value=\"100\""));

        // The rename dialog, tagged preset_rename, starts with the current name; confirming moves
        // the file to the new name.
        choose(activity, "Mine", R.string.rename);
        PresetNameDialog rename = (PresetNameDialog) activity.getSupportFragmentManager().findFragmentByTag("preset_rename");
        assertEquals("Mine", rename.textInputEditText.getText().toString());
        rename.textInputEditText.setText("Yours");
        press(rename, DialogInterface.BUTTON_POSITIVE);
        File yours = preset(activity, "Yours");
        assertFalse(mine.exists());
        assertTrue(yours.exists());

        // Delete follows the overwrite pattern: undo keeps the file, and a timeout removes it.
        choose(activity, "Yours", R.string.delete);
        undo(activity);
        assertTrue(yours.exists());
        choose(activity, "Yours", R.string.delete);
        timeOut();
        assertFalse(yours.exists());
    }

    @Test
    public void emptyAndSlashNamesAreRefused() {
        MainActivity activity = EffectScreens.start().get();
        PresetNameDialog dialog = newPresetDialog(activity);
        // Empty and whitespace-only names both get the empty error and a slash gets its own; a
        // name like " a" passes with no error and an enabled button.
        assertRefused(dialog, "", R.string.dialog_preset_error_empty);
        assertRefused(dialog, "   ", R.string.dialog_preset_error_empty);
        assertRefused(dialog, "a/b", R.string.dialog_preset_error_slash);
        dialog.textInputEditText.setText(" a");
        assertEquals(null, dialog.textInputLayout.getError());
        assertTrue(((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    /**
     * Setting the text alone triggers the check, with no button press; the error is compared
     * through String.valueOf because getError returns a CharSequence.
     */
    private static void assertRefused(PresetNameDialog dialog, String name, int error) {
        dialog.textInputEditText.setText(name);
        assertEquals(dialog.getString(error), String.valueOf(dialog.textInputLayout.getError()));
        assertFalse(((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    /**
     * Sends the session-open intent to a new service instance with start id 1, then reads the
     * driver effect that the application's presets hold under that session id; appending the id to
     * the package name gives each session its own package.
     */
    static AudioEffect openSession(int sessionId) {
        Intent open = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION)
                .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, sessionId)
                .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, "com.example.player" + sessionId);
        Robolectric.buildService(ViPER4AndroidService.class, open).create().startCommand(0, 1);
        idle();
        ViPER4Android app = (ViPER4Android) Host.context();
        return app.getPresets().sessions.get(sessionId).v4aDriver.effect;
    }

    static SeekBarPreference threshold(MainActivity activity) {
        return EffectScreens.screen(activity).findPreference(activity.getString(R.string.key_fet_threshold));
    }

    /**
     * As with a user edit, the value is stored only when the change listener accepts it.
     */
    static void change(SeekBarPreference preference, int value) {
        if (preference.callChangeListener(value)) {
            preference.setValue(value);
        }
        idle();
    }

    static File preset(MainActivity activity, String name) {
        return new File(activity.getExternalFilesDir(null), "Preset/" + name + ".xml");
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The menu item shows a dialog fragment tagged preset_load, which is looked up only after the
     * looper is idled.
     */
    static PresetFragment openPresets(MainActivity activity) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_presets);
        activity.onOptionsItemSelected(item);
        idle();
        return (PresetFragment) activity.getSupportFragmentManager().findFragmentByTag("preset_load");
    }

    /**
     * The neutral button of the presets list opens the name dialog tagged preset_save.
     */
    static PresetNameDialog newPresetDialog(MainActivity activity) {
        press(openPresets(activity), DialogInterface.BUTTON_NEUTRAL);
        return (PresetNameDialog) activity.getSupportFragmentManager().findFragmentByTag("preset_save");
    }

    /**
     * Asserts the file exists right after the positive press and idle, so saving must finish
     * within that idle.
     */
    static void save(MainActivity activity, String name) {
        PresetNameDialog dialog = newPresetDialog(activity);
        dialog.textInputEditText.setText(name);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(preset(activity, name).exists());
    }

    static void press(androidx.fragment.app.DialogFragment fragment, int button) {
        ((AlertDialog) fragment.getDialog()).getButton(button).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    static List<String> names(PresetFragment fragment) {
        // The cast assumes the list's adapter is a ListAdapter of strings; getCurrentList gives
        // the names in display order.
        return ((ListAdapter<String, ?>) list(fragment).getAdapter()).getCurrentList();
    }

    static RecyclerView list(PresetFragment fragment) {
        // The first RecyclerView found depth first in the dialog's window is taken as the preset
        // list.
        return find(fragment.getDialog().getWindow().getDecorView(), RecyclerView.class);
    }

    /** Opens the Presets list, taps the preset's row and picks the action from its menu. */
    static void choose(MainActivity activity, String presetName, int action) {
        // The list is measured and laid out by hand at 1000 × 1000 so the row's view holder
        // exists; a name not in the list gives position -1, and the row lookup then fails.
        RecyclerView list = list(openPresets(activity));
        int position = names((PresetFragment) activity.getSupportFragmentManager().findFragmentByTag("preset_load"))
                .indexOf(presetName);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        // The popup menu is taken as the newest root view in WindowManagerGlobal's mViews, and its
        // ListView is searched for the item whose title matches the action's string.
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView menu = find(roots.get(roots.size() - 1), ListView.class);
        String title = activity.getString(action);
        // Every item with a matching title is clicked, with its position also passed as the id.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((MenuItem) menu.getAdapter().getItem(i)).getTitle()))) {
                menu.performItemClick(null, i, i);
            }
        }
        idle();
    }

    /**
     * Asserts the snackbar action is present, clicks it, then lets five seconds pass so that any
     * pending timeout has run too.
     */
    static void undo(MainActivity activity) {
        View action = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        assertNotNull(action);
        action.performClick();
        timeOut();
    }

    /**
     * Advances the main looper's clock by five seconds and runs the tasks due in that time; this
     * is how the snackbar delays in these tests elapse.
     */
    static void timeOut() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /**
     * Depth-first search that returns the first view, the root included, that is an instance of
     * type, or null when none is.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Polls up to 100 times with 20 ms sleeps and a looper idle between, giving the value about
     * two seconds to arrive; the final assert reports the last value read.
     */
    static void awaitEquals(int expected, IntSupplier actual) throws InterruptedException {
        for (int i = 0; i < 100 && actual.getAsInt() != expected; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(expected, actual.getAsInt());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
