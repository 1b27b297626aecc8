/*
 * Saves and restores audio effect settings as per-profile text files, with one directory per
 * profile name holding a "<section>.txt" file of key=value lines for each output section.
 * saveProfile pairs the driver key resource array with its defaults and writes the current
 * SharedPreferences values; loadProfile reads those lines back into the section's preferences file
 * and then asks the service to apply them. Both refuse any path that resolves outside the profiles
 * directory. The nested activity loads every section file present for the profile named in its
 * launch extras, then closes.
 */
package com.torrenor.viperfx.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.torrenor.viperfx.R;
import com.torrenor.viperfx.service.ViPER4AndroidService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProfileManager {
    /**
     * Canonical paths resolve ".." segments and symlinks before the test, and the trailing
     * separator stops a sibling such as "profiles2" from matching a prefix of "profiles".
     */
    private static boolean isInsideProfilesDirectory(File file) throws IOException {
        String base = new File(com.torrenor.viperfx.activity.EnvironmentInitializer.getProfilesDirectory()).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    public static void loadProfile(String name, String section, Context context) {
        try {
            // The name goes straight into the child path, so a name like "../x" could point
            // elsewhere; the containment check below rejects that before anything is read.
            File profileFile = new File(com.torrenor.viperfx.activity.EnvironmentInitializer.getProfilesDirectory(), name + "/" + section + ".txt");
            if (!isInsideProfilesDirectory(profileFile)) {
                throw new IOException("Invalid profile name: " + name);
            }
            String filePath = profileFile.toString();
            SharedPreferences.Editor editor = context.getSharedPreferences("com.torrenor.viperfx." + section, 0).edit();
            FileInputStream fstream = new FileInputStream(filePath);
            InputStreamReader ireader = new InputStreamReader(fstream, "UTF-8");
            BufferedReader br = new BufferedReader(ireader);
            while (true) {
                String line = br.readLine();
                if (line != null) {
                    if (!line.startsWith("#")) {
                        // Blank lines, and lines like "key=" (trailing empty parts are dropped by
                        // split), give fewer than two parts and are skipped; for "a=b=c" only "b"
                        // is stored.
                        String[] command = line.split("=");
                        if (command.length < 2) {
                            continue;
                        } else if (command[1].trim().contains("true") || command[1].trim().contains("false")) {
                            editor.putBoolean(command[0], Boolean.valueOf(command[1]));
                        } else {
                            editor.putString(command[0], command[1]);
                        }
                        editor.apply();
                    }
                } else {
                    // Preferences are pushed to the service only after the whole file has been
                    // read.
                    ViPER4AndroidService.applyPreferences(context, false);
                    br.close();
                    ireader.close();
                    fstream.close();
                    return;
                }
            }
        } catch (Exception e) {
            // A rejected path, missing file or read error is only printed; entries already applied
            // to the editor stay in place.
            e.printStackTrace();
        }
    }

    public static void onProfilesChanged(Context context) {
    }

    public static String[] listProfiles() {
        File fpath = new File(com.torrenor.viperfx.activity.EnvironmentInitializer.getProfilesDirectory());
        List<String> list = new ArrayList<>();
        // Only subdirectories count as profiles; listFiles returns null when the directory is
        // missing or unreadable, giving an empty result.
        File[] files = fpath.listFiles(File::isDirectory);
        if (files != null) {
            for (File s : files) {
                list.add(s.getName());
            }
        }
        String[] items = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            items[i] = list.get(i);
        }
        // Natural String ordering is case-sensitive, so "Zeta" sorts before "alpha".
        Arrays.sort(items);
        return items;
    }

    public static void saveProfile(String name, String section, Context context) {
        try {
            File profileFile = new File(com.torrenor.viperfx.activity.EnvironmentInitializer.getProfilesDirectory() + "/" + name + "/" + section + ".txt");
            if (!isInsideProfilesDirectory(profileFile)) {
                throw new IOException("Invalid profile name: " + name);
            }
            FileOutputStream fstream = new FileOutputStream(profileFile);
            OutputStreamWriter oreader = new OutputStreamWriter(fstream, "UTF-8");
            BufferedWriter out = new BufferedWriter(oreader);
            SharedPreferences mPreferences = context.getSharedPreferences("com.torrenor.viperfx." + section, 0);
            // The two arrays are read as parallel by index, so entry i of the defaults belongs to
            // key i.
            String[] keys = context.getResources().getStringArray(R.array.driver_keys);
            String[] dValues = context.getResources().getStringArray(R.array.driver_keys_default_values);
            out.write("# ViPER4Android audio effect profile\n");
            out.write("# Created: " + FileUtils.getTimestamp() + "\n\n");
            out.write("# Profile name: " + name + "\n\n");
            for (int i = 0; i < keys.length; i++) {
                // A default of exactly "true" or "false" selects a boolean read, e.g. "true"
                // writes "key=true" when the key is unset; any other default is read and written
                // as a string.
                if (dValues[i].equals("true") || dValues[i].equals("false")) {
                    out.write(keys[i] + "=" + String.valueOf(mPreferences.getBoolean(keys[i], Boolean.parseBoolean(dValues[i]))) + "\n");
                } else {
                    out.write(keys[i] + "=" + mPreferences.getString(keys[i], String.valueOf(dValues[i])) + "\n");
                }
            }
            out.close();
            oreader.close();
            fstream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs whether or not the write succeeded.
        onProfilesChanged(context);
    }

    public class LoadProfileShortcutLauncher extends AppCompatActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            String name;
            super.onCreate(savedInstanceState);
            // With no extras nothing is loaded and the activity simply finishes.
            if (getIntent().getExtras() != null) {
                name = getIntent().getExtras().getString("NAME");
                // If "NAME" is absent, name is null and the path ends in "null"; loadProfile still
                // applies its own containment check.
                File fh = new File(com.torrenor.viperfx.activity.EnvironmentInitializer.getProfilesDirectory() + "/" + name);
                // Sections load in a fixed order, headset, speaker, bluetooth, usb, and each
                // loadProfile call triggers its own applyPreferences.
                if (new File(fh, "headset.txt").exists()) {
                    ProfileManager.loadProfile(name, "headset", this);
                }
                if (new File(fh, "speaker.txt").exists()) {
                    ProfileManager.loadProfile(name, "speaker", this);
                }
                if (new File(fh, "bluetooth.txt").exists()) {
                    ProfileManager.loadProfile(name, "bluetooth", this);
                }
                if (new File(fh, "usb.txt").exists()) {
                    ProfileManager.loadProfile(name, "usb", this);
                }
            }
            // Finishing at once means the activity never shows any interface of its own.
            finish();
        }
    }
}
