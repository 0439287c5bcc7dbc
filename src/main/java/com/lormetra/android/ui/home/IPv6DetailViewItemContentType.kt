package com.lormetra.android.ui.home

// Lazy column item content type: always null, the item is still looked up by index
class IPv6DetailViewItemContentType<T>(private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here instead of returning null.
        items[index]
        return null
    }
}
