/*
 * Models STUN servers as name/host/port records with a member-only flag, and lists the built-in
 * servers. parseCustomInput validates user-typed addresses. It strips scheme prefixes, splits host
 * from an optional port, and accepts the host only as dotted IPv4 or a domain name. It returns
 * either a lowercase host with its port or a failure carrying a user-facing message; customServer
 * wraps an accepted pair into a record. analyticsCategory maps a host back to a fixed label.
 */
package com.lormetra.android.data

data class STUNServer(
    val name: String,
    val host: String,
    val port: Int,
    /** 仅会员可用的服务器。 */
    val isVIP: Boolean = false
) {
	    /**
	     * Identity is the host alone, so two entries with the same host but different ports share
	     * an id.
	     */
	    val id: String get() = host

	    companion object {
	        const val customHostKey = "custom_stun_server_host"
	        const val customPortKey = "custom_stun_server_port"

	        val xiaomi = STUNServer("MiWifi(小米)", "stun.miwifi.com", 3478)
	        val hotchilli = STUNServer("Hot-Chilli", "stun.hot-chilli.net", 3478)
	        val voipbuster = STUNServer("VoIPBuster", "stun.voipbuster.com", 3478)
	        val telnyx = STUNServer("Telnyx", "stun.telnyx.com", 3478)

	        /** 会员专属 STUN 服务器。 */
	        val vipExclusive = STUNServer("Nebula(会员服)", "stun6.nebula.example", 3478, isVIP = true)

	        /** 公开 STUN 服务器加会员服务器。 */
	        val allServers: List<STUNServer> = listOf(
	            xiaomi,
	            hotchilli,
	            voipbuster,
	            telnyx,
	            vipExclusive
	        )

	        val visibleServers: List<STUNServer> = listOf(
	            xiaomi,
	            hotchilli,
	            voipbuster,
	            telnyx,
	            vipExclusive
	        )

	        val defaultServer: STUNServer = xiaomi

	        /**
	         * Matches the host exactly and with case, ignoring the port. Hosts returned by
	         * parseCustomInput are already lowercased, so a typed built-in host still gets its own
	         * label; anything unmatched counts as "custom".
	         */
	        fun analyticsCategory(host: String): String {
	            return when (host) {
	                xiaomi.host -> "xiaomi"
	                hotchilli.host -> "hotchilli"
	                voipbuster.host -> "voipbuster"
	                telnyx.host -> "telnyx"
	                vipExclusive.host -> "vip"
	                else -> "custom"
	            }
	        }

	        fun customServer(host: String, port: Int): STUNServer =
	            STUNServer("自定义", host, port)

	        /**
	         * 解析用户输入（仅 IPv4 + 主机名）。接受示例：
	         * - stun.hot-chilli.net（默认端口 3478）
	         * - stun.hot-chilli.net:3478
	         *
	         * 去掉 stun://、udp:// 前缀；拒绝：路径、@、IPv6（含 [ 或多个 :）。
	         */
	        fun parseCustomInput(input: String): Result<Pair<String, Int>> {
	            var text = input.trim()
	            if (text.startsWith("stun://")) {
	                text = text.removePrefix("stun://")
	            }
	            if (text.startsWith("udp://")) {
	                text = text.removePrefix("udp://")
	            }
	            // Only leading and trailing slashes are removed; a slash inside the text still
	            // reaches the rejection below.
	            text = text.trim('/')
	            if (text.isEmpty()) {
	                return Result.failure(IllegalArgumentException("请输入 STUN 服务器地址"))
	            }
	            if (text.contains("/") || text.contains("@")) {
	                return Result.failure(IllegalArgumentException("请输入 host 或 host:port"))
	            }

	            if (text.startsWith("[")) {
	                return Result.failure(IllegalArgumentException("当前只支持 IPv4 STUN 服务器"))
	            }

	            // One colon means host:port. Two or more, as in a bare "::1", fall to the
	            // IPv4-only error. A non-numeric port fails right away, while "0" or "70000" parse
	            // here and fail the range check further down.
	            val parts = text.split(":")
	            val host: String
	            val port: Int
	            when (parts.size) {
	                1 -> {
	                    host = parts[0]
	                    port = 3478
	                }
	                2 -> {
	                    host = parts[0]
	                    port = parts[1].toIntOrNull()
	                        ?: return Result.failure(IllegalArgumentException("端口必须是 1-65535"))
	                }
	                else -> return Result.failure(
	                    IllegalArgumentException("当前只支持 IPv4 STUN 服务器")
	                )
	            }

	            // Catches an empty host from input such as ":3478".
	            if (host.isBlank() || host.any { it.isWhitespace() }) {
	                return Result.failure(IllegalArgumentException("服务器地址格式不正确"))
	            }
	            if (host.any { it == ':' || it == '[' || it == ']' }) {
	                return Result.failure(IllegalArgumentException("服务器地址格式不正确"))
	            }
	            if (!isProbablyValidHost(host)) {
	                return Result.failure(IllegalArgumentException("服务器地址格式不正确"))
	            }
	            if (port !in 1..65535) {
	                return Result.failure(IllegalArgumentException("端口必须是 1-65535"))
	            }
	            // Runs after the format checks, so a malformed spelling of the member-only host
	            // gets the format message instead. Case is ignored, so "STUN6..." is rejected too.
	            if (host.equals(vipExclusive.host, ignoreCase = true)) {
	                return Result.failure(IllegalArgumentException("Nebula STUN 服务器为会员专属！"))
	            }
	            return Result.success(host.lowercase() to port)
	        }

	        private fun isProbablyValidHost(host: String): Boolean {
	            return isValidIPv4Host(host) || isProbablyDomainHost(host)
	        }

	        /**
	         * Requires exactly four all-digit parts, each in 0..255. Leading zeros such as "010"
	         * are accepted because toIntOrNull parses them.
	         */
	        private fun isValidIPv4Host(host: String): Boolean {
	            val parts = host.split(".")
	            if (parts.size != 4) return false
	            return parts.all { part ->
	                part.isNotEmpty() &&
	                    part.all { it.isDigit() } &&
	                    (part.toIntOrNull()?.let { it in 0..255 } == true)
	            }
	        }

	        private fun isProbablyDomainHost(host: String): Boolean {
	            if (!host.contains(".")) return false
	            if (host.all { it.isDigit() }) return false
	            if (host.none { it.isAsciiLetter() }) return false

	            val labels = host.split(".")
	            return labels.all { label ->
	                label.isNotEmpty() &&
	                    label.length <= 63 &&
	                    label.first().isAsciiLetterOrDigit() &&
	                    label.last().isAsciiLetterOrDigit() &&
	                    label.all { it.isAsciiLetterOrDigit() || it == '-' }
	            }
	        }

	        /**
	         * Limited to ASCII ranges, so labels written in non-Latin scripts are rejected; only
	         * their ASCII (punycode) form passes.
	         */
	        private fun Char.isAsciiLetterOrDigit(): Boolean =
	            isAsciiLetter() || this in '0'..'9'

	        private fun Char.isAsciiLetter(): Boolean =
	            this in 'a'..'z' || this in 'A'..'Z'
    }
}
