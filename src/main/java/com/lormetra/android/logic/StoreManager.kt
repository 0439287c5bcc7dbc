/*
 * Keeps the app's settings and a free-tier daily detection quota in one SharedPreferences file,
 * and mirrors the settings into StateFlows that the UI can collect. init must run before any
 * setter or quota call, because every read and write goes through prefs. init fills each flow from
 * storage and falls back to a default when a value is missing or can't be parsed. Setters update
 * the flow first, save with apply, and most also log an analytics event through StatManager.
 */
package com.lormetra.android.logic

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.lormetra.android.data.STUNServer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object StoreManager {
    private const val PREFS_NAME = "lormetra_prefs"
    private const val KEY_IS_VIP = "is_vip"
    private const val KEY_LEGACY_VIP_GRACE_STARTED = "legacy_vip_grace_started"
    private const val KEY_SELECTED_SERVER = "selected_stun_server"
    private const val KEY_SHOW_CHINESE_NAT = "show_chinese_nat_type"
    private const val KEY_DETECTION_PROTOCOL = "nat_detection_protocol"
    private const val KEY_DAILY_COUNT = "daily_detection_count"
    private const val KEY_DAILY_DATE = "daily_detection_date"
    private const val KEY_APP_THEME = "app_theme"

    /**
     * Assigned only in init. Any use before init throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    private val _appTheme = MutableStateFlow(AppTheme.SYSTEM)
    val appTheme: StateFlow<AppTheme> = _appTheme.asStateFlow()

    private val _isVIP = MutableStateFlow(false)
    val isVIP: StateFlow<Boolean> = _isVIP.asStateFlow()

    private val _selectedServerHost = MutableStateFlow(STUNServer.defaultServer.host)
    val selectedServerHost: StateFlow<String> = _selectedServerHost.asStateFlow()

    private val _customSTUNServerHost = MutableStateFlow("")
    val customSTUNServerHost: StateFlow<String> = _customSTUNServerHost.asStateFlow()

    private val _customSTUNServerPort = MutableStateFlow(3478)
    val customSTUNServerPort: StateFlow<Int> = _customSTUNServerPort.asStateFlow()

    private val _showChineseNATType = MutableStateFlow(false)
    val showChineseNATType: StateFlow<Boolean> = _showChineseNATType.asStateFlow()

    private val _detectionProtocol = MutableStateFlow(NATDetectionProtocol.RFC3489)
    val detectionProtocol: StateFlow<NATDetectionProtocol> = _detectionProtocol.asStateFlow()

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A stored VIP flag counts for only 30 days from the first launch that sees it, and that
        // launch records the start time. For example, a start 10 days ago keeps VIP true, but a
        // start 31 days ago sets it false. The flag stays in storage until clearLegacyMembership
        // removes it.
        if (prefs.getBoolean(KEY_IS_VIP, false)) {
            val now = System.currentTimeMillis()
            var startedAt = prefs.getLong(KEY_LEGACY_VIP_GRACE_STARTED, 0)
            if (startedAt == 0L) {
                startedAt = now
                prefs.edit().putLong(KEY_LEGACY_VIP_GRACE_STARTED, startedAt).apply()
            }
            _isVIP.value = now - startedAt < LEGACY_VIP_GRACE_MS
        } else {
            _isVIP.value = false
        }
        _showChineseNATType.value = prefs.getBoolean(KEY_SHOW_CHINESE_NAT, false)

        // 加载检测协议
        val savedProtocol = prefs.getString(KEY_DETECTION_PROTOCOL, "RFC3489")
        // valueOf throws on a stored name that matches no constant, so an unknown value falls back
        // to RFC3489 rather than crashing init.
        _detectionProtocol.value = try {
            NATDetectionProtocol.valueOf(savedProtocol ?: "RFC3489")
        } catch (_: Throwable) { NATDetectionProtocol.RFC3489 }

        val savedCustomHost = prefs.getString(STUNServer.customHostKey, "")
        _customSTUNServerHost.value = savedCustomHost ?: ""
        _customSTUNServerPort.value = prefs.getInt(STUNServer.customPortKey, 3478)

        // 加载主题
        val savedTheme = prefs.getString(KEY_APP_THEME, AppTheme.SYSTEM.name)
        _appTheme.value = try { AppTheme.valueOf(savedTheme ?: AppTheme.SYSTEM.name) }
        catch (_: Exception) { AppTheme.SYSTEM }

        val savedServer = prefs.getString(KEY_SELECTED_SERVER, STUNServer.defaultServer.host)
        _selectedServerHost.value = savedServer ?: STUNServer.defaultServer.host
    }

    // Internal: set VIP state after verification
    internal fun updateVerifiedVIP(vip: Boolean) {
        // Changes only the in-memory flow. The next init works out VIP again from the stored
        // legacy keys.
        _isVIP.value = vip
    }

    // Internal: clear any old local-only membership state.
    internal fun clearLegacyMembership() {
        // Removes both keys, so the next init sets VIP to false.
        prefs.edit()
            .remove(KEY_IS_VIP)
            .remove(KEY_LEGACY_VIP_GRACE_STARTED)
            .apply()
    }

    fun setShowChineseNATType(show: Boolean) {
        _showChineseNATType.value = show
        prefs.edit().putBoolean(KEY_SHOW_CHINESE_NAT, show).apply()
        // 埋点：语言变更（中文=true / 英文=false）
        val lang = if (show) "chinese" else "english"
        StatManager.logEvent("nat_language_change", mapOf("language" to lang))
    }

    fun setDetectionProtocol(protocol: NATDetectionProtocol) {
        _detectionProtocol.value = protocol
        prefs.edit().putString(KEY_DETECTION_PROTOCOL, protocol.name).apply()
        val protoName = protocol.name.lowercase()
        StatManager.logEvent("detection_protocol_change", mapOf("protocol" to protoName))
    }

    fun setAppTheme(theme: AppTheme) {
        _appTheme.value = theme
        prefs.edit().putString(KEY_APP_THEME, theme.name).apply()
    }

    fun getSelectedServerHost(): String = _selectedServerHost.value

    fun setSelectedServerHost(host: String) {
        _selectedServerHost.value = host
        prefs.edit().putString(KEY_SELECTED_SERVER, host).apply()
        StatManager.logEvent(
            "stun_server_change",
            mapOf("server_category" to STUNServer.analyticsCategory(host))
        )
    }

    /**
     * Saving a custom server also makes it the selected host, both in storage and in the flow.
     */
    fun setCustomSTUNServer(host: String, port: Int) {
        _customSTUNServerHost.value = host
        _customSTUNServerPort.value = port
        prefs.edit()
            .putString(STUNServer.customHostKey, host)
            .putInt(STUNServer.customPortKey, port)
            .putString(KEY_SELECTED_SERVER, host)
            .apply()
        _selectedServerHost.value = host
        StatManager.logEvent("stun_server_change", mapOf("server_category" to "custom"))
    }

    fun selectedServer(): STUNServer {
        val host = _selectedServerHost.value
        // Built-in hosts are checked first, so a custom host with the same name as a built-in one
        // resolves to the built-in entry.
        STUNServer.allServers.firstOrNull { it.host == host }?.let { return it }

        val customHost = _customSTUNServerHost.value
        if (host == customHost && customHost.isNotBlank()) {
            // A stored port outside 1..65535, such as 0 or 70000, falls back to 3478.
            val customPort = _customSTUNServerPort.value.takeIf { it in 1..65535 } ?: 3478
            return STUNServer.customServer(customHost, customPort)
        }

        // Reached when the stored host matches neither a built-in server nor a non-blank custom
        // host, for example after the custom host is set to blank.
        return STUNServer.defaultServer
    }

    /**
     * Returns whether another detection is allowed, with non-VIP users getting 3 per local
     * calendar day. It doesn't count the detection, so callers must call
     * incrementDailySuccessCount after a success. With a count of 2 it returns true, and with 3 it
     * returns false.
     */
    fun checkDailyLimit(isVIP: Boolean): Boolean {
        if (isVIP) return true
        val today = getCurrentDateString()
        val saved = prefs.getString(KEY_DAILY_DATE, "") ?: ""
        // On the first check of a new day, the date is stored and the count is reset to 0.
        if (saved != today) {
            prefs.edit()
                .putString(KEY_DAILY_DATE, today)
                .putInt(KEY_DAILY_COUNT, 0)
                .apply()
            return true
        }
        return prefs.getInt(KEY_DAILY_COUNT, 0) < 3
    }

    fun incrementDailySuccessCount() {
        val today = getCurrentDateString()
        val saved = prefs.getString(KEY_DAILY_DATE, "") ?: ""
        val count = prefs.getInt(KEY_DAILY_COUNT, 0)
        var newCount = 0
        // If the stored date isn't today, counting starts over from 0, so the first success of a
        // day stores 1.
        if (saved != today) {
            prefs.edit().putString(KEY_DAILY_DATE, today).apply()
        } else {
            newCount = count
        }
        newCount++
        prefs.edit().putInt(KEY_DAILY_COUNT, newCount).apply()
        Log.d("DailyLimit", "Success count: $newCount")
    }

    private fun getCurrentDateString(): String {
        // Uses the device's default time zone, so each day starts at local midnight.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return sdf.format(Date())
    }

    /**
     * 30 days in milliseconds is 2,592,000,000. The L suffixes keep the product in Long, since
     * this is larger than Int.MAX_VALUE.
     */
    private const val LEGACY_VIP_GRACE_MS = 30L * 24L * 60L * 60L * 1000L
}
