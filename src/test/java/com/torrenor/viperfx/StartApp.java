/*
 * Two runs of the main screen, one with a registered driver and one without, each asserting its
 * state and saving screenshots. Before each run the router is reset, the package is signed and a
 * speaker route is added; after the run the router is reset again. withDriver captures the main
 * screen, the expanded equalizer group, the equalizer dialog and the screen once a Bluetooth route
 * is active. withoutDriver captures the main screen and the install prompt shown when no driver is
 * present.
 */
package com.torrenor.viperfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import app.effects.settings.EffectPreferenceFragment;
import app.effects.settings.EqualizerDialogFragment;
import com.torrenor.viperfx.preference.CollapsiblePreferenceGroup;
import com.torrenor.viperfx.preference.GraphicEqualizerPreference;
import androidx.appcompat.widget.Toolbar;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: runs the app in its host (Robolectric), doing only the host's part, and writes what a user
 * sees as PNG files under target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {
    @Before
    public void host() throws Exception {
        Host.resetRouter();
        Host.signPackage();
        Host.addSpeaker();
    }

    @After
    public void forgetRouter() {
        Host.resetRouter();
    }

    @Test
    public void withDriver() throws Exception {
        // The driver is registered before the activity is built, so setup already finds it.
        Host.registerDriver();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs queued work so the screen has settled before it is asserted on and drawn.
        Host.idle();
        assertEquals("2.7.2.1", activity.getViperApplication().getVersionName());
        // With a driver present, no install prompt is added.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("install_prompt"));
        assertEquals(activity.getString(R.string.app_name), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        screenshot(activity.getWindow().getDecorView(), "main-speaker");

        EffectPreferenceFragment screen = EffectScreens.screen(activity);
        GraphicEqualizerPreference equalizer = screen.findPreference(activity.getString(R.string.key_fir_eq));
        ((CollapsiblePreferenceGroup) equalizer.getParent()).setChildrenVisible(true);
        Host.idle();
        screenshot(activity.getWindow().getDecorView(), "main-equalizer-group");
        equalizer.performClick();
        Host.idle();
        // The dialog is found by type among the screen's parent manager fragments; each match is
        // captured and then dismissed so the later screenshot shows only the main window.
        for (Fragment fragment : screen.getParentFragmentManager().getFragments()) {
            if (fragment instanceof EqualizerDialogFragment) {
                screenshot(((DialogFragment) fragment).getDialog().getWindow().getDecorView(), "equalizer-dialog");
                ((DialogFragment) fragment).dismiss();
            }
        }
        Host.idle();

        Host.addBluetooth();
        // Adding a Bluetooth device and switching the route to it lets the last screenshot show
        // the Bluetooth state.
        Host.bluetoothRoute(true);
        screenshot(activity.getWindow().getDecorView(), "main-bluetooth");
    }

    @Test
    public void withoutDriver() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle();
        // Without a registered driver, the prompt must exist under the tag "install_prompt".
        DialogFragment prompt = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("install_prompt");
        assertNotNull(prompt);
        screenshot(controller.get().getWindow().getDecorView(), "main-no-driver");
        Dialog dialog = prompt.getDialog();
        screenshot(dialog.getWindow().getDecorView(), "install-prompt");
    }

    /**
     * The view must already be laid out, because its width and height size the bitmap, and
     * createBitmap throws on a zero size.
     */
    static void screenshot(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The screenshots.dir system property overrides the default folder; mkdirs returning false
        // for an existing folder is harmless.
        File dir = new File(System.getProperty("screenshots.dir", "target/screenshots"));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality of 100 has no effect; the stream closes even if
            // writing fails.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
