/*
 * Stand-in for the search-view library com.miguelcatalan.materialsearchview, which no registry here
 * serves: a hidden bar with a text field that its toolbar item opens. The keyboard's search action submits
 * the text; when the listener returns false the bar closes.
 */
package com.miguelcatalan.materialsearchview

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout

class MaterialSearchView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    interface OnQueryTextListener {
        fun onQueryTextSubmit(query: String): Boolean
        fun onQueryTextChange(newText: String): Boolean
    }

    private val searchText = EditText(context)
    private var listener: OnQueryTextListener? = null

    init {
        visibility = GONE
        setBackgroundColor(Color.WHITE)
        searchText.setSingleLine()
        searchText.imeOptions = EditorInfo.IME_ACTION_SEARCH
        addView(searchText, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        searchText.setOnEditorActionListener { _, _, _ ->
            if (listener?.onQueryTextSubmit(searchText.text.toString()) != true) closeSearch()
            true
        }
        searchText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                listener?.onQueryTextChange(s.toString())
            }
        })
    }

    fun setOnQueryTextListener(listener: OnQueryTextListener) {
        this.listener = listener
    }

    /** The item opens this view instead of reaching the options menu's handler. */
    fun setMenuItem(item: MenuItem) {
        item.setOnMenuItemClickListener {
            showSearch()
            true
        }
    }

    fun showSearch() {
        visibility = VISIBLE
        searchText.requestFocus()
    }

    fun closeSearch() {
        visibility = GONE
    }
}
