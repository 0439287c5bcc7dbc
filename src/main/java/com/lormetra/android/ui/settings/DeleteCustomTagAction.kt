/*
 * Deletes the captured custom tag through the tag manager each time it is invoked.
 */
package com.lormetra.android.ui.settings

import com.lormetra.android.data.NetworkTagManager

internal class DeleteCustomTagAction(
    private val tag: String
) : Function0<Unit> {
    override fun invoke() {
        NetworkTagManager.deleteCustomTag(tag = tag)
    }
}
