/*
 * Bridges app code and the platform AudioEffect parameter calls, which take raw byte arrays. Ids
 * and values are packed as 4-byte ints in native byte order, and every parameter write goes
 * through setParameterBytes with the id packed the same way. Device types from AudioDeviceInfo are
 * folded into the app's AudioDeviceType.
 */
package app.equalizer

import android.media.AudioDeviceInfo
import android.media.audiofx.AudioEffect
import app.session.AudioDeviceType
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Both USB types fold into USB, and any type not listed here becomes UNKNOWN.
 */
val AudioDeviceInfo.deviceType: AudioDeviceType
    get() = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> AudioDeviceType.SPEAKER
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> AudioDeviceType.BLUETOOTH
        AudioDeviceInfo.TYPE_HEARING_AID -> AudioDeviceType.HEARING_AID
        AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET -> AudioDeviceType.USB
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> AudioDeviceType.HEADPHONE
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> AudioDeviceType.HEADSET
        else -> AudioDeviceType.UNKNOWN
    }

/**
 * An object rather than a file facade: Kotlin callers write AppUtils.x (a file facade can't be named
 * from Kotlin), as Java callers do.
 */
object AppUtils {
    /**
     * Native order means that on a little-endian device 1 becomes the bytes 01 00 00 00.
     */
    @JvmStatic
    fun intToBytes(value: Int): ByteArray =
        ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(value).array()

    @JvmStatic
    fun concatBytes(first: ByteArray, second: ByteArray) = first + second

    @JvmStatic
    fun setParameterBytes(effect: AudioEffect, id: Int, bytes: ByteArray) =
        effect.setParameter(intToBytes(id), bytes)

    @JvmStatic
    fun setParameter(effect: AudioEffect, id: Int, value: Int) = setParameterBytes(effect, id, intToBytes(value))

    @JvmStatic
    fun setEffectInt(effect: AudioEffect, id: Int, value: Int) = setParameter(effect, id, value)

    @JvmStatic
    fun getEffectInt(effect: AudioEffect, id: Int): Int {
        // Four bytes hold the int the effect writes back, and the reply is read in the same native
        // order used for the key.
        val value = ByteArray(4)
        effect.getParameter(intToBytes(id), value)
        return ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).int
    }

    /** A one-channel unit impulse, as the native library returns a kernel: native-order floats. */
    @JvmStatic
    fun defaultImpulse() = intToBytes(1f.toRawBits())

    @JvmStatic
    fun getDeviceType(device: AudioDeviceInfo) = device.deviceType
}
