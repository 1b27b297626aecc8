/*
 * Drives ViPER4AndroidService with open and close audio-effect session intents. It checks the
 * sessions held by the app's presets, the effect each gets, the names in the service notification
 * and the delayed release of closed sessions. Helpers install labelled packages, build session
 * intents, and start one ServiceController or reuse it. Another helper waits for the coroutines on
 * each session's scope before a test ends. setUp resets the router and registers a driver and a
 * speaker before any service starts.
 */
package com.torrenor.viperfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.audiofx.AudioEffect;
import android.os.Looper;
import android.util.SparseArray;

import androidx.preference.PreferenceManager;

import app.session.SessionWrapper;

import com.torrenor.viperfx.service.ViPER4AndroidService;

import java.time.Duration;

import kotlin.sequences.SequencesKt;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DriverEffectShadow.class)
public class SessionServiceTest {
    /**
     * Set by open on its first call and passed back in afterwards, so every command in a test
     * reaches the same service instance.
     */
    private ServiceController<ViPER4AndroidService> service;

    @Before
    public void setUp() {
        Host.resetRouter();
        Host.registerDriver();
        Host.addSpeaker();
        install("com.example.player", "Player");
        install("com.example.radio", "Radio");
    }

    @After
    public void tearDown() {
        Host.resetRouter();
    }

    /**
     * The label installed here is the name the notification later shows for a session's package,
     * as in "Player, Radio".
     */
    static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(Host.context().getPackageManager()).installPackage(info);
    }

    static Intent session(String action, int sessionId, String packageName) {
        return new Intent(Host.context(), ViPER4AndroidService.class)
                .setAction(action)
                .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, sessionId)
                .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, packageName);
    }

    static ServiceController<ViPER4AndroidService> open(ServiceController<ViPER4AndroidService> service, int sessionId, String packageName) {
        Intent intent = session(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION, sessionId, packageName);
        // Only the first call builds and creates the service; later calls swap the intent, so
        // onCreate runs once per test.
        service = service == null ? Robolectric.buildService(ViPER4AndroidService.class, intent).create() : service.withIntent(intent);
        // The session id is reused as the start id.
        return service.startCommand(0, sessionId);
    }

    /**
     * Keyed by audio session id, so get returns null once a session is removed.
     */
    static SparseArray<SessionWrapper> sessions() {
        return ((ViPER4Android) Host.context()).getPresets().sessions;
    }

    /** Waits until the coroutines the app launched on each session's scope have finished. */
    static void awaitSessions() throws InterruptedException {
        // One 10-second deadline covers every session, not one each; past it the loop returns
        // without failing.
        long end = System.currentTimeMillis() + 10_000;
        for (int i = 0; i < sessions().size(); i++) {
            // A session whose scope job has no children ends its wait at once.
            Job job = JobKt.getJob(sessions().valueAt(i).scope.getCoroutineContext());
            while (SequencesKt.any(job.getChildren()) && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
        }
    }

    private static String notificationText() {
        NotificationManager manager = Host.context().getSystemService(NotificationManager.class);
        // Fails the test if no notification is posted under id 420.
        Notification notification = shadowOf(manager).getNotification(420);
        assertNotNull(notification);
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void sessionsGetEffectsAndNamesAndCloseAfterTheDelay() throws Exception {
        service = open(null, 11, "com.example.player");
        service = open(service, 12, "com.example.radio");
        assertEquals(2, sessions().size());
        AudioEffect player = sessions().get(11).v4aDriver.effect;
        AudioEffect radio = sessions().get(12).v4aDriver.effect;
        assertNotSame(player, radio);
        assertTrue(player.hasControl() && radio.hasControl());
        // Both sessions' labels appear in opening order in the list text.
        assertEquals(Host.context().getString(R.string.service_notification_list, "Player, Radio"), notificationText());

        // The player's new session replaces its older one.
        service = open(service, 13, "com.example.player");
        // Opening session 13 for the same package removes 11 and releases its effect, so
        // hasControl throws while the count stays at 2.
        assertNull(sessions().get(11));
        assertThrows(IllegalStateException.class, player::hasControl);
        assertEquals(2, sessions().size());

        service.withIntent(session(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION, 12, "com.example.radio")).startCommand(0, 4);
        // At 700 ms the closed session is only marked for death and keeps its effect; 60 ms later
        // it is gone, so the release falls between 700 and 760 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertSame(radio, sessions().get(12).v4aDriver.effect);
        assertTrue(sessions().get(12).isMarkedForDeath);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertNull(sessions().get(12));
        assertThrows(IllegalStateException.class, radio::hasControl);
        // The notification drops the closed package and lists only "Player".
        assertEquals(Host.context().getString(R.string.service_notification_list, "Player"), notificationText());

        // A session reopened within the delay stays.
        AudioEffect reopened = sessions().get(13).v4aDriver.effect;
        service.withIntent(session(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION, 13, "com.example.player")).startCommand(0, 5);
        // Reopening before the delay expires cancels the pending removal.
        open(service, 13, "com.example.player");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a full second the same effect object is still held and controlled, so the session
        // was neither replaced nor released.
        assertSame(reopened, sessions().get(13).v4aDriver.effect);
        assertTrue(reopened.hasControl());
        // Lets the session coroutines finish before the test returns.
        awaitSessions();
    }

    @Test
    public void legacyModeShowsItsTextAndKeepsTheGlobalSession() throws Exception {
        // commit writes synchronously, so the service reads legacy mode when it is created next.
        PreferenceManager.getDefaultSharedPreferences(Host.context()).edit()
                .putBoolean(Host.context().getString(R.string.key_legacy_mode), true).commit();
        // Session 0 with no package name is the session opened in legacy mode.
        service = open(null, 0, null);
        assertEquals(Host.context().getString(R.string.service_notification_text_default), notificationText());

        service.withIntent(session(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION, 0, null)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // In legacy mode, closing session 0 does not remove it, even a second later.
        assertNotNull(sessions().get(0));
        awaitSessions();
    }
}
