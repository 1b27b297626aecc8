/*
 * Wraps one driver AudioEffect for a session and routes every parameter write through inner Part
 * objects, each holding a headphone id and a speaker id. The shared mutable mode field decides at
 * each write which of the two ids is sent, so mode must be set before settings are pushed. When
 * the effect could not be created, every write is skipped. Some parts are held as Lazy values and
 * built on first use. The others are built with the holder, and the private ones are reached
 * through accessor functions.
 */
package app.session

import android.media.audiofx.AudioEffect
import app.equalizer.AppUtils
import java.util.UUID
import java.util.zip.CRC32

/**
 * The driver's effect on one audio session and its per-effect parts.
 *
 * Parameter ids, written once here: 0x9xxx act on the whole driver, 0x1xxxx on one effect. Each
 * part names its ids as (mode 1 headphone id, mode 2 speaker id); one id means the effect exists in
 * one mode only. ViPER4Android sets some ids itself: mode 0x10001, 0x9003-0x9005, DDC 0x1000A/B,
 * VSE 0x1000C, playback gain 0x1001D-0x10020 / 0x10044-0x10047, speaker optimization 0x10043,
 * FET 0x1004A-0x1005A / 0x1005B-0x1006B.
 */
class EffectHolder(sessionId: Int, priority: Int) {
    /** Null when the audio server has no driver to give this session. */
    @JvmField
    val effect: AudioEffect? = try {
        // The null type with the driver's UUID makes the platform match by implementation UUID,
        // and sessionId attaches the effect to that audio session.
        AudioEffect(AudioEffect.EFFECT_TYPE_NULL, UUID.fromString("41d3c987-e6cf-11e3-a88a-11aba5d5c51b"), priority, sessionId)
    } catch (e: RuntimeException) {
        // A creation failure is swallowed, which leaves effect null so that every Part write does
        // nothing.
        null
    }

    /**
     * A value of 1 selects the headphone ids, and any other value, including the initial 0,
     * selects the speaker ids.
     */
    var mode = 0

    class EffectState(val holder: EffectHolder)

    fun effectState() = EffectState(this)

    /**
     * A part with one id passes it as both ids, so it writes that same id in every mode.
     */
    open inner class Part(private val headphoneId: Int, private val speakerId: Int = headphoneId) {
        fun setEnabled(enabled: Boolean) = set(headphoneId, speakerId, if (enabled) 1 else 0)

        protected fun set(headphoneId: Int, speakerId: Int, value: Int) {
            // Mode is read at call time, so a part used again after a mode change writes the other
            // id.
            effect?.let { AppUtils.setParameter(it, if (mode == 1) headphoneId else speakerId, value) }
        }

        protected fun setBytes(headphoneId: Int, speakerId: Int, bytes: ByteArray) {
            effect?.let { AppUtils.setParameterBytes(it, if (mode == 1) headphoneId else speakerId, bytes) }
        }
    }

    inner class Vse : Part(0x1000C) {
        fun setStage(stage: Int) = set(0x1000D, 0x1000D, stage)
        fun setLevel(level: Int) = set(0x1000E, 0x1000E, level)
    }

    inner class Equalizer : Part(0x10004, 0x10048) {
        inner class Band(private val index: Int) {
            /**
             * The payload is the band index followed by the level's float bits, eight bytes in
             * all. For example, band 2 at 1.5 sends int 2 and then 0x3FC00000.
             */
            fun setLevel(level: Float) =
                setBytes(0x10005, 0x10049, AppUtils.concatBytes(AppUtils.intToBytes(index), AppUtils.intToBytes(level.toRawBits())))
        }

        /**
         * Bands 0 to 9, where each Band's index is its position in this array.
         */
        val bands = Array(10) { Band(it) }
    }

    inner class Convolver : Part(0x10006, 0x1006C) {
        var kernelName: String? = null
        var kernelSize = 0

        /**
         * Returns the CRC32 of the name's UTF-8 bytes, narrowed to an Int, so it can be negative.
         * Returns null when no name is set.
         */
        fun kernelCrc() = kernelName?.let { CRC32().apply { update(it.toByteArray()) }.value.toInt() }

        /**
         * Clears the name and sets a channel count of 1 before sending, which matches a
         * one-channel impulse such as AppUtils.defaultImpulse.
         */
        fun setKernel(impulse: ByteArray) {
            kernelName = null
            kernelSize = 1
            setKernelBytes(impulse)
        }

        // The kernel's channel count comes first, then its interleaved samples.
        fun setKernelBytes(bytes: ByteArray) =
            setBytes(0x10007, 0x1006D, AppUtils.concatBytes(AppUtils.intToBytes(kernelSize), bytes))

        fun setCrossChannel(value: Int) = set(0x10008, 0x1006E, value)
    }

    inner class ColorfulMusic : Part(0x10009) {
        fun setCoefficients(value: Int) = set(0x1000F, 0x1000F, value)
        fun setMidImage(value: Int) = set(0x10010, 0x10010, value)
    }

    inner class DifferentialSurround : Part(0x10011) {
        fun setDelay(delay: Int) = set(0x10012, 0x10012, delay)
    }

    inner class Vhs : Part(0x10002) {
        fun setQuality(quality: Int) = set(0x10003, 0x10003, quality)
    }

    inner class Reverberation : Part(0x10013, 0x1006F) {
        fun setRoomSize(value: Int) = set(0x10014, 0x10070, value)
        fun setRoomWidth(value: Int) = set(0x10015, 0x10071, value)
        fun setDamp(value: Int) = set(0x10016, 0x10072, value)
        fun setWet(value: Int) = set(0x10017, 0x10073, value)
        fun setDry(value: Int) = set(0x10018, 0x10074, value)
    }

    inner class DynamicSystem : Part(0x10019) {
        /**
         * Sends the pair as two native-order ints, first then second, under one id in both modes.
         */
        private fun setPair(id: Int, pair: Pair<Int, Int>) =
            setBytes(id, id, AppUtils.concatBytes(AppUtils.intToBytes(pair.first), AppUtils.intToBytes(pair.second)))

        fun setXCoefficients(pair: Pair<Int, Int>) = setPair(0x1001A, pair)
        fun setYCoefficients(pair: Pair<Int, Int>) = setPair(0x1001B, pair)
        fun setZCoefficients(pair: Pair<Int, Int>) = setPair(0x1001C, pair)
        fun setStrength(strength: Int) = set(0x10021, 0x10021, strength)
    }

    inner class FidelityBass : Part(0x10023) {
        fun setMode(mode: Int) = set(0x10024, 0x10024, mode)
        fun setFrequency(frequency: Int) = set(0x10025, 0x10025, frequency)
        fun setGain(gain: Int) = set(0x10026, 0x10026, gain)
    }

    inner class FidelityClarity : Part(0x10027) {
        fun setMode(mode: Int) = set(0x10028, 0x10028, mode)
        fun setGain(gain: Int) = set(0x10029, 0x10029, gain)
    }

    inner class Cure : Part(0x1002A) {
        fun setCrossFeed(crossFeed: Int) = set(0x1002B, 0x1002B, crossFeed)
    }

    inner class AnalogX : Part(0x1002C) {
        fun setMode(mode: Int) = set(0x1002D, 0x1002D, mode)
    }

    /**
     * The enable id 0x9004 acts on the whole driver, while output volume and limiter have separate
     * speaker ids.
     */
    inner class Gate : Part(0x9004) {
        fun setOutputVolume(volume: Int) = set(0x1002E, 0x10075, volume)
        fun setChannelPan(pan: Int) = set(0x1002F, 0x1002F, pan)
        fun setLimiter(limiter: Int) = set(0x10030, 0x10076, limiter)
    }

    /**
     * Built on first use; gate() forces it through value.
     */
    val master = lazy { Gate() }
    val playbackGain = Part(0x1001D, 0x10044)
    val fet = Part(0x1004A, 0x1005B)
    val speakerOptimization = lazy { Part(0x10043) }
    val differentialSurround = lazy { DifferentialSurround() }
    val vhs = lazy { Vhs() }
    val cure = lazy { Cure() }
    val analogX = lazy { AnalogX() }

    private val ddc = Part(0x1000A)
    private val vse = Vse()
    private val equalizer = Equalizer()
    private val convolver = Convolver()
    private val colorfulMusic = ColorfulMusic()
    private val reverberation = Reverberation()
    private val dynamicSystem = DynamicSystem()
    private val tubeSimulator = Part(0x10022)
    private val fidelityBass = FidelityBass()
    private val fidelityClarity = FidelityClarity()

    fun ddc() = ddc
    fun vse() = vse
    fun equalizer() = equalizer

    // The graphic equalizer dialog edits the same bands as the equalizer setting.
    fun graphicEqualizer() = equalizer
    fun convolver() = convolver
    fun colorfulMusic() = colorfulMusic
    fun reverberation() = reverberation
    fun dynamicSystem() = dynamicSystem
    fun tubeSimulator() = tubeSimulator
    fun fidelityBass() = fidelityBass
    fun fidelityClarity() = fidelityClarity
    fun gate() = master.value
}
