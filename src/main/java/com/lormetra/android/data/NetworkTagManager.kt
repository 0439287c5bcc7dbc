/*
 * Keeps the user's network tags (a fixed default list plus user-created custom tags) and the
 * subset shown on the home screen. Both lists live in StateFlows and are mirrored to
 * SharedPreferences as JSON arrays. init must run before any other call, because prefs is lateinit
 * and is read and written by every mutator. Each mutator sets the flow first and then persists the
 * whole list with an asynchronous apply().
 */
package com.lormetra.android.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray

object NetworkTagManager {
    private const val PREFS_NAME = "lormetra_network_tags"
    private const val KEY_CUSTOM_TAGS = "custom_network_tags"
    private const val KEY_HOME_VISIBLE_TAGS = "home_visible_network_tags"
    /**
     * With five defaults, a fresh install pins the first four on the home screen.
     */
    private const val DEFAULT_HOME_PINNED_COUNT = 4

    val defaultTags: List<String> = listOf("家里", "公司", "移动", "电信", "联通")

    private lateinit var prefs: SharedPreferences

    private val _customTags = MutableStateFlow<List<String>>(emptyList())
    val customTags: StateFlow<List<String>> = _customTags.asStateFlow()

    private val _homeVisibleTags = MutableStateFlow<List<String>>(emptyList())
    val homeVisibleTags: StateFlow<List<String>> = _homeVisibleTags.asStateFlow()

    /**
     * Rebuilt on every access. Defaults come first, then custom tags in the order they were added.
     */
    val allTags: List<String>
        get() = defaultTags + _customTags.value

    /** 首页显示的标签，过滤已删除标签。 */
    val visibleHomeTags: List<String>
        get() {
            val all = allTags
            return _homeVisibleTags.value.filter { it in all }
        }

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        _customTags.value = readStringList(KEY_CUSTOM_TAGS)
        val saved = readStringList(KEY_HOME_VISIBLE_TAGS)
        // A stored list exactly equal to all five defaults, in order, is reset to the first four,
        // just like an empty one. Any other saved list is kept as is, stale names included.
        _homeVisibleTags.value = when {
            saved.isEmpty() -> defaultTags.take(DEFAULT_HOME_PINNED_COUNT)
            saved != defaultTags -> saved
            else -> defaultTags.take(DEFAULT_HOME_PINNED_COUNT)
        }
    }

    /**
     * Caps custom tags for non-VIP users only; VIP users have no limit.
     */
    const val freeCustomTagLimit = 3

    fun canAddCustomTag(isVIP: Boolean): Boolean {
        return isVIP || _customTags.value.size < freeCustomTagLimit
    }

    /** @return (tag, error) */
    fun addCustomTag(rawTag: String, isVIP: Boolean): Pair<String?, String?> {
        val tag = rawTag.trim()
        if (tag.isEmpty()) return null to "请输入标签名称"
        if (tag.length > 12) return null to "标签名称最多 12 个字"
        // Compares without case against defaults and custom tags, so "Home" is rejected when
        // "home" already exists.
        if (allTags.any { it.equals(tag, ignoreCase = true) }) return null to "这个标签已经存在"
        if (!canAddCustomTag(isVIP)) return null to "免费用户最多可创建 $freeCustomTagLimit 个自定义标签"

        _customTags.value = _customTags.value + tag
        saveStringList(KEY_CUSTOM_TAGS, _customTags.value)
        // A newly added tag is pinned on the home screen automatically, at the end of the list.
        if (tag !in _homeVisibleTags.value) {
            _homeVisibleTags.value = _homeVisibleTags.value + tag
            saveStringList(KEY_HOME_VISIBLE_TAGS, _homeVisibleTags.value)
        }
        return tag to null
    }

    /**
     * Also unpins the tag from the home screen. A default tag passed here stays in allTags but
     * drops off the home list.
     */
    fun deleteCustomTag(tag: String) {
        _customTags.value = _customTags.value.filter { it != tag }
        _homeVisibleTags.value = _homeVisibleTags.value.filter { it != tag }
        saveStringList(KEY_CUSTOM_TAGS, _customTags.value)
        saveStringList(KEY_HOME_VISIBLE_TAGS, _homeVisibleTags.value)
    }

    /** @return error message or null */
    fun setHomeVisible(tag: String, isVisible: Boolean): String? {
        if (tag !in allTags) return "标签不存在"
        // Stale names are dropped before editing, so the saved list is cleaned as a side effect.
        val list = _homeVisibleTags.value.filter { it in allTags }.toMutableList()
        if (isVisible) {
            if (tag !in list) list.add(tag)
        } else {
            list.remove(tag)
        }
        _homeVisibleTags.value = list
        saveStringList(KEY_HOME_VISIBLE_TAGS, list)
        return null
    }

    private fun readStringList(key: String): List<String> {
        // A missing key or malformed JSON reads as an empty list, and blank entries are skipped,
        // so corrupt data never throws.
        val raw = prefs.getString(key, null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun saveStringList(key: String, list: List<String>) {
        val array = JSONArray()
        list.forEach { array.put(it) }
        prefs.edit().putString(key, array.toString()).apply()
    }
}
