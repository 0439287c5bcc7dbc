/*
 * Binds one fixed tag to a handler as a parameterless callback.
 */
package com.lormetra.android.ui.home

// 点击标签时把该标签回传给外层处理
internal class ResultCardTagClick(
    private val onTagClick: (String) -> Unit,
    private val tag: String,
) : () -> Unit {
    override fun invoke() {
        onTagClick(tag)
    }
}
