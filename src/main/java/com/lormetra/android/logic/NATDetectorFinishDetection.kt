package com.lormetra.android.logic

/**
 * Counts one success toward StoreManager's daily tally; private to this file.
 */
private suspend fun NATDetector.finishDetection() {
    StoreManager.incrementDailySuccessCount()
}
