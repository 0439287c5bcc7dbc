/*
 * Renders the scoreboard as one lazy list item, passing the current results, the final priority
 * and the dark flag fixed at construction to ScoreboardView.
 */
package com.lormetra.android.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.lormetra.android.logic.IPv6TestResult

// Composable item: Scoreboard header
class IPv6DetailViewScoreboardItem(
    private val isDark: Boolean,
    private val resultsDelegate: State<List<IPv6TestResult>>,
    private val finalPriorityDelegate: State<String>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Reading .value during composition subscribes this item, so a change to either state
        // recomposes it.
        com.lormetra.android.ui.home.ScoreboardView(
            results = resultsDelegate.value,
            finalPriority = finalPriorityDelegate.value,
            isDark = isDark
        )
    }
}
