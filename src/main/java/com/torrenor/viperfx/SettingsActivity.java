package com.torrenor.viperfx;

import android.os.Bundle;
import android.view.View;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.HashMap;

import l.b.c.g;

public final class SettingsActivity extends g {
    public HashMap viewCache;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_settings);
        // The cache is created on first use so the toolbar lookup below can store into it.
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        // The toolbar is found once and kept in viewCache under its id, so later lookups skip
        // findViewById.
        View view = (View) this.viewCache.get(R.id.toolbar);
        if (view == null) {
            view = findViewById(R.id.toolbar);
            viewCache.put(R.id.toolbar, view);
        }
        r().x((MaterialToolbar) view);
        l.b.c.a actionBar = s();
        if (actionBar != null) {
            actionBar.m(true);
        }
    }

    @Override
    public boolean w() {
        i_2.a();
        return true;
    }
}
