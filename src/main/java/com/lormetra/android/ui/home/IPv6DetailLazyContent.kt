/*
 * Builds the rows of a lazy list that shows IPv6 test results. There is one text row per result
 * and then a closing summary item that shows the final priority. The results and the priority come
 * from Compose State holders, so their current values are read each time the list content or the
 * summary item is composed.
 */
package com.lormetra.android.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lormetra.android.logic.IPv6TestResult
import com.lormetra.android.ui.theme.MaxOrange
import com.lormetra.android.ui.theme.MaxOrangeDark

/**
 * Implementing the function type (LazyListScope) -> Unit lets an instance be passed wherever a
 * LazyColumn content lambda is expected.
 */
private class IPv6DetailLazyContent(
    private val results: State<List<IPv6TestResult>>,
    private val isDark: Boolean,
    private val siteNames: Map<String, String>,
    private val finalPriority: State<String>
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        // A domain missing from siteNames shows as its raw string.
        lazyColumn.itemsIndexed(results.value) { index, result ->
            Text(siteNames[result.domain] ?: result.domain, style = MaterialTheme.typography.bodyMedium)
            // Separate rows, but not after the last one
            if (index < results.value.lastIndex) HorizontalDivider()
        }
        lazyColumn.item {
            // The delegated read happens inside this item's composable scope, so a change to
            // finalPriority recomposes this summary item.
            val fp by finalPriority
            Column(Modifier.fillMaxWidth()) {
                Text("测试结果", fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                // The label colour switches to the dark-theme variant when isDark is true.
                Text(
                    "最终优先级：${getProtocolName(fp)}",
                    color = if (isDark) MaxOrangeDark else MaxOrange, style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}
