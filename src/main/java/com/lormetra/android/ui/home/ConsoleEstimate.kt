/*
 * File-private data class of three strings, one per console name; equality compares all three.
 */
package com.lormetra.android.ui.home

private data class ConsoleEstimate(
    val playStation: String,
    val xbox: String,
    val switch: String,
)
