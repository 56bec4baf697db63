/*
 * Shows a typed/limit counter, such as 12/140, and caps an EditText at that limit. Call
 * setLengthLimit before setEditText, because the filter captures the limit in force at that
 * moment.
 */
package com.renredex.funnyweather.submit

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat

class PhraseLengthLimiter @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayoutCompat(context, attrs, defStyleAttr) {
    var limit: Int = 0
    private val phraseLengthTextView: TextView

    init {
        orientation = HORIZONTAL
        // The counter text reuses the layout's attributes and style.
        phraseLengthTextView = TextView(context, attrs, defStyleAttr)
        setLengthLimit(0)
        addView(phraseLengthTextView)
    }

    fun setLengthLimit(limit: Int) {
        this.limit = limit
        // Resets the shown count to 0 whatever the field already holds, and the real count appears
        // on the next edit.
        phraseLengthTextView.text = String.format("%d/%d", 0, limit)
    }

    fun setEditText(editText: EditText) {
        // Replaces any filters the EditText already had.
        editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(limit))
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                phraseLengthTextView.text = String.format("%d/%d", s?.length, limit)
            }
        })
    }
}
