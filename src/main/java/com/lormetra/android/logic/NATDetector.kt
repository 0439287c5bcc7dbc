/*
 * Runs a NAT type check over one UDP socket and publishes its progress and results as read-only
 * state flows for the UI. detect() clears the previous results and launches detectLogic on the IO
 * dispatcher. detectLogic binds the socket and, depending on the protocol chosen in StoreManager,
 * either runs the classic RFC 3489 test sequence or the RFC 5780 mapping and filtering probes
 * through STUNClient. Once the socket is bound, each result path calls finishDetection.
 * finishDetection waits briefly for an attached IPv6Detector, saves a DetectionRecord through
 * HistoryManager, logs an analytics event and signals the result panel only when the result is
 * determined. runCount ties each finish to its own run, so an older run that overlaps a newer one
 * stops after its wait.
 */
package com.lormetra.android.logic

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lormetra.android.data.DetectionRecord
import com.lormetra.android.data.HistoryManager
import com.lormetra.android.data.STUNServer
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class NATDetector(application: Application) : AndroidViewModel(application) {
    /**
     * Result flows are cleared by detect() and reset() and written from detectLogic on the IO
     * dispatcher; finishDetection reads all of them to build the saved record and the analytics
     * parameters.
     */
    private val _natType = MutableStateFlow(NATType.UNKNOWN)
    val natType = _natType.asStateFlow()
    private val _isDetecting = MutableStateFlow(false)
    val isDetecting = _isDetecting.asStateFlow()
    private val _statusMessage = MutableStateFlow("准备就绪")
    val statusMessage = _statusMessage.asStateFlow()
    private val _mappedIP = MutableStateFlow("")
    val mappedIP = _mappedIP.asStateFlow()
    private val _mappedPort = MutableStateFlow(0)
    val mappedPort = _mappedPort.asStateFlow()
    private val _localIP = MutableStateFlow("")
    val localIP = _localIP.asStateFlow()
    private val _localPort = MutableStateFlow(0)
    val localPort = _localPort.asStateFlow()
    private val _latency = MutableStateFlow(0)
    val latency = _latency.asStateFlow()
    private val _mappingBehavior = MutableStateFlow(NATMappingBehavior.UNKNOWN)
    val mappingBehavior = _mappingBehavior.asStateFlow()
    private val _filteringBehavior = MutableStateFlow(NATFilteringBehavior.UNKNOWN)
    val filteringBehavior = _filteringBehavior.asStateFlow()
    private val _completedProtocol = MutableStateFlow<NATDetectionProtocol?>(null)
    val completedProtocol = _completedProtocol.asStateFlow()
    private val _rfc5780Error = MutableStateFlow("")
    val rfc5780Error = _rfc5780Error.asStateFlow()

    // 历史记录相关的状态
    private val _currentNetworkTag = MutableStateFlow("")
    /**
     * Not cleared by detect(), so a tag stays selected and is saved with every later run until it
     * is toggled off or reset() is called.
     */
    val currentNetworkTag = _currentNetworkTag.asStateFlow()
    /**
     * Holds the id of the record saved by the latest finished run, which lets setNetworkTag
     * rewrite the stored tag after the fact.
     */
    private val _lastHistoryRecordID = MutableStateFlow<String?>(null)
    val lastHistoryRecordID = _lastHistoryRecordID.asStateFlow()
    // 每得到一次确定的结果加一，首页据此展示结果面板
    internal val _detectionFinished = MutableStateFlow(0)
    val detectionFinished = _detectionFinished.asStateFlow()

    /**
     * Optional; when it is null, finishDetection skips the IPv6 wait and saves empty IPv6 and
     * priority fields.
     */
    var ipv6Detector: IPv6Detector? = null
    // Counts detect() calls, so a run still in its IPv6 wait sees that a newer run took over.
    @Volatile private var runCount = 0

    // 重置所有检测状态与结果
    fun reset() {
        _isDetecting.value = false
        _statusMessage.value = "准备就绪"
        _natType.value = NATType.UNKNOWN
        _mappedIP.value = ""
        _mappedPort.value = 0
        _localIP.value = ""
        _localPort.value = 0
        _latency.value = 0
        _mappingBehavior.value = NATMappingBehavior.UNKNOWN
        _filteringBehavior.value = NATFilteringBehavior.UNKNOWN
        _completedProtocol.value = null
        _rfc5780Error.value = ""
        _currentNetworkTag.value = ""
        _lastHistoryRecordID.value = null
    }

    // 设置当前检测结果的网络标签，支持切换开/关
    fun setNetworkTag(tag: String) {
        // Choosing the current tag again clears it, e.g. current "home" plus tag "home" gives "",
        // while "home" plus tag "work" gives "work".
        val finalTag = if (_currentNetworkTag.value == tag) "" else tag
        _currentNetworkTag.value = finalTag

        // 如果已经记录到本地，直接更新本地存储
        _lastHistoryRecordID.value?.let { id ->
            HistoryManager.updateNetworkTag(id, finalTag)
        }
    }

    // 对外入口：启动一次完整的 NAT 类型检测流水线
    fun detect() {
        // Local IP and port are not cleared here because detectLogic overwrites them before any
        // probe.
        _isDetecting.value = true
        _statusMessage.value = "Detecting..."
        _natType.value = NATType.UNKNOWN
        _mappedIP.value = ""
        _mappedPort.value = 0
        _latency.value = 0
        _mappingBehavior.value = NATMappingBehavior.UNKNOWN
        _filteringBehavior.value = NATFilteringBehavior.UNKNOWN
        _completedProtocol.value = null
        _rfc5780Error.value = ""
        // A tag chosen during this run belongs to its new record, not to the previous one.
        _lastHistoryRecordID.value = null
        // Incremented after the fields are cleared; finishDetection compares its captured value
        // against this to tell whether a newer run started during its wait.
        runCount++

        viewModelScope.launch { detectLogic() }
    }

    // 获取本机最佳 IPv4 地址，仅挑选可用的非回环网卡
    private fun getBestLocalIP(): String {
        try {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { !it.isLoopback && it.isUp }
                .forEach { nif ->
                    nif.inetAddresses.toList().forEach { addr ->
                        if (addr is Inet4Address && !addr.isLinkLocalAddress) {
                            return addr.hostAddress ?: "0.0.0.0"
                        }
                    }
                }
        } catch (e: Exception) { e.printStackTrace() }
        return "0.0.0.0"
    }

    // 检测主流程：绑定套接字，并根据用户配置选择 RFC 3489 或 RFC 5780 路径
    private suspend fun detectLogic() = withContext(Dispatchers.IO) {
        val localIP = getBestLocalIP()
        _localIP.value = localIP
        println("[Socket] Local IP: $localIP")

        val socket: DatagramSocket
        try {
            // Created unbound so that reuseAddress can be set before bind; binding to port 0 lets
            // the system pick a free ephemeral port.
            socket = DatagramSocket(null as SocketAddress?)
            socket.reuseAddress = true
            println("[Socket] Default binding")
            socket.bind(InetSocketAddress(0))
        } catch (e: Exception) {
            // A bind failure ends the run without finishDetection, so no record is saved and no
            // event is logged.
            _statusMessage.value = "Failed: ${e.message}"
            _isDetecting.value = false
            return@withContext
        }

        // use closes the socket on every return@withContext below, including the early RFC 5780
        // return.
        socket.use { sock ->
            _localPort.value = sock.localPort
            val client = STUNClient(sock)

            // Both protocol paths share this one socket, so the local port reported for the record
            // is the one every probe was sent from.
            if (StoreManager.detectionProtocol.value == NATDetectionProtocol.RFC5780) {
                detectRFC5780(client, localIP)
                return@withContext
            }

            // RFC 3489 分析流程：选择 STUN 服务器 → 映射测试 → 行为探测
            val isVIP = StoreManager.isVIP.value
            val mainServer = StoreManager.selectedServer()
            // A host not found in STUNServer.allServers counts as custom, and a custom server is
            // never given a fallback.
            val isCustom = STUNServer.allServers.none { server -> server.host == mainServer.host }
            val servers = mutableListOf(mainServer)

            // A built-in main server that is not the VIP-exclusive one gets the VIP-exclusive
            // server as fallback, and a VIP user on the VIP-exclusive server gets another listed
            // server as fallback. A non-VIP user on the VIP-exclusive server gets no fallback.
            if (!isCustom) {
                if (isVIP && mainServer.host == STUNServer.vipExclusive.host) {
                    if (servers.none { server -> server.host == STUNServer.xiaomi.host }) {
                        servers.add(STUNServer.xiaomi)
                    }
                } else if (mainServer.host != STUNServer.vipExclusive.host) {
                    servers.add(STUNServer.vipExclusive)
                }
            }

            _statusMessage.value = "Test I: Requesting server..."
            var stunResult: Pair<String, Int>? = null
            var changedAddr: Pair<String, Int>? = null
            var activeServer = mainServer
            var testISuccess = false
            for (server in servers) {
                // A lone server is tried twice and each server in a fallback list once, e.g. a
                // custom host gives [custom] with 2 attempts, while a built-in host gives [main,
                // fallback] with 1 attempt each.
                val attempts = if (servers.size == 1) 2 else 1
                for (attempt in 1..attempts) {
                    val tag = "Try ${server.name} ($attempt)"
                    println("[Test1] $tag")
                    try {
                        val res = client.getMappedAddressWithChanged(server.host, server.port, false, false, 3000)
                        // Latency is taken from any reply that carries it, even one without a
                        // mapped address, so the value may come from a different attempt than the
                        // mapping.
                        if (res.latency != null) _latency.value = res.latency
                        if (res.mappedAddress != null) {
                            stunResult = res.mappedAddress
                            changedAddr = res.changedAddress
                            _mappedIP.value = stunResult?.first ?: ""
                            _mappedPort.value = stunResult?.second ?: 0
                            _statusMessage.value = "Server mapped: ${_mappedIP.value}:${_mappedPort.value}"
                            // activeServer records which server answered, because Tests II and III
                            // must go to that same server.
                            testISuccess = true; activeServer = server; break
                        }
                    } catch (e: Exception) { println("[Test1] Failed: ${e.message}") }
                }
                if (testISuccess) break
            }

            // No server returned a mapping within the attempts, so the network is reported as
            // blocked.
            if (!testISuccess || stunResult == null) {
                _natType.value = NATType.BLOCKED; _statusMessage.value = "检测失败，请检查网络"
                // completedProtocol is still null on this path, and finishDetection then falls
                // back to the configured protocol.
                finishDetection(); return@withContext
            }

            _completedProtocol.value = NATDetectionProtocol.RFC3489
            if (localIP != "0.0.0.0" && localIP == _mappedIP.value) {
                _natType.value = NATType.NO_NAT; _statusMessage.value = "检测完成：网络环境是NAT0类型"
                finishDetection(); return@withContext
            }

            // Test I#2 needs the server's alternate address, so without it the type cannot be
            // narrowed past this point.
            if (changedAddr == null) {
                _statusMessage.value = "Server no CHANGED-ADDRESS"; _natType.value = NATType.UNKNOWN
                finishDetection(); return@withContext
            }

            _statusMessage.value = "Test II: Detecting Full Cone..."
            var isFullCone = false
            try {
                // This sends the same change request as RFC 3489 Test II; any reply at all means
                // unsolicited traffic from another IP and port got through.
                val resFull = client.getMappedAddressWithChanged(activeServer.host, activeServer.port, true, true, 3000)
                if (resFull.responseFrom != null) {
                    isFullCone = true
                }
            } catch (e: Exception) {
                // 无响应视为非完全锥
            }

            if (isFullCone) {
                _natType.value = NATType.FULL_CONE; _statusMessage.value = "检测完成：网络环境是 NAT1 类型"
                finishDetection(); return@withContext
            }

            _statusMessage.value = "Test I(#2): Checking Symmetric..."
            // A timeout or error here ends the run as UNKNOWN, while a reply without a mapped
            // address falls through to Test III.
            val mappedI2 = try {
                val (altIP, altPort) = changedAddr
                client.getMappedAddressWithChanged(altIP, altPort, false, false, 5000).mappedAddress
            } catch (e: Exception) {
                _natType.value = NATType.UNKNOWN; _statusMessage.value = "响应超时 (Test 1#2)"
                finishDetection(); return@withContext
            }

            if (mappedI2 != null) {
                if (stunResult!!.first != mappedI2.first || stunResult!!.second != mappedI2.second) {
                    _natType.value = NATType.SYMMETRIC; _statusMessage.value = "检测完成：网络环境是NAT4类型"
                    finishDetection(); return@withContext
                }
            }

            _statusMessage.value = "Test III: Distinguishing..."
            var isRestrictedSpecific = false
            try {
                // This sends the same change request as RFC 3489 Test III. A reply means only the
                // peer IP is checked (NAT2), and silence or an error means the port is checked too
                // (NAT3).
                val resIII = client.getMappedAddressWithChanged(activeServer.host, activeServer.port, false, true, 5000)
                if (resIII.responseFrom != null) {
                    isRestrictedSpecific = true
                }
            } catch(e: Exception) {
                isRestrictedSpecific = false
            }

            if (isRestrictedSpecific) {
                _natType.value = NATType.RESTRICTED_CONE
                _statusMessage.value = "检测完成：网络环境是 NAT2 类型"
            } else {
                _natType.value = NATType.PORT_RESTRICTED_CONE
                _statusMessage.value = "检测完成：网络环境是 NAT3 类型"
            }
            finishDetection()
        }
    }

    // RFC 5780 检测：绑定测试、过滤行为与映射行为探测
    private suspend fun detectRFC5780(client: STUNClient, localIP: String) {
        // Reads the selected server again instead of activeServer, because this path has no
        // fallback list.
        val selectedServer = StoreManager.selectedServer()
        _statusMessage.value = "RFC 5780：检查服务器能力..."
        try {
            // A null result is treated as no reply; here it is thrown so the catch at the end
            // records the message.
            val binding = client.requestRFC5780(
                host = selectedServer.host,
                port = selectedServer.port,
                changeIP = false,
                changePort = false,
                timeout = 3000
            ) ?: throw IllegalStateException("STUN 绑定测试失败")

            // Without a mapped address the run is reported as an error through the catch, not as
            // the unsupported-server result below.
            val mapped = binding.mappedAddress ?: throw IllegalStateException("当前 STUN 服务器不支持 RFC 5780")
            _mappedIP.value = mapped.first
            _mappedPort.value = mapped.second
            _latency.value = binding.latency

            // OTHER-ADDRESS is the server's alternate IP and port, which every later probe depends
            // on.
            val other = binding.otherAddress
            // OTHER-ADDRESS 须与应答地址的 IP 和端口都不同
            if (other == null || other.first == binding.responseFrom.first || other.second == binding.responseFrom.second) {
                _mappingBehavior.value = NATMappingBehavior.UNKNOWN
                _filteringBehavior.value = NATFilteringBehavior.UNSUPPORTED_SERVER
                _completedProtocol.value = NATDetectionProtocol.RFC5780
                _statusMessage.value = "当前 STUN 服务器不支持 RFC 5780 完整检测"
                finishDetection()
                return
            }

            _statusMessage.value = "RFC 5780：检测过滤行为..."
            val addressOnly = client.requestRFC5780(
                host = selectedServer.host,
                port = selectedServer.port,
                changeIP = true,
                changePort = true,
                timeout = 3000
            )
            // The first probe asks for a reply from the other IP and port. A reply exactly from
            // OTHER-ADDRESS means endpoint-independent filtering, while a reply from anywhere else
            // means the server did not honour the request.
            _filteringBehavior.value = if (addressOnly != null) {
                if (addressOnly.responseFrom == other) {
                    NATFilteringBehavior.ENDPOINT_INDEPENDENT
                } else {
                    NATFilteringBehavior.UNSUPPORTED_SERVER
                }
            } else {
                // Reached only when the first probe got no reply; it asks for a reply from the
                // same IP on the other port.
                val portAndAddress = client.requestRFC5780(
                    host = selectedServer.host,
                    port = selectedServer.port,
                    changeIP = false,
                    changePort = true,
                    timeout = 3000
                )
                if (portAndAddress == null) {
                    // No reply even from the same IP means the NAT also checks the peer port.
                    NATFilteringBehavior.ADDRESS_AND_PORT_DEPENDENT
                } else if (
                    portAndAddress.responseFrom.first == binding.responseFrom.first &&
                    portAndAddress.responseFrom.second != binding.responseFrom.second
                ) {
                    // A reply from the primary IP on a different port means only the peer address
                    // is checked.
                    NATFilteringBehavior.ADDRESS_DEPENDENT
                } else {
                    NATFilteringBehavior.UNSUPPORTED_SERVER
                }
            }

            // Mapping is probed only when filtering was classified, so an unsupported server
            // leaves mapping at UNKNOWN.
            if (_filteringBehavior.value != NATFilteringBehavior.UNSUPPORTED_SERVER) {
                _statusMessage.value = "RFC 5780：检测映射行为..."
                // Same IP and port on both sides means the socket is not translated at all, so no
                // further mapping probe is sent.
                val sameLocalPort = localIP.isNotBlank() &&
                    localIP != "0.0.0.0" &&
                    localIP == mapped.first &&
                    socketLocalPort() == mapped.second
                if (sameLocalPort) {
                    _mappingBehavior.value = NATMappingBehavior.DIRECT
                } else {
                    // This asks the alternate IP on the primary port and compares the mapping it
                    // reports with the first binding. A match means the NAT reuses its mapping
                    // across destination addresses.
                    val otherMappedByOtherIP = client.requestRFC5780(
                        host = other.first,
                        port = selectedServer.port,
                        changeIP = false,
                        changePort = false,
                        timeout = 3000
                    )?.mappedAddress
                    _mappingBehavior.value = when {
                        otherMappedByOtherIP == null -> NATMappingBehavior.FAILED
                        otherMappedByOtherIP == mapped -> NATMappingBehavior.ENDPOINT_INDEPENDENT
                        else -> {
                            // Reached only when the mapping changed for a new IP; this asks the
                            // alternate IP and alternate port. An unchanged mapping here means it
                            // depends only on the destination address, while another change means
                            // it depends on address and port.
                            val otherMappedByOtherAddress = client.requestRFC5780(
                                host = other.first,
                                port = other.second,
                                changeIP = false,
                                changePort = false,
                                timeout = 3000
                            )?.mappedAddress
                            when {
                                otherMappedByOtherAddress == null -> NATMappingBehavior.FAILED
                                otherMappedByOtherAddress == otherMappedByOtherIP -> NATMappingBehavior.ADDRESS_DEPENDENT
                                else -> NATMappingBehavior.ADDRESS_AND_PORT_DEPENDENT
                            }
                        }
                    }
                }
            }

            _completedProtocol.value = NATDetectionProtocol.RFC5780
            // isDetermined on both behaviours decides between the full and the partial message;
            // the same checks later decide whether the panel is shown.
            _statusMessage.value = if (_mappingBehavior.value.isDetermined && _filteringBehavior.value.isDetermined) {
                "RFC 5780 检测完成"
            } else {
                "RFC 5780 检测部分完成"
            }
            finishDetection()
        } catch (e: Exception) {
            // Exceptions from the throws above or from STUNClient land here; their message becomes
            // both the stored error and the status text.
            _rfc5780Error.value = e.message ?: "RFC 5780 检测失败"
            _completedProtocol.value = NATDetectionProtocol.RFC5780
            _statusMessage.value = _rfc5780Error.value
            finishDetection()
        }
    }

    // 返回当前绑定的本地端口
    private fun socketLocalPort(): Int = _localPort.value

    // 收敛检测结果：持久化历史记录、上报分析事件并触发面板展示
    private suspend fun finishDetection() {
        // Captured before the wait so the comparison below detects a detect() call made during it.
        val run = runCount
        // The detecting flag drops before the IPv6 wait, so the UI stops showing progress while
        // the record is still pending.
        _isDetecting.value = false
        var waitCount = 0
        // Waits at most 8 × 500 ms = 4 s for the IPv6 detector to leave its in-progress text, so
        // the saved record and event carry its final value when it finishes in time.
        while (ipv6Detector?.protocolPriority?.value == "检测中..." && waitCount < 8) {
            delay(500)
            waitCount++
        }
        // A newer run has reset the shared result fields, and it saves and logs its own record.
        if (run != runCount) return

        val ipv6Val = ipv6Detector?.publicIPv6ShortAddress?.value ?: ""
        val priorityVal = ipv6Detector?.protocolPriority?.value ?: ""
        // This is null only when the RFC 3489 path ended as BLOCKED before completedProtocol was
        // set, so the configured protocol is used.
        val protocol = _completedProtocol.value ?: StoreManager.detectionProtocol.value

        val tagToSave = _currentNetworkTag.value

        val record = DetectionRecord(
            natType = _natType.value.shortName,
            localIP = _localIP.value,
            mappedIP = _mappedIP.value,
            mappedPort = _mappedPort.value,
            latency = _latency.value,
            ipv6Address = ipv6Val,
            protocolPriority = priorityVal,
            networkTag = tagToSave,
            detectionProtocol = protocol.name,
            mappingBehavior = _mappingBehavior.value.name,
            filteringBehavior = _filteringBehavior.value.name
        )

        // The save happens before the panel check, so blocked, failed and partial results are also
        // kept in history.
        HistoryManager.addRecord(record, StoreManager.isVIP.value)

        // Set only after the record exists, which is why a tag change made during the run is
        // applied through the tag field and not to this id.
        _lastHistoryRecordID.value = record.id

        val serverHost = StoreManager.getSelectedServerHost()
        val networkType = getNetworkType()
        // Any non-empty IPv6 value except the detector's two placeholder texts counts as support.
        val hasIPv6 = ipv6Val.isNotEmpty() && ipv6Val != "不支持" && ipv6Val != "未检测到"

        // latencyBucket maps the milliseconds to ranges, e.g. 0 gives "unknown", 20 gives
        // "0_20ms", 150 gives "101_200ms" and 201 gives "over_200ms".
        val params = mutableMapOf(
            "protocol" to protocol.name.lowercase(),
            "server_category" to STUNServer.analyticsCategory(serverHost),
            "network_type" to networkType.lowercase(),
            "ipv6_supported" to if (hasIPv6) "yes" else "no",
            "protocol_priority" to normalizeProtocolPriority(priorityVal),
            "latency_bucket" to latencyBucket(_latency.value)
        )

        if (protocol == NATDetectionProtocol.RFC5780) {
            // The checks are ordered, so an unsupported server outranks an error message, and an
            // error or FAILED mapping outranks a merely undetermined behaviour.
            val status = when {
                _natType.value == NATType.BLOCKED -> "blocked"
                _filteringBehavior.value == NATFilteringBehavior.UNSUPPORTED_SERVER -> "unsupported"
                _rfc5780Error.value.isNotEmpty() || _mappingBehavior.value == NATMappingBehavior.FAILED -> "failed"
                !_mappingBehavior.value.isDetermined || !_filteringBehavior.value.isDetermined -> "partial"
                else -> "complete"
            }
            val classification = NATBehaviorAnalyticsClassification.classify(
                mapping = _mappingBehavior.value,
                filtering = _filteringBehavior.value
            )
            params["status"] = status
            params["mapping"] = _mappingBehavior.value.name.lowercase()
            params["filtering"] = _filteringBehavior.value.name.lowercase()
            params["combination"] = classification.combination
            params["traditional_classification"] = classification.traditionalClassification
            StatManager.logEvent("nat_behavior_result", params)
        } else {
            // Any RFC 3489 type other than BLOCKED or UNKNOWN counts as complete, including
            // NO_NAT.
            val status = when (_natType.value) {
                NATType.BLOCKED -> "blocked"
                NATType.UNKNOWN -> "failed"
                else -> "complete"
            }
            params["status"] = status
            params["result"] = _natType.value.shortName.lowercase()
            StatManager.logEvent("nat_type_result", params)
        }

        // Only a fully determined result opens the panel; failed, unsupported, partial, blocked or
        // unknown results are saved and logged but not shown.
        val shouldSuppressPanel = if (protocol == NATDetectionProtocol.RFC5780) {
            _mappingBehavior.value == NATMappingBehavior.FAILED ||
                _filteringBehavior.value == NATFilteringBehavior.UNSUPPORTED_SERVER ||
                !_mappingBehavior.value.isDetermined ||
                !_filteringBehavior.value.isDetermined
        } else {
            _natType.value == NATType.BLOCKED || _natType.value == NATType.UNKNOWN
        }
        if (shouldSuppressPanel) return

        // The panel signal is sent on the main dispatcher.
        withContext(Dispatchers.Main) {
            notifyDetectionFinished()
        }
    }

    // 把延迟毫秒数收敛为区间桶
    private fun latencyBucket(value: Int): String = when (value) {
        in Int.MIN_VALUE..0 -> "unknown"
        in 1..20 -> "0_20ms"
        in 21..50 -> "21_50ms"
        in 51..100 -> "51_100ms"
        in 101..200 -> "101_200ms"
        else -> "over_200ms"
    }

    // 把协议优先级文案归一为稳定的取值
    private fun normalizeProtocolPriority(value: String): String {
        // Matching ignores case, and both families together win over either one, e.g. "IPv6 over
        // IPv4" gives "dual_stack", "IPv4 only" gives "ipv4", and an empty string gives "unknown".
        val normalized = value.lowercase()
        return when {
            normalized.contains("ipv6") && normalized.contains("ipv4") -> "dual_stack"
            normalized.contains("ipv6") -> "ipv6"
            normalized.contains("ipv4") -> "ipv4"
            else -> "unknown"
        }
    }

    // 读取当前活动网络类型，用于事件归因
    private fun getNetworkType(): String {
        // Any failure, including a missing active network or missing capabilities, yields
        // "Unknown", which becomes "unknown" in the event.
        return try {
            val cm = getApplication<Application>()
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = cm.activeNetwork ?: return "Unknown"
            val caps = cm.getNetworkCapabilities(network) ?: return "Unknown"
            when {
                // The checks are ordered, so a network that reports both Wi-Fi and cellular
                // transports is logged as Wi-Fi.
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
                else -> "Other"
            }
        } catch (e: Exception) {
            "Unknown"
        }
    }
}
