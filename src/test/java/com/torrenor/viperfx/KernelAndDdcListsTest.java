/*
 * Robolectric test for the DDC and kernel list preferences, whose entries come from the DDC and
 * Kernel folders under the app's external files directory. While the folders are absent, clicking
 * either list shows a toast naming the folder. After files are written and the activity is paused
 * and resumed, the lists hold the file names, and the DDC list has one extra request entry.
 * Choosing a kernel checks the file: a stereo WAV enables the cross-channel slider, a mono one
 * disables it, and an unreadable file is refused with a snackbar.
 */
package com.torrenor.viperfx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.SeekBarPreference;

import app.effects.settings.EffectPreferenceFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KernelAndDdcListsTest {
    @After
    public void tearDown() {
        Host.resetRouter();
    }

    // A 16-bit PCM RIFF/WAVE file of the given channel count.
    private static void writeWav(File file, int channels, int frames) throws IOException {
        // dataSize is frames × channels × 2; 64 stereo frames give 256, a 300-byte file, and the
        // RIFF size field 36 + 256 = 292, the file length less 8.
        int dataSize = frames * channels * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        // Format 1 is PCM; byte rate is 48000 × channels × 2 and block align channels × 2, so
        // 192000 and 4 for stereo, 96000 and 2 for mono.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(48000).putInt(48000 * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        b.put("data".getBytes()).putInt(dataSize);
        for (int i = 0; i < frames * channels; i++) {
            // Only the very first sample is nonzero, a single 16384 impulse.
            b.putShort((short) (i == 0 ? 16384 : 0));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
    }

    /**
     * Values are sorted before comparing, so the test doesn't depend on the order the folder
     * listing returns.
     */
    private static String[] sorted(CharSequence[] values) {
        String[] strings = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            strings[i] = values[i].toString();
        }
        Arrays.sort(strings);
        return strings;
    }

    @Test
    public void listsComeFromTheFoldersAndKernelsAreChecked() throws IOException {
        ActivityController<MainActivity> controller = EffectScreens.start();
        MainActivity activity = controller.get();
        Host.bluetoothRoute(true);
        EffectScreens.idle();
        EffectPreferenceFragment screen = EffectScreens.screen(activity);
        File ddc = new File(activity.getExternalFilesDir(null), "DDC");
        File kernels = new File(activity.getExternalFilesDir(null), "Kernel");
        ListPreference ddcList = screen.findPreference(activity.getString(R.string.key_ddc_device));
        ListPreference kernelList = screen.findPreference(activity.getString(R.string.key_convolver_kernel));

        ddcList.performClick();
        assertEquals(activity.getString(R.string.ddc_no_files, ddc.getAbsolutePath()), ShadowToast.getTextOfLatestToast());
        kernelList.performClick();
        assertEquals(activity.getString(R.string.kernel_no_files, kernels.getAbsolutePath()), ShadowToast.getTextOfLatestToast());

        ddc.mkdirs();
        kernels.mkdirs();
        // An empty .vdc file is still listed, as the later assert shows.
        new FileOutputStream(new File(ddc, "Phones.vdc")).close();
        writeWav(new File(kernels, "stereo.wav"), 2, 64);
        writeWav(new File(kernels, "mono.wav"), 1, 64);
        // broken.irs has no RIFF header; it is listed by name but refused when chosen.
        try (FileOutputStream out = new FileOutputStream(new File(kernels, "broken.irs"))) {
            out.write("not a wave file".getBytes());
        }
        // The lists are expected to pick up the new files after a pause and resume, without the
        // activity being rebuilt.
        controller.pause().resume();
        EffectScreens.idle();
        // Beside the file names, the DDC list has the request_vdc string as a value; the kernel
        // list takes .irs files as well as .wav.
        assertArrayEquals(new String[]{"Phones.vdc", activity.getString(R.string.request_vdc)}, sorted(ddcList.getEntryValues()));
        assertArrayEquals(new String[]{"broken.irs", "mono.wav", "stereo.wav"}, sorted(kernelList.getEntryValues()));
        // The toast is reset first, so the null check shows that this click, with files present,
        // raised no toast.
        ShadowToast.reset();
        kernelList.performClick();
        assertNull(ShadowToast.getTextOfLatestToast());

        SeekBarPreference crossChannel = screen.findPreference(activity.getString(R.string.key_convolver_cross_channel));
        // callChangeListener returns the listener's verdict without storing the value: true for
        // the two readable files, false for broken.irs.
        assertTrue(kernelList.callChangeListener("stereo.wav"));
        assertTrue(crossChannel.isEnabled());
        assertTrue(kernelList.callChangeListener("mono.wav"));
        assertFalse(crossChannel.isEnabled());
        assertFalse(kernelList.callChangeListener("broken.irs"));
        EffectScreens.idle();
        TextView message = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // The snackbar names the refused file without its extension.
        assertEquals(activity.getString(R.string.pref_convolver_file_unsupported, "broken"), message.getText().toString());
    }
}
