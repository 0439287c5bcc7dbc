/*
 * Lists the classic NAT types, each with an English name and a short NATn code; classify maps its
 * combinations onto these short names. Other members supply Chinese names, descriptions and
 * evaluations for display.
 */
package com.lormetra.android.logic

enum class NATType(val rawValue: String, val shortName: String) {
    NO_NAT("Open Internet", "NAT0"),
    FULL_CONE("Full Cone", "NAT1"),
    RESTRICTED_CONE("Restricted Cone", "NAT2"),
    PORT_RESTRICTED_CONE("Port Restricted Cone", "NAT3"),
    SYMMETRIC("Symmetric", "NAT4"),
    UNKNOWN("Unknown", "Unknown"),
    BLOCKED("UDP Blocked", "Blocked");

    /**
     * In English this falls back to rawValue, so the short name never appears here.
     */
    fun localizedName(isChinese: Boolean): String {
        if (!isChinese) return rawValue
        return when (this) {
            FULL_CONE -> "全锥形"
            RESTRICTED_CONE -> "受限锥形"
            PORT_RESTRICTED_CONE -> "端口受限锥形"
            SYMMETRIC -> "对称形"
            UNKNOWN -> "未知类型"
            NO_NAT -> "公网直连"
            BLOCKED -> "UDP被阻断"
        }
    }

    /**
     * Description and evaluation are Chinese-only and take no language flag. UNKNOWN returns the
     * same text from all three Chinese members.
     */
    val description: String
        get() = when (this) {
            FULL_CONE -> "连接性最佳，任何外部主机只要知道内网主机的公网IP和端口，就能向内网主机发送数据。"
            RESTRICTED_CONE -> "连接性良好，内网主机需先向外部主机发送数据，该外部主机才能回连内网主机。"
            PORT_RESTRICTED_CONE -> "连接性一般，内网主机需先向外部主机发送数据，该外部主机的特定端口才能回连内网主机。"
            SYMMETRIC -> "连接性最差，内网主机与不同外部主机通信时，会分配不同的公网端口，安全性最严格。"
            UNKNOWN -> "未知类型"
            NO_NAT -> "无NAT，设备直接使用公网IP，拥有最佳的网络连接性。"
            BLOCKED -> "UDP被阻止，无法进行NAT检测，请检查防火墙设置或网络环境。"
        }

    val evaluation: String
        get() = when (this) {
            FULL_CONE -> "最开放的类型，游戏延迟最低、P2P下载速度最快"
            RESTRICTED_CONE -> "很稀有的类型，限制较少，拥有不错的网络体验"
            PORT_RESTRICTED_CONE -> "最常见的类型，有一定限制，但能加入大多数网络"
            SYMMETRIC -> "限制最严格，玩游戏会不稳定、基本告别P2P了"
            UNKNOWN -> "未知类型"
            NO_NAT -> "啊！还有公网IP用户？最佳的网络体验"
            BLOCKED -> "UDP被阻止，无法进行NAT检测，请重试！"
        }
}
