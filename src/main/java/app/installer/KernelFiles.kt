package app.installer

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Used when the native library is missing: a readable kernel file is accepted and replaced by a
 * one-channel, one-frame unit impulse in the native format (32-bit floats, native byte order).
 * FALLBACK_SIZE is its channel count, as getImpulseResponseInfo reports at index 1.
 */
object KernelFiles {
    const val FALLBACK_SIZE = 1

    val FALLBACK_BYTES: ByteArray =
        ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putFloat(1.0f).array()

    fun validate(file: File): File? = file.takeIf { it.isFile && it.canRead() }
}
