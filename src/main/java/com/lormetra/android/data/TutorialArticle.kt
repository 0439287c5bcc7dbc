/*
 * Holds one tutorial article; each new instance gets a random id unless one is given.
 */
package com.lormetra.android.data

import java.util.UUID

data class TutorialArticle(
    val id: UUID = UUID.randomUUID(),
    val filename: String = "",
    val title: String,
    val icon: String,
    val summary: String,
    val content: String,
    val isVIP: Boolean = false
)
