/*
 * Acts as a launch gate after the main screen's own setup. It checks that the native library
 * loaded, that a signing certificate matches the hash supplied by the native interface, and that
 * the build is not debuggable, and it closes the task with a message if any check fails. Otherwise
 * it starts the audio service and refreshes the bundled database asset when the stored
 * compatibility version differs from the installed version name. It then initializes the
 * environment on a background thread and hands off to MainActivity before finishing itself.
 */
package com.torrenor.viperfx;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.torrenor.viperfx.activity.EnvironmentInitializer;
import com.torrenor.viperfx.activity.V4AJniInterface;
import com.torrenor.viperfx.service.ViPER4AndroidService;
import com.torrenor.viperfx.tools.FileUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StartActivity extends MainActivity {
    /**
     * Read once when the class loads; a null value makes hasValidSignature return false for every
     * certificate.
     */
    private static final String expectedSignature = V4AJniInterface.getSignatureHash();

    /**
     * Hashes each signing certificate with SHA and compares the Base64 text, returning true on the
     * first match. Base64.DEFAULT ends the text with a line break, so contains is used rather than
     * equals. Lookup or algorithm errors fall through to false.
     */
    private static boolean hasValidSignature(Context context) {
        PackageInfo packageInfo;
        try {
            packageInfo = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(),
                            PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());

                String str = Base64.encodeToString(
                        messageDigest.digest(), Base64.DEFAULT);

                if (expectedSignature != null && str.contains(expectedSignature)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean isDebuggable(Context context) {
        // Any nonzero result of masking with FLAG_DEBUGGABLE counts as a debuggable build.
        return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    /**
     * Returns true when no version was stored or the stored one differs ignoring case, e.g. stored
     * "2.5" against installed "2.6" gives true. If the package info cannot be read it returns
     * false, so no copy is attempted.
     */
    private boolean needsDatabaseUpdate() {
        String versionName;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        SharedPreferences prefs = getSharedPreferences("com.torrenor.viperfx_preferences", MODE_PRIVATE);
        String dbCompatibilityVersion = prefs.getString("ddc_db_compatible", "");

        return (dbCompatibilityVersion.equals("") || !dbCompatibilityVersion.equalsIgnoreCase(versionName));
    }

    /**
     * Stores the installed version name so needsDatabaseUpdate returns false on later launches of
     * the same version; apply writes asynchronously.
     */
    private void saveDatabaseVersion() {
        String versionName;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        SharedPreferences prefs = getSharedPreferences("com.torrenor.viperfx_preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null) {
            editor.putString("ddc_db_compatible", versionName);
            editor.apply();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean jniLoaded = V4AJniInterface.isJniLoaded();
        Log.i("ViPER4Android", "Jni library status = " + jniLoaded);

        // Set only when the named package is installed, because getPackageInfo throws when it is
        // absent.
        boolean luckyPatcherFound = false;
        try {
            getPackageManager().getPackageInfo("com.android.vending.billing.InAppBillingService.COIN",
                    PackageManager.GET_ACTIVITIES);
            luckyPatcherFound = true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // Short-circuits, so the signature is checked only after the library has loaded, and
        // debuggability only after the signature passes.
        if (!jniLoaded || !hasValidSignature(this) || isDebuggable(this)) {
            Toast.makeText(this, getString(R.string.bad_installation), Toast.LENGTH_LONG).show();
            finishAndRemoveTask();
        } else if (luckyPatcherFound && "free".equals("paid")) {
            Toast.makeText(this, getString(R.string.lucky_patcher_found), Toast.LENGTH_LONG).show();
            finishAndRemoveTask();
        } else {

            Log.i("ViPER4Android", "Starting service, reason = ViPER4Android::onCreate");
            Intent serviceIntent = new Intent(this, ViPER4AndroidService.class);
            // On API 26 and later the service is also started as a foreground service before the
            // plain start call.
            if (Build.VERSION.SDK_INT > 25) {
                startForegroundService(serviceIntent);
            }
            startService(serviceIntent);

            // The version is saved only after a successful copy, so a failed copy is retried on
            // the next launch.
            if ((needsDatabaseUpdate()) &&
                    FileUtils.copyAsset(this, "ViPERDDC.db", "ViPERDDC.db"))
                saveDatabaseVersion();

            // Runs off the main thread so the handoff to MainActivity is not delayed by
            // initialization.
            new Thread(() -> {
                Log.i("ViPER4Android", "Init environment");
                EnvironmentInitializer.initialize();
            }).start();

            // finish removes this gate from the back stack, so Back from MainActivity does not
            // return here.
            final Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
