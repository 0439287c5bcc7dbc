/*
 * Draws the cancel button that closes the clear-history confirmation by invoking
 * DismissClearDialogAction on the shared flag.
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
 * The action is remembered without keys, so one instance persists across recompositions and keeps
 * the state object passed on first composition.
 */
@Composable
internal fun HistoryViewDismissButton(
    showClearDialog: MutableState<Boolean>,
) = TextButton(remember { DismissClearDialogAction(showClearDialog) }) { Text(stringResource(R.string.cancel)) }
