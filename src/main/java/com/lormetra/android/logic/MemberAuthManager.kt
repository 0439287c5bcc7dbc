/*
 * Keeps a member's login session and VIP status in encrypted shared preferences and mirrors that
 * state to the UI through read-only state flows. The code talks to a JSON server with OkHttp:
 * login, refresh, code redemption and claiming each end in saveSession or applyMembership, which
 * persist the server's membership block and pass the VIP flag to StoreManager. When the server
 * cannot be reached, the cached VIP flag counts only until the stored offline deadline. init must
 * run before any other member, because the preferences are set up there.
 */
package com.lormetra.android.logic

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.IOException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object MemberAuthManager {

    private const val BASE_URL = "https://member.example/api/app/v1"
    private const val KEY_ACCESS_TOKEN = "access_token"
    private const val KEY_REFRESH_TOKEN = "refresh_token"
    private const val KEY_USER_NAME = "user_name"
    private const val KEY_AVATAR_URL = "avatar_url"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_IS_VIP = "membership_is_vip"
    private const val KEY_LAST_VERIFIED = "membership_last_verified"
    private const val KEY_OFFLINE_UNTIL = "membership_offline_until"
    private const val KEY_HAS_CLAIMABLE_CODE = "has_claimable_code"
    private const val KEY_ENTITLEMENT_SCHEMA = "entitlement_schema"
    private const val ENTITLEMENT_SCHEMA_VERSION = 4
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which is one week between routine verifications.
     */
    private const val VERIFY_INTERVAL_MS = 7 * 24 * 60 * 60 * 1000L

    /**
     * Both are set only in init, so any call made before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    private lateinit var prefs: SharedPreferences
    /**
     * With SupervisorJob, a failed refresh or logout coroutine does not cancel the other
     * coroutines in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    private val _userName = MutableStateFlow<String?>(null)
    val userName: StateFlow<String?> = _userName.asStateFlow()

    private val _avatarUrl = MutableStateFlow<String?>(null)
    val avatarUrl: StateFlow<String?> = _avatarUrl.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    private val _hasClaimableCode = MutableStateFlow(false)
    val hasClaimableCode: StateFlow<Boolean> = _hasClaimableCode.asStateFlow()

    fun init(appContext: Context) {
        context = appContext.applicationContext
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        prefs = EncryptedSharedPreferences.create(
            context,
            "lormetra_member_session",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
        // Only a non-blank refresh token counts as logged in. An access token alone does not.
        _isLoggedIn.value = !prefs.getString(KEY_REFRESH_TOKEN, null).isNullOrBlank()
        _userName.value = prefs.getString(KEY_USER_NAME, null)
        _avatarUrl.value = prefs.getString(KEY_AVATAR_URL, null)
        _hasClaimableCode.value = prefs.getBoolean(KEY_HAS_CLAIMABLE_CODE, false)
        // An older stored schema forces a fresh verification on the next refresh.
        if (prefs.getInt(KEY_ENTITLEMENT_SCHEMA, 0) < ENTITLEMENT_SCHEMA_VERSION) {
            // Writing zero as the last verification time makes the age check in refreshIfNeeded
            // pass on its next call, whatever the actual age.
            prefs.edit()
                .putInt(KEY_ENTITLEMENT_SCHEMA, ENTITLEMENT_SCHEMA_VERSION)
                .putLong(KEY_LAST_VERIFIED, 0L)
                .apply()
        }
        // This runs after the schema check and relies only on the offline deadline, so the schema
        // reset does not revoke a VIP status that is still cached and valid.
        restoreCachedMembership()
    }

    private fun restoreCachedMembership() {
        if (!_isLoggedIn.value) return
        val now = System.currentTimeMillis()
        val offlineUntil = prefs.getLong(KEY_OFFLINE_UNTIL, 0L)
        // For example, with offlineUntil at 1,000 and now at 900, the stored flag is used. At now
        // = 1,000 or later, VIP is reported as false.
        if (offlineUntil > now) {
            StoreManager.updateVerifiedVIP(prefs.getBoolean(KEY_IS_VIP, false))
        } else {
            StoreManager.updateVerifiedVIP(false)
        }
    }

    fun refreshIfNeeded(force: Boolean = false) {
        // The function does nothing when logged out or while a refresh is running. _isRefreshing
        // is only set inside the launched coroutine.
        if (!_isLoggedIn.value || _isRefreshing.value) return
        val lastVerified = prefs.getLong(KEY_LAST_VERIFIED, 0L)
        // For example, a lastVerified of 0 always passes the check. A value verified 3 days ago,
        // about 259,200,000 ms, does not pass unless force is true.
        val shouldRefresh = force || System.currentTimeMillis() - lastVerified >= VERIFY_INTERVAL_MS
        if (shouldRefresh) {
            scope.launch { refreshMembership() }
        }
    }

    /**
     * Any network, HTTP or JSON error comes back as a failed Result instead of being thrown. On
     * success the result is the user name from the response.
     */
    suspend fun loginWithWechatCode(code: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject()
                .put("code", code.trim())
                .put("device_id", deviceId())
            val response = executeJson(
                Request.Builder()
                    .url("$BASE_URL/auth/wechat-code")
                    .header("X-App-Version", "1.0.7")
                    .post(body.toString().toRequestBody(jsonType))
                    .build()
            )
            saveSession(response)
            // The name read here comes from the response, not from the preferences that
            // saveSession just wrote.
            response.getJSONObject("user").optString("name", "猫点饭用户")
        }
    }

    suspend fun redeemActivationCode(code: String): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            if (!_isLoggedIn.value) throw IOException("请先在设置中使用公众号登录")
            // On 401 the session is refreshed once and the request retried.
            val response = try {
                redeemRequest(code)
            } catch (error: HttpStatusException) {
                if (error.statusCode != 401) throw error
                // refreshMembership swallows its own errors. If it cleared the session because of
                // a 401, the retry fails with the missing-token IOException.
                refreshMembership()
                redeemRequest(code)
            }
            applyMembership(response.getJSONObject("membership"))
            true
        }
    }

    private fun redeemRequest(code: String): JSONObject {
        val token = prefs.getString(KEY_ACCESS_TOKEN, null) ?: throw IOException("登录已失效，请重新登录")
        // The code is trimmed and upper-cased before sending, so input that differs only in case
        // or surrounding spaces produces the same request.
        val body = JSONObject().put("code", code.trim().uppercase())
        return executeJson(
            Request.Builder()
                .url("$BASE_URL/membership/redeem-code")
                .header("Authorization", "Bearer $token")
                .post(body.toString().toRequestBody(jsonType))
                .build()
        )
    }

    /**
     * Uses the same single refresh-and-retry on 401 as redeemActivationCode, but sends an empty
     * JSON object as the body.
     */
    suspend fun claimOwnedActivationCode(): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            if (!_isLoggedIn.value) throw IOException("请先使用公众号登录")
            // On 401 the session is refreshed once and the request retried.
            val response = try {
                claimRequest()
            } catch (error: HttpStatusException) {
                if (error.statusCode != 401) throw error
                refreshMembership()
                claimRequest()
            }
            applyMembership(response.getJSONObject("membership"))
            true
        }
    }

    private fun claimRequest(): JSONObject {
        val token = prefs.getString(KEY_ACCESS_TOKEN, null) ?: throw IOException("登录已失效，请重新登录")
        return executeJson(
            Request.Builder()
                .url("$BASE_URL/membership/claim-owned-code")
                .header("Authorization", "Bearer $token")
                .post("{}".toRequestBody(jsonType))
                .build()
        )
    }

    /**
     * No exception escapes this function: a 401 ends the session, and any other failure only
     * rechecks the offline deadline.
     */
    private suspend fun refreshMembership() = withContext(Dispatchers.IO) {
        _isRefreshing.value = true
        try {
            // Returning early with no refresh token still goes through finally, so _isRefreshing
            // is reset.
            val refreshToken = prefs.getString(KEY_REFRESH_TOKEN, null) ?: return@withContext
            val body = JSONObject()
                .put("refresh_token", refreshToken)
                .put("device_id", deviceId())
            val response = executeJson(
                Request.Builder()
                    .url("$BASE_URL/auth/refresh")
                    .header("X-App-Version", "1.0.7")
                    .post(body.toString().toRequestBody(jsonType))
                    .build()
            )
            saveSession(response)
        } catch (error: HttpStatusException) {
            // A rejected refresh token logs the user out entirely. Other HTTP statuses leave the
            // state untouched.
            if (error.statusCode == 401) clearSession()
        } catch (error: Exception) {
            // Without a reachable server the cached VIP state only holds until the offline deadline.
            val offlineUntil = prefs.getLong(KEY_OFFLINE_UNTIL, 0L)
            if (offlineUntil <= System.currentTimeMillis()) {
                StoreManager.updateVerifiedVIP(false)
            }
        } finally {
            _isRefreshing.value = false
        }
    }

    /**
     * The token is read before clearSession, so the background logout request still carries it.
     * Its failure is ignored, and the local state clears at once without waiting for it.
     */
    fun logout() {
        val token = prefs.getString(KEY_ACCESS_TOKEN, null)
        if (!token.isNullOrBlank()) {
            scope.launch {
                runCatching {
                    executeJson(
                        Request.Builder()
                            .url("$BASE_URL/auth/logout")
                            .header("Authorization", "Bearer $token")
                            .post("{}".toRequestBody(jsonType))
                            .build()
                    )
                }
            }
        }
        clearSession()
    }

    private fun saveSession(json: JSONObject) {
        // This lookup throws when the membership block is missing, which happens before anything
        // is written.
        val membership = json.getJSONObject("membership")
        val user = json.optJSONObject("user")
        val editor = prefs.edit()
            .putString(KEY_ACCESS_TOKEN, json.getString("access_token"))
        // A response without a refresh token keeps the one already stored.
        if (json.has("refresh_token")) {
            editor.putString(KEY_REFRESH_TOKEN, json.getString("refresh_token"))
        }
        if (user != null) {
            editor.putString(KEY_USER_NAME, user.optString("name", "猫点饭用户"))
            // A blank or absent avatar_url removes any stored URL instead of keeping an old one.
            val avatarUrl = user.optString("avatar_url").takeIf { it.isNotBlank() }
            if (avatarUrl == null) editor.remove(KEY_AVATAR_URL)
            else editor.putString(KEY_AVATAR_URL, avatarUrl)
        }
        editor.apply()
        _isLoggedIn.value = true
        // These values are read back from the preferences. Because apply updates the in-memory
        // values at once, they already reflect the edit above. If the response had no user object,
        // the earlier name and avatar stay.
        _userName.value = prefs.getString(KEY_USER_NAME, "猫点饭用户")
        _avatarUrl.value = prefs.getString(KEY_AVATAR_URL, null)
        StoreManager.clearLegacyMembership()
        applyMembership(membership)
    }

    /**
     * Both timestamps are parsed before apply. A missing or malformed verified_at or offline_until
     * throws before anything is stored or pushed to StoreManager.
     */
    private fun applyMembership(membership: JSONObject) {
        val isVip = membership.optBoolean("is_vip", false)
        val hasClaimableCode = membership.optBoolean("has_claimable_code", false)
        prefs.edit()
            .putBoolean(KEY_IS_VIP, isVip)
            .putBoolean(KEY_HAS_CLAIMABLE_CODE, hasClaimableCode)
            .putLong(KEY_LAST_VERIFIED, parseIsoMillis(membership.getString("verified_at")))
            .putLong(KEY_OFFLINE_UNTIL, parseIsoMillis(membership.getString("offline_until")))
            .apply()
        StoreManager.updateVerifiedVIP(isVip)
        _hasClaimableCode.value = hasClaimableCode
    }

    private fun clearSession() {
        // clear removes every key, including the device ID and schema version. The next deviceId
        // call creates a new ID, and the next init resets the verification time.
        prefs.edit().clear().apply()
        _isLoggedIn.value = false
        _userName.value = null
        _avatarUrl.value = null
        _hasClaimableCode.value = false
        StoreManager.updateVerifiedVIP(false)
    }

    private fun deviceId(): String {
        // The ID is created lazily and persisted on first use, so the same value is sent with
        // every login and refresh until the session is cleared.
        return prefs.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_DEVICE_ID, it).apply()
        }
    }

    private fun executeJson(request: Request): JSONObject {
        // The call blocks the calling thread, which is why all callers run on Dispatchers.IO. use
        // closes the response body on every path.
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // An error body that is not JSON, or has no non-blank message field, falls back to
                // the default text.
                val message = runCatching { JSONObject(text).optString("message") }.getOrNull()
                    ?.takeIf { it.isNotBlank() } ?: "请求失败"
                throw HttpStatusException(response.code, message)
            }
            // A successful response with an empty body is an error. A body that is not a JSON
            // object makes the JSONObject constructor throw.
            if (text.isBlank()) throw IOException("服务器返回为空")
            return JSONObject(text)
        }
    }

    /**
     * Expects an ISO-8601 instant such as 2000-01-01T00:00:00Z. Any other format throws
     * DateTimeParseException.
     */
    private fun parseIsoMillis(value: String): Long = Instant.parse(value).toEpochMilli()

    /**
     * Because it subclasses IOException, it carries the HTTP status so callers can treat a 401
     * differently from other I/O failures.
     */
    private class HttpStatusException(val statusCode: Int, message: String) : IOException(message)
}
