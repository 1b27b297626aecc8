/*
 * Shows a seek bar whose positions are indexes into a styled array of integer values, with a
 * parallel labels array shown in a text view beside the bar. commitProgress maps a position to its
 * integer and passes it to updateValue. setValue first animates the bar from the old value's index
 * to the new one and then does the same. updateValue refreshes the label and posts
 * ValueHideRunnable after 250 ms. Values are matched to positions by their decimal text, so every
 * stored int must appear in values.
 */
package com.torrenor.viperfx.preference

import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.TypedArray
import android.os.Handler
import android.util.AttributeSet
import android.widget.SeekBar
import android.widget.TextView
import androidx.preference.PreferenceViewHolder
import androidx.preference.SeekBarPreference
import com.torrenor.viperfx.R
import com.torrenor.viperfx.StyleableAttributes
import java.text.DecimalFormat

class DiscreteSeekBarPreference(context: Context, attrs: AttributeSet?) : SeekBarPreference(context, attrs, 0, R.style.AppTheme_Preference_SeekBar_Discrete) {
    private var values : Array<CharSequence>
    private var labels : Array<CharSequence>
    private var unit = ""
    private var seekBar : SeekBar? = null
    private var valueView : TextView? = null
    private var value = 0
    private val seekBarListener: SeekBarListener

    init {
        val a = context.obtainStyledAttributes(attrs, StyleableAttributes.SeekBarPreference)

        // values holds the numbers as text; labels falls back to values when absent, and both must
        // be the same length for labels[index] to stay in range.
        values = a.getTextArray(3) ?: arrayOf()
        labels = a.getTextArray(0) ?: values
        // Positions run from 0 to values.size - 1, one per entry.
        setMax(values.size - 1)
        unit = a.getString(9) ?: ""
        seekBarListener = SeekBarListener(this)
    }

    private fun commitProgress(sb: SeekBar) {
        val progress = sb.progress
        if (a(progress as Any)) {
            // The position is an index into values; the parsed text there is the stored integer,
            // e.g. values ["-6","0","6"] with position 2 gives 6.
            updateValue(Integer.parseInt(values[progress].toString()))
        } else {
            sb.progress = value
        }
    }

    private fun formatValue(value: String) : String {
        var formatted = value
        // Only text with a dot goes through DecimalFormat "0.##", which drops trailing zeros and
        // rounds to two decimals, e.g. "1.50" becomes "1.5" before the unit is appended.
        if ("." in formatted) {
            formatted = DecimalFormat("0.##").format(formatted.toDouble())
        }
        formatted += unit
        return formatted
    }

    private fun updateValue(value: Int) {
        if (value != this.value) {
            this.value = value
        }

        // The label is found by the value's index in values; a value not in values gives -1 and
        // indexing labels with it throws.
        valueView?.text = formatValue(labels[values.indexOf("${this.value}")].toString())

        b(this.value)

        // Handler() binds to the calling thread's Looper, so this must run on a thread that has
        // one.
        Handler().postDelayed(ValueHideRunnable(this), 250L)
    }

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any {
        return a.getInt(index, 0)
    }

    override fun setValue(value: Int) {
        if (seekBar != null) {
            if (seekBar!!.isAttachedToWindow) {
                if (seekBar!!.isLaidOut) {
                    // Animation runs only when the bar is attached and laid out; it starts from
                    // the index of the old this.value, because updateValue below changes the field
                    // only afterwards.
                    ObjectAnimator.ofInt(seekBar, "progress", values.indexOf("${this.value}"), values.indexOf("$value"))
                        .apply {
                            duration = 250
                            isAutoCancel = true
                            start()
                        }
                }
            }
        }

        updateValue(value)
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        seekBar = holder.findViewById(R.id.seekbar) as SeekBar
        seekBar?.setOnSeekBarChangeListener(seekBarListener)
        seekBar?.progress = values.indexOf("${a(0)}")
        valueView = holder.findViewById(R.id.seekbar_value) as TextView
        // The label is read at the bar's current progress, so it matches the position just set.
        valueView?.text = formatValue(labels[seekBar!!.progress].toString())
    }

    override fun onSetInitialValue(restoreValue: Any?) {
        restoreValue?.let { b(it as Int) }
    }
}
