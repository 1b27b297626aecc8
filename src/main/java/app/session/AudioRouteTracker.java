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
import java.util.Objects;

import app.equalizer.AppUtils;
import l.o.d.s;

import o.q.c.i;
import o.q.c.k_2;
import o.q.c.r_2;

/**
 * Follows the active media route, picks the matching output device and publishes a title for it to
 * registered callbacks.
 */
public final class AudioRouteTracker extends s.b {
    /**
     * properties[0] is the metadata passed to deviceTitleProperty on every read and write of the
     * title.
     */
    public static final o.t.f_2[] properties;
    public AudioDeviceInfo currentDevice;
    public final Context context;
    public final o.r.b deviceTitleProperty;
    public final List<TitleCallback> callbacks;
    public final o.c router$delegate;
    public final l.o.d.r_2 routeSelector;

    /**
     * The router is fetched lazily, on the first addCallback or removeCallback.
     */
    public final class RouterSupplier extends i implements o.q.b.a<s> {
        public RouterSupplier() {
            super(0);
        }

        @Override
        public s invoke() {
            return s.d(AudioRouteTracker.this.context);
        }
    }

    static {
        o.t.f_2[] propertyArray = new o.t.f_2[1];
        k_2 titleProperty = new k_2(AudioRouteTracker.class, "deviceTitle", "getDeviceTitle()Ljava/lang/String;", 0);
        Objects.requireNonNull(r_2.a);
        propertyArray[0] = titleProperty;
        properties = propertyArray;
    }

    public AudioRouteTracker(Context context2) {
        o.q.c.h.e(context2, "context");
        this.context = context2;
        this.deviceTitleProperty = new RouteTitleProperty(null, null, this);
        this.callbacks = new ArrayList<>();
        this.router$delegate = AppUtils.lazy(new RouterSupplier());
        ArrayList<String> arrayList = new ArrayList<>();
        // The selector matches only LIVE_AUDIO routes.
        if (!arrayList.contains("android.media.intent.category.LIVE_AUDIO")) {
            arrayList.add("android.media.intent.category.LIVE_AUDIO");
        }
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("controlCategories", arrayList);
        l.o.d.r_2 build = new l.o.d.r_2(bundle, arrayList);
        o.q.c.h.d(build, "MediaRouteSelector.Build…E_AUDIO)\n        .build()");
        this.routeSelector = build;
    }

    /**
     * The tracker registers with the router only when the first callback arrives, so it is
     * registered once however many callbacks exist. Unless z is true, the new callback immediately
     * receives the current title, if there is one.
     */
    public final void addCallback(AudioRouteTracker.TitleCallback titleCallback, boolean z) {
        o.q.c.h.e(titleCallback, "callback");
        if (this.callbacks.size() == 0) {
            s value = (s) this.router$delegate.getValue();
            if (value != null) {
                value.a(this.routeSelector, this, 4);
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
    public final void updateCurrentDevice(s.h route) {
        AudioDeviceInfo device;
        Object systemService = this.context.getSystemService(AudioManager.class);
        o.q.c.h.c(systemService);
        // Only output devices that are sinks are considered.
        AudioDeviceInfo[] devices = ((AudioManager) systemService).getDevices(2);
        o.q.c.h.d(devices, "context.getSystemService…ager.GET_DEVICES_OUTPUTS)");
        ArrayList<AudioDeviceInfo> arrayList = new ArrayList<>();
        for (AudioDeviceInfo audioDeviceInfo : devices) {
            if (audioDeviceInfo.isSink()) {
                arrayList.add(audioDeviceInfo);
            }
        }
        // Holds the types in the same order as arrayList and is used only for the contains checks.
        // 10 is the capacity used when the size is unknown.
        ArrayList<AudioDeviceType> arrayList2 = new ArrayList<>(AppUtils.collectionSizeOrDefault(arrayList, 10));
        Iterator<AudioDeviceInfo> iterator = arrayList.iterator();
        while (iterator.hasNext()) {
            arrayList2.add(AppUtils.getDeviceType(iterator.next()));
        }
        // The platform's own default route name, compared below with the route's display name.
        int identifier = Resources.getSystem().getIdentifier("default_audio_route_name", "string", "android");
        boolean e = route.e();
        boolean z = e && TextUtils.equals(Resources.getSystem().getText(identifier), route.d);
        if (z) {
            Iterator<AudioDeviceInfo> it = arrayList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    device = null;
                    break;
                }
                AudioDeviceInfo next = it.next();
                o.q.c.h.d(next, "it");
                if (AppUtils.getDeviceType(next) == AudioDeviceType.SPEAKER) {
                    device = next;
                    break;
                }
            }
        } else {
            s.b();
            if (s.d.p == route) {
                Iterator<AudioDeviceInfo> it2 = arrayList.iterator();
                while (true) {
                    if (it2.hasNext()) {
                        AudioDeviceInfo next2 = it2.next();
                        o.q.c.h.d(next2, "it");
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
                if (arrayList2.contains(audioDeviceType2)) {
                    Iterator<AudioDeviceInfo> it3 = arrayList.iterator();
                    while (true) {
                        if (it3.hasNext()) {
                            AudioDeviceInfo next3 = it3.next();
                            o.q.c.h.d(next3, "it");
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
                                o.q.c.h.d(next4, "it");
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
                                    o.q.c.h.d(next5, "it");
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
                                        o.q.c.h.d(next6, "it");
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
        if (device == null) {
            // Walks backwards, so the last UNKNOWN sink is chosen, not the first.
            ListIterator<AudioDeviceInfo> listIterator = arrayList.listIterator(arrayList.size());
            while (true) {
                if (listIterator.hasPrevious()) {
                    AudioDeviceInfo previous = listIterator.previous();
                    o.q.c.h.d(previous, "it");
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
        s.b();
        boolean z2 = s.d.p == route;
        String str2 = null;
        // For the s.d.p route the title is the route's own name. Otherwise it comes from the
        // device, and a null device gives a null title.
        if (z2) {
            str2 = route.d;
        } else if (device != null) {
            Context context = this.context;
            o.q.c.h.e(device, "$this$getTitle");
            o.q.c.h.e(context, "context");
            // A product name equal to the phone model, "boot_headset" or "h2w" is replaced by the
            // localized type title. Any other product name is shown as is.
            if (!o.q.c.h.a(device.getProductName(), Build.MODEL)
                    && !o.q.c.h.a(device.getProductName(), "boot_headset")
                    && !o.q.c.h.a(device.getProductName(), "h2w")) {
                str2 = device.getProductName().toString();
            } else {
                String string = context.getString(AppUtils.getDeviceType(device).titleRes);
                o.q.c.h.d(string, "context.getString(deviceType.title)");
                str2 = string;
            }
        }
        // Callbacks fire only if this differs from the previous title.
        this.deviceTitleProperty.a(this, properties[0], str2);
    }

    /**
     * Unregisters from the router once the list becomes empty. Removing an unknown callback still
     * runs this check.
     */
    public final void removeCallback(AudioRouteTracker.TitleCallback titleCallback) {
        o.q.c.h.e(titleCallback, "callback");
        this.callbacks.remove(titleCallback);
        if (this.callbacks.size() == 0) {
            s value = (s) this.router$delegate.getValue();
            if (value != null) {
                value.h(this);
            }
        }
    }

    @Override
    public void e(s router, s.h route) {
        s.h f;
        // A null router or a null router.f() leaves the current device and title unchanged.
        if ((router != null) && (f = router.f()) != null) {
            updateCurrentDevice(f);
        }
    }

    @Override
    public void f(s router, s.h route) {
        if (router != null) {
            router.i(1);
        }
    }

    @Override
    public void h(s router, s.h route, int i) {
        o.q.c.h.e(router, "router");
        o.q.c.h.e(route, "route");
        updateCurrentDevice(route);
    }

    /**
     * Null until the first update, and also when no device matched.
     */
    public final String getDeviceTitle() {
        return (String) this.deviceTitleProperty.b(this, properties[0]);
    }

    public interface TitleCallback {
        void onTitleChanged(String str);
    }
}
