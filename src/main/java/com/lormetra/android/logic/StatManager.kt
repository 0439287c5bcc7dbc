/*
 * Builds JSON analytics bodies and posts them to the collector's /api/send endpoint. Both public
 * methods share the HTTP client, the coroutine scope, the user agent and the screen size. Each
 * call launches its own coroutine, so sends can finish in any order and no call order is needed.
 */
package com.lormetra.android.logic

import android.content.res.Resources
import android.os.Build
import android.util.Log
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// Tiny reporter to Umami. Sends page views + custom events to
// the collector. All calls are fire-and-forget on an IO coroutine.
object StatManager {
    private const val SERVER_URL = "https://stats.example"
    private const val WEBSITE_ID = "UMAMI_WEBSITE_ID"
    private const val HOSTNAME = "app.example"

    /**
     * One client is reused for every send, so its connections can be shared.
     */
    private val client = OkHttpClient()
    /**
     * IO dispatcher, because execute() below blocks its thread until the server answers.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Computed once, on the first send. For example, Android 14 on brand B and model M gives
     * "(Linux; Android 14; B M)".
     */
    private val userAgent: String by lazy {
        val os = Build.VERSION.RELEASE
        val model = Build.MODEL
        val brand = Build.BRAND
        "Mozilla/5.0 (Linux; Android $os; $brand $model) AppleWebKit/537.36 (KHTML, like Gecko) " +
                "Version/4.0 Chrome/100.0.0.0 Mobile Safari/537.36 LormeTra/1.0.7"
    }

    /**
     * A getter, so it is read fresh on each send; after rotation "1080x2400" becomes "2400x1080".
     */
    private val screenSize: String
        get() {
            val dm = Resources.getSystem().displayMetrics
            return "${dm.widthPixels}x${dm.heightPixels}"
        }

    /**
     * Returns at once; the payload is built later inside the coroutine.
     */
    fun logEvent(name: String, data: Map<String, Any>? = null) {
        scope.launch {
            try {
                val payload = JSONObject().apply {
                    put("website", WEBSITE_ID)
                    put("hostname", HOSTNAME)
                    // A BCP 47 tag such as "en-US".
                    put("language", Locale.getDefault().toLanguageTag())
                    put("screen", screenSize)
                    // Events always report "/" as their url, whatever screen raised them.
                    put("url", "/")
                    put("name", name)

                    val eventData = JSONObject().apply {
                        put("schema_version", 2)
                        put("app_version", "1.0.7")
                        put("build", 8)
                        put("platform", "android")
                        // Read when the coroutine runs, not when logEvent was called.
                        put("member_status", if (StoreManager.isVIP.value) "vip" else "free")

                        // Added after the fixed fields, so a caller key such as "platform"
                        // replaces the fixed value.
                        data?.forEach { (k, v) -> put(k, v) }
                    }
                    put("data", eventData)
                }

                // Both methods send the type "event"; a page view is the payload with no "name".
                val bodyJson = JSONObject().apply {
                    put("type", "event")
                    put("payload", payload)
                }

                val req = Request.Builder()
                    .url("$SERVER_URL/api/send")
                    .addHeader("User-Agent", userAgent)
                    .post(bodyJson.toString().toRequestBody(JSON))
                    .build()

                // use() closes the response even on a failed status.
                client.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) {
                        Log.d("StatManager", "✅ Logged event: $name")
                    } else {
                        Log.e("StatManager", "❌ Failed to log event: $name code=${resp.code}")
                    }
                }
            } catch (e: Exception) {
                // Any exception, such as a network error, ends here, so callers never learn of it.
                Log.e("StatManager", "❌ Error logging event: ${e.message}")
            }
        }
    }

    /**
     * With no arguments it reports path "/" titled "Home".
     */
    fun logPageView(path: String = "/", referrer: String? = null, title: String = "Home") {
        scope.launch {
            try {
                val payload = JSONObject().apply {
                    put("website", WEBSITE_ID)
                    put("hostname", HOSTNAME)
                    put("language", Locale.getDefault().toLanguageTag())
                    put("screen", screenSize)
                    put("url", path)
                    // When referrer is null, the key is left out rather than sent as null.
                    if (referrer != null) put("referrer", referrer)
                    put("title", title)
                }

                val bodyJson = JSONObject().apply {
                    put("type", "event")
                    put("payload", payload)
                }

                val req = Request.Builder()
                    .url("$SERVER_URL/api/send")
                    .addHeader("User-Agent", userAgent)
                    .post(bodyJson.toString().toRequestBody(JSON))
                    .build()

                client.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) {
                        Log.d("StatManager", "📄 Logged page view: $path")
                    } else {
                        // A non-2xx reply is only logged and is not retried.
                        Log.e("StatManager", "❌ Failed to log page view: $path code=${resp.code}")
                    }
                }
            } catch (e: Exception) {
                Log.e("StatManager", "❌ Error logging page view: ${e.message}")
            }
        }
    }
}
