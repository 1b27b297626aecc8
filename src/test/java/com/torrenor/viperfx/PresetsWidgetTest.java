/*
 * Checks that the presets widget lists saved presets and that tapping a row applies that preset
 * both to an open effect session and to the main screen. The test saves "Quiet" at threshold 30.
 * It then copies that file as "Phones" with effect_type rewritten from 2 to 1, and moves the live
 * threshold to 100. Finally it builds the widget and its row factory and replays a row tap through
 * the provider. Seeing one row while two preset files exist shows the rewritten copy is kept out
 * of the list.
 */
package com.torrenor.viperfx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.preference.SeekBarPreference;

import app.equalizer.AppUtils;

import com.torrenor.viperfx.widget.PresetsWidgetProvider;
import com.torrenor.viperfx.widget.WidgetService;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DriverEffectShadow.class)
public class PresetsWidgetTest {
    /**
     * Runs Host.resetRouter after the test so whatever the router holds does not carry into the
     * next test.
     */
    @After
    public void tearDown() {
        Host.resetRouter();
    }

    @Test
    public void placedWidgetListsThePresetsAndATapLoadsOne() throws Exception {
        ActivityController<MainActivity> controller = EffectScreens.start();
        MainActivity activity = controller.get();
        // The effect on session 1 is read back through FET_THRESHOLD to prove where the threshold
        // value came from.
        AudioEffect effect = PresetsTest.openSession(1);
        SeekBarPreference threshold = PresetsTest.threshold(activity);
        PresetsTest.change(threshold, 30);
        PresetsTest.save(activity, "Quiet");
        File other = PresetsTest.preset(activity, "Phones");
        Files.writeString(other.toPath(), PresetsTest.read(PresetsTest.preset(activity, "Quiet"))
                .replace("name=\"effect_type\" value=\"2\"", "name=\"effect_type\" value=\"1\""));
        // Moving to 100 after saving at 30 means a later reading of 30 can only come from loading
        // the preset.
        PresetsTest.change(threshold, 100);
        // Waits for 100 to reach the effect so the baseline is in place before the widget is
        // touched.
        PresetsTest.awaitEquals(100, () -> AppUtils.getEffectInt(effect, PresetsTest.FET_THRESHOLD));

        AppWidgetManager manager = AppWidgetManager.getInstance(activity);
        int widgetId = shadowOf(manager).createWidget(PresetsWidgetProvider.class, R.layout.widget_presets);
        ListView list = shadowOf(manager).getViewFor(widgetId).findViewById(R.id.widget_list);
        // The factory comes from a created WidgetService given a plain intent; onCreate must run
        // before getCount and getViewAt return rows.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WidgetService.class).create().get()
                .onGetViewFactory(new Intent(activity, WidgetService.class));
        factory.onCreate();
        assertEquals(1, factory.getCount());
        RemoteViews row = factory.getViewAt(0);
        // Marking the row as a collection child makes apply store its fill-in intent on the view
        // tag, which is read back below.
        row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        TextView rowView = (TextView) row.apply(activity, list);
        assertEquals("Quiet", rowView.getText().toString());

        // Rebuilds the launcher's tap: the list's pending-intent template filled in with the row's
        // intent, taken by reflection from the tag's mFillIntent field.
        Intent tap = new Intent(shadowOf((PendingIntent) list.getTag()).getSavedIntent());
        tap.fillIn(ReflectionHelpers.getField(rowView.getTag(com.android.internal.R.id.fillInIntent), "mFillIntent"), 0);
        // The activity is paused for the tap and resumed afterwards, so the final check shows the
        // screen picks up the loaded value on resume.
        controller.pause();
        shadowOf(manager).getAppWidgetProviderFor(widgetId).onReceive(activity, tap);
        PresetsTest.idle();
        // The threshold going from 100 back to 30 shows the tap loaded "Quiet".
        PresetsTest.awaitEquals(30, () -> AppUtils.getEffectInt(effect, PresetsTest.FET_THRESHOLD));
        controller.resume();
        PresetsTest.idle();
        assertEquals(30, PresetsTest.threshold(activity).getValue());
    }
}
