/*
 * Shows a seek bar whose stored integer value appears in a text view as a figure converted
 * according to the preference key, with the unit suffix appended. Styled attributes are read once
 * in init. When the view is bound, the bar's range and position are set from value, offset by E().
 * User drags go through SeekBarChangeListener to handleProgress, which asks a(newValue) and then
 * either applies the value or puts the bar back. applyValue is where value is stored, the label
 * refreshed, b(newValue) called and DeferredUpdate scheduled; j animates the bar and then calls
 * applyValue.
 */
package com.torrenor.viperfx.preference

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.os.Handler
import android.util.AttributeSet
import android.widget.SeekBar
import android.widget.TextView
import androidx.preference.B
import com.torrenor.viperfx.R
import com.torrenor.viperfx.StyleableAttributes
import java.text.DecimalFormat
import kotlin.math.exp
import kotlin.math.ln

@SuppressLint("PrivateResource")
class SeekBarPreference(context: Context, attrs: AttributeSet) :
    androidx.preference.SeekBarPreference(
        context,
        attrs,
        0,
        R.style.AppTheme_Preference_SeekBar
    )
{
    private val changeListener = SeekBarChangeListener(this)

    private var value: Int = 0
    private var seekBar: SeekBar? = null
    private var valueView: TextView? = null
    private var unitSuffix: String
    private var key: String

    init
    {
        // Attributes are read by fixed index. A missing suffix or key becomes an empty string, so
        // an unknown key falls through to the plain integer branch of displayedValue.
        context.obtainStyledAttributes(attrs, StyleableAttributes.SeekBarPreference).apply {
            g(getInt(2, 100))
            h(getInt(6, 0))
            unitSuffix = getString(9) ?: ""
            key = getString(5) ?: ""
        }
    }

    private val displayedValue: String
        get()
        {
            // Each key converts the raw value differently: ratio at 50 gives 100/(100-50) = 2.00,
            // and values above 99 show ∞ so 100 never divides by zero; balance at 30 gives 35:65
            // through integer division; dynamicsystem at 60 gives (60-100)/20 = -2.
            return when (key)
            {
                "ratio" -> if (value > 99) "∞"
                else
                {
                    (100.0 / (100 - value)).formatTo("0.00")
                }
                "attack" ->
                {
                    (interpolateLog(value / 100.0, 0.0001, 0.2) * 1000).formatTo("0.00")
                }
                "adapt" ->
                {
                    (interpolateLog(value / 100.0, 1.0, 4.0) * 1000).formatTo("0")
                }
                "release" ->
                {
                    (interpolateLog(value / 100.0, 0.005, 2.0) * 1000).formatTo("0")
                }
                "inflection" ->
                {
                    (value * 0.6).formatTo("0.0")
                }
                "inflectionpoint" ->
                {
                    (value * 0.04).formatTo("0.00")
                }
                "threshold" ->
                {
                    if (value < 1) 0.0.formatTo("0.0")
                    else (value * -0.6).formatTo("0.0")
                }
                "dynamicsystem" ->
                {
                    ((value - 100) / 20).toString()
                }
                "balance" ->
                {
                    "${50 - value / 2}:${value / 2 + 50}"
                }
                else -> value.toString()
            } + unitSuffix
        }

    private fun Double.formatTo(format: String): String
    {
        return DecimalFormat(format).format(this)
    }

    /**
     * Maps percent 0..1 onto min..max on a log scale, so 0.5 gives sqrt(min*max): attack at value
     * 50 is sqrt(0.0001*0.2) ≈ 0.00447, shown as 4.47 after the ×1000.
     */
    private fun interpolateLog(percent: Double, min: Double, max:Double): Double
    {
        return exp(ln(min) + percent * (ln(max) - ln(min)))
    }

    /**
     * Runs only for user drags. Progress is relative, so E() is added to get the stored value; if
     * a(newValue) returns false, the bar is set back to the old value.
     */
    private fun handleProgress(seekBar: SeekBar) = seekBar.apply {
        val newValue = E() + progress
        if (a(newValue as Any)) {
            applyValue(newValue)
        } else {
            setProgress(value - E())
        }
    }

    private fun applyValue(newValue: Int)
    {
        if (newValue != value)
        {
            value = newValue
        }
        // The label refresh and b(newValue) run even when the value did not change.
        valueView?.text = displayedValue
        b(newValue)
        // Calls u() on the preference 250 ms later, the same length as the bar animation in j.
        Handler().postDelayed(DeferredUpdate(this), 250)
    }

    /**
     * Reads the default value as an integer, or 0 if the attribute is absent.
     */
    override fun a(a: TypedArray, index: Int): Int = a.getInt(index, 0)

    /**
     * Runs on every bind, so valueView and seekBar are replaced each time. The bar's max and
     * progress are both shifted by E(), so progress 0 stands for value E().
     */
    override fun a(holder: B)
    {
        super.a(holder)
        valueView = holder.c(R.id.seekbar_value) as TextView
        valueView?.text = displayedValue
        seekBar = (holder.c(R.id.seekbar) as SeekBar)
            .also {
            it.setOnSeekBarChangeListener(changeListener)
            it.max = D() - E()
            it.progress = value - E()
        }
    }

    /**
     * A null argument re-applies a(this.value). Otherwise the argument must be an Int, or the cast
     * throws.
     */
    override fun b(value: Any?)
    {
        if (value == null)
        {
            j(a(this.value))
        } else
        {
            j(value as Int)
        }
    }

    override fun j(value: Int)
    {
        seekBar?.let {
            // The bar is animated only when it is on screen and laid out. Otherwise its position
            // waits for the next bind, which sets progress from value.
            if (it.isAttachedToWindow && it.isLaidOut)
            {
                // Animates from the old stored value to the new one, both shifted by E(). This
                // must happen before applyValue overwrites this.value.
                ObjectAnimator.ofInt(it, "progress", this.value - E(), value - E())
                    .apply {
                        duration = 250
                        // A new animation on progress cancels one still running.
                        setAutoCancel(true)
                    }.start()
            }
        }
        // Runs whether or not a bar is bound, so the value and label always update.
        applyValue(value)
    }

    private class DeferredUpdate(private val preference: SeekBarPreference)
        : Runnable
    {
        override fun run()
        {
            preference.u()
        }
    }

    private class SeekBarChangeListener(private val preference: SeekBarPreference)
        : SeekBar.OnSeekBarChangeListener
    {
        override fun onProgressChanged(bar: SeekBar, position:Int, user: Boolean)
        {
            // Programmatic changes, including the animation from j, are ignored so they do not
            // re-enter handleProgress.
            if (!user)
            {
                return
            }
            preference.handleProgress(bar)
        }

        override fun onStartTrackingTouch(bar: SeekBar)
        {
            /* Nothing */
        }

        override fun onStopTrackingTouch(bar: SeekBar)
        {
            /* Nothing */
        }
    }
}
