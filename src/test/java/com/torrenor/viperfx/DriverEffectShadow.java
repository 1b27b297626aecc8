package com.torrenor.viperfx;

import android.media.audiofx.AudioEffect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

/**
 * The host's part for the driver's effect: the audio server gives the app control of it. The stock
 * shadow leaves AudioEffect.hasControl() false, so the app would set none of its settings.
 */
@Implements(AudioEffect.class)
public class DriverEffectShadow extends ShadowAudioEffect {
    @Implementation
    protected boolean native_hasControl() {
        return true;
    }
}
