/*
 * Kinds of audio output device, each tied to the string resource that AudioRouteTracker uses as
 * its generic display title.
 */
package app.session;

import com.torrenor.viperfx.R;

public enum AudioDeviceType {
    UNKNOWN(R.string.device_unknown),
    SPEAKER(R.string.device_speaker),
    BLUETOOTH(R.string.device_bt_a2dp),
    HEARING_AID(R.string.device_hearing_aid),
    USB(R.string.device_usb_device),
    HEADPHONE(R.string.device_headphone),
    HEADSET(R.string.device_headset);
    
    public final int titleRes;

    private AudioDeviceType(int i) {
        this.titleRes = i;
    }
}
