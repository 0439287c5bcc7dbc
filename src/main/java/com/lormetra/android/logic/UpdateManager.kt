/*
 * Polls a remote JSON endpoint for Android release details, compares them with the built-in
 * version string, and publishes an update offer through a state flow that UI code can observe.
 * init must run first, because checks quietly return without a context and the prompt record is
 * kept in shared preferences reached through it. checkForUpdates does its network and parsing work
 * on an IO coroutine, then switches to the main dispatcher to run callbacks and set the flows.
 * Automatic checks are limited by a stored version and date pair, but manual checks and mandatory
 * updates publish regardless of that record.
 */
package com.lormetra.android.logic

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object UpdateManager {
    private const val VERSION_URL = "https://updates.example/api/lormetra/version"
    private const val PROMPTED_VERSION_KEY = "update_prompted_version"
    private const val PROMPTED_DATE_KEY = "update_prompted_date"

    private val client = OkHttpClient()
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Null means no offer is pending. It is set only on the main dispatcher after a check finds a
     * newer version, and dismissUpdate clears it.
     */
    private val _availableUpdate = MutableStateFlow<AppUpdateInfo?>(null)
    val availableUpdate: StateFlow<AppUpdateInfo?> = _availableUpdate

    /**
     * Blocks overlapping checks. The finally block resets it on the main dispatcher, so every
     * outcome, including an exception, lets the next check start.
     */
    private val _isChecking = MutableStateFlow(false)
    val isChecking: StateFlow<Boolean> = _isChecking

    private lateinit var appContext: Context

    val currentVersion: String
        get() = "1.0.7"

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun checkForUpdates(
        showResult: Boolean = false,
        onNoUpdate: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        // If init has not run, the check does nothing and no callback fires.
        if (!::appContext.isInitialized) return
        // While a check is running, later calls return at once without invoking any callback.
        if (_isChecking.value) return
        _isChecking.value = true

        scope.launch {
            try {
                val request = Request.Builder()
                    .url(VERSION_URL)
                    .get()
                    .build()

                // execute blocks the calling thread, which is why this runs inside the IO scope.
                val response = client.newCall(request).execute()
                if (!response.isSuccessful) {
                    withContext(Dispatchers.Main) {
                        if (showResult) onError?.invoke("检查更新失败，请稍后再试")
                    }
                    response.close()
                    return@launch
                }

                val body = response.body?.string().orEmpty()
                response.close()

                val json = JSONObject(body)
                val androidJson = json.optJSONObject("android") ?: run {
                    withContext(Dispatchers.Main) {
                        if (showResult) onError?.invoke("暂未获取到 Android 版本信息")
                    }
                    return@launch
                }

                val latest = androidJson.optString("latest")
                // If minSupported is absent, it defaults to latest, so any available update is
                // treated as mandatory.
                val minSupported = androidJson.optString("minSupported", latest)
                if (latest.isBlank()) {
                    withContext(Dispatchers.Main) {
                        if (showResult) onError?.invoke("版本信息格式不正确")
                    }
                    return@launch
                }

                // Example: with current 1.0.7 and minSupported 1.0.5, required is false. With
                // latest 1.1, hasUpdate is true because the second parts compare as 0 < 1.
                val required = compareVersions(currentVersion, minSupported) < 0
                val hasUpdate = compareVersions(currentVersion, latest) < 0

                withContext(Dispatchers.Main) {
                    if (hasUpdate) {
                        val title = androidJson.optString("title", "发现新版本")
                        val message = androidJson.optString("message", "My NAT 有新版本可用，建议更新后使用。")
                        val url = androidJson.optString("url", "https://updates.example/lormetra")
                        val updateInfo = AppUpdateInfo(latest, minSupported, title, message, url, required)
                        // rememberPrompt runs before publishing. This makes the next automatic
                        // check for the same version on the same day skip the offer.
                        if (showResult || required || shouldPrompt(updateInfo)) {
                            rememberPrompt(updateInfo)
                            _availableUpdate.value = updateInfo
                        }
                    } else if (showResult) {
                        onNoUpdate?.invoke()
                    }
                }
            } catch (e: Exception) {
                Log.e("UpdateManager", "Check update failed: ${e.message}")
                withContext(Dispatchers.Main) {
                    if (showResult) onError?.invoke("检查更新失败，请稍后再试")
                }
            } finally {
                withContext(Dispatchers.Main) { _isChecking.value = false }
            }
        }
    }

    fun dismissUpdate() {
        _availableUpdate.value = null
    }

    fun openUpdatePage(context: Context, info: AppUpdateInfo) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context, such as the
        // application context.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(info.url)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    // Prompts again only for a new version or on a new day.
    private fun shouldPrompt(info: AppUpdateInfo): Boolean {
        val prefs = appContext.getSharedPreferences("lormetra_update", Context.MODE_PRIVATE)
        val promptedVersion = prefs.getString(PROMPTED_VERSION_KEY, "")
        val promptedDate = prefs.getString(PROMPTED_DATE_KEY, "")
        return promptedVersion != info.latest || promptedDate != todayString()
    }

    private fun rememberPrompt(info: AppUpdateInfo) {
        appContext.getSharedPreferences("lormetra_update", Context.MODE_PRIVATE)
            .edit()
            .putString(PROMPTED_VERSION_KEY, info.latest)
            .putString(PROMPTED_DATE_KEY, todayString())
            .apply()
    }

    /**
     * The date uses the device's default time zone. Locale.US keeps the digits stable, so stored
     * and current strings compare equal within one day.
     */
    private fun todayString(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    // Missing trailing parts count as 0, so "1.0" equals "1.0.0".
    private fun compareVersions(left: String, right: String): Int {
        val leftParts = versionParts(left)
        val rightParts = versionParts(right)
        val maxSize = maxOf(leftParts.size, rightParts.size)
        for (index in 0 until maxSize) {
            val leftNum = leftParts.getOrElse(index) { 0 }
            val rightNum = rightParts.getOrElse(index) { 0 }
            if (leftNum != rightNum) return leftNum.compareTo(rightNum)
        }
        return 0
    }

    /**
     * Non-digit text is dropped, so "v1.2-beta3" yields [1, 2, 3]. A digit run too large for Int
     * becomes 0.
     */
    private fun versionParts(version: String): List<Int> =
        Regex("\\d+").findAll(version).map { it.value.toIntOrNull() ?: 0 }.toList()
}
