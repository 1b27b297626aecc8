/*
 * Turns stored preferences into parameter writes on each audio session's effect driver, and sets
 * up app-wide state at startup. applyPresets builds a preset file name from the current route's
 * device title and switches each session's driver between mode 1 and mode 2 when needed. Then, on
 * that session's coroutine scope, it passes every stored key through applyPreference to
 * updateDriver, which matches the key against string resources and makes the matching setParameter
 * or driver setter call. Kernel and DDC files come from the app's external files directory;
 * impulse responses are read through native functions, with a fallback when those are not linked.
 * onCreate sets up crash reporting, folders, sepolicy rules and the notification channel, and in
 * legacy mode starts the control service only for a recognised signer.
 */
package com.torrenor.viperfx

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.audiofx.AudioEffect
import android.os.Build
import android.os.UserManager
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.util.forEach
import androidx.preference.PreferenceManager
import app.equalizer.AppUtils
import app.installer.DdcFile
import app.installer.DdcLineParser
import app.installer.KernelFiles
import app.installer.ModuleInstaller
import app.session.AudioEffectManager
import app.session.AudioRouteTracker
import app.session.SessionWrapper
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.topjohnwu.superuser.Shell
import com.torrenor.viperfx.service.ViPER4AndroidService
import com.torrenor.viperfx.widget.PresetsWidgetProvider
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.UUID
import java.util.zip.CRC32
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.lsposed.hiddenapibypass.HiddenApiBypass

class ViPER4Android : Application() {
    init {
        // Loads the native library at construction, before onCreate runs; a later call to an
        // external function whose symbol is not linked throws UnsatisfiedLinkError, which the two
        // kernel helpers catch.
        System.loadLibrary("V4AJniUtils")
    }

    /**
     * Created on first access; lazy's default mode is synchronized, so concurrent first reads
     * share one instance. applyPresets reads its deviceTitle to choose the preset file.
     */
    val controller by lazy { AudioRouteTracker(this) }

    /**
     * Also created on first access; applyPresets walks its sessions map to reach every session's
     * driver.
     */
    val presets by lazy { AudioEffectManager(this) }

    /* Version of the installed driver, read from the name of its effect descriptor */
    val versionName by lazy {
        try {
            (AudioEffect.queryEffects() ?: emptyArray())
                .filter { it.uuid == UUID.fromString("41d3c987-e6cf-11e3-a88a-11aba5d5c51b") }
                .firstOrNull { it.name.contains("ViPER4Android") }
                ?.name
                ?.let { text -> text.substring(text.indexOf("[") + 1, text.indexOf("]")) }
                ?: "0.0.0.0"
        } catch (e: IllegalStateException) {
            // The exception is logged and swallowed, and the version falls back to the same
            // placeholder used when no effect matches.
            Log.wtf(TAG, "User probably removed all effects from audio_effects: ${e.cause}")
            "0.0.0.0"
        }
    }

    /* JNI methods */
    external fun getImpulseResponseInfo(kernel: ByteArray): IntArray?
    external fun readImpulseResponse(kernel: ByteArray): ByteArray?

    fun getKernelSampleCount(filename: String?): Int? {
        // Asks the native side for the impulse response info and uses it for the sample count.
        // When the native function is not linked, it falls back to KernelFiles.validate and, if
        // that returns non-null, to a fixed fallback size. A null filename yields null on both
        // paths.
        val sampleCount = try {
            // The native function takes the full path as the UTF-8 bytes of the string, not as a
            // File.
            val file = "${getExternalFilesDir(null)}/Kernel/$filename".toByteArray()
            // Element 1 of the returned info array is taken as the sample count; the let skips the
            // native call entirely when filename is null.
            filename?.let { getImpulseResponseInfo(file)?.get(1) }
        } catch (e: UnsatisfiedLinkError) {
            val file = File(getExternalFilesDir(null), "Kernel/$filename")
            // True only when filename is non-null and validate returns a non-null result; a null
            // filename never reaches validate.
            val test = filename?.let { KernelFiles.validate(file) } != null
            if (test) KernelFiles.FALLBACK_SIZE else null
        }

        return sampleCount
    }

    fun loadKernelBytes(filename: String?): ByteArray? {
        // Same structure as getKernelSampleCount: native read of the kernel bytes first, and on
        // UnsatisfiedLinkError the fixed fallback bytes for a file that passes validate, or null
        // otherwise.
        val buffer = try {
            val file = "${getExternalFilesDir(null)}/Kernel/$filename".toByteArray()
            filename?.let { readImpulseResponse(file) }
        } catch (e: UnsatisfiedLinkError) {
            val file = File(getExternalFilesDir(null), "Kernel/$filename")
            val test = filename?.let { KernelFiles.validate(file) } != null
            // The returned bytes do not depend on the file's contents; validate only decides
            // whether the fallback is offered.
            if (test) KernelFiles.FALLBACK_BYTES else null
        }

        return buffer
    }

    fun refreshWidgets() {
        // Marks the list data of every placed presets widget as changed, so each widget's
        // collection view requests its rows again; with no widgets placed, ids is empty and the
        // loop does nothing.
        val appWidget = ComponentName(this, PresetsWidgetProvider::class.java)
        val appWidgetManager = AppWidgetManager.getInstance(this)
        val ids = appWidgetManager.getAppWidgetIds(appWidget)
        for (id in ids) appWidgetManager.notifyAppWidgetViewDataChanged(id, R.id.widget_list)
    }

    /**
     * Collects the issuer DN of each signing certificate of this package. It starts the given
     * service only when one DN equals the fixed distinguished name below and the process runs as
     * the system user; otherwise it returns without doing anything.
     */
    fun startServiceIfSigned(intent: Intent) {
        val issuers =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                // Before API 28 only the first entry of the deprecated signatures array is
                // checked.
                @Suppress("DEPRECATION") val signature =
                    packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures[0]
                @Suppress("DEPRECATION")
                listOf((CertificateFactory.getInstance("X.509").generateCertificate(signature.toByteArray().inputStream()) as X509Certificate).issuerDN.toString())
            } else {
                val signingInfo =
                    packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo

                // With several signers every current signer is listed; with a single signer the
                // whole rotation history is used, so an older certificate in the lineage also
                // counts toward the match.
                val signatures =
                    if (signingInfo.hasMultipleSigners()) {
                        signingInfo.apkContentsSigners
                    } else {
                        signingInfo.signingCertificateHistory
                    }

                // Each raw certificate is parsed as X.509 and reduced to its issuer DN string,
                // which is what the contains check compares.
                signatures.map {
                    @Suppress("DEPRECATION")
                    (CertificateFactory.getInstance("X.509").generateCertificate(it.toByteArray().inputStream()) as X509Certificate).issuerDN.toString()
                }
            }

        /* Start audio effect control service if privileged */
        if (issuers.contains("CN=Sample Signer, OU=Headquarters, O=Sample Signer Inc., L=Sample City, ST=SC, C=XX")) {
            // Under a secondary user or work profile isSystemUser is false, so the method returns
            // without starting the service.
            val isSystemUser =
                ContextCompat.getSystemService(this, UserManager::class.java)!!.isSystemUser
            if (isSystemUser) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From API 26 a service started from the background must go through
                    // startForegroundService, and the service must call startForeground within the
                    // system's time limit.
                    startForegroundService(intent)
                } else {
                    startService(intent)
                }
            }
        }
    }

    /**
     * Applies one preference key to one session's driver. It compares key against each string
     * resource in turn and sends the stored value either as a raw setParameter write or through a
     * driver sub-object's setter. Enable switches are written as on only when legacyMode is true,
     * so with legacyMode false every feature is switched off. Nothing happens unless the session
     * has a driver and its effect currently holds control.
     */
    private fun updateDriver(
        session: SessionWrapper,
        prefs: SharedPreferences,
        key: String,
        legacyMode: Boolean
    ) {
        // No parameter is written unless hasControl is true, so an effect instance that another
        // client controls is left unchanged.
        val driver = session.v4aDriver ?: return
        if (driver.effect?.hasControl() == true) {
            // The master switch first reapplies the DDC device key, so the filter data is loaded
            // before the effect is enabled.
            if (key == getString(R.string.key_enable)) {
                val ddcKey = getString(R.string.key_ddc_device)
                applyPreference(session, prefs, ddcKey, legacyMode)
                // The stored flag only counts when legacyMode is true; otherwise buffer is 0 and
                // the effect is disabled below.
                val enable = legacyMode && prefs.getBoolean(key, false)

                val buffer = if (!enable) 0 else 1

                driver.master.value
                driver.effect?.let { AppUtils.setParameter(it, 0x9004, buffer) }
                // Keeps the AudioEffect's own enabled state in step with the value just written.
                driver.effect?.enabled = buffer != 0

                /* Reapply the tube simulator after a short delay */
                session.scope.launch {
                    // Runs on the session's scope after 15 ms rather than inline, so the tube
                    // simulator is written after the master switch call returns; cancelling the
                    // scope before then skips it.
                    delay(15)
                    val tubeKey = getString(R.string.key_tube_simulator_enable)
                    applyPreference(session, prefs, tubeKey, legacyMode)
                }
            } else if (key == getString(R.string.key_enable_compatibility)) {
                driver.master.value
                val enable = legacyMode && prefs.getBoolean(key, false)
                val buffer = if (enable) 1 else 0

                driver.effect?.let { AppUtils.setParameter(it, 0x9005, buffer) }
            } else if (key == getString(R.string.key_playback_gain_enable)) {
                driver.playbackGain

                val enable = legacyMode && prefs.getBoolean(key, false)
                val buffer = if (enable) 1 else 0
                // Parameter ids that depend on the mode pick the first id when driver.mode is 1
                // and the second for any other mode; applyPresets sets mode 2 for the speaker
                // route and 1 otherwise.
                val keyValue = if (driver.mode == 1) 0x1001D else 0x10044
                driver.effect?.let { AppUtils.setParameter(it, keyValue, buffer) }
            } else if (key == getString(R.string.key_playback_gain_ratio)) {
                val resources = resources.getIntArray(R.array.playbackgain_ratio_values)
                driver.playbackGain

                // The stored int is used as an index when it is below the array size; otherwise it
                // is looked up as a value in the array, and 0 is used if absent. For example, with
                // five entries, 3 gives index 3, and a stored value equal to the entry at index 2
                // gives 2.
                var value = prefs.getInt(key, 0)
                value = when {
                    resources.size > value -> value
                    resources.indexOf(value) >= 0 -> resources.indexOf(value)
                    else -> 0
                }

                val ratio = resources[value]
                // This local shadows the key parameter for the rest of the branch and holds the
                // parameter id, not the preference key.
                val key = if (driver.mode == 1) 0x1001E else 0x10045
                driver.effect?.let { AppUtils.setParameter(it, key, ratio) }
            } else if (key == getString(R.string.key_playback_gain_max_scaler)) {
                val resources = resources.getIntArray(R.array.multi_factor_values)
                driver.playbackGain

                // Same index-or-value lookup as the ratio above, but with a default of 3 before
                // the lookup.
                var value = prefs.getInt(key, 3)
                value = if (resources.size > value) value
                else {
                    if (resources.indexOf(value) < 0) 0
                    else resources.indexOf(value)
                }

                val ratio = resources[value]
                val keyValue = if (driver.mode == 1) 0x10020 else 0x10047
                driver.effect?.let { AppUtils.setParameter(it, keyValue, ratio) }
            } else if (key == getString(R.string.key_playback_gain_volume)) {
                val resources = resources.getIntArray(R.array.output_db_values)
                driver.playbackGain

                var value = prefs.getInt(key, 0)
                value = when {
                    resources.size > value -> value
                    resources.indexOf(value) >= 0 -> resources.indexOf(value)
                    else -> 0
                }

                val ratio = resources[value]
                val keyValue = if (driver.mode == 1) 0x1001F else 0x10046
                driver.effect?.let { AppUtils.setParameter(it, keyValue, ratio) }
            } else if (key == getString(R.string.key_fet_enable)) {
                driver.fet

                val enable = legacyMode && prefs.getBoolean(key, false)
                val buffer = if (enable) 1 else 0
                val keyValue = if (driver.mode == 1) 0x1004A else 0x1005B
                driver.effect?.let { AppUtils.setParameter(it, keyValue, buffer) }
            } else if (key == getString(R.string.key_fet_threshold)) {
                driver.fet

                // FET values are sent as the raw stored integer with no table lookup; only the
                // default differs per key.
                val value = prefs.getInt(key, 100)
                val keyValue = if (driver.mode == 1) 0x1004B else 0x1005C
                driver.effect?.let { AppUtils.setParameter(it, keyValue, value) }
            } else if (key == getString(R.string.key_fet_ratio)) {
                driver.fet

                val buffer = prefs.getInt(key, 100)
                val keyValue = if (driver.mode == 1) 0x1004C else 0x1005D
                driver.effect?.let { AppUtils.setParameter(it, keyValue, buffer) }
            } else if (key == getString(R.string.key_fet_auto_knee)) {
                driver.fet

                // The auto switches default to on when the key is absent, unlike the enable
                // switches, which default to off.
                val buffer = if (prefs.getBoolean(key, true)) 1 else 0
                val keyValue = if (driver.mode == 1) 0x1004E else 0x1005F
                driver.effect?.let { AppUtils.setParameter(it, keyValue, buffer) }
            } else if (key == getString(R.string.key_fet_knee)) {
                driver.fet

                val value = prefs.getInt(key, 0)
                val keyValue = if (driver.mode == 1) 0x1004D else 0x1005E
                driver.effect?.let { AppUtils.setParameter(it, keyValue, value) }
            } else if (key == getString(R.string.key_fet_knee_multi)) {
                driver.fet

                val buffer = prefs.getInt(key, 0)
                val keyValue = if (driver.mode == 1) 0x10055 else 0x10066
                driver.effect?.let { AppUtils.setParameter(it, keyValue, buffer) }
            } else if (key == getString(R.string.key_fet_auto_gain)) {
                driver.fet

                val buffer = if (prefs.getBoolean(key, true)) 1 else 0
                val keyValue = if (driver.mode == 1) 0x10050 else 0x10061
                driver.effect?.let { AppUtils.setParameter(it, keyValue, buffer) }
            } else if (key == getString(R.string.key_fet_gain)) {
                driver.fet

                val buffer = prefs.getInt(key, 0)
                val keyValue = if (driver.mode == 1) 0x1004F else 0x10060
                driver.effect?.let { AppUtils.setParameter(it, keyValue, buffer) }
            } else if (key == getString(R.string.key_fet_auto_attack)) {
                driver.fet

                val buffer = if (prefs.getBoolean(key, true)) 1 else 0
                val keyValue = if (driver.mode == 1) 0x10052 else 0x10063
                driver.effect?.let { AppUtils.setParameter(it, keyValue, buffer) }
            } else if (key == getString(R.string.key_fet_attack)) {
                driver.fet

                val buffer = prefs.getInt(key, 20)
                val keyValue = if (driver.mode == 1) 0x10051 else 0x10062
                driver.effect?.let { AppUtils.setParameter(it, keyValue, buffer) }
            } else if (key == getString(R.string.key_fet_max_attack)) {
                driver.fet

                val offset = prefs.getInt(key, 80)
                val keyValue = if (driver.mode == 1) 0x10056 else 0x10067
                driver.effect?.let { AppUtils.setParameter(it, keyValue, offset) }
            } else if (key == getString(R.string.key_fet_auto_release)) {
                driver.fet

                val buffer = if (prefs.getBoolean(key, false)) 1 else 0
                val keyValue = if (driver.mode == 1) 0x10054 else 0x10065
                driver.effect?.let { AppUtils.setParameter(it, keyValue, buffer) }
            } else if (key == getString(R.string.key_fet_release)) {
                driver.fet

                val buffer = prefs.getInt(key, 50)
                val keyValue = if (driver.mode == 1) 0x10053 else 0x10064
                driver.effect?.let { AppUtils.setParameter(it, keyValue, buffer) }
            } else if (key == getString(R.string.key_fet_max_release)) {
                driver.fet

                val buffer = prefs.getInt(key, 100)
                val keyValue = if (driver.mode == 1) 0x10057 else 0x10068
                driver.effect?.let { AppUtils.setParameter(it, keyValue, buffer) }
            } else if (key == getString(R.string.key_fet_crest)) {
                driver.fet

                val buffer = prefs.getInt(key, 100)
                val keyValue = if (driver.mode == 1) 0x10058 else 0x10069
                driver.effect?.let { AppUtils.setParameter(it, keyValue, buffer) }
            } else if (key == getString(R.string.key_fet_adapt)) {
                driver.fet

                val buffer = prefs.getInt(key, 50)
                val keyValue = if (driver.mode == 1) 0x10059 else 0x1006A
                driver.effect?.let { AppUtils.setParameter(it, keyValue, buffer) }
            } else if (key == getString(R.string.key_fet_no_clip)) {
                driver.fet

                val buffer = if (prefs.getBoolean(key, true)) 1 else 0
                val keyValue = if (driver.mode == 1) 0x1005A else 0x1006B
                driver.effect?.let { AppUtils.setParameter(it, keyValue, buffer) }
            } else if (key == getString(R.string.key_ddc_enable)) {
                // Enabling reapplies the device key first, so the coefficient buffer is in place
                // before 0x1000A is set to 1; disabling only writes 0.
                val enable = legacyMode && prefs.getBoolean(key, false)
                val buffer = if (enable) 1 else 0
                if (enable) {
                    val ddcDeviceKey = getString(R.string.key_ddc_device)
                    applyPreference(session, prefs, ddcDeviceKey, legacyMode)
                }

                driver.ddc()
                driver.effect?.let { AppUtils.setParameter(it, 0x1000A, buffer) }
            } else if (key == getString(R.string.key_ddc_device)) {
                // The stored name is joined into the DDC folder path as is; a missing key gives
                // the file name "null", which the FileNotFoundException catch below absorbs.
                val ddcDevice = File(getExternalFilesDir(null), "DDC/" + prefs.getString(key, null))
                driver.ddc()

                /* Read both coefficient sections of the selected DDC file */
                try {
                    // Mutable holders that DdcLineParser fills while lines are read, one per
                    // coefficient section.
                    val firstSection = Ref.ObjectRef<String?>()
                    val secondSection = Ref.ObjectRef<String?>()
                    FileReader(ddcDevice).buffered().forEachLine(DdcLineParser(firstSection, secondSection))
                    // DdcFile.value changes only when both sections are non-empty; otherwise it
                    // keeps what it held before, and that is what read returns.
                    if (!firstSection.element.isNullOrEmpty() && !secondSection.element.isNullOrEmpty()) {
                        DdcFile.value = firstSection.element + "," + secondSection.element
                    }
                } catch (e: FileNotFoundException) {
                }

                // The coefficients that follow come from DdcFile, not directly from the file just
                // read, so a missing or partial file leaves the previous data in use.
                val coefficients = DdcFile.read()

                /* Handle the header (coefficient pair count) */
                val header = AppUtils.intToBytes(coefficients.size / 2)
                // Four bytes per float in native byte order; for example, 6 coefficients give a
                // header value of 3 and 24 data bytes.
                val byteBuffer = ByteBuffer.wrap(ByteArray(coefficients.size * 4))
                    .order(ByteOrder.nativeOrder())

                /* Convert the DDC array to AudioEffect bytes */
                for (value in coefficients) byteBuffer.putFloat(value)

                /* Apply buffer to DDC framework */
                val data = byteBuffer.array()
                // The header bytes come first, then the floats. A result shorter than 1024 bytes
                // is padded with zeros to exactly 1024, and a longer one is sent unchanged.
                var filterBuffer = AppUtils.concatBytes(header, data)
                if (filterBuffer.size < 1024) filterBuffer = filterBuffer.copyOf(1024)
                driver.effect?.let { AppUtils.setParameterBytes(it, 0x1000B, filterBuffer) }
            } else if (key == getString(R.string.key_vse_enable)) {
                val enable = legacyMode && prefs.getBoolean(key, false)
                val buffer = if (enable) 1 else 0
                driver.vse()
                driver.effect?.let { AppUtils.setParameter(it, 0x1000C, buffer) }
            } else if (key == getString(R.string.key_vse_value)) {
                // The stage is always set to 7600, and only the level comes from preferences,
                // defaulting to 10.
                driver.vse().setStage(7600)
                driver.vse().setLevel(prefs.getInt(key, 10))
            } else if (key == getString(R.string.key_fir_eq_enable)) {
                val enable = legacyMode && prefs.getBoolean(key, false)
                driver.equalizer().setEnabled(enable)
            } else if (key == getString(R.string.key_fir_eq)) {
                val buffer = prefs.getString(key, "0.0;0.0;0.0;0.0;0.0;0.0;0.0;0.0;0.0;0.0;")
                if (buffer != null) {
                    // Splits on semicolons, drops trailing empty parts and parses each as a float;
                    // for example, "1.5;-2.0;" gives [1.5, -2.0], applied to bands 0 and 1 in
                    // order.
                    val values = buffer.split(";").dropLastWhile { it.isEmpty() }.map(String::toFloat)
                    values.forEachIndexed { index, value ->
                        driver.equalizer().bands[index].setLevel(value)
                    }
                }
            } else if (key == getString(R.string.key_convolver_enable)) {
                val enable = legacyMode && prefs.getBoolean(key, false)
                driver.convolver().setEnabled(enable)
            } else if (key == getString(R.string.key_convolver_kernel)) {
                val filename = prefs.getString(key, null)
                // The kernel is identified by the CRC32 of its file name bytes, cut to an Int, not
                // by the file's contents; a null name gives the CRC of no input.
                val crc = CRC32().apply { filename?.toByteArray()?.let { update(it) } }.value.toInt()

                /* Don't reload kernel if it's already loaded */
                val loadedCrc = driver.convolver().kernelCrc()
                // Returns early when the loaded kernel has the same name checksum, so reselecting
                // the same file does not reload it.
                if (loadedCrc != null && crc == loadedCrc) return

                // With no file selected the default impulse is set here, and the lookups below
                // then return null and set it again in the else branch.
                if (filename == null) driver.convolver().setKernel(AppUtils.defaultImpulse())

                val sampleCount = getKernelSampleCount(filename)
                val buffer = loadKernelBytes(filename)
                // Name, size and bytes are stored only when both lookups succeed, so a kernel
                // never gets a sample count from a different file.
                if (buffer != null && sampleCount != null) {
                    driver.convolver().kernelName = filename

                    /* Store the IR sample count */
                    driver.convolver().kernelSize = sampleCount

                    /* Apply the loaded IR to the effect */
                    driver.convolver().setKernelBytes(buffer)
                } else {
                    driver.convolver().setKernel(AppUtils.defaultImpulse())
                }
            } else if (key == getString(R.string.key_convolver_cross_channel)) {
                val value = prefs.getInt(key, 0)
                driver.convolver().setCrossChannel(value)
            } else if (key == getString(R.string.key_colorful_music_enable)) {
                val enable = legacyMode && prefs.getBoolean(key, false)
                driver.colorfulMusic().setEnabled(enable)
            } else if (key == getString(R.string.key_colorful_music_coefficients)) {
                val value = prefs.getInt(key, 0)
                driver.colorfulMusic().setCoefficients(value)
            } else if (key == getString(R.string.key_colorful_music_mid_image)) {
                val value = prefs.getInt(key, 5)
                driver.colorfulMusic().setMidImage(value)
            } else if (key == getString(R.string.key_differential_surround_enable)) {
                val enable = legacyMode && prefs.getBoolean(key, false)
                driver.differentialSurround.value.setEnabled(enable)
            } else if (key == getString(R.string.key_differential_surround_delay)) {
                val delay = prefs.getInt(key, 4)
                driver.differentialSurround.value.setDelay(delay)
            } else if (key == getString(R.string.key_vhs_enable)) {
                val enable = legacyMode && prefs.getBoolean(key, false)
                driver.vhs.value.setEnabled(enable)
            } else if (key == getString(R.string.key_vhs_quality)) {
                val value = prefs.getInt(key, 0)
                driver.vhs.value.setQuality(value)
            } else if (key == getString(R.string.key_reverberation_enable)) {
                val enable = legacyMode && prefs.getBoolean(key, false)
                driver.reverberation().setEnabled(enable)
            } else if (key == getString(R.string.key_reverberation_room_size)) {
                val value = prefs.getInt(key, 0)
                driver.reverberation().setRoomSize(value)
            } else if (key == getString(R.string.key_reverberation_room_width)) {
                val value = prefs.getInt(key, 0)
                driver.reverberation().setRoomWidth(value)
            } else if (key == getString(R.string.key_reverberation_damp)) {
                val value = prefs.getInt(key, 0)
                driver.reverberation().setDamp(value)
            } else if (key == getString(R.string.key_reverberation_wet)) {
                val value = prefs.getInt(key, 0)
                driver.reverberation().setWet(value)
            } else if (key == getString(R.string.key_reverberation_dry)) {
                val value = prefs.getInt(key, 50)
                driver.reverberation().setDry(value)
            } else if (key == getString(R.string.key_dynamic_system_enable)) {
                val enable = legacyMode && prefs.getBoolean(key, false)
                driver.dynamicSystem().setEnabled(enable)
            } else if (key == getString(R.string.key_dynamic_system_device)) {
                val buffer = prefs.getString(key, "100;5600;40;80;50;50")
                // Expects six semicolon-separated integers, taken in pairs as the X, Y and Z
                // coefficients; the default gives (100, 5600), (40, 80) and (50, 50).
                val device = buffer!!.split(";").map { it.toInt() }
                driver.dynamicSystem().setXCoefficients(Pair(device[0], device[1]))
                driver.dynamicSystem().setYCoefficients(Pair(device[2], device[3]))
                driver.dynamicSystem().setZCoefficients(Pair(device[4], device[5]))
            } else if (key == getString(R.string.key_dynamic_system_strength)) {
                val buffer = prefs.getInt(key, 0)
                driver.dynamicSystem().setStrength(buffer)
            } else if (key == getString(R.string.key_tube_simulator_enable)) {
                val enable = legacyMode && prefs.getBoolean(key, false)
                driver.tubeSimulator().setEnabled(enable)
            } else if (key == getString(R.string.key_fidelity_bass_enable)) {
                val enable = legacyMode && prefs.getBoolean(key, false)
                driver.fidelityBass().setEnabled(enable)
            } else if (key == getString(R.string.key_fidelity_bass_mode)) {
                val mode = prefs.getString(key, "0")
                // The mode is stored as a string, as list preferences store it, and is parsed to
                // an int here.
                driver.fidelityBass().setMode(mode!!.toInt())
            } else if (key == getString(R.string.key_fidelity_bass_frequency)) {
                val frequency = prefs.getInt(key, 55)
                driver.fidelityBass().setFrequency(frequency)
            } else if (key == getString(R.string.key_fidelity_bass_gain)) {
                val value = prefs.getInt(key, 50)
                driver.fidelityBass().setGain(value)
            } else if (key == getString(R.string.key_fidelity_clarity_enable)) {
                val enable = legacyMode && prefs.getBoolean(key, false)
                driver.fidelityClarity().setEnabled(enable)
            } else if (key == getString(R.string.key_fidelity_clarity_mode)) {
                val mode = prefs.getString(key, "0")
                driver.fidelityClarity().setMode(mode!!.toInt())
            } else if (key == getString(R.string.key_fidelity_clarity_gain)) {
                val value = prefs.getInt(key, 0)
                driver.fidelityClarity().setGain(value)
            } else if (key == getString(R.string.key_cure_enable)) {
                val enable = legacyMode && prefs.getBoolean(key, false)
                driver.cure.value.setEnabled(enable)
            } else if (key == getString(R.string.key_cure_cross_feed)) {
                val crossFeed = prefs.getInt(key, 0)
                driver.cure.value.setCrossFeed(crossFeed)
            } else if (key == getString(R.string.key_analogx_enable)) {
                val enable = legacyMode && prefs.getBoolean(key, false)
                driver.analogX.value.setEnabled(enable)
            } else if (key == getString(R.string.key_analogx_mode)) {
                val loudness = prefs.getInt(key, 0)
                driver.analogX.value.setMode(loudness)
            } else if (key == getString(R.string.key_speaker_optimization)) {
                driver.speakerOptimization.value
                val enable = legacyMode && prefs.getBoolean(key, false)
                val buffer = if (!enable) 0 else 1
                driver.effect?.let { AppUtils.setParameter(it, 0x10043, buffer) }
            } else if (key == getString(R.string.key_gate_output_volume)) {
                val resources = resources.getIntArray(R.array.output_volume_values)
                val volume =
                    prefs.getInt(key, 11).let { buffer ->
                        if (resources.size > buffer) buffer
                        else {
                            val valid = resources.indexOf(buffer) >= 0
                            if (!valid) 0 else resources.indexOf(buffer)
                        }
                    }
                // Same index-or-value lookup as the playback gain keys, with a default of 11.
                driver.gate().setOutputVolume(resources[volume])
            } else if (key == getString(R.string.key_gate_channel_pan)) {
                driver.gate().setChannelPan(prefs.getInt(key, 0))
            } else if (key == getString(R.string.key_gate_limiter)) {
                val resources = resources.getIntArray(R.array.output_db_values)
                val limiter =
                    prefs.getInt(key, 5).let { buffer ->
                        if (resources.size > buffer) buffer
                        else {
                            val valid = resources.indexOf(buffer) >= 0
                            if (!valid) 0 else resources.indexOf(buffer)
                        }
                    }
                driver.gate().setLimiter(resources[limiter])
            } else if (key != getString(R.string.key_effect_type))
                Log.w(TAG, "$key not implemented ")
        }
    }

    private fun applyPreference(
        session: SessionWrapper,
        prefs: SharedPreferences,
        key: String,
        legacyMode: Boolean
    ) {
        // An IllegalStateException from one key is passed to the crash reporter and then swallowed,
        // so the preset loop in applyPresets carries on with the next key.
        try {
            updateDriver(session, prefs, key, legacyMode)
        } catch (e: IllegalStateException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Reads the global legacy flag and passes it through unchanged when mode is 0 and inverted for
     * any other mode. applyPresets passes the session id as mode, so session 0 gets the stored
     * flag and every other session its inverse.
     */
    fun applyPreference(
        mode: Int,
        wrapper: SessionWrapper,
        prefs: SharedPreferences,
        key: String
    ) {
        val legacyMode =
            PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.key_legacy_mode), false)

        applyPreference(wrapper, prefs, key, if (mode == 0) legacyMode else !legacyMode)
    }

    fun applyPresets(mode: Int = 0) {
        // Without a current device title there is no preset to load, and the method returns before
        // any session is touched.
        val deviceTitle = controller.deviceTitle ?: return
        // Builds a preferences file name from the title: a slash cannot appear in a preferences
        // file name, so it is encoded as %2F, and left and right channel markers are removed so
        // both halves share one preset. For example, "Buds L" becomes "Buds".
        val presetName = deviceTitle
            .replace("/", "%2F")
            .replace(" L ", " ")
            .replace(" R ", " ")
            .removeSuffix(" L")
            .removeSuffix(" R")
        // The mode argument is passed to getSharedPreferences as its file mode; the default 0
        // opens a private file.
        val manager = getSharedPreferences(presetName, mode)
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Mode 2 is used only when the preset name equals the speaker device string; every other
        // route uses mode 1.
        val type = if (presetName == getString(R.string.device_speaker)) 2 else 1

        // Each session gets its own coroutine on its own scope, so sessions are updated
        // independently and in no fixed order.
        presets.sessions.forEach { sessionId, session ->
            session.scope.launch reset@{
                /* Switch the driver mode and turn off what the new mode doesn't use */
                val driver = session.v4aDriver
                // On a mode change, mode 1 turns off speaker optimization and mode 2 turns off DDC
                // and VSE, before the new mode is written and recorded on the driver. The recorded
                // mode is what updateDriver uses to choose parameter ids.
                if (driver != null && type != driver.mode) {
                    if (type == 1) {
                        driver.speakerOptimization.value
                        driver.effect?.let { AppUtils.setParameter(it, 0x10043, 0) }
                    } else if (type == 2) {
                        driver.ddc()
                        driver.effect?.let { AppUtils.setParameter(it, 0x1000A, 0) }
                        driver.vse()
                        driver.effect?.let { AppUtils.setParameter(it, 0x1000C, 0) }
                    }
                    driver.effect?.let { AppUtils.setParameter(it, 0x10001, type) }
                    driver.mode = type
                }

                // Keys are applied in reverse lexicographic order, so the order is fixed whatever
                // the map returns; the isActive check stops the loop as soon as the session's
                // scope is cancelled.
                manager.all.keys.sortedDescending().forEach {
                    if (!isActive) return@reset
                    applyPreference(sessionId, session, manager, it)
                }

                /* Apply the compatibility key from the default preferences */
                val compatKey = getString(R.string.key_enable_compatibility)
                // The compatibility key is read from the default preferences rather than the
                // preset file, so it is applied on every route.
                applyPreference(sessionId, session, preferences, compatKey)
                val buffer = 1
                // Written last, after every key of the preset has been applied.
                session.v4aDriver?.effect?.let { AppUtils.setParameter(it, 0x9003, buffer) }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Crash collection defaults to on when the preference has never been set.
        val collectCrashes = PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean(getString(R.string.key_crashlytics), true)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(collectCrashes)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The prefix "L" matches every class type descriptor, so hidden API checks are lifted
            // for all classes from API 30.
            HiddenApiBypass.addHiddenApiExemptions("L")
        }

        // Creates the three working folders; mkdir returns false when a folder already exists, and
        // that result is ignored.
        arrayOf("DDC", "Kernel", "Preset").forEach { File(getExternalFilesDir(null), it).mkdir() }

        /* Load the sepolicy rules live through magiskinit when it is present */
        val magiskInit = File("/system/xbin/magiskinit").exists() || File("/system/bin/magiskinit").exists()
        // When a magiskinit binary is present in either path, the generated sepolicy rules are
        // loaded through a root shell, and exec blocks until the command finishes.
        if (magiskInit) Shell.su("magiskinit --live${ModuleInstaller.buildSepolicyRules(" \"", ":", "\"")}").exec()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a notification needs a channel; this one is created at low importance,
            // and creating it again with the same id does not duplicate it.
            NotificationChannel(
                    getString(R.string.service_channel_id), getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW
                )
                .apply { description = getString(R.string.service_description) }
                .also { channel ->
                    ContextCompat.getSystemService(this, NotificationManager::class.java)!!
                        .createNotificationChannel(channel) }
        }

        // Only in legacy mode does the app start the control service by itself at process start.
        if (PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean(getString(R.string.key_legacy_mode), false)) {
            val start = Intent(this, ViPER4AndroidService::class.java)
            start.action = AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION
            // Opens control of session 0, the global output mix, rather than a single app's
            // session.
            start.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0)
            startServiceIfSigned(start)
        }
    }

    companion object {
        /**
         * Log tag shared by this class's log calls.
         */
        const val TAG = "ViPER4Android"
    }
}
