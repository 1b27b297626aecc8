/*
 * Detects the device's root setup, then installs a 32-bit audio effect library, its SELinux
 * allowances and patched audio effect configs, either into a root-manager module folder or
 * directly into /system. The constructor fixes rootType, suDir and moduleDir once. install then
 * branches on rootType and places files through copyFile, setSelinuxContext and setPermissions,
 * which act as root through the shell library. Non-module installs keep moduleDir empty, so the
 * same path-building helpers land on the real system paths, between a read-write and a read-only
 * remount. Each install branch advances the progress dialog once per step.
 */
package app.installer;

import android.os.Build;
import android.widget.Toast;

import app.effects.settings.ProgressDialogFragment;

import com.torrenor.viperfx.MainActivity;
import com.torrenor.viperfx.R;

import com.topjohnwu.superuser.Shell;
import com.topjohnwu.superuser.io.SuFile;
import com.topjohnwu.superuser.io.SuFileInputStream;
import com.topjohnwu.superuser.io.SuFileOutputStream;

import kotlinx.coroutines.Job;

import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.io.FileWalkDirection;
import kotlin.io.TextStreamsKt;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/** Generates and installs the ViPER module for Magisk, SuperSU or the system partition. */
public final class ModuleInstaller {
  public final MainActivity activity;
  /**
   * Boot script directory that receives the policy script. It is null for "Magisk", and for
   * "Other" when neither /system/su.d nor /system/init.d exists.
   */
  public final String suDir;
  public final String rootType;
  public final String statusMessage;
  /**
   * Prefix for every install target. It is empty outside "Magisk", which turns helper paths such
   * as moduleDir + "/system/lib/..." into the live system paths.
   */
  public String moduleDir;
  /**
   * Must be assigned before install runs, since every branch sets its max and advances its
   * progress.
   */
  public ProgressDialogFragment dialog;
  public Job job;

  /**
   * Detection order matters: a successful magisk -v wins unless /cache/.disable_magisk exists,
   * then the two "SuperSU" marker files are checked, then the device falls back to "Other".
   */
  public ModuleInstaller(final MainActivity activity) {
    this.activity = activity;
    final Shell.Result result =
        Shell.sh("magisk -v")
            .exec();
    String msg;
    if (result.isSuccess() && !(new SuFile("/cache/.disable_magisk")).exists()) {
      this.rootType = "Magisk";
      this.suDir = null;
      msg = "Installing Magisk module";
    } else if ((new SuFile("/sbin/supersu/supersu_is_here")).exists()) {
      this.rootType = "SuperSU";
      this.suDir = "/sbin/supersu/su.d";
      msg = "Installing in SuperSU SBIN mode";
    } else if ((new SuFile("/su/supersu_is_here")).exists()) {
      this.rootType = "SuperSU";
      this.suDir = "/su/su.d";
      msg = "Installing in SuperSU systemless mode";
    } else {
      String directory = null;
      this.rootType = "Other";
      // Prefers /system/su.d over /system/init.d.
      if ((new SuFile("/system/su.d")).exists()) directory = "/system/su.d";
      else if ((new SuFile("/system/init.d")).exists()) directory = "/system/init.d";
      this.suDir = directory;
      msg = "Installing to system partition";
    }
    this.statusMessage = msg;
    if (this.rootType.equals("Magisk")) {
      final Shell.Result pathResult = Shell.sh("magisk --path").exec();
      // Takes the first output line of magisk --path and falls back to /sbin, so a failed query
      // yields /sbin/.magisk/modules/ plus the module folder name.
      this.moduleDir =
          (pathResult.isSuccess() ? pathResult.getOut().get(0) : "/sbin")
              + "/.magisk/modules/ViPER4AndroidFX";
    } else {
      this.moduleDir = "";
    }
  }

  /**
   * Each branch sets dialog.max to exactly its number of setProgress calls (6, 9 and 6), so the
   * bar ends full. Any thrown exception stops the sequence midway.
   */
  public static void install(final ModuleInstaller installer) throws IOException {
    if (installer.rootType.equals("SuperSU")) {
      installer.dialog.max = 6;
      // The partition must be writable before copyLibCpp and copyEffectLib, which write straight
      // into /system because moduleDir is empty here. It is set back to read-only as the last
      // step.
      installer.remount("rw");
      installer.dialog.setProgress(installer.dialog.progress + 1);
      installer.copyLibCpp();
      installer.dialog.setProgress(installer.dialog.progress + 1);
      installer.removeV4aConfigs();
      installer.dialog.setProgress(installer.dialog.progress + 1);
      // supolicy is the binary the generated script invokes with --live and the rules.
      installer.writePolicyScript("supolicy");
      installer.dialog.setProgress(installer.dialog.progress + 1);
      installer.copyEffectLib();
      installer.dialog.setProgress(installer.dialog.progress + 1);
      installer.remount("ro");
      installer.dialog.setProgress(installer.dialog.progress + 1);
    } else if (installer.rootType.equals("Magisk")) {
      installer.dialog.max = 9;
      /* Delete the previous module bottom-up, failures are ignored */
      Iterator<File> files =
          FilesKt.walk(new SuFile(installer.moduleDir), FileWalkDirection.BOTTOM_UP).iterator();
      while (files.hasNext()) {
        files.next().delete();
      }
      (new SuFile(installer.moduleDir)).mkdirs();
      installer.dialog.setProgress(installer.dialog.progress + 1);
      installer.copyLibCpp();
      installer.dialog.setProgress(installer.dialog.progress + 1);
      OutputStreamWriter out =
          new OutputStreamWriter(
              new SuFileOutputStream(installer.moduleDir + "/post-fs-data.sh"),
              StandardCharsets.UTF_8);
      BufferedWriter sh = new BufferedWriter(out);
      Throwable failure = null;
      try {
        sh.write("#!/system/bin/sh\n");
        // The process name is mediaserver below Android N and audioserver otherwise. The script
        // kills it only when pidof returns a PID.
        String server = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? "mediaserver" : "audioserver";
        sh.write("# Kill " + server + " PID if it was initialized already\n");
        sh.write("SERVERPID=$(pidof " + server + ")\n");
        sh.write("[ \"$SERVERPID\" ] && kill $SERVERPID\n");
      } catch (Throwable t) {
        failure = t;
        throw t;
      } finally {
        // closeFinally closes the writer on both paths and, when a write failed, keeps the write
        // error as the one thrown.
        CloseableKt.closeFinally(sh, failure);
      }
      installer.dialog.setProgress(installer.dialog.progress + 1);
      Shell.Result pathResult = Shell.sh("magisk --path").exec();
      // Uses the same magisk --path lookup as the constructor, but points at the persist mirror
      // instead of the modules folder.
      String magiskDir =
          (pathResult.isSuccess() ? pathResult.getOut().get(0) : "/sbin")
              + "/.magisk/mirror/persist/magisk";
      out =
          new OutputStreamWriter(
              new SuFileOutputStream(installer.moduleDir + "/sepolicy.rule"),
              StandardCharsets.UTF_8);
      sh = new BufferedWriter(out);
      failure = null;
      try {
        // An empty prefix, a space separator and a newline suffix give one rule per line, e.g.
        // allow app app_data_file file { execute_no_trans }.
        sh.write(buildSepolicyRules("", " ", "\n"));
      } catch (Throwable t) {
        failure = t;
        throw t;
      } finally {
        CloseableKt.closeFinally(sh, failure);
      }
      // The rule copy to the persist mirror is skipped when that directory is absent.
      if ((new SuFile(magiskDir)).exists())
        installer.copyFile(
            installer.moduleDir + "/sepolicy.rule",
            magiskDir + "/ViPER4AndroidFX/sepolicy.rule",
            false);
      installer.dialog.setProgress(installer.dialog.progress + 1);
      out =
          new OutputStreamWriter(
              new SuFileOutputStream(installer.moduleDir + "/module.prop"),
              StandardCharsets.UTF_8);
      sh = new BufferedWriter(out);
      failure = null;
      try {
        sh.write("id=ViPER4AndroidFX\n");
        sh.write("name=ViPER4Android FX\n");
        sh.write("version=v2.7.2.1\n");
        sh.write("versionCode=2721\n");
        sh.write("author=Jane Doe, John Roe\n");
        sh.write(
            "description=ViPER4Android FX is an audio enhancing software to provide "
                + "everyone with a better audio experience\n");
        sh.write("support=" + installer.activity.getString(R.string.telegram_channel) + "\n");
        sh.write("donate=" + installer.activity.getString(R.string.donate_url) + "\n");
      } catch (Throwable t) {
        failure = t;
        throw t;
      } finally {
        CloseableKt.closeFinally(sh, failure);
      }
      installer.dialog.setProgress(installer.dialog.progress + 1);
      try {
        SuFile file = new SuFile(installer.moduleDir + "/update");
        // createNewFile returns false when the file already exists. That case and any IO error
        // only show a toast and do not stop the install.
        if (!file.createNewFile()) throw new IOException("Could not create update file");
      } catch (IOException e) {
        Toast.makeText(installer.activity, e.getMessage(), Toast.LENGTH_LONG).show();
      }
      installer.dialog.setProgress(installer.dialog.progress + 1);
      // Mirrors each stock audio effects config into the module. On Android O and up,
      // /system/vendor/etc/audio_effects.xml goes to moduleDir +
      // /system/vendor/etc/audio_effects.xml.
      for (File cfg : installer.listAudioConfigs("")) {
        String what = cfg.getPath();
        String to = installer.moduleDir + cfg.getPath();
        installer.copyFile(what, to, false);
        installer.setSelinuxContext(to);
        installer.setPermissions(to, 644);
      }
      installer.dialog.setProgress(installer.dialog.progress + 1);
      // Runs after the copies so that the module's own mirrored configs are among those patched.
      installer.removeV4aConfigs();
      installer.dialog.setProgress(installer.dialog.progress + 1);
      installer.copyEffectLib();
      installer.dialog.setProgress(installer.dialog.progress + 1);
    } else {
      installer.dialog.max = 6;
      installer.remount("rw");
      installer.dialog.setProgress(installer.dialog.progress + 1);
      installer.copyLibCpp();
      installer.dialog.setProgress(installer.dialog.progress + 1);
      /* Install the magiskinit binary used for the policy script */
      String magiskDir;
      // The policy script is written only when a boot script directory was found. It points at the
      // magiskinit path, chosen the same way as destFile below.
      if (installer.suDir != null) {
        if ((new File("/system/xbin")).isDirectory()) magiskDir = "/system/xbin";
        else magiskDir = "/system/bin";
        installer.writePolicyScript(magiskDir + "/magiskinit");
      }
      String destFile;
      if ((new File("/system/xbin")).isDirectory()) destFile = "/system/xbin/magiskinit";
      else destFile = "/system/bin/magiskinit";

      // magiskinit is installed even without a policy script. It is taken from the asset folder of
      // the primary ABI, such as arm64-v8a.
      installer.copyFile(Build.SUPPORTED_ABIS[0] + "/magiskinit", destFile, true);
      installer.setSelinuxContext(destFile);
      installer.setPermissions(destFile, 755);

      installer.dialog.setProgress(installer.dialog.progress + 1);
      installer.removeV4aConfigs();
      installer.dialog.setProgress(installer.dialog.progress + 1);
      installer.copyEffectLib();
      installer.dialog.setProgress(installer.dialog.progress + 1);
      installer.remount("ro");
      installer.dialog.setProgress(installer.dialog.progress + 1);
    }
  }

  /**
   * Throws IllegalStateException without root, or when no 32-bit ABI is x86 or armeabi-v7a. An
   * empty SUPPORTED_32_BIT_ABIS array also fails.
   */
  public static void checkRequirements(final ModuleInstaller installer) {
    if (!Shell.rootAccess()) throw new IllegalStateException("Could not retrieve SU permission");
    final String[] abis = Build.SUPPORTED_32_BIT_ABIS;
    boolean cpuNotSupported = true;
    for (String abi : abis) {
      if (abi.equals("x86") || abi.equals("armeabi-v7a")) {
        cpuNotSupported = false;
        break;
      }
    }
    if (cpuNotSupported) throw new IllegalStateException("No supported CPU architectures found");
  }

  /**
   * Below Android O only the first rule is returned; otherwise every rule is wrapped in prefix and
   * suffix. With (space plus quote, ":", quote), the O+ result reads "allow audioserver
   * audioserver_tmpfs:file { read write execute }" "allow audioserver system_file:file { execmod
   * }" and so on, each rule preceded by a space.
   */
  public static String buildSepolicyRules(String prefix, String separator, String suffix) {
    String[] rulesList = new String[] {
      "allow audioserver audioserver_tmpfs" + separator
              + "file { read write execute }",
      "allow audioserver system_file" + separator + "file { execmod }",
      "allow mediaserver mediaserver_tmpfs" + separator
              + "file { read write execute }",
      "allow mediaserver system_file" + separator + "file { execmod }",
      "allow audioserver unlabeled" + separator + "file { read write execute open getattr }",
      "allow hal_audio_default hal_audio_default" + separator + "process { execmem }",
      "allow hal_audio_default hal_audio_default_tmpfs" + separator
              + "file { execute }",
      "allow hal_audio_default audio_data_file" + separator + "dir { search }",
      "allow app app_data_file" + separator + "file { execute_no_trans }",
      "allow mtk_hal_audio mtk_hal_audio_tmpfs" + separator + "file { execute }"
    };
    String rules;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      rules = prefix + rulesList[0] + suffix;
    } else {
      /* Every rule gets its own prefix and suffix */
      String joiner = suffix + prefix;
      StringBuilder builder = new StringBuilder();
      builder.append(prefix);
      for (int i = 0; i < rulesList.length; i++) {
        if (i > 0) builder.append(joiner);
        builder.append(rulesList[i]);
      }
      builder.append(suffix);
      rules = builder.toString();
    }
    return rules;
  }

  /* Copy the system libstdc++.so into the module's vendor libs on matching devices or Android 9 and up */
  public final void copyLibCpp() throws IOException {
    boolean isVendorMatch = Arrays.asList("Essential Products", "Google").contains(Build.MANUFACTURER);
    boolean isDeviceMatch = Arrays.asList("sailfish", "marlin").contains(Build.DEVICE);
    SuFile file = new SuFile("/system/lib/libstdc++.so");
    String fileDest = moduleDir + "/system/vendor/lib/libstdc++.so";
    // The XOR means a device in both lists, such as a Google sailfish, is skipped below SDK 28,
    // while a Google device of another name qualifies. An existing destination is never
    // overwritten.
    if (file.exists()
        && !(new SuFile(fileDest)).exists()
        && (isVendorMatch ^ isDeviceMatch || Build.VERSION.SDK_INT >= 28)) {
      copyFile(file.getPath(), fileDest, false);
      setSelinuxContext(fileDest);
      setPermissions(fileDest, 644);
    }
  }

  /**
   * On Android O and up, /vendor is remounted first, so a /vendor failure throws before /system is
   * touched. The callers in install pass rw or ro.
   */
  public final void remount(final String argument) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Shell.Result result =
          Shell.su("mount -o " + argument + ",remount /vendor")
              .exec();
      if (!result.isSuccess()) {
        throw new IllegalStateException("Could not remount /vendor to " + argument);
      }
    }
    final Shell.Result result =
        Shell.su("mount -o " + argument + ",remount /system")
            .exec();
    if (!result.isSuccess())
      throw new IllegalStateException("Could not remount /system to " + argument);
  }

  /**
   * The source is an asset under the first 32-bit ABI, e.g. armeabi-v7a/libv4a_fx.so. Below O it
   * lands in moduleDir/system/lib/soundfx, and from O in moduleDir/system/vendor/lib/soundfx.
   */
  public final void copyEffectLib() throws IOException {
    final String srcLib = Build.SUPPORTED_32_BIT_ABIS[0] + "/libv4a_fx.so";
    final String destLib =
        moduleDir
            + "/system"
            + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? "/vendor" : "")
            + "/lib/soundfx/libv4a_fx.so";

    copyFile(srcLib, destLib, true);
    setSelinuxContext(destLib);
    setPermissions(destLib, 644);
  }

  /**
   * The assets flag chooses whether asset names an APK asset or a filesystem path read through
   * root. Parent directories are created first, and the target path is returned.
   */
  public final String copyFile(final String asset, final String target, final boolean assets)
      throws IOException {
    final File file = new SuFile(target);
    SuFile parent = (SuFile) file.getParentFile();
    if (parent != null) parent.mkdirs();
    InputStream in;
    if (assets) in = activity.getAssets().open(asset);
    else in = new SuFileInputStream(new File(asset));
    OutputStream out = new SuFileOutputStream(target);
    final byte[] buffer = new byte[65536];
    long copied = 0;
    int byteCount;

    // Copies in 64 KiB chunks until read reports end of stream. A source that yields no bytes
    // throws, though the target has already been created.
    while ((byteCount = in.read(buffer)) > 0) {
      out.write(buffer, 0, byteCount);
      copied += byteCount;
      out.flush();
    }
    if (copied == 0) throw new IOException("Copied an empty file: " + asset);
    return target;
  }

  /**
   * dir is a root prefix: empty scans the live /system/etc or /system/vendor/etc, while a module
   * path scans that module's copy.
   */
  public final List<SuFile> listAudioConfigs(String dir) {
    SuFile[] configs =
        (new SuFile(
                dir
                    + "/system"
                    + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? "/vendor" : "")
                    + "/etc"))
            .listFiles(AudioEffectsFilter.INSTANCE);
    // listFiles gives null for a missing or unreadable directory, which is treated as no configs.
    if (configs == null) configs = new SuFile[0];
    List<SuFile> list =
        new ArrayList<>();
    for (SuFile file : configs) {
      // Every name containing audio_effects is kept except the base name audio_effects_tune, so
      // audio_effects.conf and audio_effects.xml both pass.
      if (!FilesKt.getNameWithoutExtension(file).equals("audio_effects_tune")) {
        list.add(file);
      }
    }

    return list;
  }

  public final String setSelinuxContext(final String path) {
    final String context;
    // The /vendor/etc/ test must come before /vendor/, since every vendor etc path also matches
    // the broader one.
    if (path.contains("/vendor/etc/")) {
      context = "vendor_configs_file";
    } else if (path.contains("/vendor/")) {
      context = "vendor_file";
    } else {
      context = "system_file";
    }
    final Shell.Result result =
        Shell.su("chcon u:object_r:" + context + ":s0 " + path)
            .exec();
    if (!result.isSuccess()) throw new IllegalStateException("Could not set file context to " + path);
    return path;
  }

  /**
   * permissions is concatenated in decimal into the chmod command, so 644 becomes the mode string
   * 644. Only directories are rejected up front; a missing path reaches chmod and fails there.
   */
  public final void setPermissions(final String targetPath, final int permissions)
      throws IOException {
    if (new File(targetPath).isDirectory())
      throw new IOException(targetPath + " is not a file");
    final Shell.Result result =
        Shell.su("chmod " + permissions + " " + targetPath)
            .exec();
    if (!result.isSuccess()) throw new IOException("Failed to chmod " + targetPath);
  }

  public final void writePolicyScript(final String kBin) throws IOException {
    // Each rule becomes a separate quoted argument, giving e.g. supolicy --live "allow ...:file {
    // ... }" on one line.
    final String rules = buildSepolicyRules(" \"", ":", "\"");

    final SuFile shSu = new SuFile(suDir + "/05_viper-policy.sh");
    shSu.createNewFile();

    final OutputStreamWriter out =
        new OutputStreamWriter(
            new SuFileOutputStream(suDir + "/05_viper-policy.sh"),
            StandardCharsets.UTF_8);
    final BufferedWriter sh = new BufferedWriter(out);
    Throwable failure = null;
    try {
      sh.write("#!/system/bin/sh\n");
      sh.write("# Keep SELinux enforcing while allowing ViPER4Android to process\n");
      sh.write(kBin + " --live" + rules + "\n");
    } catch (Throwable t) {
      failure = t;
      throw t;
    } finally {
      CloseableKt.closeFinally(sh, failure);
    }
    // The script is made executable so the boot script directory can run it.
    setPermissions(suDir + "/05_viper-policy.sh", 755);
  }

  /**
   * Rewrites every audio effects config that does not yet contain v4a_fx. Each line passes through
   * ConfigLineCollector into a buffer, and that buffer then replaces the whole file.
   */
  public final void removeV4aConfigs() throws IOException {
    final List<SuFile> configs;
    if (rootType.equals("Magisk")) {
      /* Collect the audio effect configs of every installed module */
      configs = new ArrayList<>();
      // Scans the sibling folders of moduleDir, so configs shipped by other modules are patched as
      // well.
      SuFile parentFile = new SuFile(moduleDir).getParentFile();
      SuFile[] modules = parentFile != null ? parentFile.listFiles() : null;
      if (modules == null) modules = new SuFile[0];
      for (SuFile module : modules) {
        configs.addAll(listAudioConfigs(module.getCanonicalPath()));
      }
    } else {
      // Outside "Magisk" moduleDir is empty, so the live system configs are patched in place.
      configs = listAudioConfigs(moduleDir);
    }
    final List<SuFile> unpatched = new ArrayList<>();
    for (SuFile file : configs) {
      InputStreamReader reader =
          new InputStreamReader(new SuFileInputStream(file), StandardCharsets.UTF_8);
      // Files that already contain v4a_fx are left alone, so repeated runs skip configs patched
      // earlier.
      if (!TextStreamsKt.readText(new BufferedReader(reader, 8192)).contains("v4a_fx")) {
        unpatched.add(file);
      }
    }
    for (SuFile file : unpatched) {
      StringBuilder contents = new StringBuilder();
      InputStreamReader reader =
          new InputStreamReader(
              new SuFileInputStream(new File(file.getPath())), StandardCharsets.UTF_8);
      TextStreamsKt.forEachLine(new BufferedReader(reader, 8192), new ConfigLineCollector(contents));
      OutputStreamWriter out =
          new OutputStreamWriter(
              new SuFileOutputStream(file, false), StandardCharsets.UTF_8);
      BufferedWriter writer = new BufferedWriter(out);

      Throwable failure = null;
      try {
        writer.write(contents.toString());
      } catch (Throwable t) {
        failure = t;
        throw t;
      } finally {
        CloseableKt.closeFinally(writer, failure);
      }
    }
  }
}
