package com.renbevia.smartplus.ext

import android.content.res.Resources
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.util.TypedValue
import android.view.View
import android.widget.TextView

/** Makes the view visible. */
fun View.show() {
    visibility = View.VISIBLE
}

/** Removes the view from the layout. */
fun View.gone() {
    visibility = View.GONE
}

/** Hides the view but keeps its space in the layout. */
fun View.hide() {
    visibility = View.INVISIBLE
}

/** This many dp in pixels, at the screen's density. */
fun Int.getDp(): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, toFloat(), Resources.getSystem().displayMetrics).toInt()

/** [sp] scaled pixels in pixels, at the screen's density and the user's font scale. */
fun getSp(sp: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp.toFloat(), Resources.getSystem().displayMetrics).toInt()

/**
 * Shows [text] with the characters in [range] (first inclusive, last exclusive) at [size] pixels,
 * as for a smaller "%" after a percentage.
 */
fun TextView.toChangedTextSize(text: String, size: Int, range: IntRange) {
    val spannable = SpannableString(text)
    spannable.setSpan(AbsoluteSizeSpan(size), range.first, range.last, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    setText(spannable)
}

/** [value] as an Int: a number is converted, a numeric text parsed, anything else gives 0. */
fun safeToInt(value: Any?): Int = when (value) {
    is Number -> value.toInt()
    else -> value?.toString()?.trim()?.toIntOrNull() ?: 0
}
