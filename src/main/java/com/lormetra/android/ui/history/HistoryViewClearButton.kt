/*
 * Draws the text button that opens the clear-history confirmation by setting the shared flag to
 * true, which DismissClearDialogAction sets back to false.
 */
package com.lormetra.android.ui.history

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.lormetra.android.R

/**
 * The click lambda is remembered without keys, so it keeps the state object from first composition
 * and stays the same instance across recompositions.
 */
@Composable
internal fun HistoryViewClearButton(
    showClearDialog: MutableState<Boolean>,
) = TextButton(remember { { showClearDialog.value = true } }) { Text(stringResource(R.string.history_clear_list)) }
