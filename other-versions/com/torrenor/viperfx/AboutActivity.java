/*
 * Shows the about screen built from a preference XML. A tap on the changelog entry opens a text
 * dialog filled from a raw resource, and repeated taps on the version entry trigger a hidden
 * audio-and-toast sequence. The activity registers as the dialog callback but ignores every
 * result, and the home button closes the page when the parent class does not handle it.
 */
package com.torrenor.viperfx;

import android.app.ActionBar;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.Toast;

import com.torrenor.viperfx.dialog.TextDialogFragment;
import com.torrenor.viperfx.tools.FileUtils;
import com.torrenor.viperfx.tools.ThemeHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class AboutActivity extends PreferenceBaseActivity implements
        TextDialogFragment.Callback {

    /**
     * Runs on the thread that creates the activity and is used to schedule resetClickCount, so
     * taps are only counted within a short window.
     */
    private final Handler handler = new Handler();
    private AtomicInteger clickCount = new AtomicInteger();
    /**
     * Replaces the counter instead of zeroing it; earlier posted resets are never removed, so the
     * first pending one fires one second after the tap that posted it.
     */
    private final Runnable resetClickCount = () -> clickCount = new AtomicInteger();

    /**
     * Reads the whole changelog resource into a string before building the dialog; dialog id 0 is
     * what the ignored callbacks below receive.
     */
    private void showChangelog() {
        // show changelog
        TextDialogFragment.newInstance(0,
                getString(R.string.text_changelog),
                FileUtils.readStream(getResources().openRawResource(R.raw.changelog)),
                getString(android.R.string.ok)).show(getFragmentManager(),
                TextDialogFragment.TAG);
    }

    private void enableHomeButton() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onDialogResult(int id, int result) {
        /* nothing to do. */
    }

    @Override
    public void onDialogTextResult(int id, String text) {
        /* nothing to do. */
    }

    @Override
    public void onDialogCancelled(int id) {
    }

    @Override
    public void onDialogDismissed(int id) {
        /* nothing to do. */
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the window is created with it.
        ThemeHelper.applyTheme(this, true);

        super.onCreate(savedInstanceState);

        enableHomeButton();
        addPreferencesFromResource(R.xml.pref_about);

        findPreference("changelog").setOnPreferenceClickListener(preference -> {
            showChangelog();
            return true;
        });

        // Easter Egg!
        findPreference("version_name").setOnPreferenceClickListener(preference -> {
            // Every tap queues another reset, so five taps must land before the earliest queued
            // one fires: taps at 0, 200, 400, 600 and 800 ms reach 5, while a fifth tap at 1100 ms
            // finds a fresh counter and counts 1.
            handler.postDelayed(resetClickCount, 1000);

            // Equality rather than >= means the sequence plays once per window; a sixth tap counts
            // 6 and does nothing.
            if (clickCount.incrementAndGet() == 5) {

                MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.rickroll);
                mediaPlayer.start();
                // The lines appear at 5, 2000, 4000, 8500, 10500 and 12500 ms after playback
                // starts.
                new Handler().postDelayed(() -> Toast.makeText(this,
                    "Never gonna give you up",
                    Toast.LENGTH_SHORT).show(), 5);

                new Handler().postDelayed(() -> Toast.makeText(this,
                    "Never gonna let you down",
                    Toast.LENGTH_SHORT).show(), 2000);

                new Handler().postDelayed(() -> Toast.makeText(this,
                    "Never gonna run around and desert you",
                    Toast.LENGTH_LONG).show(), 4000);

                new Handler().postDelayed(() -> Toast.makeText(this,
                    "Never gonna make you cry",
                    Toast.LENGTH_SHORT).show(), 8500);

                new Handler().postDelayed(() -> Toast.makeText(this,
                    "Never gonna say goodbye",
                    Toast.LENGTH_SHORT).show(), 10500);

                new Handler().postDelayed(() -> Toast.makeText(this,
                    "Never gonna tell a lie and hurt you",
                    Toast.LENGTH_LONG).show(), 12500);
            }
            return true;
        });
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            // Gives the parent class the first chance at the home item; returning true either way
            // marks the item as consumed.
            if (!super.onMenuItemSelected(featureId, item)) {
                // home is only back on this page
                finish();
            }
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }
}
