/*
 * Sends STUN Binding Requests over a UDP socket supplied by the caller and decodes the IPv4
 * addresses in the replies. requestRFC5780 draws its own transaction ID and loops until a reply
 * with that ID arrives. It returns null on timeout or on any receive error.
 * getMappedAddressWithChanged sends once and parses the first datagram, letting a timeout
 * exception escape. Both build requests through createBindingRequest, run on the IO dispatcher and
 * overwrite the socket's soTimeout, so calls should not overlap on one socket.
 */
package com.lormetra.android.logic

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds no state besides the socket; every call sends on it and resets its receive timeout.
 */
class STUNClient(private val socket: DatagramSocket) {
    /**
     * Holds a matched reply: the mapped address (the XOR form wins), OTHER-ADDRESS if the server
     * sent one, the reply's source and the milliseconds since sending.
     */
    data class RFC5780Response(
        val mappedAddress: Pair<String, Int>?,
        val otherAddress: Pair<String, Int>?,
        val responseFrom: Pair<String, Int>,
        val latency: Int
    )

    suspend fun requestRFC5780(
        host: String,
        port: Int,
        changeIP: Boolean = false,
        changePort: Boolean = false,
        timeout: Int = 3000
    ): RFC5780Response? = withContext(Dispatchers.IO) {
        /**
         * The ID is kept so that stray or late replies to earlier requests on the same socket can
         * be recognised and skipped.
         */
        val transactionId = ByteArray(12).also { Random.nextBytes(it) }
        val request = createBindingRequest(changeIP, changePort, transactionId)

        val packet = DatagramPacket(request, request.size, InetAddress.getByName(host), port)
        val startTime = System.currentTimeMillis()
        socket.send(packet)
        /**
         * One deadline covers every receive, so skipped packets use up the same timeout instead of
         * restarting it.
         */
        val deadline = startTime + timeout
        while (System.currentTimeMillis() < deadline) {
            val remainingTime = deadline - System.currentTimeMillis()
            // Clamping to 1 ms matters because a soTimeout of 0 means wait forever. Remaining time
            // can reach zero or less if the clock passes the deadline after the loop check.
            val timeoutMillis = remainingTime.coerceAtLeast(1L).toInt() // Avoid negative timeout

            socket.soTimeout = timeoutMillis

            val buffer = ByteArray(2048)
            val responsePacket = DatagramPacket(buffer, buffer.size)
            // Any receive failure, including the SocketTimeoutException when soTimeout expires,
            // ends the call with null rather than another loop pass.
            try {
                socket.receive(responsePacket)
            } catch (e: Throwable) {
                return@withContext null
            }

            // Only the received length of the 2048-byte buffer is kept; the socket truncates
            // longer datagrams.
            val responseData = responsePacket.data.copyOfRange(0, responsePacket.length)
            if (!isMatchingRFC5780Response(responseData, transactionId)) continue // No match, keep waiting

            val addresses = parseRFC5780Attributes(responseData)
            val responseFrom = Pair(
                responsePacket.address.hostAddress ?: responsePacket.address.hostName,
                responsePacket.port
            )
            // Latency runs from just before the send, so it includes time spent on skipped
            // packets.
            val latency = (System.currentTimeMillis() - startTime).toInt()
            return@withContext RFC5780Response(
                mappedAddress = addresses.first,
                otherAddress = addresses.second,
                responseFrom = responseFrom,
                latency = latency
            )
        }
        /**
         * This is reached when the deadline has passed at the loop check, for example just after a
         * non-matching packet.
         */
        return@withContext null
    }

    /**
     * The fields are nullable, but getMappedAddressWithChanged always fills responseFrom and
     * latency; only the two addresses can be null.
     */
    data class StunResult(
        val mappedAddress: Pair<String, Int>?,
        val changedAddress: Pair<String, Int>?,
        val responseFrom: Pair<String, Int>?,
        val latency: Int?
    )

    suspend fun getMappedAddressWithChanged(
        server: String, 
        port: Int, 
        changeIP: Boolean = false, 
        changePort: Boolean = false,
        timeout: Int? = null
    ): StunResult = withContext(Dispatchers.IO) {
        // Resolve hostname
        val address = InetAddress.getByName(server)
        /**
         * A random ID is generated inside but not kept, so the first datagram received is parsed
         * without an ID check.
         */
        val request = createBindingRequest(changeIP, changePort)
        val packet = DatagramPacket(request, request.size, address, port)
        val startTime = System.currentTimeMillis()
        // Send request
        socket.send(packet)
        // Receive response
        val buffer = ByteArray(2048)
        val responsePacket = DatagramPacket(buffer, buffer.size)
        // Use provided timeout, or default logic
        val actualTimeout = timeout ?: (if (changeIP && changePort) 3000 else 5000)
        /**
         * The default is 3000 ms when both change flags are set and 5000 ms otherwise; with
         * changePort alone, for example, it waits 5000 ms.
         */
        socket.soTimeout = actualTimeout
        /**
         * On timeout a SocketTimeoutException propagates out of this method, so callers must catch
         * it.
         */
        socket.receive(responsePacket)
        val latency = (System.currentTimeMillis() - startTime).toInt()
        val responseFrom = Pair(
            responsePacket.address.hostAddress ?: responsePacket.address.hostName,
            responsePacket.port
        )
        val responseData = responsePacket.data.copyOfRange(0, responsePacket.length)
        /**
         * A datagram that is not a success response yields two null addresses, not an error.
         */
        val (mapped, changed) = parseBindingResponseWithChanged(responseData)
        return@withContext StunResult(mapped, changed, responseFrom, latency)
    }

    /**
     * Builds a 20-byte header (type, length, magic cookie and 12-byte ID). An 8-byte
     * CHANGE-REQUEST attribute is added when either flag is set, so the result is 20 or 28 bytes.
     */
    private fun createBindingRequest(changeIP: Boolean, changePort: Boolean, suppliedTransactionId: ByteArray? = null): ByteArray {
        val transactionId = suppliedTransactionId ?: ByteArray(12).also { Random.nextBytes(it) }
        val buffer = ByteBuffer.allocate(512).order(ByteOrder.BIG_ENDIAN)
        buffer.putShort(0x0001.toShort()) // STUN Binding Request
        buffer.putShort(0x0000.toShort()) // Message Length placeholder
        buffer.putInt(0x2112A442) // Magic Cookie
        buffer.put(transactionId)
        val msgLength: Int
        if (changeIP || changePort) {
            // Flag 0x04 asks for a reply from another IP and 0x02 from another port, so both set
            // gives 0x06.
            var flags = 0
            if (changeIP) flags = flags or 0x04
            if (changePort) flags = flags or 0x02
            // CHANGE-REQUEST attribute
            buffer.putShort(0x0003.toShort()) // Attribute type: CHANGE-REQUEST
            buffer.putShort(0x0004.toShort()) // Attribute length
            buffer.putInt(flags)
            // The message length counts only bytes after the header: 4 for the attribute header
            // plus 4 for the flags.
            msgLength = 8
        } else {
            msgLength = 0
        }
        val packetLength = buffer.position()
        // The absolute put writes the length without moving the position, so packetLength still
        // marks the end.
        buffer.putShort(2, msgLength.toShort())
        return buffer.array().copyOfRange(0, packetLength)
    }

    /**
     * Accepts only a Binding Success Response (type 0x0101) with the magic cookie and this exact
     * transaction ID. Error responses fail the check, so the caller keeps waiting.
     */
    private fun isMatchingRFC5780Response(data: ByteArray, transactionId: ByteArray): Boolean {
        if (data.size < 20) return false
        if (!(data[0] == 0x01.toByte() && data[1] == 0x01.toByte())) return false
        val magic = byteArrayOf(0x21, 0x12, 0xA4.toByte(), 0x42)
        if (!data.copyOfRange(4, 8).contentEquals(magic)) return false
        val recvTransactionId = data.copyOfRange(8, 20)
        if (!recvTransactionId.contentEquals(transactionId)) return false
        return true
    }

    /**
     * Walks attributes from byte 20 and skips any that are not IPv4 or are shorter than 8 bytes.
     * It stops at the first attribute whose declared length overruns the data.
     */
    private fun parseRFC5780Attributes(data: ByteArray): Pair<Pair<String, Int>?, Pair<String, Int>?> {
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        var offset = 20
        var xorMapped: Pair<String, Int>? = null
        var otherAddress: Pair<String, Int>? = null
        while (offset + 4 <= data.size) {
            val attrType = buffer.getShort(offset).toInt() and 0xFFFF
            val attrLen = buffer.getShort(offset + 2).toInt() and 0xFFFF
            if (offset + 4 + attrLen > data.size) break

            if (attrLen >= 8 && data[offset + 5].toInt() == 1) {
                // IPv4(family=0x01) only
                when (attrType) {
                    // XOR-MAPPED-ADDRESS stores the port XORed with the cookie's top 16 bits and
                    // the address XORed with the whole cookie. It overwrites any plain mapped
                    // address already seen.
                    0x0020 -> { val p = (buffer.getShort(offset + 6).toInt() and 0xFFFF) xor 0x2112
                        xorMapped = Pair(ipv4String(buffer.getInt(offset + 8) xor 0x2112A442), p) }
                    // A plain MAPPED-ADDRESS is used only as a fallback when no XOR form came
                    // earlier.
                    0x0001 -> { if (xorMapped == null) {
                        val p = buffer.getShort(offset + 6).toInt() and 0xFFFF
                        xorMapped = Pair(plainIPv4(data, offset + 8), p) } }
                    0x802C -> { val p = buffer.getShort(offset + 6).toInt() and 0xFFFF
                                otherAddress = Pair(plainIPv4(data, offset + 8), p) }
                }
            }
            offset += 4 + attrLen
            // Rounds up to a multiple of 4. For example, an attribute of length 5 at offset 20
            // moves the offset to 29 and then to 32.
            offset = (offset + 3) and (-4)
        }
        return Pair(xorMapped, otherAddress)
    }

    /**
     * Reads four raw bytes as an unsigned dotted quad.
     */
    private fun plainIPv4(data: ByteArray, offset: Int): String =
        (0..3).joinToString(".") { (data[offset+it].toInt() and 0xFF).toString() }

    /**
     * Treats the address as a big-endian int; masking each shifted octet keeps it in 0–255 even
     * when the top bit is set.
     */
    private fun ipv4String(value: Int): String =
        String.format("%d.%d.%d.%d", (value ushr 24) and 0xFF, (value ushr 16) and 0xFF, (value ushr 8) and 0xFF, value and 0xFF)

    /**
     * Checks type 0x0101 but neither the cookie nor the ID. The first mapped attribute of either
     * form wins here, and OTHER-ADDRESS replaces a CHANGED-ADDRESS wherever it appears.
     */
    private fun parseBindingResponseWithChanged(data: ByteArray): Pair<Pair<String, Int>?, Pair<String, Int>?> {
        if (data.size < 20) {
            return Pair(null, null)
        }

        val buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        // This relative read advances the position, but later reads use absolute offsets, so the
        // position has no effect.
        val messageType = buffer.short.toInt()
        if (messageType != 0x0101) return Pair(null, null)
        var offset = 20
        var mappedAddress: Pair<String, Int>? = null
        var changedAddress: Pair<String, Int>? = null
        while (offset + 4 <= data.size) {
            val attrType = buffer.getShort(offset).toInt() and 0xFFFF
            val attrLength = buffer.getShort(offset + 2).toInt() and 0xFFFF

            if (offset + 4 + attrLength > data.size) break

            if (attrType == 0x0020 && attrLength >= 8) { // XOR-MAPPED-ADDRESS
                val family = data[offset + 5].toInt()
                if (family == 0x01) { // IPv4
                    val port = buffer.getShort(offset + 6).toInt() and 0xFFFF
                    val ip = buffer.getInt(offset + 8)
                    // For example, an XORed port of 0x3E9A gives 0x3E9A xor 0x2112 = 0x1F88, which
                    // is port 8072.
                    val unXorPort = port xor 0x2112
                    val unXorIP = ip xor 0x2112A442
                    val ipStr = String.format(
                        "%d.%d.%d.%d",
                        (unXorIP shr 24) and 0xFF,
                        (unXorIP shr 16) and 0xFF,
                        (unXorIP shr 8) and 0xFF,
                        unXorIP and 0xFF
                    )
                    if (mappedAddress == null) mappedAddress = Pair(ipStr, unXorPort)
                }
            } else if (attrType == 0x0001 && attrLength >= 8) { // MAPPED-ADDRESS
                val family = data[offset + 5].toInt()
                if (family == 0x01) { // IPv4
                    val port = buffer.getShort(offset + 6).toInt() and 0xFFFF
                    val ip0 = data[offset + 8].toInt() and 0xFF
                    val ip1 = data[offset + 9].toInt() and 0xFF
                    val ip2 = data[offset + 10].toInt() and 0xFF
                    val ip3 = data[offset + 11].toInt() and 0xFF
                    val ipStr = "$ip0.$ip1.$ip2.$ip3"
                    if (mappedAddress == null) mappedAddress = Pair(ipStr, port)
                }
            }

            // --- CHANGED ADDRESS (0x0005) and OTHER-ADDRESS (0x802C) ---
            if ((attrType == 0x0005 || attrType == 0x802C) && data[offset + 5].toInt() == 0x01) {
                val port = buffer.getShort(offset + 6).toInt() and 0xFFFF
                val ip0 = data[offset + 8].toInt() and 0xFF
                val ip1 = data[offset + 9].toInt() and 0xFF
                val ip2 = data[offset + 10].toInt() and 0xFF
                val ip3 = data[offset + 11].toInt() and 0xFF
                val ipStr = "$ip0.$ip1.$ip2.$ip3"
                // Prefer OTHER-ADDRESS if both are present
                if (changedAddress == null || attrType == 0x802C) {
                    changedAddress = Pair(ipStr, port)
                }
            }

            offset += 4 + attrLength
            // 4-byte alignment
            offset = (offset + 3) and (-4)
        }
        return Pair(mappedAddress, changedAddress)
    }
}
