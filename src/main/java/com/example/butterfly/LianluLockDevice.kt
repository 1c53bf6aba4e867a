/*
 * Drives a Bluetooth lock over GATT with a request-response exchange: each public operation
 * converts the hex key to bytes and sends a token request with token 0. It then reuses the
 * returned bleToken for the status, battery or unlock commands. Every exchange goes through
 * sendCommandWaitForResponse, which writes one encrypted frame and takes the next value from the
 * shared notifyFlow, so overlapping calls on one device could pair a reply with the wrong request.
 * Unexpected response codes are returned as maps or strings rather than thrown.
 */
package com.example.butterfly

import android.util.Log
import java.util.UUID

class LianluLockDevice : BasicLockDevice() {
    override val serviceUuid: UUID =
        UUID.fromString("00001834-0000-1000-8000-00805f9b34fb")
    override val notifyUuid: UUID =
        UUID.fromString("00001835-0000-1000-8000-00805f9b34fb")
    override val writeUuid: UUID =
        UUID.fromString("00001836-0000-1000-8000-00805f9b34fb")

    // Writes one encoded command and suspends until the next notification arrives
    private suspend fun sendCommandWaitForResponse(
        key: ByteArray,
        bleToken: Int,
        baseByte: Byte,
        operationByte: Byte
    ): Map<String, Any> {
        Log.d("DropBluetooth", "Setup query...")
        // If writeCharacteristic is null this assignment is skipped, but the !! below then throws
        // a NullPointerException.
        writeCharacteristic?.value = BleProtocol.encryptCommand(
            key,
            bleToken,
            baseByte,
            operationByte,
            null
        )
        Log.d("DropBluetooth", "Write success: ${gatt?.writeCharacteristic(writeCharacteristic!!)}")

        // A null notification yields a map with only an Error key and no cmd, so every caller's
        // cmd check treats it as an unexpected response.
        val notification = notifyFlow.receive() ?: return mapOf("Error" to "Unknown characteristic received")
        return BleProtocol.decodeResponse(key, notification)
    }

    suspend fun checkStatus(key: String): Map<String, Any?> {
        val keyByteArray = NativeUtils.hexToBytes(key)

        // A session token is needed before any other command
        val getToken = sendCommandWaitForResponse(keyByteArray, 0, 6, 1)
        if (getToken["cmd"] != "0602") {
            return mapOf("success" to false, "message" to "Error in response token, expected 0602")
        }
        // The token must decode as an Int; any other type or a missing value ends the call instead
        // of sending later commands with a wrong token.
        val bleToken = getToken["bleToken"] as? Int ?: return mapOf("success" to false, "message" to "Invalid token")

        Log.d("DropBluetooth", "Request lock status...")
        val lockRawResponse = sendCommandWaitForResponse(keyByteArray, bleToken, 5, 14)
        Log.d("DropBluetooth", "Message response: $lockRawResponse")
        if (lockRawResponse["cmd"] != "050f") {
            return mapOf("success" to false, "message" to "Unexpected response ${lockRawResponse["cmd"]}, expected 050f")
        }

        Log.d("DropBluetooth", "Request lock battery...")
        val batteryRawResponse = sendCommandWaitForResponse(keyByteArray, bleToken, 2, 1)
        Log.d("DropBluetooth", "Message response: $batteryRawResponse")
        if (batteryRawResponse["cmd"] != "0202") {
            return mapOf("success" to false, "message" to "Unexpected response ${batteryRawResponse["cmd"]}, expected 0202")
        }
        // Values are read by key from the two decoded maps, so a missing field becomes null here,
        // which the Any? return type allows.
        return mapOf(
            "success" to true,
            "lock_status" to lockRawResponse["lock_status"],
            "lock_battery_percentage" to batteryRawResponse["lock_bat_pcent"],
            "bike_battery_voltage" to batteryRawResponse["bike_bat_volt"],
        )
    }

    suspend fun isLocked(key: String): String{
        val keyByteArray = NativeUtils.hexToBytes(key)

        val getToken = sendCommandWaitForResponse(keyByteArray, 0, 6, 1)
        if (getToken["cmd"] != "0602") {
            return "Error in respond token"
        }
        val bleToken = getToken["bleToken"] as? Int ?: return "Invalid token"

        val checkStatus = sendCommandWaitForResponse(keyByteArray, bleToken, 5, 14)
        if (checkStatus["cmd"] != "050f") {
            return "Unrecognized check status response, expected 050f"
        }
        // Any lock_status other than exactly "open", including null, is reported as Locked.
        if (checkStatus["lock_status"] == "open") {
            return "Unlocked"
        } else {
            return "Locked"
        }
    }

    suspend fun unlock(key: String): String {
        Log.d("DropBluetooth", "LianluLockDevice.unlock")
        val keyByteArray = NativeUtils.hexToBytes(key)

        Log.d("DropBluetooth", "get token...")
        val getToken = sendCommandWaitForResponse(keyByteArray, 0, 6, 1)
        Log.d("DropBluetooth", "Message response: ${getToken}")
        if (getToken["cmd"] != "0602") {
            return "Error in respond token"
        }
        val bleToken = getToken["bleToken"] as? Int ?: return "Invalid token"

        Log.d("DropBluetooth", "Request unlock...")
        val openLockRawResponse = sendCommandWaitForResponse(keyByteArray, bleToken, 5, 1)
        Log.d("DropBluetooth", "Message response: $openLockRawResponse")

        if (openLockRawResponse["cmd"] != "0502") {
            return "Unrecognized unlock response"
        }
        // Success only means the reply code was 0502; no other field of the reply is checked.
        return "Unlock success"
    }
}
