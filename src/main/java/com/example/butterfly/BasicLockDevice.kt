/*
 * Finds a Bluetooth LE lock by scanning, opens a GATT connection to it and enables notifications
 * on a service, write and notify UUID. Android callbacks reach the suspending methods through
 * unbuffered channels: the two scan callbacks feed scanResults, and GattCallback feeds connection
 * states, service-discovery status, descriptor-write status and notification bytes. Each
 * suspending step starts one Bluetooth operation and then waits in receive for the matching
 * callback, so two callers on one instance would take each other's values from the shared
 * channels. Either search then connect, or search_rssi through pairingConnect then discover, fills
 * the shared device, gatt and characteristic fields, and disconnect clears them.
 */
package com.example.butterfly

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.util.Log
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale
import java.util.UUID

abstract class BasicLockDevice {

    /**
     * Address the plain scanCallback accepts. search sets it in upper case for the length of one
     * scan and resets it to null afterwards, so no result matches outside a search.
     */
    var deviceAddress: String? = null
    var device: BluetoothDevice? = null
    var gatt: BluetoothGatt? = null
    var writeCharacteristic: BluetoothGattCharacteristic? = null
    var notifyCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Both values come from the advertisement seen by rssiScanCallback, not from the connection.
     * pairingConnect and search_rssi return them, and disconnect resets both to null.
     */
    var lockMac: String? = null
    var lockType: String? = null

    /**
     * Created without capacity, so it is a rendezvous channel. offer in a callback succeeds only
     * while search or search_rssi is suspended in receive, and results arriving at other times are
     * dropped.
     */
    private val scanResults = Channel<ScanResult>()
    val scanResultFlow get() = scanResults

    val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            if (result == null) return
            val address = result.device.address
            // Exact string match, so it relies on the scanned address having the same upper-case
            // form that search stores.
            if (address == deviceAddress) {
                Log.d("DropBluetooth", "Found maching mac_address: $address")
                scanResultFlow.offer(result)
            }
        }
    }

    val rssiScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            if (result == null) return
            val rssi = result.rssi
            Log.d("DropBluetooth", "Got RSSI " + rssi)
            // Only results with RSSI above -50 are examined, so -45 passes and -60 is ignored
            // after logging the value.
            if (rssi > -50) {
                Log.d(
                    "DropBluetooth",
                    "Got manufacturerSpecificData " + result.scanRecord?.getManufacturerSpecificData()
                )
                val name = result.device?.name
                Log.d("DropBluetooth", "Found device name: " + name)
                // sentinel
                if (name != null && name.startsWith("sentinel_")) {
                    // The MAC is carried as twelve hex characters after the nine-character prefix,
                    // so shorter names end the check without offering.
                    if (name.length < 21) return
                    lockType = "sentinel"
                    var mac = ""
                    // Each pass takes two characters and adds a colon after all but the last, e.g.
                    // "sentinel_AABBCCDDEEFF" gives AA:BB:CC:DD:EE:FF.
                    for (i in 0 until 6) {
                        mac += String.format(
                            "%s%s", name.substring(9 + i * 2, 11 + i * 2), if (i < 5) ":" else ""
                        )
                    }
                    lockMac = mac
                    Log.d("DropBluetooth", "Found a Sentinel lock: " + lockMac)
                    scanResultFlow.offer(result)
                    return
                }
                // ตงยอง
                var manufacturerData = result.scanRecord?.getManufacturerSpecificData(0x0102)
                // Manufacturer IDs are tried in the order 0x0102, 0x0201, 0x0301, 0xffff, and the
                // if/else chain evaluates to the log message. A 0x0102 or 0x0201 block that is
                // present but too short ends the check, and no other ID is tried.
                var message: String? = if (manufacturerData != null) {
                    if (manufacturerData.size >= 13) {
                        lockType = "tongyong"
                        var mac = ""
                        // The first six bytes become the MAC through %02X, which prints negative
                        // bytes unsigned. For example, bytes 0x1A, 0xFF, … give "1A:FF:…". Bytes
                        // after the sixth are not read even though thirteen are required.
                        for (i in 0 until 6) {
                            mac += String.format(
                                "%02X%s",
                                manufacturerData[i],
                                if (i < 5) ":" else ""
                            )
                        }
                        lockMac = mac
                        "Found a Tongyong lock: " + lockMac
                    } else {
                        return
                    }
                    // ลลดู
                } else {
                    manufacturerData = result.scanRecord?.getManufacturerSpecificData(0x0201)
                    if (manufacturerData != null) {
                        // Exactly six bytes are required here, so looping over the array size also
                        // formats six.
                        if (manufacturerData.size == 6) {
                            lockType = "lianlu"
                            var mac = ""
                            for (i in 0 until manufacturerData.size) {
                                mac += String.format(
                                    "%02X%s",
                                    manufacturerData[i],
                                    if (i < 5) ":" else ""
                                )
                            }
                            lockMac = mac
                            "Found a Lianlu lock: " + lockMac
                        } else {
                            return
                        }
                        // SOBELE
                    } else {
                        manufacturerData = result.scanRecord?.getManufacturerSpecificData(0x0301)
                        // Unlike the two branches above, a missing or short block here falls
                        // through to the 0xffff check instead of returning.
                        if (manufacturerData != null && manufacturerData.size >= 6) {
                            lockType = "sobele"
                            var mac = ""
                            for (i in 0 until 6) {
                                mac += String.format(
                                    "%02X%s",
                                    manufacturerData[i],
                                    if (i < 5) ":" else ""
                                )
                            }
                            lockMac = mac
                            "Found a Sobele lock: " + lockMac
                        } else {
                            // Omni DLK H03
                            manufacturerData =
                                result.scanRecord?.getManufacturerSpecificData(0xffff)
                            if (manufacturerData != null && manufacturerData.size >= 6) {
                                lockType = "dlkho3"
                                var mac = ""
                                for (i in 0 until 6) {
                                    mac += String.format(
                                        "%02X%s",
                                        manufacturerData[i],
                                        if (i < 5) ":" else ""
                                    )
                                }
                                lockMac = mac
                                "Found a Omni lock: " + lockMac
                            } else {
                                return
                            }
                        }
                    }
                }
                // message is non-null here, because every branch that does not yield a string has
                // already returned.
                Log.d("DropBluetooth", message!!)
                // lockType and lockMac are set before the offer, so search_rssi can read them once
                // receive returns. A later recognised result can still overwrite them until
                // stopScan runs.
                scanResultFlow.offer(result)
            }
        }
    }

    /**
     * Runs on threads owned by the Bluetooth stack and only forwards each event into a channel,
     * while the suspending methods do the waiting.
     */
    private inner class GattCallback : BluetoothGattCallback() {
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?
        ) {
            super.onCharacteristicChanged(gatt, characteristic)
            val charValue = characteristic?.value
            Log.d(
                "DropBluetooth", "Got notify (HEX): " + charValue?.joinToString(
                    prefix = "",
                    postfix = "",
                    separator = "",
                    transform = UpperHexFormatter.INSTANCE::format
                )
            )
            // Forwarded for a receiver of notifyFlow. With no receiver suspended, the notification
            // is lost.
            notifyFlow.offer(charValue)
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            // Sent before any close, so a waiting connect, pairingConnect or disconnect sees the
            // pair either way.
            connectionStateFlow.offer(Pair(status, newState))
            // Any non-success status closes the handle here. Because of this, a status-133 retry
            // in connect can call connectGatt again without closing the previous handle itself.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.d("DropBluetooth", "BasicLockDevice onConnectionStateChange gatt?.close()")
                gatt?.close()
            }
        }

        override fun onDescriptorWrite(
            gatt: BluetoothGatt?,
            descriptor: BluetoothGattDescriptor?,
            status: Int
        ) {
            descriptorWriteFlow.offer(status)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            servicesFlow.offer(status)
        }
    }

    private val connectionStates = Channel<Pair<Int, Int>>()
    val connectionStateFlow get() = connectionStates

    private val servicesDiscovered = Channel<Int>()
    val servicesFlow get() = servicesDiscovered

    private val descriptorWrites = Channel<Int>()
    val descriptorWriteFlow get() = descriptorWrites

    /**
     * Nullable because a characteristic passed to the change callback may carry no value.
     */
    private val notifications = Channel<ByteArray?>()
    val notifyFlow get() = notifications

    private val gattCallback = GattCallback()

    /**
     * Supplied by each lock type and used only by connect. discover takes its UUIDs as arguments
     * instead.
     */
    abstract val serviceUuid: UUID
    abstract val writeUuid: UUID
    abstract val notifyUuid: UUID

    /**
     * Returns a status string rather than throwing: "Connect success" or the name of the first
     * failing step. Callers leave retry at 0, and each status 133 adds one, so at most three
     * connection attempts are made.
     */
    suspend fun connect(mac: String, retry: Int = 0, useCache: Boolean = true) : String {
        Log.d("DropBluetooth", "BleDevice.connect mac: " + mac)
        // Do we really need to search?
        val uc_mac = mac.uppercase(Locale.getDefault())
        // getRemoteDevice expects an upper-case address and returns an object even for a device
        // never seen, so its type decides whether a scan is needed.
        val bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(uc_mac)
        // A known type means the system already has this device. useCache=false forces search,
        // which sets device itself. The 133 retry passes only mac and retry, so it uses the cached
        // path whenever the type is known.
        if (bluetoothDevice.type != BluetoothDevice.DEVICE_TYPE_UNKNOWN && useCache) {
            Log.d("DropBluetooth", "Use cached device")
            device = bluetoothDevice
        } else {
            Log.d("DropBluetooth", "No cache: $bluetoothDevice, search for device...")
            val res = search(uc_mac)
            if (res != "Search success") return res
        }
        Log.d("DropBluetooth", "Connect to device...")
        // Connecting
        gatt = device?.connectGatt(null, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        // Waits with no timeout for the first state callback after connectGatt.
        val (status, newState) = connectionStates.receive()
        when {
            status == 133 -> {
                Log.d("DropBluetooth", "Error 133")
                if (retry < 2) {
                    Log.d("DropBluetooth", "Try connecting again...")
                    return connect(mac, retry + 1)
                } else {
                    disconnect()
                    return "Error 133"
                }
            }
            newState == BluetoothProfile.STATE_CONNECTED -> {
                Log.d("DropBluetooth", "Connected")
                // Discovering
                Log.d("DropBluetooth", "Discover services...")
                gatt?.discoverServices()
                // Services can only be looked up after this callback reports, so the lookup must
                // follow the receive.
                val discoverStatus = servicesDiscovered.receive()
                if (discoverStatus != BluetoothGatt.GATT_SUCCESS) {
                    return "Discover services: failed"
                }
                val service = gatt?.services?.firstOrNull { it.uuid == serviceUuid }
                if (service == null) return "Service UUID not found" else {
                    writeCharacteristic = service.characteristics.firstOrNull { it.uuid == writeUuid }
                        ?: return "Write UUID not found"
                    notifyCharacteristic = service.characteristics.firstOrNull { it.uuid == notifyUuid }
                        ?: return "Notify UUID not found"
                    val notifyDescriptor =
                        notifyCharacteristic?.descriptors?.firstOrNull() ?: return "No notify descriptor"
                    // Enabling notification locally only routes changes to
                    // onCharacteristicChanged. The device is told to send by writing the enable
                    // value to the first descriptor of the notify characteristic.
                    gatt?.setCharacteristicNotification(notifyCharacteristic, true)
                    notifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    gatt?.writeDescriptor(notifyDescriptor)
                    // Waiting here keeps the next GATT request from being issued while the
                    // descriptor write is pending. The status is consumed but not compared.
                    descriptorWrites.receive()
                    // The MTU request is sent only for this notify UUID. No MTU callback is
                    // handled, so the 300 ms blocking sleep is the only wait before returning.
                    if (notifyUuid == UUID.fromString("e7f51815-0f55-411f-9d40-d3f9afddce0a")) {
                        gatt?.requestMtu(500)
                        Log.d("DropBluetooth", "Requested Mtu for Sentinel")
                        Thread.sleep(300)
                    }
                    Log.d("DropBluetooth", "Connect success")
                    return "Connect success"
                }
            }
            else -> {
                // Any other first state, such as a disconnected report with success status, is
                // treated as failure, and the fields are cleared.
                disconnect()
                return "Invalid state, rare error"
            }
        }
    }

    /**
     * Always returns the same string. The fields are cleared even when gatt was already null and
     * nothing was waited for.
     */
    suspend fun disconnect() : String {
        gatt?.disconnect()
        // wait for onConnectionStateChange to be called
        if (gatt != null) withTimeoutOrNull(5000) {
            // This waits up to 5 s for the disconnect callback, which also stops a stale state
            // pair from reaching the next connect. The handle is closed and all cached fields are
            // cleared even on timeout.
            connectionStateFlow.receive()
        }
        gatt?.close()
        writeCharacteristic = null
        notifyCharacteristic = null
        gatt = null
        device = null
        lockType = null
        lockMac = null
        return "Disconnect success"
    }

    /**
     * Completes the pairing path: pairingConnect leaves the link up without discovery, and this
     * fills the characteristic fields from the given UUIDs. Failures come back as a map with an
     * "Error" key, and success as "success" to true.
     */
    suspend fun discover(serviceId: UUID, writeId: UUID, notifyId: UUID) : Map<String, Any> {
        Log.d("DropBluetooth", "Discover services...")
        gatt?.discoverServices()
        val discoverStatus = servicesDiscovered.receive()
        if (discoverStatus != BluetoothGatt.GATT_SUCCESS) {
            return mapOf("Error" to "Discover services: failed")
        }
        val service = gatt?.services?.firstOrNull { it.uuid == serviceId }
        if (service == null) return mapOf("Error" to "Service UUID not found") else {
            writeCharacteristic = service.characteristics.firstOrNull { it.uuid == writeId }
                ?: return mapOf("Error" to "Write UUID not found")
            notifyCharacteristic = service.characteristics.firstOrNull { it.uuid == notifyId }
                ?: return mapOf("Error" to "Notify UUID not found")
            val notifyDescriptor =
                notifyCharacteristic?.descriptors?.firstOrNull() ?: return mapOf("Error" to "No notify descriptor")
            gatt?.setCharacteristicNotification(notifyCharacteristic, true)
            // Indication is enabled here, where connect enables notification. Both arrive in
            // onCharacteristicChanged.
            notifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
            gatt?.writeDescriptor(notifyDescriptor)
            descriptorWrites.receive()
            // This is the same MTU request as in connect, with a 200 ms pause instead of 300 ms.
            if (notifyId == UUID.fromString("e7f51815-0f55-411f-9d40-d3f9afddce0a")) {
                gatt?.requestMtu(500)
                Log.d("DropBluetooth", "Requested Mtu for Sentinel")
                Thread.sleep(200)
            }
            Log.d("DropBluetooth", "" + lockType + " " + lockMac + " services/characteristics discovered")
            return mapOf("success" to true)
        }
    }

    /**
     * Connects to whichever strong advertisement search_rssi recognises rather than to a known
     * address, and returns the type and MAC read from that advertisement. Each 133 retry rescans,
     * so a retry may reach a different nearby lock.
     */
    suspend fun pairingConnect(retry: Int = 0): Map<String, Any?> {
        Log.d("DropBluetooth", "PairingLockDevice.pairingConnect()")
        BluetoothAdapter.getDefaultAdapter()
        Log.d("DropBluetooth", "pairingConnect, search for device...")
        val res = search_rssi()
        // On failure res already holds the "Error" key and is passed through unchanged.
        if (res["success"] != true) return res
        Log.d("DropBluetooth", "Connect to device...")
        // Connecting
        gatt = device?.connectGatt(null, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        val (status, newState) = connectionStates.receive()
        when {
            status == 133 -> {
                Log.d("DropBluetooth", "Error 133");
                if (retry < 2) {
                    Log.d("DropBluetooth", "Try connecting again...")
                    return pairingConnect(retry + 1)
                } else {
                    disconnect()
                    return mapOf("Error" to "Error 133")
                }
            }
            newState == BluetoothProfile.STATE_CONNECTED -> {
                Log.d("DropBluetooth", "Connected")
                Log.d("DropBluetooth", "Connect success " + lockType + " " + lockMac)
                return mapOf("success" to true, "type" to lockType, "mac" to lockMac)
            }
            else -> {
                disconnect()
                return mapOf("Error" to "Invalid state, rare error")
            }
        }
    }

    /**
     * Scans for up to 10 s for the given address. It returns "Search success" with device set, or
     * a reason string otherwise, and stops the scan on both outcomes.
     */
    suspend fun search(mac: String) : String {
        Log.d("DropBluetooth", "searching mac " + mac + "...")

        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null) {
            Log.d("DropBluetooth", "Bluetooth not supported")
            return "Bluetooth not supported"
        }
        val scanner = adapter?.getBluetoothLeScanner()
        if (scanner == null) {
            Log.d("DropBluetooth", "Bluetooth LE scanner not available")
            return "Bluetooth LE scanner not available"
        }
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            .build()
        // All scans should be timeout
        deviceAddress = mac.uppercase(Locale.ROOT)
        // deviceAddress is set before startScan because scanCallback compares against it from the
        // first result.
        scanner.startScan(null, settings, scanCallback)
        val result = withTimeoutOrNull(10000) {
            scanResultFlow.receive()
        }
        // On timeout result is null, which clears device and leads to the timeout return.
        device = result?.device
        scanner.stopScan(scanCallback)
        // Reset so callbacks still arriving after stopScan match nothing.
        deviceAddress = null
        if (device == null) {
            Log.d("DropBluetooth", "Scan timeout")
            return "Scan timeout"
        }
        Log.d("DropBluetooth", "Scan success")
        return "Search success";
    }

    /**
     * Runs the same scan as search, but accepts the first result rssiScanCallback offers, so no
     * address is needed. Type and MAC come from the fields that callback sets.
     */
    suspend fun search_rssi() : Map<String, Any?> {
        Log.d("DropBluetooth", "searching Tongyong/Lianlu service uuid ...")

        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null) {
            Log.d("DropBluetooth", "Bluetooth not supported")
            return mapOf("Error" to "bluetooth not supported")
        }
        val scanner = adapter?.getBluetoothLeScanner()
        if (scanner == null) {
            Log.d("DropBluetooth", "Bluetooth LE scanner not available")
            return mapOf("Error" to "bluetooth LE scanner not available")
        }
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            .build()
        // All scans should be timeout
        scanner.startScan(null, settings, rssiScanCallback)
        val result = withTimeoutOrNull(10000) {
            scanResultFlow.receive()
        }
        // On timeout device becomes null and an error map is returned. On success the map carries
        // whatever type and MAC the callback stored.
        device = result?.device
        scanner.stopScan(rssiScanCallback)
        if (device == null) {
            Log.d("DropBluetooth", "Scan timeout")
            return mapOf("Error" to "scan timeout")
        }
        Log.d("DropBluetooth", "Scan success")
        return mapOf("success" to true, "type" to lockType, "mac" to lockMac)
    }

}
