/*
 * Shows the settings layout with its toolbar as the action bar, adds an up arrow, and treats up
 * like the back button.
 */
package com.torrenor.viperfx;

import android.os.Bundle;
import android.view.View;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.HashMap;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public final class SettingsActivity extends AppCompatActivity {
    public HashMap viewCache;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_settings);
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        // The toolbar is found once and kept in viewCache under its id; the later cast needs it to
        // be a MaterialToolbar.
        View view = (View) this.viewCache.get(R.id.toolbar);
        if (view == null) {
            view = findViewById(R.id.toolbar);
            viewCache.put(R.id.toolbar, view);
        }
        getDelegate().setSupportActionBar((MaterialToolbar) view);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up goes through the back dispatcher, and returning true marks it as handled.
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }
}
