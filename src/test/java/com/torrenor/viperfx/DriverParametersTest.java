/*
 * Robolectric tests that check how per-device preferences become parameters on each session's
 * driver effect. Settings are committed to SharedPreferences files named after an output device,
 * sessions are opened through the service with SessionServiceTest, and the shadowed effects are
 * then read back by integer id or by byte-array id. The first test follows one value as a
 * preference screen edits it and as the output moves from the speaker to a Bluetooth route. The
 * second writes DDC and kernel files under the app's external files folder and compares the byte
 * payloads the effect receives.
 */
package com.torrenor.viperfx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;

import androidx.preference.SeekBarPreference;

import com.torrenor.viperfx.service.ViPER4AndroidService;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaRouter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DriverEffectShadow.class)
public class DriverParametersTest {
    private final Context context = Host.context();

    @Before
    public void setUp() {
        // The router is reset first, so outputs from an earlier test are gone before the driver,
        // the speaker and the two player packages are set up.
        Host.resetRouter();
        Host.registerDriver();
        Host.addSpeaker();
        SessionServiceTest.install("com.example.player", "Player");
        SessionServiceTest.install("com.example.radio", "Radio");
    }

    @After
    public void tearDown() {
        Host.resetRouter();
    }

    /**
     * Each output keeps its settings in a preferences file named by its title, so the speaker's
     * and the Bluetooth device's values stay apart; callers commit so the values are written
     * before a session reads them.
     */
    private SharedPreferences.Editor device(String title) {
        return context.getSharedPreferences(title, Context.MODE_PRIVATE).edit();
    }

    private String key(int id) {
        return context.getString(id);
    }

    /**
     * Collects the driver effect of each session SessionServiceTest.sessions() holds at the time
     * of the call, in index order; call it again after sessions change rather than keeping an old
     * list.
     */
    private static List<AudioEffect> effects() {
        List<AudioEffect> effects = new ArrayList<>();
        for (int i = 0; i < SessionServiceTest.sessions().size(); i++) {
            effects.add(SessionServiceTest.sessions().valueAt(i).v4aDriver.effect);
        }
        return effects;
    }

    /**
     * The status getParameter returns is not checked; the array starts at 0, so 0 is what comes
     * back if nothing is written into it.
     */
    private static int intParameter(AudioEffect effect, int id) {
        int[] value = new int[1];
        effect.getParameter(id, value);
        return value[0];
    }

    /**
     * Unlike intParameter, this asserts that the effect returns exactly size bytes, so a payload
     * of another length fails here before its contents are compared.
     */
    private static byte[] parameter(AudioEffect effect, int id, int size) {
        byte[] value = new byte[size];
        assertEquals(size, effect.getParameter(bytes(id), value));
        return value;
    }

    /**
     * Native order matches bytes(), which encodes parameter ids; bytes past what is put stay zero,
     * which the fixed 1024-byte DDC block depends on.
     */
    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
    }

    private static byte[] bytes(int value) {
        return buffer(4).putInt(value).array();
    }

    /**
     * Adds the Bluetooth output and selects its route, then waits on the sessions, so parameters
     * read afterwards come from the Bluetooth device's file.
     */
    private static void headphones() throws InterruptedException {
        Host.addBluetooth();
        Host.bluetoothRoute(true);
        SessionServiceTest.awaitSessions();
    }

    @Test
    public void deviceSettingsReachEverySessionWithTheModesIds() throws Exception {
        // The same key holds 42 for the speaker and 77 for the Bluetooth device, so the value the
        // effect reports shows which device's file was used.
        device(context.getString(R.string.device_speaker)).putInt(key(R.string.key_fet_threshold), 42).commit();
        device(ShadowMediaRouter.BLUETOOTH_DEVICE_NAME).putInt(key(R.string.key_fet_threshold), 77).commit();
        // The first call gets null and returns the service controller, which the second call
        // reuses for session 22.
        ServiceController<ViPER4AndroidService> service = SessionServiceTest.open(null, 21, "com.example.player");
        SessionServiceTest.open(service, 22, "com.example.radio");
        Host.idle();
        SessionServiceTest.awaitSessions();
        assertEquals(2, effects().size());
        for (AudioEffect effect : effects()) {
            // With only the speaker present, 0x10001 reads 2 and the speaker's 42 arrives under
            // 0x1005C on both effects.
            assertEquals(2, intParameter(effect, 0x10001));
            assertEquals(42, intParameter(effect, 0x1005C));
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        SeekBarPreference threshold = EffectScreens.screen(activity).findPreference(key(R.string.key_fet_threshold));
        // An edit made on the screen has to reach the sessions that are already open, not only new
        // ones.
        threshold.setValue(60);
        SessionServiceTest.awaitSessions();
        for (AudioEffect effect : effects()) {
            assertEquals(60, intParameter(effect, 0x1005C));
        }

        // After the switch to Bluetooth, 0x10001 reads 1 and that device's 77 arrives under
        // 0x1004B, an id different from the speaker's.
        headphones();
        for (AudioEffect effect : effects()) {
            assertEquals(1, intParameter(effect, 0x10001));
            assertEquals(77, intParameter(effect, 0x1004B));
        }
    }

    @Test
    public void ddcAndKernelFilesReachTheEffectAsBytesFromThoseFiles() throws Exception {
        File files = context.getExternalFilesDir(null);
        // Two coefficient lines with two values each; the expected payload below is an int 2
        // followed by all four floats in file order.
        Files.write(new File(files, "DDC/good.vdc").toPath(),
                "SR_44100:0.5,-0.25\nSR_48000:0.125,1.0\n".getBytes(StandardCharsets.UTF_8));
        // This file has only a 44100 line, the case the comment further down covers.
        Files.write(new File(files, "DDC/bad.vdc").toPath(), "SR_44100:9.0\n".getBytes(StandardCharsets.UTF_8));
        // Six shorts make three stereo frames, 12 data bytes after the 44-byte header.
        short[] samples = {16384, -16384, 8192, 0, 0, 32767};
        ByteBuffer wave = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size 36 + 12 = 48, fmt size 16, format 1 (PCM), 2 channels, 44100 Hz, byte rate
        // 44100 × 4 = 176400, block align 4, 16 bits.
        wave.put("RIFF".getBytes()).putInt(36 + samples.length * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 2).putInt(44100).putInt(44100 * 4).putShort((short) 4).putShort((short) 16)
                .put("data".getBytes()).putInt(samples.length * 2);
        for (short sample : samples) {
            wave.putShort(sample);
        }
        Files.write(new File(files, "Kernel/stereo.wav").toPath(), wave.array());
        Files.write(new File(files, "Kernel/broken.wav").toPath(), "not a wave".getBytes(StandardCharsets.UTF_8));

        // Only the Bluetooth device's file enables DDC and the convolver, so these payloads are
        // read after headphones() switches the route.
        device(ShadowMediaRouter.BLUETOOTH_DEVICE_NAME)
                .putBoolean(key(R.string.key_ddc_enable), true).putString(key(R.string.key_ddc_device), "good.vdc")
                .putBoolean(key(R.string.key_convolver_enable), true).putString(key(R.string.key_convolver_kernel), "stereo.wav")
                .commit();
        SessionServiceTest.open(null, 31, "com.example.player");
        Host.idle();
        headphones();
        AudioEffect effect = effects().get(0);

        // An int 2 and four floats fill the first 20 of the 1024 bytes; the rest stays zero.
        byte[] ddc = buffer(1024).putInt(2).putFloat(0.5f).putFloat(-0.25f).putFloat(0.125f).putFloat(1.0f).array();
        assertArrayEquals(ddc, parameter(effect, 0x1000B, 1024));
        // An int 2, then each sample divided by 32768: 16384 gives 0.5, -16384 gives -0.5, 8192
        // gives 0.25, 32767 just under 1; 4 + 6 × 4 = 28 bytes.
        ByteBuffer kernel = buffer(4 + samples.length * 4).putInt(2);
        for (short sample : samples) {
            kernel.putFloat(sample / 32768.0f);
        }
        assertArrayEquals(kernel.array(), parameter(effect, 0x10007, kernel.capacity()));

        // A .vdc file without both sections sends the last coefficients read; an unreadable kernel
        // gives way to the default one-channel impulse.
        device(ShadowMediaRouter.BLUETOOTH_DEVICE_NAME).putString(key(R.string.key_ddc_device), "bad.vdc")
                .putString(key(R.string.key_convolver_kernel), "broken.wav").commit();
        ((ViPER4Android) context).applyPresets(0);
        SessionServiceTest.awaitSessions();
        assertArrayEquals(ddc, parameter(effect, 0x1000B, 1024));
        // Eight bytes: an int 1 and a single 1.0f.
        assertArrayEquals(buffer(8).putInt(1).putFloat(1.0f).array(), parameter(effect, 0x10007, 8));
    }
}
