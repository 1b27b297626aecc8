/*
 * Shared helpers for Robolectric tests that drive MainActivity's settings screen. start resets the
 * router before registering the driver and the speaker, so no output from an earlier test remains.
 * It also idles the main looper so posted work has run before the controller is returned.
 */
package com.torrenor.viperfx;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import app.effects.settings.EffectPreferenceFragment;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app with the driver and the speaker, and finds what MainActivity shows. */
final class EffectScreens {
    private EffectScreens() {
    }

    static ActivityController<MainActivity> start() {
        Host.resetRouter();
        Host.registerDriver();
        Host.addSpeaker();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static EffectPreferenceFragment screen(MainActivity activity) {
        // The settings screen is looked up by the tag main_fragment; the cast fails if another
        // type sits under that tag.
        return (EffectPreferenceFragment) activity.getSupportFragmentManager().findFragmentByTag("main_fragment");
    }

    /**
     * Flattens a preference tree depth first, with each group listed before its children and
     * nested groups walked recursively.
     */
    static List<Preference> all(PreferenceGroup group) {
        List<Preference> list = new ArrayList<>();
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            list.add(preference);
            if (preference instanceof PreferenceGroup) {
                list.addAll(all((PreferenceGroup) preference));
            }
        }
        return list;
    }
}
