/*
 * Keeps the detection history as a newest-first list in a StateFlow and mirrors every change into
 * private SharedPreferences as one JSON array string. init must run first: it opens the
 * preferences and loads any saved array into the flow. Each change (add, retag, clear) replaces
 * the whole list value and then rewrites the whole array, so observers see the new list before the
 * write is queued.
 */
package com.lormetra.android.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

object HistoryManager {
    private const val PREFS_NAME = "lormetra_history"
    private const val KEY_HISTORY = "history_records"

    /**
     * Set only by init; if a save runs before init, the resulting exception is caught in
     * saveHistory, so the in-memory list still changes but nothing is stored.
     */
    private lateinit var prefs: SharedPreferences
    private val _records = MutableStateFlow<List<DetectionRecord>>(emptyList())
    val records: StateFlow<List<DetectionRecord>> = _records.asStateFlow()

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        loadHistory()
    }

    fun addRecord(record: DetectionRecord, isVIP: Boolean) {
        val list = _records.value.toMutableList()
        // Index 0 keeps the list newest-first, so trimming from the end drops the oldest records.
        list.add(0, record)
        val limit = if (isVIP) 1000 else 100
        // Non-VIP example: 100 stored plus one new gives 101, and the last one is removed. A list
        // grown to 500 under the VIP limit is cut to 100 on the next non-VIP add.
        while (list.size > limit) {
            list.removeAt(list.lastIndex)
        }
        _records.value = list
        saveHistory()
        println("[History] Saved record: ${record.natType}")
    }

    fun updateNetworkTag(recordID: String, tag: String) {
        // Every record with a matching id is retagged; an unknown id leaves the list unchanged but
        // it is still saved.
        _records.value = _records.value.map {
            if (it.id == recordID) it.copy(networkTag = tag) else it
        }
        saveHistory()
    }

    fun getRecords(): List<DetectionRecord> = _records.value

    fun clearAll() {
        _records.value = emptyList()
        saveHistory()
    }

    private fun saveHistory() {
        try {
            val array = JSONArray()
            // These keys must match those read in loadHistory, or the field reloads as its empty
            // default.
            _records.value.forEach { r ->
                array.put(JSONObject().apply {
                    put("id", r.id)
                    put("timestamp", r.timestamp)
                    put("natType", r.natType)
                    put("localIP", r.localIP)
                    put("mappedIP", r.mappedIP)
                    put("mappedPort", r.mappedPort)
                    put("latency", r.latency)
                    put("ipv6Address", r.ipv6Address)
                    put("protocolPriority", r.protocolPriority)
                    put("networkTag", r.networkTag)
                    put("detectionProtocol", r.detectionProtocol)
                    put("mappingBehavior", r.mappingBehavior)
                    put("filteringBehavior", r.filteringBehavior)
                })
            }
            // apply queues the write in the background and reports no failure.
            prefs.edit().putString(KEY_HISTORY, array.toString()).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadHistory() {
        try {
            // With nothing saved, the list stays as it was, which is empty at startup.
            val str = prefs.getString(KEY_HISTORY, null) ?: return
            val array = JSONArray(str)
            val list = mutableListOf<DetectionRecord>()
            for (i in 0 until array.length()) {
                val r = array.getJSONObject(i)
                list.add(
                    DetectionRecord(
                        id = r.optString("id"),
                        timestamp = r.optLong("timestamp"),
                        natType = r.optString("natType"),
                        localIP = r.optString("localIP"),
                        mappedIP = r.optString("mappedIP"),
                        mappedPort = r.optInt("mappedPort"),
                        latency = r.optInt("latency"),
                        ipv6Address = r.optString("ipv6Address"),
                        protocolPriority = r.optString("protocolPriority"),
                        networkTag = r.optString("networkTag"),
                        detectionProtocol = r.optString("detectionProtocol", "RFC3489"),
                        mappingBehavior = r.optString("mappingBehavior"),
                        filteringBehavior = r.optString("filteringBehavior"),
                    )
                )
            }
            // Set only after every entry parsed; a bad entry skips the whole load and leaves the
            // current list unchanged.
            _records.value = list
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
