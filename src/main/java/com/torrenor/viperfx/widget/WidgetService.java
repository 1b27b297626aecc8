/*
 * Supplies views for widget collections: every request, whatever its intent, gets a new
 * PresetListFactory built on this service.
 */
package com.torrenor.viperfx.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

import app.widget.PresetListFactory;

public final class WidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new PresetListFactory(this);
    }
}
