package com.renbevia.smartplus.ext

import android.view.View

// The same helpers as ViewExt.kt, called with the view or value as argument (ConfirmationDialog,
// NoNeedOtaTipView). They live in their own file: on the JVM they have the same signatures as the
// extensions.

fun show(view: View) = view.show()

fun gone(view: View) = view.gone()

fun getDp(dp: Int): Int = dp.getDp()
