/*
 * Draws an equalizer response graph: the combined gain of nine band filters as a filled curve on a
 * log frequency axis, grid lines every 3 dB, and, for each of the ten levels, a value label at the
 * top and a frequency label at the bottom. The levels array is the shared state. setLevel writes
 * it and asks for a redraw, and onDraw rebuilds every filter from neighbouring level differences
 * before sampling the curve. Width, height and the fill gradient come from onLayout, so drawing
 * depends on layout having run. Levels are carried through state save and restore in a Bundle.
 */
package com.torrenor.viperfx.view

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin

@Suppress("NOTHING_TO_INLINE")
class EqualizerSurface
    (context: Context, attrs: AttributeSet) : View(context, attrs)
{
    companion object
    {
        private const val MIN_FREQUENCY = 22.0
        private const val MAX_FREQUENCY = 24000.0
        private const val BASE_FREQUENCY = 31.25
        private const val SAMPLE_RATE = 48000.0
        private const val LEVEL_RANGE = 24f

        // Converts a linear amplitude to dB, so 10.0 gives 20 and 1.0 gives 0. Zero maps to -99.9
        // instead of taking ln(0).
        private inline fun Double.toDecibels(): Float = if (this == 0.0)
            -99.9f
        else
            (20f * (ln(this) / ln(10.0))).toFloat()

        private inline fun createGradient(heightVal: Float, colors: IntArray, stops: FloatArray) =
            LinearGradient(0f, 0f, 0f, heightVal, colors, stops, Shader.TileMode.CLAMP)

        private inline fun createPath() = Path()

        private inline fun createComplex(real: Double, img: Double) = Complex(real, img)

        // Places a frequency on the log axis, with 22 Hz at 0 and 24000 Hz at 1. For example, 1000
        // Hz gives (6.908-3.091)/(10.086-3.091) ≈ 0.546.
        fun frequencyToFraction(frequency: Double): Float
        {
            return ((ln(frequency) - ln(MIN_FREQUENCY)) / (ln(MAX_FREQUENCY) - ln(MIN_FREQUENCY))).toFloat()
        }

        // Maps dB to a vertical fraction with +12 at the top (0) and -12 at the bottom (1), so 0
        // dB sits at 0.5. Levels beyond ±12 are drawn outside the view.
        private inline fun levelToFraction(level: Float): Float =
            1 - (level + (LEVEL_RANGE / 2)) / LEVEL_RANGE

        // Inverse of frequencyToFraction: 0 gives 22 Hz and 1 gives 24000 Hz.
        private inline fun fractionToFrequency(fraction: Double): Double
        {
            return exp(fraction * (ln(MAX_FREQUENCY) - ln(MIN_FREQUENCY)) + ln(MIN_FREQUENCY))
        }
    }

    private var gridPaint = Paint()
    private var labelPaint = Paint()
    private var fillPaint = Paint()
    private var curvePaint = Paint()
    private var highlightPaint = Paint()

    // Nine filters for ten levels, one for each gap between adjacent bands.
    private val filters = Array(9) { BandFilter() }

    // Ten band levels in dB. Index 0 also sets the preamp gain in onDraw.
    var levels = FloatArray(10)
    private var width = 0f
    private var height = 0f
    private var bandSelected = false
    private var selectedBand = 0

    fun getLevel(band: Int) = levels[band]

    // Returns the band whose marker x-position is closest to target in pixels. Band centres double
    // from 31.25 Hz up to 16000 Hz. On a tie the lower band wins, because only a strictly smaller
    // distance replaces the current one.
    fun nearestBand(target: Float): Int
    {
        var minDistance = 1E9f
        var nearest = 0

        for (band in levels.indices)
        {
            val frequency = 2.0.pow((band + 1).toDouble()) * (BASE_FREQUENCY / 2)
            val frequencyFraction = frequencyToFraction(frequency)

            val distance = abs(width * frequencyFraction - target)
            if (distance < minDistance)
            {
                minDistance = distance
                nearest = band
            }
        }
        return nearest
    }

    fun setLevel(band: Int, level: Float, touched: Boolean)
    {
        // Band must be 0..9, or the array access throws.
        levels[band] = level
        selectedBand = band
        bandSelected = touched
        // A touch creates a new paint whose colour fades from the accent colour to 0 over 320 ms,
        // redrawing on each frame. An earlier animator keeps driving its own old paint, not this
        // one.
        if (touched)
        {
            highlightPaint = Paint()
            highlightPaint.style = Paint.Style.FILL
            highlightPaint.isAntiAlias = true

            ObjectAnimator.ofObject(
                highlightPaint, "color", ArgbEvaluator(),
                resolveColor(android.R.attr.colorAccent), 0
            )
                .apply {

                    duration = 320
                    addUpdateListener { postInvalidate() }
                }
                .start()
        } else
        {
            postInvalidate()
        }
    }

    init
    {
        gridPaint.color = resolveColor(android.R.attr.colorControlHighlight)
        gridPaint.style = Paint.Style.STROKE
        gridPaint.strokeWidth = 4f
        labelPaint.textAlign = Paint.Align.CENTER
        labelPaint.textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, 12f,
            resources.displayMetrics
        )
        labelPaint.color = resolveColor(android.R.attr.textColorPrimary)
        labelPaint.isAntiAlias = true
        fillPaint.style = Paint.Style.FILL
        fillPaint.alpha = 192
        curvePaint.style = Paint.Style.STROKE
        curvePaint.color = resolveColor(android.R.attr.colorAccent)
        curvePaint.isAntiAlias = true
        curvePaint.strokeWidth = 8f
    }

    override fun onAttachedToWindow()
    {
        super.onAttachedToWindow()
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }

    override fun onDraw(canvas: Canvas)
    {
        val curvePath = createPath()
        // Turns levels[0] in dB into a linear preamp factor; 6 dB gives about 2.0.
        val preampGain = 10.0.pow(levels[0] / 20.0)

        // One filter per band step, set from the level difference between neighbouring bands
        for (position in filters.indices)
        {
            // Filter i sits at twice band i's centre (62.5 Hz for i = 0) and gets gain levels[i+1]
            // - levels[i].
            val frequency = 2.0.pow(position + 1.0) * (BASE_FREQUENCY / 2)
            val bandGain = levels[position + 1] - levels[position]
            filters[position].update(frequency * 2.0, bandGain)
        }
        // Samples the response at log-spaced points. The total linear gain is the preamp times the
        // product of all nine filter magnitudes.
        for (tenth in 0..128)
        {
            val frequency = fractionToFrequency(tenth.toDouble() / 127.0)
            // Converts the frequency to an angle, then to the point on the unit circle where each
            // filter's response is evaluated.
            val radians = frequency / SAMPLE_RATE * PI * 2.0
            val z = createComplex(cos(radians), sin(radians))
            val gain = preampGain *
                    filters[0].response(z).magnitude() *
                    filters[1].response(z).magnitude() *
                    filters[2].response(z).magnitude() *
                    filters[3].response(z).magnitude() *
                    filters[4].response(z).magnitude() *
                    filters[5].response(z).magnitude() *
                    filters[6].response(z).magnitude() *
                    filters[7].response(z).magnitude() *
                    filters[8].response(z).magnitude()

            val db = gain.toDecibels()
            val x = frequencyToFraction(frequency) * width
            val y = levelToFraction(db) * height
            // The first sample starts the path and later samples extend it.
            if (tenth == 0)
            {
                curvePath.moveTo(x, y)
            } else
            {
                curvePath.lineTo(x, y)
            }
        }
        // A copy of the curve closed down to both bottom corners, so the gradient fills the area
        // under the curve.
        val filledCurvePath = createPath()
        filledCurvePath.addPath(curvePath)
        filledCurvePath.lineTo(width, height)
        filledCurvePath.lineTo(0f, height)
        filledCurvePath.close()

        canvas.drawPath(filledCurvePath, fillPaint)
        canvas.drawPath(curvePath, curvePaint)

        // Seven grid lines, at -9, -6, -3, 0, 3, 6 and 9 dB.
        var decibelLine = -9f
        while (decibelLine <= 9f)
        {
            val y = levelToFraction(decibelLine) * height
            canvas.drawLine(0f, y, width, y, gridPaint)
            decibelLine += 3f
        }
        for (position in levels.indices)
        {
            var frequency = 2.0.pow((position + 1).toDouble()) * (BASE_FREQUENCY / 2)
            val x = frequencyToFraction(frequency) * width
            val y = levelToFraction(levels[position]) * height

            // Frequencies of 1000 and above are labelled in kHz, so 16000 becomes 16k; 31.25 is
            // rounded to 31.
            val frequencyFormat = if (frequency < 1000) {
                "%.0f"
            } else {
                frequency /= 1000.0
                "%.0fk"
            }
            val frequencyString = String.format(frequencyFormat, frequency)
            // Locale.ROOT keeps a dot as the decimal separator whatever the device locale.
            val headroomString = String.format(Locale.ROOT, "%.1f", levels[position])
            // Only the band last set with touched = true gets the highlight circle.
            if (bandSelected && position == selectedBand)
            {
                canvas.drawCircle(x, y, 16f, highlightPaint)
            }
            // The level label sits one text height plus 8 px below the top edge.
            canvas.drawText(
                headroomString, x,
                labelPaint.textSize + 8, labelPaint
            )
            canvas.drawText(frequencyString, x, height - 16f, labelPaint)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int)
    {
        super.onLayout(changed, left, top, right, bottom)
        // Cached for onDraw and nearestBand, which both scale fractions by these sizes.
        width = (right - left).toFloat()
        height = (bottom - top).toFloat()
        val fillPaintColors = intArrayOf(
            resolveColor(android.R.attr.colorAccent),
            resolveColor(android.R.color.transparent)
        )
        val fillPaintStops = floatArrayOf(0f, 1f)
        // The gradient runs from the accent colour at the top to transparent at the bottom. It is
        // rebuilt on each layout so it matches the current height.
        fillPaint.shader = createGradient(height, fillPaintColors, fillPaintStops)
    }

    private inline fun resolveColor(attr: Int): Int
    {
        // Looks up attr in the context's theme and returns its colour, or 0 if it cannot be
        // resolved.
        return context.obtainStyledAttributes(TypedValue().data, intArrayOf(attr))
            .getColor(0, 0)
    }

    // Saves the parent state under "super" along with the levels. onRestoreInstanceState reads the
    // same two keys.
    override fun onSaveInstanceState(): Parcelable
    {
        return Bundle().apply {
            putParcelable("super", super.onSaveInstanceState())
            putFloatArray("levels", levels)
        }
    }

    override fun onRestoreInstanceState(state: Parcelable?)
    {
        // The cast throws if state is not a Bundle. A missing levels array falls back to ten
        // zeros.
        state as Bundle
        super.onRestoreInstanceState(state.getParcelable("super"))
        levels = state.getFloatArray("levels") ?: FloatArray(10)
    }

    // Runs the base click behaviour, then always reports the click as handled.
    override fun performClick(): Boolean
    {
        super.performClick()
        return true
    }
}
