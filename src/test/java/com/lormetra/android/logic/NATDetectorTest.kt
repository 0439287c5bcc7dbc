/*
 * Runs NATDetector end to end against a local STUN server and checks what it publishes and what it
 * leaves in HistoryManager and StoreManager. setUp initialises both managers and empties the
 * history, so each test can expect exactly the records its own runs create. runDetection drives
 * one run: it starts detect, calls an optional hook while the run may still be going, then pumps
 * the main looper until a history record ID appears and after that until the finish counter moves.
 * The tests change the server port and the protocol to reach a full-cone result,
 * endpoint-independent behaviours and a blocked result.
 */
package com.lormetra.android.logic

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.lormetra.android.data.HistoryManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** NAT detection against the coturn server that .ci/run starts on 127.0.0.1 and 127.0.0.2. */
@RunWith(RobolectricTestRunner::class)
class NATDetectorTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // Both managers are initialised before any test touches them, and clearAll lets the tests
        // use single() on the records.
        StoreManager.init(app)
        HistoryManager.init(app)
        HistoryManager.clearAll()
    }

    /**
     * Passing an existing detector lets a test run it a second time; during is called right after
     * detect returns, while the run may still be in progress.
     */
    private fun runDetection(detector: NATDetector = NATDetector(app), during: () -> Unit = {}): NATDetector {
        detector.detect()
        during()
        // The record is saved first; the finish notice follows on the main thread when the result
        // is determined, so a run that gets none waits two seconds more.
        var deadline = System.currentTimeMillis() + 30_000
        // The main looper is idled on each pass because the results are posted to it; the sleep
        // gives the background network work real time.
        while (detector.lastHistoryRecordID.value == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        deadline = System.currentTimeMillis() + 2_000
        while (detector.detectionFinished.value == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return detector
    }

    @Test
    fun rfc3489AgainstLocalServerIsFullConeSavedAndCounted() {
        StoreManager.setCustomSTUNServer("127.0.0.1", 3478)
        StoreManager.setDetectionProtocol(NATDetectionProtocol.RFC3489)
        // The free allowance starts open: three checks in a row all pass before any detection has
        // run.
        repeat(3) { assertEquals(true, StoreManager.checkDailyLimit(false)) }

        val detector = runDetection()

        assertEquals(NATType.FULL_CONE, detector.natType.value)
        assertEquals("127.0.0.1", detector.mappedIP.value)
        // On loopback no address translation sits between client and server, so the reflected port
        // is the socket's own port.
        assertEquals(detector.localPort.value, detector.mappedPort.value)
        assertEquals(1, detector.detectionFinished.value)
        // single() also asserts that the run wrote exactly one record.
        val record = HistoryManager.records.value.single()
        assertEquals("NAT1", record.natType)
        assertEquals("127.0.0.1", record.mappedIP)
        assertEquals(detector.lastHistoryRecordID.value, record.id)
        // Two more determined results use up the free day.
        runDetection(); runDetection()
        assertEquals(false, StoreManager.checkDailyLimit(false))
    }

    @Test
    fun tagChosenDuringALaterRunGoesToThatRunsRecord() {
        StoreManager.setCustomSTUNServer("127.0.0.1", 3478)
        StoreManager.setDetectionProtocol(NATDetectionProtocol.RFC3489)
        val detector = runDetection()
        val firstID = detector.lastHistoryRecordID.value

        // The tag is set while the second run is under way, so it must land on the new record and
        // leave the first record's tag empty.
        runDetection(detector) { detector.setNetworkTag("家庭") }

        val records = HistoryManager.records.value
        assertEquals("", records.single { it.id == firstID }.networkTag)
        assertEquals("家庭", records.single { it.id != firstID }.networkTag)
    }

    @Test
    fun rfc5780AgainstLocalServerIsEndpointIndependent() {
        StoreManager.setCustomSTUNServer("127.0.0.1", 3478)
        StoreManager.setDetectionProtocol(NATDetectionProtocol.RFC5780)

        val detector = runDetection()

        assertEquals(NATMappingBehavior.ENDPOINT_INDEPENDENT, detector.mappingBehavior.value)
        assertEquals(NATFilteringBehavior.ENDPOINT_INDEPENDENT, detector.filteringBehavior.value)
        val record = HistoryManager.records.value.single()
        assertEquals("RFC5780", record.detectionProtocol)
        assertEquals("ENDPOINT_INDEPENDENT", record.mappingBehavior)
        assertEquals("ENDPOINT_INDEPENDENT", record.filteringBehavior)
        assertEquals(1, detector.detectionFinished.value)
    }

    @Test
    fun silentServerIsBlockedAndNotCounted() {
        // Port 3999 has no server answering here, so the requests get no reply and the result is
        // BLOCKED.
        StoreManager.setCustomSTUNServer("127.0.0.1", 3999)
        StoreManager.setDetectionProtocol(NATDetectionProtocol.RFC3489)

        val detector = runDetection()

        assertEquals(NATType.BLOCKED, detector.natType.value)
        assertEquals("Blocked", HistoryManager.records.value.single().natType)
        // A blocked result is still written to history but is not counted as a finished detection.
        assertEquals(0, detector.detectionFinished.value)
    }
}
