/*
 * Checks two broadcast receivers. After the package is signed, a session-open broadcast handed to
 * SessionReceiver leads to no started service. The boot receiver stops nothing for
 * ACTION_BOOT_COMPLETED but stops ViPER4AndroidService for ACTION_LOCKED_BOOT_COMPLETED.
 */
package com.torrenor.viperfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.media.audiofx.AudioEffect;

import com.torrenor.viperfx.receiver.SessionReceiver;
import com.torrenor.viperfx.receivers.BootCompletedReceiver;
import com.torrenor.viperfx.service.ViPER4AndroidService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionBroadcastsTest {
    /**
     * Cast to Application so shadowOf gives the shadow that records registered receivers and
     * started or stopped services.
     */
    private final Application app = (Application) Host.context();

    @Test
    public void sessionBroadcastGoesThroughTheSignatureGateWhichRefusesHere() throws Exception {
        Host.signPackage();
        Intent open = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION)
                .setPackage(app.getPackageName())
                .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 7)
                .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, "com.example.player");
        // Picks SessionReceiver among the receivers matching this action and package; orElseThrow
        // fails the test if none is registered.
        BroadcastReceiver receiver = shadowOf(app).getReceiversForIntent(open).stream()
                .filter(r -> r instanceof SessionReceiver).findFirst().orElseThrow();
        receiver.onReceive(app, open);
        // The receiver's check ends without starting the service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void bootCompletedOnlyLogsAndAnyOtherBroadcastStopsTheService() {
        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The plain boot action leaves the service running.
        assertNull(shadowOf(app).getNextStoppedService());

        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        // The locked-boot action stops exactly ViPER4AndroidService.
        assertEquals(new ComponentName(app, ViPER4AndroidService.class), shadowOf(app).getNextStoppedService().getComponent());
    }
}
