/*
 * Tracks which audio output device matches the media router's selected route and publishes a
 * display title for it. While at least one TitleCallback is registered, the tracker is attached to
 * a lazily obtained MediaRouter for live-audio routes with discovery on. Route events call
 * updateCurrentDevice, which picks an AudioDeviceInfo by a fixed priority and writes a title into
 * an observable property. RouteTitleProperty tells the callbacks only when that title actually
 * changes. getPreferencesName turns the current title into a per-device name.
 */
package app.session;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import app.equalizer.AppUtils;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

public final class AudioRouteTracker extends MediaRouter.Callback {
    /**
     * Property metadata passed to the title delegate on every read and write. Index 0 is the
     * deviceTitle property.
     */
    public static final KProperty<?>[] properties;
    /**
     * The last sink picked by updateCurrentDevice, or null when nothing matched.
     */
    public AudioDeviceInfo currentDevice;
    public final Context context;
    /**
     * Holds the current title, null at first. Every write goes through RouteTitleProperty's change
     * check.
     */
    public final ReadWriteProperty<Object, String> deviceTitleProperty;
    public final List<TitleCallback> callbacks;
    /**
     * Created on first getValue, which happens in addCallback or removeCallback.
     */
    public final Lazy<MediaRouter> router$delegate;
    /**
     * Restricts router callbacks to routes in the live-audio control category.
     */
    public final MediaRouteSelector routeSelector;

    public final class RouterSupplier extends Lambda<MediaRouter> implements Function0<MediaRouter> {
        public RouterSupplier() {
            super(0);
        }

        @Override
        public MediaRouter invoke() {
            return MediaRouter.getInstance(AudioRouteTracker.this.context);
        }
    }

    static {
        // Builds the single property reference for deviceTitle used by the delegate calls.
        KProperty<?>[] propertyArray = new KProperty<?>[1];
        MutablePropertyReference1Impl titleProperty = new MutablePropertyReference1Impl(AudioRouteTracker.class, "deviceTitle", "getDeviceTitle()Ljava/lang/String;", 0);
        propertyArray[0] = Reflection.mutableProperty1(titleProperty);
        properties = propertyArray;
    }

    public AudioRouteTracker(Context context2) {
        Intrinsics.checkNotNullParameter(context2, "context");
        this.context = context2;
        this.deviceTitleProperty = new RouteTitleProperty(null, null, this);
        this.callbacks = new ArrayList<>();
        this.router$delegate = LazyKt.lazy(new RouterSupplier());
        ArrayList<String> arrayList = new ArrayList<>();
        if (!arrayList.contains("android.media.intent.category.LIVE_AUDIO")) {
            arrayList.add("android.media.intent.category.LIVE_AUDIO");
        }
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("controlCategories", arrayList);
        // The selector holds one control category, live audio.
        MediaRouteSelector build = new MediaRouteSelector.Builder().addControlCategories(arrayList).build();
        Intrinsics.checkNotNullExpressionValue(build, "MediaRouteSelector.Build…E_AUDIO)\n        .build()");
        this.routeSelector = build;
    }

    /**
     * When the flag is true the caller skips the immediate title delivery. When it is false, a
     * non-null current title is sent to the new callback at once.
     */
    public final void addCallback(AudioRouteTracker.TitleCallback titleCallback, boolean z) {
        Intrinsics.checkNotNullParameter(titleCallback, "callback");
        // Only the first callback registers with the router, so one router registration is shared
        // by all callbacks.
        if (this.callbacks.size() == 0) {
            MediaRouter value = this.router$delegate.getValue();
            if (value != null) {
                // Discovery asks the router to keep looking for routes while the tracker is
                // registered.
                value.addCallback(this.routeSelector, this, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
            }
        }
        this.callbacks.add(titleCallback);
        if (!z) {
            String deviceTitle = getDeviceTitle();
            if (deviceTitle != null) {
                titleCallback.onTitleChanged(deviceTitle);
            }
        }
    }

    // Picks the output device that matches the given route and publishes its title
    public final void updateCurrentDevice(MediaRouter.RouteInfo route) {
        AudioDeviceInfo device;
        Object systemService = this.context.getSystemService(AudioManager.class);
        Intrinsics.checkNotNull(systemService);
        // Asks for output devices, per the GET_DEVICES_OUTPUTS constant, and the loop below keeps
        // only sinks.
        AudioDeviceInfo[] devices = ((AudioManager) systemService).getDevices(2);
        Intrinsics.checkNotNullExpressionValue(devices, "context.getSystemService…ager.GET_DEVICES_OUTPUTS)");
        ArrayList<AudioDeviceInfo> arrayList = new ArrayList<>();
        for (AudioDeviceInfo audioDeviceInfo : devices) {
            if (audioDeviceInfo.isSink()) {
                arrayList.add(audioDeviceInfo);
            }
        }
        // Device types in the same order as the sink list. They are used only to test which types
        // are present.
        ArrayList<AudioDeviceType> arrayList2 = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
        Iterator<AudioDeviceInfo> iterator = arrayList.iterator();
        while (iterator.hasNext()) {
            arrayList2.add(AppUtils.getDeviceType(iterator.next()));
        }
        // Looks up the framework's own name for the default audio route.
        int identifier = Resources.getSystem().getIdentifier("default_audio_route_name", "string", "android");
        boolean e = route.isDefault();
        // The route counts as the phone speaker only if it is the default route and its name
        // equals that framework string.
        boolean z = e && TextUtils.equals(Resources.getSystem().getText(identifier), route.getName());
        // Priority: the speaker route takes the first SPEAKER sink, and a Bluetooth route takes
        // the first BLUETOOTH sink. Any other route takes the first sink of whichever type is
        // present first among HEARING_AID, HEADSET, HEADPHONE and USB. For example, with a wired
        // headset and a USB device both attached, the headset wins.
        if (z) {
            Iterator<AudioDeviceInfo> it = arrayList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    device = null;
                    break;
                }
                AudioDeviceInfo next = it.next();
                Intrinsics.checkNotNullExpressionValue(next, "it");
                if (AppUtils.getDeviceType(next) == AudioDeviceType.SPEAKER) {
                    device = next;
                    break;
                }
            }
        } else {
            if (route.isBluetooth()) {
                Iterator<AudioDeviceInfo> it2 = arrayList.iterator();
                while (true) {
                    if (it2.hasNext()) {
                        AudioDeviceInfo next2 = it2.next();
                        Intrinsics.checkNotNullExpressionValue(next2, "it");
                        if (AppUtils.getDeviceType(next2) == AudioDeviceType.BLUETOOTH) {
                            device = next2;
                            break;
                        }
                    } else {
                        device = null;
                        break;
                    }
                }
            } else {
                AudioDeviceType audioDeviceType2 = AudioDeviceType.HEARING_AID;
                // The contains check means the loop below is sure to find a sink of that type.
                if (arrayList2.contains(audioDeviceType2)) {
                    Iterator<AudioDeviceInfo> it3 = arrayList.iterator();
                    while (true) {
                        if (it3.hasNext()) {
                            AudioDeviceInfo next3 = it3.next();
                            Intrinsics.checkNotNullExpressionValue(next3, "it");
                            if (AppUtils.getDeviceType(next3) == audioDeviceType2) {
                                device = next3;
                                break;
                            }
                        } else {
                            device = null;
                            break;
                        }
                    }
                } else {
                    AudioDeviceType audioDeviceType3 = AudioDeviceType.HEADSET;
                    if (arrayList2.contains(audioDeviceType3)) {
                        Iterator<AudioDeviceInfo> it4 = arrayList.iterator();
                        while (true) {
                            if (it4.hasNext()) {
                                AudioDeviceInfo next4 = it4.next();
                                Intrinsics.checkNotNullExpressionValue(next4, "it");
                                if (AppUtils.getDeviceType(next4) == audioDeviceType3) {
                                    device = next4;
                                    break;
                                }
                            } else {
                                device = null;
                                break;
                            }
                        }
                    } else {
                        AudioDeviceType audioDeviceType4 = AudioDeviceType.HEADPHONE;
                        if (arrayList2.contains(audioDeviceType4)) {
                            Iterator<AudioDeviceInfo> it5 = arrayList.iterator();
                            while (true) {
                                if (it5.hasNext()) {
                                    AudioDeviceInfo next5 = it5.next();
                                    Intrinsics.checkNotNullExpressionValue(next5, "it");
                                    if (AppUtils.getDeviceType(next5) == audioDeviceType4) {
                                        device = next5;
                                        break;
                                    }
                                } else {
                                    device = null;
                                    break;
                                }
                            }
                        } else {
                            AudioDeviceType audioDeviceType5 = AudioDeviceType.USB;
                            if (arrayList2.contains(audioDeviceType5)) {
                                Iterator<AudioDeviceInfo> it6 = arrayList.iterator();
                                while (true) {
                                    if (it6.hasNext()) {
                                        AudioDeviceInfo next6 = it6.next();
                                        Intrinsics.checkNotNullExpressionValue(next6, "it");
                                        if (AppUtils.getDeviceType(next6) == audioDeviceType5) {
                                            device = next6;
                                            break;
                                        }
                                    } else {
                                        device = null;
                                        break;
                                    }
                                }
                            } else {
                                device = null;
                            }
                        }
                    }
                }
            }
        }
        // Fallback when nothing matched: scans from the end and takes the last UNKNOWN-type sink.
        // If none exists the device stays null. For example, a speaker route with no SPEAKER sink
        // takes the last unknown sink.
        if (device == null) {
            ListIterator<AudioDeviceInfo> listIterator = arrayList.listIterator(arrayList.size());
            while (true) {
                if (listIterator.hasPrevious()) {
                    AudioDeviceInfo previous = listIterator.previous();
                    Intrinsics.checkNotNullExpressionValue(previous, "it");
                    if (AppUtils.getDeviceType(previous) == AudioDeviceType.UNKNOWN) {
                        device = previous;
                        break;
                    }
                } else {
                    device = null;
                    break;
                }
            }
        }
        this.currentDevice = device;
        boolean z2 = route.isBluetooth();
        String str2 = null;
        // For the Bluetooth route the title is the route's own name. Otherwise it comes from the
        // device, and a null device gives a null title.
        if (z2) {
            str2 = route.getName();
        } else if (device != null) {
            Context context = this.context;
            Intrinsics.checkNotNullParameter(device, "$this$getTitle");
            Intrinsics.checkNotNullParameter(context, "context");
            // A real product name is kept, for example a USB DAC's own name. A name equal to the
            // phone model, "boot_headset" or "h2w" is replaced by the generic title of the
            // device's type.
            if (!Intrinsics.areEqual(device.getProductName(), Build.MODEL)
                    && !Intrinsics.areEqual(device.getProductName(), "boot_headset")
                    && !Intrinsics.areEqual(device.getProductName(), "h2w")) {
                str2 = device.getProductName().toString();
            } else {
                String string = context.getString(AppUtils.getDeviceType(device).titleRes);
                Intrinsics.checkNotNullExpressionValue(string, "context.getString(deviceType.title)");
                str2 = string;
            }
        }
        // Callbacks fire through RouteTitleProperty only when this title differs from the previous
        // one.
        this.deviceTitleProperty.setValue(this, properties[0], str2);
    }

    public final void removeCallback(AudioRouteTracker.TitleCallback titleCallback) {
        Intrinsics.checkNotNullParameter(titleCallback, "callback");
        this.callbacks.remove(titleCallback);
        // Detaches from the router once the last callback is gone. This also runs when the list
        // was already empty, and it creates the router if it did not exist yet.
        if (this.callbacks.size() == 0) {
            MediaRouter value = this.router$delegate.getValue();
            if (value != null) {
                value.removeCallback(this);
            }
        }
    }

    @Override
    public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
        // The changed route argument is not used. The device is recomputed from whatever route the
        // router has selected.
        MediaRouter.RouteInfo f;
        // A null router or a null selected route leaves the current device and title unchanged.
        if ((router != null) && (f = router.getSelectedRoute()) != null) {
            updateCurrentDevice(f);
        }
    }

    @Override
    public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
        if (router != null) {
            // Any removed route, not only the selected one, makes the router unselect with the
            // disconnected reason.
            router.unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
        }
    }

    @Override
    public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route, int i) {
        // Both arguments must be non-null, or the check throws before any update.
        Intrinsics.checkNotNullParameter(router, "router");
        Intrinsics.checkNotNullParameter(route, "route");
        updateCurrentDevice(route);
    }

    public final String getDeviceTitle() {
        // Reads through the delegate and returns null until the first update sets a title.
        return (String) this.deviceTitleProperty.getValue(this, properties[0]);
    }

    /**
     * The per-device preferences name: "/" becomes "%2F" and the channel markers " L " and " R "
     * are dropped inside the title or at its end. Null when there is no title.
     */
    public final String getPreferencesName() {
        String title = getDeviceTitle();
        if (title == null) {
            return null;
        }
        // Trace: "Pods / Pro R" becomes "Pods %2F Pro R" here and then "Pods %2F Pro" when the
        // trailing " R" is cut below.
        title = title.replace("/", "%2F").replace(" L ", " ").replace(" R ", " ");
        if (title.endsWith(" L")) {
            title = title.substring(0, title.length() - 2);
        }
        if (title.endsWith(" R")) {
            title = title.substring(0, title.length() - 2);
        }
        return title;
    }

    /**
     * Receives the new title. Change notifications may pass null when no device matched, but the
     * first delivery from addCallback never does.
     */
    public interface TitleCallback {
        void onTitleChanged(String str);
    }
}
