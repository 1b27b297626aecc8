/*
 * Robolectric tests of MainActivity's first start, with and without the driver's effect descriptor
 * registered. Each test begins with the router reset and only the speaker as an output. Without
 * the descriptor, the activity adds a fragment tagged install_prompt. With it, the version name is
 * read, the prompt is absent, the toolbar shows its menu items, and the settings item starts
 * SettingsActivity.
 */
package com.torrenor.viperfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    @Before
    public void setUp() {
        Host.resetRouter();
        Host.addSpeaker();
    }

    @After
    public void tearDown() {
        Host.resetRouter();
    }

    /**
     * setup takes the activity through create, start and resume; idling the main looper afterwards
     * lets posted fragment transactions finish before the fragment manager is queried.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void withoutDriverTheInstallPromptShows() {
        MainActivity activity = start();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("install_prompt"));
    }

    @Test
    public void withDriverItsVersionIsReadAndTheMenuWorks() {
        Host.registerDriver();
        MainActivity activity = start();
        // The expected version is the bracketed part of the descriptor name that
        // Host.registerDriver adds.
        assertEquals("2.7.2.1", activity.getViperApplication().getVersionName());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("install_prompt"));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
        Menu menu = toolbar.getMenu();
        assertNotNull(menu.findItem(R.id.menu_presets));
        assertNotNull(menu.findItem(R.id.driver_status));
        activity.onOptionsItemSelected(menu.findItem(R.id.settings));
        // Robolectric only records the intent the activity tried to start, so the started class is
        // read from it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }
}
