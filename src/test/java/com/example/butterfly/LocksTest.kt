/*
 * Runs each lock method through MainActivity's channel against simulated locks that are created
 * before the call, with Bluetooth on before the activity is built. Lock answers come from a
 * coroutine after Bluetooth callbacks, so call keeps advancing the main looper in 10 ms steps
 * until an answer arrives or 30 seconds of looper time pass. It returns only the answer's value,
 * so errors and notImplemented come back as null.
 */
package com.example.butterfly

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import simulated.SimulatedLock
import java.time.Duration

/** The lock methods of MainActivity's channel, against simulated locks. */
@RunWith(RobolectricTestRunner::class)
class LocksTest {
    private val key = "00112233445566778899aabbccddeeff"
    /**
     * enable() runs first and its result is discarded, so the adapter is on before MainActivity is
     * created.
     */
    private val activity = BluetoothAdapter.getDefaultAdapter().enable()
        .let { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    private fun call(method: String, vararg arguments: Pair<String, String>): Any? {
        val answer = Answer()
        activity.flutterEngine.dartExecutor.invokeMethod(MainActivity.CHANNEL, method, mapOf(*arguments), answer)
        val deadline = SystemClock.uptimeMillis() + 30_000
        while (answer.text == null && SystemClock.uptimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        return answer.value
    }

    @Test
    fun connectsByMacThenReadsAndUnlocks() {
        // The same sequence runs against one lock of each type, each at its own address.
        for ((type, mac) in listOf("lianlu" to "AA:BB:CC:DD:EE:01", "sobele" to "AA:BB:CC:DD:EE:02")) {
            SimulatedLock(mac, type, key, manufacturerId = null, name = "lock")
            // The address is sent in lower case, and the connection is still expected to succeed.
            assertEquals("Connect success", call("@method/connect", "type" to type, "mac" to mac.lowercase()))
            val status = call("@method/checkStatus", "type" to type, "key" to key) as Map<*, *>
            assertEquals(listOf(true, "closed", 87.toByte()), listOf(status["success"], status["lock_status"], status["lock_battery_percentage"]))
            assertEquals("Locked", call("@method/isLocked", "type" to type, "key" to key))
            assertEquals("Unlock success", call("@method/unlock", "type" to type, "key" to key))
            // After unlock, checkStatus is expected to read open and isLocked to read Unlocked.
            assertEquals("open", (call("@method/checkStatus", "type" to type, "key" to key) as Map<*, *>)["lock_status"])
            assertEquals("Unlocked", call("@method/isLocked", "type" to type, "key" to key))
            assertEquals("Disconnect success", call("@method/disconnect", "type" to type))
            // Disconnect is expected to close every GATT connection opened to that device.
            assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).bluetoothGatts.all { shadowOf(it).isClosed })
        }
    }

    @Test
    fun pairsWithTheLockHeldClose() {
        // The round index is appended, giving AA:BB:CC:DD:EE:00 through :04.
        val macs = "AA:BB:CC:DD:EE:0"
        // Each advert maps to the type expected back: the first four by manufacturer id, the last
        // by name. Every lock is created as sobele and every call asks for sobele, so the returned
        // type comes from the advert alone.
        val adverts = listOf(Triple("lianlu", 0x0201, null), Triple("sobele", 0x0301, null),
            Triple("tongyong", 0x0102, null), Triple("dlkho3", 0xffff, null), Triple("sentinel", null, "sentinel_AABBCCDDEE05"))
        adverts.forEachIndexed { i, (kind, manufacturerId, name) ->
            val lock = SimulatedLock(macs + i, "sobele", key, rssi = -40, manufacturerId = manufacturerId, name = name)
            // A second lock at -70 dBm is present in each round, and the one at -40 dBm must be
            // chosen.
            val far = SimulatedLock("11:22:33:44:55:6$i", "sobele", key, rssi = -70)
            // For a named advert the address is expected from the name's suffix. Round 4 sits at
            // AA:BB:CC:DD:EE:04 but must report :05.
            val mac = if (name == null) macs + i else "AA:BB:CC:DD:EE:05"
            assertEquals(mapOf("success" to true, "type" to kind, "mac" to mac), call("@method/pairingConnect", "type" to "sobele"))
            // discover takes the lock's service, write and notify UUIDs as strings, which
            // MainActivity parses.
            assertEquals(mapOf("success" to true), call("@method/discover", "type" to "sobele", "serviceId" to lock.serviceUuid.toString(),
                "writeId" to lock.writeUuid.toString(), "notifyId" to lock.notifyUuid.toString()))
            assertEquals("Disconnect success", call("@method/disconnect", "type" to "sobele"))
            // Both locks are switched off so the next round scans only its own pair.
            lock.off()
            far.off()
        }
        SimulatedLock("11:22:33:44:55:77", "lianlu", key, rssi = -70)
        // With only a -70 dBm lock in range, pairing ends with an error map instead of choosing
        // that lock.
        assertEquals(mapOf("Error" to "scan timeout"), call("@method/pairingConnect", "type" to "lianlu"))
    }

    @Test
    fun wrongKeyOrNoLockInRangeFails() {
        SimulatedLock("AA:BB:CC:DD:EE:03", "sobele", key)
        assertEquals("Connect success", call("@method/connect", "type" to "sobele", "mac" to "AA:BB:CC:DD:EE:03"))
        // A wrong key still connects. It fails only at the first keyed request, with success false
        // and a message.
        assertEquals(mapOf("success" to false, "message" to "Error in response token, expected 0602"),
            call("@method/checkStatus", "type" to "sobele", "key" to "ffeeddccbbaa99887766554433221100"))
        // A lianlu connect to an address with no lock answers the plain string "Scan timeout",
        // unlike pairing's error map.
        assertEquals("Scan timeout", call("@method/connect", "type" to "lianlu", "mac" to "AA:BB:CC:DD:EE:09"))
    }
}
