/*
 * Wraps a RecyclerView of phrases plus an empty-list message in a single view built from XML. Its
 * properties pass straight to the inner PhraseAdapter, and assigning phrases both submits the list
 * and toggles the empty message.
 */
package com.renredex.funnyweather.submit

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import com.renredex.funnyweather.R
import com.renredex.funnyweather.model.Phrase

class PhraseListView: ConstraintLayout {
    var hideStatus: Boolean = false
        set(value) {
            field = value
            // Rows already bound keep their badge visibility until they are rebound.
            adapter.hideStatus = value
        }
    var onUnlikeButtonClick: ((Phrase) -> Unit)? = null
        set(value) {
            adapter.onUnlikeButtonClick = value
            field = value
        }
    var phrases: List<Phrase> = emptyList()
        set(value) {
            field = value
            // Only this setter updates the message's visibility, so before the first assignment it
            // follows the layout.
            emptyTextView.visibility = if (value.isEmpty()) VISIBLE else GONE
            adapter.submitList(value)
        }
    /**
     * A string resource id. The default is never pushed to the text view, which shows the layout's
     * text until this is set.
     */
    var emptyMessage: Int = R.string.empty_submitted_phrase_list_text
        set(value) {
            field = value
            emptyTextView.text = context.getString(value)
        }

    private val adapter = PhraseAdapter()
    private val emptyTextView: TextView

    /**
     * The only constructor takes attrs, so the view is meant to be inflated from XML.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(context, R.layout.phrase_list_view, this)
        emptyTextView = findViewById(R.id.emptyTextView)
        findViewById<RecyclerView>(R.id.phraseRecyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@PhraseListView.adapter
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            this@PhraseListView.adapter.submitList(phrases)
        }
    }
}
