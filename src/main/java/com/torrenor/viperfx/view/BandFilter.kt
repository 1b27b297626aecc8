package com.torrenor.viperfx.view

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A second-order high shelf (Audio EQ Cookbook, slope 1) at 48 kHz. Below the shelf the gain is
 * 0 dB, above it the level step between two neighbouring bands; the step is centred halfway (in
 * octaves) below the given band frequency.
 */
class BandFilter
{
    private var b0 = 1.0
    private var b1 = 0.0
    private var b2 = 0.0
    private var a0 = 1.0
    private var a1 = 0.0
    private var a2 = 0.0

    fun update(frequency: Double, gain: Float)
    {
        val a = 10.0.pow(gain / 40.0)
        val omega = 2.0 * PI * (frequency / sqrt(2.0)) / 48000.0
        val cosOmega = cos(omega)
        val twoSqrtAAlpha = 2.0 * sqrt(a) * sin(omega) / sqrt(2.0)
        b0 = a * ((a + 1) + (a - 1) * cosOmega + twoSqrtAAlpha)
        b1 = -2.0 * a * ((a - 1) + (a + 1) * cosOmega)
        b2 = a * ((a + 1) + (a - 1) * cosOmega - twoSqrtAAlpha)
        a0 = (a + 1) - (a - 1) * cosOmega + twoSqrtAAlpha
        a1 = 2.0 * ((a - 1) - (a + 1) * cosOmega)
        a2 = (a + 1) - (a - 1) * cosOmega - twoSqrtAAlpha
    }

    // H(z) = (b0·z² + b1·z + b2) / (a0·z² + a1·z + a2)
    fun response(z: Complex): Complex = ((z * b0 + b1) * z + b2) / ((z * a0 + a1) * z + a2)
}
