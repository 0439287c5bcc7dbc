/*
 * Applies the stored color int to a TextView's text, overwriting any text color set earlier.
 */
package com.lormetra.android.ui.home

import android.widget.TextView

internal class SecondaryTextColorAction(private val secondaryTextColor: Int) : (TextView) -> Unit {
    override fun invoke(textView: TextView) {
        textView.setTextColor(secondaryTextColor)
    }
}
