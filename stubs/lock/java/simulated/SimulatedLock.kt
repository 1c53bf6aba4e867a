// Stand-in for a bicycle lock (a device) on Robolectric's Bluetooth, for the tests and the start.
// It advertises every 100 ms to each running LE scan, with its MAC, its RSSI and either a name or
// manufacturer data; it takes a GATT connection and offers its protocol's service, with a write and
// a notify characteristic (one descriptor); and it answers each written frame as its protocol does
// ("lianlu" or "sobele"), decrypting with its own AES key and replying encrypted. Robolectric fires
// GATT callbacks inside the call that causes them: this lock moves each to the main looper, after
// the call has returned, and sends its replies a little later still.
package simulated

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class SimulatedLock(
    val mac: String,
    private val protocol: String,
    keyHex: String,
    private val rssi: Int = -40,
    private val manufacturerId: Int? = 0x0201,
    private val name: String? = null,
) {
    private var locked = true
    private val batteryPercent = 87
    private val bikeBatteryVoltage = 3600
    val serviceUuid: UUID = uuid(if (protocol == "lianlu") "1834" else "fee7")
    val writeUuid: UUID = uuid(if (protocol == "lianlu") "1836" else "36f5")
    val notifyUuid: UUID = uuid(if (protocol == "lianlu") "1835" else "36f6")
    private val key = SecretKeySpec(hex(keyHex), "AES")
    private val random = SecureRandom()
    private val handler = Handler(Looper.getMainLooper())
    private val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
    private var token = 0

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt -> handler.post { accept(gatt) } }
        val record = ScanRecord.parseFromBytes(advert())
        handler.postDelayed(object : Runnable {
            override fun run() {
                BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner?.let { scanner ->
                    for (callback in shadowOf(scanner).scanCallbacks.toList()) {
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                            ScanResult(device, record, rssi, System.nanoTime()))
                    }
                }
                handler.postDelayed(this, 100)
            }
        }, 100)
    }

    /** Stops advertising and answering. */
    fun off() = handler.removeCallbacksAndMessages(null)

    // Advertising data: flags, then the name or the manufacturer data (the MAC, as the app reads it).
    private fun advert(): ByteArray {
        var bytes = byteArrayOf(2, 0x01, 0x06)
        if (name != null) bytes += byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()
        if (manufacturerId != null) {
            val data = hex(mac.replace(":", "")) + ByteArray(if (manufacturerId == 0x0102) 7 else 0)
            bytes += byteArrayOf((data.size + 3).toByte(), 0xFF.toByte(), manufacturerId.toByte(), (manufacturerId shr 8).toByte()) + data
        }
        return bytes
    }

    private fun accept(gatt: BluetoothGatt) {
        val app = shadowOf(gatt).gattCallback
        val service = BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val write = BluetoothGattCharacteristic(writeUuid, BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        val notify = BluetoothGattCharacteristic(notifyUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ)
        notify.addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(write)
        service.addCharacteristic(notify)
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).allowCharacteristicNotification(notify)
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                handler.post { app.onConnectionStateChange(g, status, newState) }
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                handler.post { app.onServicesDiscovered(g, status) }
            }

            override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                handler.post { app.onDescriptorWrite(g, descriptor, status) }
            }

            override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                val frame = Cipher.getInstance("AES/ECB/NoPadding").apply { init(Cipher.DECRYPT_MODE, key) }
                    .doFinal(shadowOf(gatt).latestWrittenBytes)
                val replies = if (protocol == "lianlu") lianlu(frame) else sobele(frame)
                replies.forEachIndexed { i, reply ->
                    handler.postDelayed({
                        @Suppress("DEPRECATION")
                        notify.value = encrypt(reply)
                        app.onCharacteristicChanged(g, notify)
                    }, 50L * (i + 1))
                }
            }
        })
        shadowOf(gatt).notifyConnection(mac)
    }

    // A request: command, sub-command, payload length, payload, and the session token after it.
    private fun lianlu(frame: ByteArray): List<ByteArray> = when (frame[0] to frame[1]) {
        6.toByte() to 1.toByte() -> listOf(newToken())
        5.toByte() to 14.toByte() -> listOf(bytes(5, 15, 1, if (locked) 1 else 0))
        2.toByte() to 1.toByte() -> listOf(bytes(2, 2, 3, bikeBatteryVoltage shr 8, bikeBatteryVoltage, batteryPercent))
        5.toByte() to 1.toByte() -> listOf(bytes(5, 2, 1, unlock(frame)))
        else -> emptyList()
    }

    // Each frame of the phone is acknowledged with a CB frame (success 0, failure 1) before the reply;
    // the phone's own CB frames are its acknowledgements and get no answer.
    private fun sobele(frame: ByteArray): List<ByteArray> {
        if (frame[0] == 0xCB.toByte() && frame[3] == 1.toByte()) return emptyList()
        val reply = when (frame[0] to frame[1]) {
            6.toByte() to 1.toByte() -> newToken()
            5.toByte() to 14.toByte() -> bytes(5, 15, 1, if (locked) 1 else 0)
            2.toByte() to 1.toByte() -> bytes(2, 2, 1, batteryPercent)
            5.toByte() to 1.toByte() -> bytes(5, 2, 1, unlock(frame))
            else -> return listOf(bytes(0xCB, 0, 0, 1, 1))
        }
        return listOf(bytes(0xCB, frame[0].toInt(), frame[1].toInt(), 1, 0), reply)
    }

    private fun newToken(): ByteArray {
        token = random.nextInt()
        return bytes(6, 2, 4) + ByteBuffer.allocate(4).putInt(token).array()
    }

    // Opens when the frame carries this session's token; 0 is success.
    private fun unlock(frame: ByteArray): Int {
        if (ByteBuffer.wrap(frame).getInt(frame[2] + 3) != token) return 1
        locked = false
        return 0
    }

    private fun encrypt(reply: ByteArray): ByteArray {
        val frame = ByteArray(16).also { random.nextBytes(it) }
        reply.copyInto(frame)
        return Cipher.getInstance("AES/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key) }.doFinal(frame)
    }

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    private fun hex(text: String) = ByteArray(text.length / 2) { text.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")
}
