package com.torrenor.viperfx;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.media.audiofx.AudioEffect;
import android.os.Build;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowMediaRouter;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

/** The host's part in tests and in the start command: what Android and the audio server give the app. */
public final class Host {
    public static final String DRIVER_UUID = "41d3c987-e6cf-11e3-a88a-11aba5d5c51b";
    private static final List<AudioDeviceInfo> outputs = new ArrayList<>();

    private Host() {}

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The driver's effect descriptor, as the audio server lists it once the driver is installed. */
    public static void registerDriver() {
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_NULL.toString(), DRIVER_UUID,
                AudioEffect.EFFECT_INSERT, "ViPER4Android [2.7.2.1]", "stand-in driver"));
    }

    /** The package's own signing certificate (a test certificate, not the one the signature gate asks for). */
    public static void signPackage() throws Exception {
        byte[] der;
        try (InputStream in = Host.class.getResourceAsStream("/host-cert.der")) {
            der = in.readAllBytes();
        }
        Signature signature = new Signature(der);
        SigningInfo signingInfo = new SigningInfo();
        ShadowSigningInfo shadow = Shadow.extract(signingInfo);
        shadow.setSignatures(new Signature[] {signature});
        shadow.setPastSigningCertificates(new Signature[] {signature});
        PackageInfo info = shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName());
        info.signatures = new Signature[] {signature};
        info.signingInfo = signingInfo;
    }

    /** The phone's speaker, named like the phone as real devices do. */
    public static AudioDeviceInfo addSpeaker() {
        return addOutput(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, Build.MODEL, 2);
    }

    public static AudioDeviceInfo addHeadphones() {
        return addOutput(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, "h2w", 3);
    }

    public static AudioDeviceInfo addBluetooth() {
        return addOutput(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, ShadowMediaRouter.BLUETOOTH_DEVICE_NAME, 4);
    }

    private static AudioDeviceInfo addOutput(int type, String name, int id) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(port, "mName", name);
        ReflectionHelpers.setField(port, "mRole", AudioPort.ROLE_SINK);
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        outputs.add(device);
        shadowOf(context().getSystemService(AudioManager.class)).setOutputDevices(new ArrayList<>(outputs));
        return device;
    }

    /** A Bluetooth route appears and is selected (true), or goes away (false). */
    public static void bluetoothRoute(boolean connected) {
        ShadowMediaRouter router = Shadow.extract(context().getSystemService(Context.MEDIA_ROUTER_SERVICE));
        if (connected) router.addBluetoothRoute();
        else router.removeBluetoothRoute();
        idle();
    }

    /** androidx keeps its router across tests while Robolectric resets the framework's: forget it. */
    public static void resetRouter() {
        outputs.clear();
        ReflectionHelpers.setStaticField(androidx.mediarouter.media.MediaRouter.class, "sGlobal", null);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
