/*
 * Click handler that records a purchase-start event tagged as the sponsor web method, then opens
 * the sponsor page through an ACTION_VIEW intent.
 */
package com.lormetra.android.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.lormetra.android.logic.StatManager

internal class SponsorLinkLambda(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        StatManager.logEvent("purchase_start", mapOf("method" to "sponsor_web"))
        val url = "https://app.example/sponsor"
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
