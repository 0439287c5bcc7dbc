/*
 * Pairs a mapping string with a filtering string.
 */
package com.lormetra.android.ui.home

private data class RFC5780EducationCombination(
    val mapping: String,
    val filtering: String,
)
