package com.lormetra.android.logic

/**
 * Counts one success toward StoreManager's daily tally and tells the home screen that a
 * determined result has just finished.
 */
internal suspend fun NATDetector.notifyDetectionFinished() {
    StoreManager.incrementDailySuccessCount()
    _detectionFinished.value++
}
