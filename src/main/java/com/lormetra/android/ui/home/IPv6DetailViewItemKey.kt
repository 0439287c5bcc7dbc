package com.lormetra.android.ui.home

// Lazy column item key provider
class IPv6DetailViewItemKey<T>(private val key: (Int, T) -> Any, private val items: List<T>) : (Int) -> Any {
    /**
     * Index must lie within items, otherwise items[index] throws before key runs.
     */
    override fun invoke(index: Int) = key(index, items[index])
}
