/*
 * Immutable complex value with the operators BandFilter.response needs: adding and scaling by a
 * real, multiplying and dividing two complex values, and the modulus.
 */
package com.torrenor.viperfx.view

import kotlin.math.hypot

/**
 * A complex number with the arithmetic the equalizer curve needs.
 */
class Complex(val real: Double, val img: Double)
{
    operator fun plus(value: Double) = Complex(real + value, img)

    operator fun times(value: Double) = Complex(real * value, img * value)

    operator fun times(other: Complex) =
        Complex(real * other.real - img * other.img, real * other.img + img * other.real)

    operator fun div(other: Complex): Complex
    {
        // Multiplies by the conjugate and divides by |other|². A zero divisor yields NaN or
        // infinite parts instead of an exception.
        val denominator = other.real * other.real + other.img * other.img
        return Complex(
            (real * other.real + img * other.img) / denominator,
            (img * other.real - real * other.img) / denominator
        )
    }

    fun magnitude() = hypot(real, img)
}
