/*
 * Drives a Bluetooth LE lock through the service, write and notify characteristics declared below,
 * using the gatt handle, write characteristic and notification channel inherited from
 * BasicLockDevice. Every public operation first asks for a token with bleToken 0 and expects reply
 * cmd 0602, then reuses the returned bleToken for its real request. Each request goes through
 * sendCommandWaitforResponse, which writes the request, reads two notifications and acknowledges
 * the second one before returning its decoded map. Operations should run one at a time, because
 * replies are matched to requests only by arrival order on the shared notification stream.
 */
package com.example.butterfly

import android.annotation.SuppressLint
import android.util.Log
import com.example.butterfly.LockPacketsKt.buildCommand
import com.example.butterfly.LockPacketsKt.decodeResponse
import com.example.butterfly.LockPacketsKt.encodeRequest
import java.util.UUID

class SobeleLockDevice(): BasicLockDevice() {
    /**
     * These three UUIDs must match the lock's GATT layout, or requests and notifications never
     * reach the right characteristics.
     */
    override val serviceUuid = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb")
    override val writeUuid = UUID.fromString("000036f5-0000-1000-8000-00805f9b34fb")
    /** characteristic UUID for notification */
    override val notifyUuid = UUID.fromString("000036f6-0000-1000-8000-00805f9b34fb")

    /**
     * communicate with the lock, the process is consist all send and receive
     * data should send and receive
     * @param key key
     * @param bleToken bleToken
     * @param command command
     * @param subCommand sub-command
     * @return dataOut data received from the lock
     * @throws InterruptedException
     */
    @SuppressLint("MissingPermission")
    private suspend fun sendCommandWaitforResponse(key : ByteArray, bleToken: Int, command: Byte, subCommand: Byte): Map<String, Any?> {
        Log.d("DropBluetooth", "Setup query...")
        // The request carries the key, the current bleToken and the command pair; the write result
        // is only logged, not checked.
        writeCharacteristic?.value = encodeRequest(key, bleToken, command, subCommand)
        Log.d("DropBluetooth", "Write success: ${gatt?.writeCharacteristic(writeCharacteristic!!)}")
        var dataIn = notifyFlow.receive()

        // An error map has no cmd entry, so every caller's cmd comparison fails and the caller
        // returns its own message instead.
        if (dataIn == null) {
            return mapOf("Error" to "Unknown characteristic received")
        }
        var messageResp = decodeResponse(key, dataIn)
        Log.d("DropBluetooth", "Message response: $messageResp")
        // The first notification must decode to cmd CB before the actual reply is read from the
        // next notification.
        if (messageResp["cmd"] != "CB") {
            return mapOf("Error" to "Unrecognized token response")
        }
        // now decode and send back token
        dataIn = notifyFlow.receive()
        if (dataIn == null) {
            return mapOf("Error" to "Unknown characteristic received")
        }
        messageResp = decodeResponse(key, dataIn)
        // The reply's cmd must convert to exactly two bytes, which are echoed back to the lock
        // through buildCommand as an acknowledgement.
        val cmds = NativeUtils.hexToBytes(messageResp["cmd"].toString())
        if (cmds.size != 2) {
            Log.d("DropBluetooth", "respond cmd: " + cmds.joinToString("") { "%02X".format(it) })
            return mapOf("Error" to "Unknown response")
        }
        writeCharacteristic?.value = buildCommand(key, cmds[0], cmds[1])
        Log.d("DropBluetooth", "Write success: ${gatt?.writeCharacteristic(writeCharacteristic!!)}")
        // delay to let write finish
        Thread.sleep(300)
        return messageResp
    }

    /**
     * Get battery level and lock status of the target lock
     * @param Key lock key
     * @return lock_battery_percentage, lock_status, success/not
     */
    @SuppressLint("MissingPermission")
    suspend fun checkStatus(Key: String): Map<String, Any?> {
        val key = NativeUtils.hexToBytes(Key)
        // This is the token request: bleToken 0 with command 6 and sub-command 1; the reply must
        // have cmd 0602 and carry an Int bleToken.
        val message_response = sendCommandWaitforResponse(key, 0, 6, 1)
        if (message_response["cmd"] != "0602") {
            return mapOf("success" to false, "message" to "Error in response token, expected 0602")
        }
        val bToken = message_response["bleToken"] as? Int ?: return mapOf("success" to false, "message" to "Invalid token")

        Log.d("DropBluetooth", "Request lock status...")
        // The status and battery requests reuse the same bToken, and the result combines
        // lock_status from the 050f reply with lock_bat_pcent from the 0202 reply.
        val message_response2 = sendCommandWaitforResponse(key, bToken, 5, 14)
        Log.d("DropBluetooth", "Message response: $message_response2")
        if (message_response2["cmd"] != "050f") {
            return mapOf("success" to false, "message" to "Unexpected response ${message_response2["cmd"]}, expected 050f")
        }
        Log.d("DropBluetooth", "Request lock battery...")
        val message_response3 = sendCommandWaitforResponse(key, bToken, 2, 1)
        Log.d("DropBluetooth", "Message response: $message_response3")
        if (message_response3["cmd"] != "0202") {
            return mapOf("success" to false, "message" to "Unexpected response ${message_response3["cmd"]}, expected 0202")
        }
        return mapOf("success" to true, "lock_status" to message_response2["lock_status"], "lock_battery_percentage" to message_response3["lock_bat_pcent"])
    }

    /**
     * Check if the lock is locked or not
     * @param Key lock key
     * @return Locked/Unlocked/error
     */
    @SuppressLint("MissingPermission")
    suspend fun isLocked(Key: String): String {
        val key = NativeUtils.hexToBytes(Key)
        val message_response = sendCommandWaitforResponse(key, 0, 6, 1)
        if (message_response["cmd"] != "0602") {
            return "Error in response token, expected 0602"
        }
        val bToken = message_response["bleToken"] as? Int ?: return "Invalid token"

        Log.d("DropBluetooth", "Request lock status...")
        val message_response2 = sendCommandWaitforResponse(key, bToken, 5, 14)
        Log.d("DropBluetooth", "Message response: $message_response2")
        if (message_response2["cmd"] != "050f") {
            return "Unrecognized response, expected 050f"
        }
        // Any lock_status other than open, including a missing one, is reported as Locked.
        if (message_response2["lock_status"] == "open") {
            return "Unlocked"
        } else {
            return "Locked"
        }
    }

    /**
     * unlock the lock
     * @param Key lock key 32digits
     * @return lock result
     */
    @SuppressLint("MissingPermission")
    suspend fun unlock(Key: String): String {
        val key = NativeUtils.hexToBytes(Key)
        val message_response = sendCommandWaitforResponse(key, 0, 6, 1)
        if (message_response["cmd"] != "0602") {
            return "Error in respond token, expected 0602"
        }
        val bToken = message_response["bleToken"] as? Int ?: return "Invalid token"

        Log.d("DropBluetooth", "Request unlock...")
        // Success depends only on the reply cmd being 0502; no other field of the reply is
        // inspected.
        val message_response2 = sendCommandWaitforResponse(key, bToken, 5, 1)
        Log.d("DropBluetooth", "Message response: $message_response2")
        if (message_response2["cmd"] != "0502") {
            return "Unrecognized unlock response"
        }
        return "Unlock success"
    }


}
