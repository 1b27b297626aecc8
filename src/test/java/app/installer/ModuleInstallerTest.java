/*
 * Robolectric tests that drive MainActivity's install prompt against a temporary folder used as
 * the device root. setUp points libsu.root at that folder, and each test writes shell scripts
 * under bin/ to shape what root access does. install opens and answers the prompt, and finish
 * waits for the installer job and drains the main looper. The tests then check the written files
 * and the progress dialog.
 */
package app.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.effects.settings.ProgressDialogFragment;

import com.torrenor.viperfx.Host;
import com.torrenor.viperfx.MainActivity;
import com.torrenor.viperfx.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kotlinx.coroutines.Job;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The install prompt's installer on a stand-in device: a temporary folder that the root-shell stand-in maps to "/". */
@RunWith(RobolectricTestRunner.class)
public class ModuleInstallerTest {
  private static final String MODULES = "sbin/.magisk/modules/";
  private static final String CONFIG = "system/vendor/etc/audio_effects.xml";

  @Rule public TemporaryFolder device = new TemporaryFolder();

  @Before
  public void setUp() {
    Host.resetRouter();
    Host.addSpeaker();
    // Every test's device files live under this folder, and read and write resolve their paths
    // against it too.
    System.setProperty("libsu.root", device.getRoot().getPath());
  }

  @After
  public void tearDown() {
    System.clearProperty("libsu.root");
    Host.resetRouter();
  }

  private File write(String path, String text) throws Exception {
    File file = new File(device.getRoot(), path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  private String read(String path) throws Exception {
    return new String(Files.readAllBytes(new File(device.getRoot(), path).toPath()), StandardCharsets.UTF_8);
  }

  private void rootedMagiskDevice(String su) throws Exception {
    // The magisk script answers -v with a version and --path with /sbin, and fails on anything
    // else.
    write("bin/magisk", "#!/bin/sh\ncase \"$1\" in -v) echo 25.2:MAGISK ;; --path) echo /sbin ;; *) exit 1 ;; esac\n");
    // The su script runs the given prelude before handing over to a shell, so a test can hold root
    // access back.
    write("bin/su", "#!/bin/sh\n" + su + "exec /bin/sh\n");
    write("bin/mount", "#!/bin/sh\nexit 0\n");
    // chcon succeeds only when its second argument exists under the test root, and chmod acts on
    // that same path there.
    write("bin/chcon", "#!/bin/sh\n[ -f \"$LIBSU_ROOT$2\" ]\n");
    write("bin/chmod", "#!/bin/sh\nexec /bin/chmod \"$1\" \"$LIBSU_ROOT$2\"\n");
    // listFiles runs after the five scripts are written, so each of them becomes executable.
    for (File script : new File(device.getRoot(), "bin").listFiles()) script.setExecutable(true);
    String config = "<audio_effects_conf version=\"2.0\">\n    <libraries>\n        <library name=\"bundle\" path=\"libbundlewrapper.so\"/>\n"
        + "    </libraries>\n    <effects>\n        <effect name=\"bassboost\" library=\"bundle\" uuid=\"8631f300-72e2-11df-b57e-0002a5d5c51b\"/>\n"
        + "    </effects>\n</audio_effects_conf>\n";
    // The same config is written for the system and for another module, and the loop below expects
    // the copy under the driver's module and the other module's copy to be patched.
    write(CONFIG, config);
    write(MODULES + "other/" + CONFIG, config);
  }

  /** MainActivity's install prompt, answered as its button does. */
  private MainActivity install() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.getSupportFragmentManager().findFragmentByTag("install_prompt") != null);
    activity.onDialogAction(DialogInterface.BUTTON_NEUTRAL, "install_prompt", null, null);
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  private ProgressDialogFragment finish(MainActivity activity) throws Exception {
    ModuleInstaller installer = ReflectionHelpers.getField(activity, "installer");
    Job job = installer.job;
    // Polls up to 2000 times at 10 ms, about 20 seconds, because the job runs off the main thread.
    for (int i = 0; i < 2000 && !job.isCompleted(); i++) Thread.sleep(10);
    assertTrue(job.isCompleted());
    shadowOf(Looper.getMainLooper()).idle();
    return installer.dialog;
  }

  private String message(ProgressDialogFragment dialog) {
    return ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
  }

  @Test
  public void magiskBranchWritesTheModuleAndCountsToNine() throws Exception {
    rootedMagiskDevice("");
    MainActivity activity = install();
    ProgressDialogFragment dialog = finish(activity);

    String module = MODULES + "ViPER4AndroidFX/";
    assertTrue(read(module + "module.prop").contains("id=ViPER4AndroidFX\n"));
    assertTrue(read(module + "post-fs-data.sh").startsWith("#!/system/bin/sh\n"));
    assertTrue(read(module + "sepolicy.rule").contains("allow audioserver system_file file { execmod }\n"));
    // The copied library must match the armeabi-v7a asset, compared as decoded text.
    assertEquals(new String(activity.getAssets().open("armeabi-v7a/libv4a_fx.so").readAllBytes(), StandardCharsets.UTF_8),
        read(module + "system/vendor/lib/soundfx/libv4a_fx.so"));
    for (String config : new String[] {module + CONFIG, MODULES + "other/" + CONFIG}) {
      String patched = read(config);
      // The driver's library entry must sit right after the opening libraries tag.
      assertTrue(patched.contains("    <libraries>\n        <library name=\"v4a_fx\" path=\"libv4a_fx.so\"/>\n"));
      assertTrue(patched.contains("<effect name=\"v4a_standard_fx\" library=\"v4a_fx\" uuid=\"" + Host.DRIVER_UUID + "\"/>\n"));
      // The existing effect must still be the last line of its section, so the driver's effect
      // entry went above it.
      assertTrue(patched.contains("uuid=\"8631f300-72e2-11df-b57e-0002a5d5c51b\"/>\n    </effects>\n"));
    }
    // The system config itself stays untouched, and only the copies under the modules tree carry
    // the driver.
    assertFalse(read(CONFIG).contains("v4a_fx"));
    assertFalse(new File("/sbin/.magisk/modules/ViPER4AndroidFX").exists());

    // Nine install steps, all done, which shows as 9/9 and 100%.
    assertEquals(9, dialog.progressBar.getProgress());
    assertEquals(9, dialog.progressBar.getMax());
    assertEquals("9/9", dialog.progressNumberView.getText().toString().replace(" ", ""));
    assertEquals("100%", dialog.progressPercentView.getText().toString());
    assertEquals(activity.getString(R.string.dialog_installer_done), message(dialog));
  }

  @Test
  public void withoutRootTheUserIsTold() throws Exception {
    ProgressDialogFragment dialog = finish(install());
    // Without a bin/su script root is refused, and the exception's message becomes the dialog
    // text.
    assertEquals("Could not retrieve SU permission", message(dialog));
  }

  @Test
  public void cancelStopsTheJobAndFinishesTheActivity() throws Exception {
    // Root is granted only once the job is cancelled, so Cancel always comes while the job checks for root.
    rootedMagiskDevice("until [ -e \"$LIBSU_ROOT/cancelled\" ]; do sleep 0.1; done\n");
    MainActivity activity = install();
    Job job = ((ModuleInstaller) ReflectionHelpers.getField(activity, "installer")).job;
    // Creates the marker the su prelude waits for once the job is cancelled, so the root check
    // returns only after Cancel.
    new Thread(() -> {
      while (!job.isCancelled()) Thread.yield();
      new File(device.getRoot(), "cancelled").mkdir();
    }).start();
    ProgressDialogFragment dialog = (ProgressDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("installer");
    ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(job.isCancelled() && job.isCompleted());
    assertTrue(activity.isFinishing());
    // Cancelling during the root check leaves no module written.
    assertFalse(new File(device.getRoot(), MODULES + "ViPER4AndroidFX/module.prop").exists());
  }
}
