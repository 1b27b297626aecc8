/*
 * Home-screen widget that lists presets. Each update binds every widget's list to WidgetService
 * and gives all rows one shared broadcast template that points back to this provider. A tapped
 * row's broadcast carries the preset name. onReceive writes that preset into the device
 * preferences, has the application apply them, and signals the app's own receivers to reload.
 */
package com.torrenor.viperfx.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import app.installer.PresetFile;

import com.torrenor.viperfx.R;
import com.torrenor.viperfx.ViPER4Android;

public final class PresetsWidgetProvider extends AppWidgetProvider {
    public static final String ACTION_LOAD = "com.torrenor.viperfx.widget.LOAD";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent click = new Intent(context, PresetsWidgetProvider.class).setAction(ACTION_LOAD);
        // Mutable, so each row's fill-in intent can add its preset name.
        PendingIntent template = PendingIntent.getBroadcast(context, 0, click,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_presets);
            views.setRemoteAdapter(R.id.widget_list, new Intent(context, WidgetService.class));
            views.setPendingIntentTemplate(R.id.widget_list, template);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String presetName = intent.getStringExtra("extra_item");
        // Other broadcasts, including the update ones that super has already handled, stop here,
        // and so does a load without a name.
        if (!ACTION_LOAD.equals(intent.getAction()) || presetName == null) return;
        new PresetFile(context, presetName + ".xml").exportToSharedPrefs();
        // The device's preferences file was just replaced on disk: read it again, not from the cache.
        ((ViPER4Android) context.getApplicationContext()).applyPresets(Context.MODE_MULTI_PROCESS);
        // Limited to this package, so only this app's receivers get the load_preset signal.
        context.sendBroadcast(new Intent("load_preset").setPackage(context.getPackageName()));
    }
}
