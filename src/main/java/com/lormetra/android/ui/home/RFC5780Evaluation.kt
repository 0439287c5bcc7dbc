/*
 * Holds a drawable resource id together with its display text.
 */
package com.lormetra.android.ui.home

private data class RFC5780Evaluation(
    val iconRes: Int,
    val text: String
)
