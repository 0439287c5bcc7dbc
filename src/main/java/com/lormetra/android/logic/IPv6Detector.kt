/*
 * Runs an IPv6 connectivity check inside an AndroidViewModel and publishes each result through
 * read-only StateFlows for the UI. detect() resets the flows and reads the transport type.
 * detectLogic then scans local interfaces while three parallel probes try to fetch a public
 * address. The first fetched body that passes isIPv6 goes through the synchronized
 * updateSuccessState, which launches the priority, geo, DNS and large-request checks. If nothing
 * verifies within 3.5 s and no address is set, handleFailure writes failure markers and still runs
 * both geo lookups. All coroutines live in viewModelScope, so clearing the ViewModel cancels them.
 */
package com.lormetra.android.logic

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.net.InetAddress
import java.net.URL
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.OkHttpClient
import okhttp3.Request

class IPv6Detector(application: Application) : AndroidViewModel(application) {

    // --- UI States ---
    private val _protocolPriority = MutableStateFlow("检测中...")
    val protocolPriority: StateFlow<String> = _protocolPriority.asStateFlow()

    // 注意：这里存的是短地址
    private val _publicIPv6ShortAddress = MutableStateFlow("检测中...")
    val publicIPv6ShortAddress: StateFlow<String> = _publicIPv6ShortAddress.asStateFlow()
    
    // 是否检测成功
    private val _hasIPv6 = MutableStateFlow(false)
    val hasIPv6: StateFlow<Boolean> = _hasIPv6.asStateFlow()

    // 完整地址
    private val _ipv6Address = MutableStateFlow("") 
    val ipv6Address: StateFlow<String> = _ipv6Address.asStateFlow()

    /**
     * Filled once per checkProtocolPriority run with one entry per dual-stack site, in the order
     * of dualStackSites.
     */
    private val _priorityTestResults = MutableStateFlow<List<IPv6TestResult>>(emptyList())
    val priorityTestResults: StateFlow<List<IPv6TestResult>> = _priorityTestResults.asStateFlow()

    // IPv6 APIs (用于 DNS / PMTUD 检测)
    private val ipv6OnlyAPIs = listOf(
        "https://6.ipw.cn",              // 公众 IPv6 API
        "https://api-ipv6.ip.sb/ip",     // IP.SB IPv6 API
        "https://api6.ipify.org"         // Ipify IPv6 API
    )

    // Dual-stack sites (用于检测优先级)
    private val dualStackSites = listOf(
        "https://www.apple.com.cn",
        "https://cn.bing.com",
        "https://www.baidu.com",
        "https://www.qq.com",
        "https://www.taobao.com",
        "https://www.jd.com",
        "https://www.douyin.com",
        "https://www.xiaohongshu.com",
        "https://www.bilibili.com",
        "https://ip.sb"
    )

    /**
     * Shared by the geo lookups. testDNS and testPMTUD derive their clients from it with
     * newBuilder, while testPriority builds a separate client.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * Must be called to start a run; calling it again resets every flow first, so the UI never
     * mixes two runs' values.
     */
    fun detect() {
        _protocolPriority.value = "检测中..."
        _publicIPv6ShortAddress.value = "检测中..."
        _hasIPv6.value = false
        _ipv6Address.value = ""
        _priorityTestResults.value = emptyList()
        _geoIPInfo.value = null
        _pcOnlineGeoIP.value = null
        _dnsStatus.value = "检测中..."
        _pmtudStatus.value = "检测中..."

        _privacyIPv6.value = ""
        _fixedIPv6.value = ""
        _linkLocalIPv6.value = ""
        
        // Reads the transport synchronously on the caller's thread before any network work starts.
        updateNetworkType()

        viewModelScope.launch {
            detectLogic()
        }
    }

    /**
     * coroutineScope waits for all children, including the 3.5 s timer, so this never returns
     * sooner than that.
     */
    private suspend fun detectLogic() = coroutineScope {
        // The interface scan runs in parallel with the probes and does not affect success or
        // failure.
        launch(Dispatchers.IO) { scanInterfaces() }

        val apiSuccess = AtomicBoolean(false)
        
        // These plain-HTTP probes differ from the HTTPS list in ipv6OnlyAPIs, which only the later
        // DNS and large-request checks use.
        val jobs = listOf(
            "http://6.ipw.cn",
            "http://api-ipv6.ip.sb/ip",
            "http://api6.ipify.org"
        ).map { apiUrl ->
            launch(Dispatchers.IO) {
                try {
                    // Host resolution failures are caught by the outer catch, so that probe simply
                    // contributes nothing.
                    val addresses = InetAddress.getAllByName(URL(apiUrl).host)
                    val ipv6Addr = addresses.find { it is java.net.Inet6Address }
                    if (ipv6Addr != null) {
                        val socket = java.net.Socket()
                        try {
                            // The 2000 ms connect to port 80 on the resolved IPv6 address gates
                            // the fetch; a refused or timed-out connect throws and skips it.
                            socket.connect(java.net.InetSocketAddress(ipv6Addr, 80), 2000)
                            // An IPv6 TCP probe fetches unless another probe's fetch has already
                            // verified an address; apiSuccess is set only by a verified fetch. When
                            // the host has no IPv6 address, the else branch below fetches without
                            // touching apiSuccess and relies on isIPv6 and the guard in
                            // updateSuccessState.
                            if (!apiSuccess.get() && fetchAndSetIP(apiUrl)) apiSuccess.set(true)
                        } finally { try { socket.close() } catch(e: Exception) {} }
                    } else fetchAndSetIP(apiUrl)
                } catch (e: Exception) {}
            }
        }

        // Global timeout logic
        launch {
            // Runs alongside the probes; 3500 ms exceeds the 2000 ms connect timeout but is
            // shorter than a connect plus a full 2500 ms fetch.
            delay(3500)
            if (!apiSuccess.get()) {
                // Cancellation marks the probe coroutines; a socket or HTTP call already blocking
                // inside them returns only at its own timeout.
                jobs.forEach { it.cancel() }
                // 如果 3.5秒 还没成功，彻底失败
                if (!_hasIPv6.value) {
                    handleFailure()
                    println("[IPv6] ===== Detection Finished: ALL FAILED (3s) =====")
                }
            }
        }
    }

    /**
     * Returns true only for an HTTP 200 whose trimmed body passes isIPv6. Any exception, other
     * status or non-matching body yields false and leaves every flow untouched.
     */
    private fun fetchAndSetIP(urlString: String): Boolean {
        var urlConnection: java.net.HttpURLConnection? = null
        try {
            urlConnection = java.net.URL(urlString).openConnection() as java.net.HttpURLConnection
            urlConnection.connectTimeout = 2500
            urlConnection.readTimeout = 2500
            urlConnection.instanceFollowRedirects = true
            urlConnection.setRequestProperty("User-Agent", "LormeTra-Android/1.0")
            // Ensures each probe opens its own TCP connection instead of reusing one from a pooled
            // keep-alive.
            urlConnection.setRequestProperty("Connection", "close") // 强制不使用连接池，确保每次都是新的 TCP
            
            if (urlConnection.responseCode == 200) {
                val ip = urlConnection.inputStream.bufferedReader().use { it.readText() }.trim()
                if (isIPv6(ip)) { updateSuccessState(ip, urlString); return true }
            }
        } catch (e: Exception) {
        } finally { urlConnection?.disconnect() }
        return false
    }

    /**
     * Writes the failure markers that updateSuccessState and fetchPCOnlineGeoIP recognise, and
     * skips the priority, DNS and large-request checks entirely.
     */
    private fun handleFailure() {
        _hasIPv6.value = false
        _ipv6Address.value = "未检测到"
        _publicIPv6ShortAddress.value = "不支持"
        _protocolPriority.value = "仅IPv4"
        _dnsStatus.value = "跳过"
        _pmtudStatus.value = "跳过"
        
        // 主动请求 GeoIP
        viewModelScope.launch { fetchIPSBInfo() }
        viewModelScope.launch { fetchPCOnlineGeoIP() }
    }

    /**
     * Several probe threads may call this at once; the lock makes the check on the following lines
     * and the writes after it one step.
     */
    @Synchronized
    private fun updateSuccessState(ip: String, source: String) {
        // Skips repeat successes from the parallel probes, which may verify at the same time.
        // After handleFailure the address is "未检测到", so a late success still overwrites the
        // failure state.
        if (_hasIPv6.value && _ipv6Address.value != "未检测到") return
        _hasIPv6.value = true
        _ipv6Address.value = ip
        
        // 更新短地址
        _publicIPv6ShortAddress.value = shortenIPv6(ip)
        
        println("[IPv6] ✅ VERIFIED: $ip")
        
        // 启动后续检测
        viewModelScope.launch { checkProtocolPriority() }
        viewModelScope.launch { fetchIPSBInfo() }
        viewModelScope.launch { fetchPCOnlineGeoIP() }
        viewModelScope.launch { testDNS() }
        viewModelScope.launch { testPMTUD() }
    }

    /**
     * Parsed carrier, city and province from fetchPCOnlineInfo; only isp and city reach the
     * published GeoIPInfo.
     */
    data class PCOnlineInfo(val isp: String, val city: String, val province: String)

    private val _geoIPInfo = MutableStateFlow<GeoIPInfo?>(null)
    val geoIPInfo: StateFlow<GeoIPInfo?> = _geoIPInfo.asStateFlow()

    private val _pcOnlineGeoIP = MutableStateFlow<GeoIPInfo?>(null)
    val pcOnlineGeoIP: StateFlow<GeoIPInfo?> = _pcOnlineGeoIP.asStateFlow()

    private val _dnsStatus = MutableStateFlow("检测中...")
    val dnsStatus: StateFlow<String> = _dnsStatus.asStateFlow()

    private val _pmtudStatus = MutableStateFlow("检测中...")
    val pmtudStatus: StateFlow<String> = _pmtudStatus.asStateFlow()

    /**
     * Publishes a fresh GeoIPInfo on every call, even when the lookup fails; country is fixed to
     * "CN" and asn to 0.
     */
    private suspend fun fetchPCOnlineGeoIP() = withContext(Dispatchers.IO) {
        /**
         * Before a verified address exists the flow is empty, and after failure it holds the
         * failure marker; both skip the prefix lookup.
         */
        val carrierFromPrefix = if (_ipv6Address.value.isNotEmpty() && _ipv6Address.value != "未检测到") {
            getCarrierFromIPv6Prefix(_ipv6Address.value)
        } else null
        
        val info = fetchPCOnlineInfo()
        /**
         * A prefix-derived carrier overrides the service's isp. For example, a 2409 address with a
         * failed lookup gives the prefix carrier and the "未知地区" city, while no prefix match and no
         * lookup gives "Unknown" for both.
         */
        _pcOnlineGeoIP.value = GeoIPInfo(
            isp = carrierFromPrefix ?: info?.isp ?: "Unknown",
            country = "CN",
            city = info?.city ?: if (carrierFromPrefix != null) "未知地区" else "Unknown",
            asn = 0
        )
    }

    /**
     * Leaves _geoIPInfo unchanged on a non-2xx status or any exception. On success, body string()
     * reads and closes the body, so only the error branch closes the response explicitly.
     */
    private suspend fun fetchIPSBInfo() = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url("https://api.ip.sb/geoip").header("User-Agent", "Mozilla/5.0").build()
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val json = response.body?.string() ?: ""
                // Prefers the "organization" field over "isp". An unparseable asn stays null in
                // the GeoIPInfo.
                val isp = extractJsonValue(json, "organization") ?: extractJsonValue(json, "isp") ?: "Unknown ISP"
                val country = extractJsonValue(json, "country") ?: "Unknown"
                val city = extractJsonValue(json, "city") ?: ""
                val asn = extractJsonInt(json, "asn")
                _geoIPInfo.value = GeoIPInfo(isp, country, city, asn)
                println("[GeoIP] ✅ IP.SB: $isp, $city, AS$asn")
            } else response.close()
        } catch (e: Exception) { println("[GeoIP] IP.SB Failed: ${e.message}") }
    }

    /**
     * Blocking call, run only from fetchPCOnlineGeoIP's IO context; returns null on a missing
     * body, a non-2xx status or any exception.
     */
    private fun fetchPCOnlineInfo(): PCOnlineInfo? {
        try {
            val request = Request.Builder().url("http://whois.pconline.com.cn/ipJson.jsp?json=true").header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36").build()
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                // The body is decoded as GBK rather than the response's declared charset.
                val text = String(response.body?.bytes() ?: return null, charset("GBK")).trim()
                val city = extractJsonValue(text, "city")?.replace("市", "") ?: ""
                val prov = extractJsonValue(text, "pro")?.replace("省", "") ?: ""
                // The carrier is the last space-separated word of "addr"; with no "addr" the empty
                // string stays empty after normalizeCarrierName.
                val isp = normalizeCarrierName(extractJsonValue(text, "addr")?.split(" ")?.lastOrNull() ?: "")
                // When city is empty after removing "市", the province is used as the city.
                return PCOnlineInfo(isp = isp, city = city.ifEmpty { prov }, province = prov)
            } else response.close()
        } catch (e: Exception) { e.printStackTrace() }
        return null
    }

    /**
     * Plain text-prefix match after dropping any "%scope"; the first matching branch wins and
     * comparisons are case-sensitive, so only lowercase hex matches.
     */
    private fun getCarrierFromIPv6Prefix(ipv6: String): String? {
        val cleanIP = ipv6.substringBefore("%")
        return when {
            cleanIP.startsWith("240e") -> "中国电信"
            cleanIP.startsWith("2408") -> "中国联通"
            cleanIP.startsWith("2409") -> "中国移动"
            cleanIP.startsWith("2001:250") -> "中国教育网"
            cleanIP.startsWith("2001:cc0") -> "中国科技网"
            cleanIP.startsWith("2400") -> "中国联通（国际）"
            cleanIP.startsWith("2401") -> "中国移动（国际）"
            else -> null
        }
    }

    /**
     * Branch order decides mixed inputs: text containing both "移动" and "铁通" maps to the first of
     * these branches. Unmatched text is returned trimmed.
     */
    private fun normalizeCarrierName(raw: String): String {
        val clean = raw.trim()
        return when {
            clean.contains("电信") -> "中国电信"
            clean.contains("移动") || clean.contains("移通") -> "中国移动"
            clean.contains("联通") -> "中国联通"
            clean.contains("铁通") -> "中国移动（铁通）"
            clean.contains("广电") -> "中国广电"
            clean.contains("教育") -> "中国教育网"
            else -> clean
        }
    }

    /**
     * Tries each HTTPS API in order and stops at the first 2xx response whose body passes isIPv6.
     * Only after all three fail does it report "异常".
     */
    private suspend fun testDNS() = withContext(Dispatchers.IO) {
        var anyOk = false
        val client = this@IPv6Detector.client.newBuilder().connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build()
        for (api in ipv6OnlyAPIs) {
            try {
                // The random UUID parameter makes every request URL unique, so no cached response
                // can satisfy it.
                val url = "$api${if (api.contains("?")) "&" else "?"}lormetra_dns=${UUID.randomUUID()}"
                client.newCall(Request.Builder().url(url).header("Cache-Control", "no-cache").build()).execute().use { response ->
                    if (response.isSuccessful && isIPv6(response.body?.string()?.trim() ?: "")) { anyOk = true; return@use }
                }
            } catch (e: Exception) {}
            // return@use only leaves the use block; this check is what ends the loop.
            if (anyOk) break
        }
        _dnsStatus.value = if (anyOk) "正常" else "异常"
    }

    /**
     * Same loop as testDNS, with 8 s timeouts and a request whose query carries 1600 filler
     * characters, so success means a large request got a valid IPv6 reply.
     */
    private suspend fun testPMTUD() = withContext(Dispatchers.IO) {
        var anyOk = false
        val client = this@IPv6Detector.client.newBuilder().connectTimeout(8, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS).build()
        val fill = "x".repeat(1600)
        for (api in ipv6OnlyAPIs) {
            try {
                val url = "$api${if (api.contains("?")) "&" else "?"}lormetra_size=1600&lormetra_fill=$fill"
                client.newCall(Request.Builder().url(url).header("Cache-Control", "no-cache").build()).execute().use { response ->
                    if (response.isSuccessful && isIPv6(response.body?.string()?.trim() ?: "")) { anyOk = true; return@use }
                }
            } catch (e: Exception) {}
            if (anyOk) break
        }
        _pmtudStatus.value = if (anyOk) "正常" else "异常"
    }

    /**
     * Matches only the first quoted string value of the key. An empty value, a non-string value or
     * a value containing an escaped quote does not match and returns null. The key is inserted
     * into the regex unescaped.
     */
    private fun extractJsonValue(json: String, key: String): String? {
        val pattern = "\"$key\"\\s*:\\s*\"([^\"]+)\"".toRegex()
        return pattern.find(json)?.groupValues?.get(1)
    }

    /**
     * Matches unsigned digits only. A number beyond Int range makes toInt throw, which
     * fetchIPSBInfo's catch turns into no update at all.
     */
    private fun extractJsonInt(json: String, key: String): Int? {
         val pattern = "\"$key\"\\s*:\\s*(\\d+)".toRegex()
         return pattern.find(json)?.groupValues?.get(1)?.toInt()
    }

    /**
     * Runs only after a verified address. The async children inherit the IO dispatcher, so all
     * sites are tested concurrently, and DoubleAdder lets them add scores without a lock.
     */
    private suspend fun checkProtocolPriority() = withContext(Dispatchers.IO) {
        val ipv6Score = java.util.concurrent.atomic.DoubleAdder()
        val ipv4Score = java.util.concurrent.atomic.DoubleAdder()

        val deferredResults = dualStackSites.map { url ->
            async {
                val domain = try { URL(url).host ?: url } catch(e: Exception) { url }
                // Sites containing "ip.sb" count half. For example, 4.5 IPv6 against 4.5 IPv4
                // gives "IPv6" because ties favour IPv6, while 4.5 against 5.0 gives "IPv4".
                val weight = if (url.contains("ip.sb")) 0.5 else 1.0
                val (preferred, connectedIp) = testPriority(url)
                if (preferred == "IPv6") ipv6Score.add(weight)
                else if (preferred == "IPv4") ipv4Score.add(weight)
                IPv6TestResult(site = url, protocolType = preferred, connectedIP = connectedIp, domain = domain)
            }
        }

        val results = deferredResults.awaitAll()
        _priorityTestResults.value = results
        // Failed sites add nothing to either score, so "检测失败" appears only when every site failed.
        val finalResult = if (ipv6Score.sum() == 0.0 && ipv4Score.sum() == 0.0) "检测失败"
                          else if (ipv6Score.sum() >= ipv4Score.sum()) "IPv6" else "IPv4"
        _protocolPriority.value = finalResult
    }

    /**
     * 测试单个目标的协议优先级 (利用 OkHttp EventListener 获取真实连接 IP)
     */
    private suspend fun testPriority(url: String): Pair<String, String> = withContext(Dispatchers.IO) {
        // Written from OkHttp's listener callback on the calling thread. With redirects the
        // listener fires once per connection, leaving the last acquired address.
        var connectedIp: String? = null

        val listener = object : EventListener() {
            override fun connectionAcquired(call: Call, connection: Connection) {
                connectedIp = connection.route().socketAddress.address.hostAddress
                println("[Priority] $url -> $connectedIp")
            }
        }

        // 为测试场景创建一个独立的 Client，不复用主 Client 的连接池
        val testClient = OkHttpClient.Builder()
            .eventListener(listener)
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .connectionPool(okhttp3.ConnectionPool(0, 1, TimeUnit.NANOSECONDS)) // 禁用连接池
            .build()

        try {
            // 使用通用浏览器 UA
            val request = Request.Builder()
                .url(url)
                .header("Cache-Control", "no-cache")
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119.0.0.0 Mobile Safari/537.36")
                .build()
            
            val response = testClient.newCall(request).execute()
            // A successful execute without a recorded address yields "Failed" but still returns
            // "未知" as the address.
            val result = if (connectedIp != null) {
                // IPv4-mapped IPv6 (::ffff:1.2.3.4) 含有 "."，归类为 IPv4
                if (isIPv6(connectedIp!!)) "IPv6" else "IPv4"
            } else "Failed"

            response.close() // 显式关闭
            Pair(result, connectedIp ?: "未知")
        } catch (e: Exception) {
            println("[Priority] $url failed: ${e.message}")
            Pair("Failed", "连接失败")
        }
    }

    private fun isIPv6(ip: String): Boolean {
        return ip.contains(":") && !ip.contains(".")
    }

    // --- Structured IPv6 Information ---
    private val _privacyIPv6 = MutableStateFlow("")
    val privacyIPv6: StateFlow<String> = _privacyIPv6.asStateFlow()

    private val _fixedIPv6 = MutableStateFlow("")
    val fixedIPv6: StateFlow<String> = _fixedIPv6.asStateFlow()

    private val _linkLocalIPv6 = MutableStateFlow("")
    val linkLocalIPv6: StateFlow<String> = _linkLocalIPv6.asStateFlow()

    // --- Network Type ---
    private val _networkType = MutableStateFlow("Unknown")
    val networkType: StateFlow<String> = _networkType.asStateFlow()

    /**
     * Results depend on the order in which the platform enumerates interfaces and addresses.
     * Link-local and fixed keep the last match seen, while privacy keeps the first.
     */
    private fun scanInterfaces() {
        try {
            val interfaces = java.net.NetworkInterface.getNetworkInterfaces()
            var foundPrivacy = false
            
            while (interfaces.hasMoreElements()) {
                val netInterface = interfaces.nextElement()
                // Skips down and loopback interfaces entirely, so their addresses never reach any
                // flow.
                if (!netInterface.isUp || netInterface.isLoopback) continue

                for (addr in netInterface.inetAddresses) {
                    if (addr is java.net.Inet6Address) {
                        // Drops the "%scope" suffix, so link-local values are shown without their
                        // interface.
                        val ipStr = addr.hostAddress?.substringBefore("%") ?: ""
                        
                        if (addr.isLinkLocalAddress) {
                             // IPv6 链路本地地址
                             _linkLocalIPv6.value = ipStr
                        } else if (addr.isSiteLocalAddress || addr.isLoopbackAddress) {
                             // Ignore site-local and loopback
                        } else {
                             // Global or Unique Local:
                             // 第一个视为临时地址 (Privacy)，其余视为固定地址
                             if (!foundPrivacy) {
                                 _privacyIPv6.value = ipStr
                                 foundPrivacy = true
                             } else {
                                 _fixedIPv6.value = ipStr
                             }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 短 IPv6 只取前6和后6
    private fun shortenIPv6(ip: String): String {
        val cleanIP = ip.substringBefore("%") // 去除 Scope ID
        // Addresses of 18 characters or fewer are returned whole. "2001:db8:aaaa:bbbb::1" (21
        // characters) becomes "2001:d...bbb::1".
        if (cleanIP.length <= 18) return cleanIP
        return "${cleanIP.take(6)}...${cleanIP.takeLast(6)}"
    }
    
    /**
     * Reads only the active network. With none, the capabilities are null and "无网络" is shown.
     * Wi-Fi is tested before cellular, so a network reporting both shows as Wi-Fi.
     */
    private fun updateNetworkType() {
        val cm = getApplication<Application>().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork
        val cap = cm.getNetworkCapabilities(net)
        
        _networkType.value = when {
            cap == null -> "无网络"
            cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "蜂窝网络"
            cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "以太网"
            else -> "未知"
        }
    }
}
