/*
 * Captures a tag so a no-argument click can report it to onTagClick.
 */
package com.lormetra.android.ui.home

// 点击标签时把该标签回传给外层处理
internal class Rfc5780TagClick(
    private val onTagClick: (String) -> Unit,
    private val tag: String,
) : () -> Unit {
    override fun invoke() {
        onTagClick(tag)
    }
}
