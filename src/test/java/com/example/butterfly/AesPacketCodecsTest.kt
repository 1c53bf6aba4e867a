/*
 * Checks three AES lock codecs against a reference cipher built here. Requests are decrypted back
 * to plain bytes and compared; replies are written in plain form and encrypted before they are
 * decoded. Codecs are compared side by side, so the same input is expected to give the same bytes
 * or map where the test lists several. Failures are expected as an error map from LockPacketsKt
 * and as exceptions from BleProtocol and PacketCodec2.
 */
package com.example.butterfly

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/** PacketCodec2, BleProtocol and LockPacketsKt: 16-byte AES frames, and the hex formatters. */
@RunWith(RobolectricTestRunner::class)
class AesPacketCodecsTest {
    /**
     * A fixed AES-128 key whose bytes run 0, 7, 14 and so on up to 105.
     */
    private val key = ByteArray(16) { (it * 7).toByte() }
    /**
     * The bytes of 0x11223344, high byte first, as the token is expected to appear in every
     * request.
     */
    private val token = byteArrayOf(0x11, 0x22, 0x33, 0x44)

    /**
     * ECB with no padding works on whole 16-byte blocks, so every frame here is exactly one block.
     */
    private fun aes(mode: Int, data: ByteArray) =
        Cipher.getInstance("AES/ECB/NoPadding").apply { init(mode, SecretKeySpec(key, "AES")) }.doFinal(data)

    /** A reply as the lock sends it: its bytes, zero padded, encrypted with the key. */
    private fun reply(vararg bytes: Int) = aes(Cipher.ENCRYPT_MODE, ByteArray(16).also { f -> bytes.forEachIndexed { i, b -> f[i] = b.toByte() } })

    /**
     * Only the first length bytes are compared; the rest of the decrypted block goes unchecked.
     */
    private fun request(frame: ByteArray, length: Int) = aes(Cipher.DECRYPT_MODE, frame).copyOf(length)

    /**
     * Values above 127, such as 0xCB, wrap to negative bytes.
     */
    private fun bytes(vararg values: Int) = values.map { it.toByte() }.toByteArray()

    @Test
    fun encodesRequests() {
        // Command, sub-command, payload length, payload, then the token.
        assertArrayEquals(bytes(4, 1, 4, 0x11, 0x22, 0x33, 0x44, 0), request(PacketCodec2._encode(key, 0x11223344, 4, 1, null), 8))
        // Unlock with no params carries six ASCII '0' bytes (48). Three header bytes, six payload
        // bytes and four token bytes give the 13 bytes compared.
        val unlock = bytes(5, 1, 6, 48, 48, 48, 48, 48, 48) + token
        assertArrayEquals(unlock, request(BleProtocol.encryptCommand(key, 0x11223344, 5, 1, null), 13))
        assertArrayEquals(unlock, request(LockPacketsKt.encodeRequest(key, 0x11223344, 5, 1), 13))
        // For command 6/1, LockPacketsKt sends a one-byte payload of 1 before the token.
        assertArrayEquals(bytes(6, 1, 1, 1) + token, request(LockPacketsKt.encodeRequest(key, 0x11223344, 6, 1), 8))
        // Supplied params are sent in place of the six '0' bytes.
        assertArrayEquals(bytes(5, 3, 6, 1, 2, 3, 4, 5, 6) + token, request(LockPacketsKt._encode(key, 0x11223344, 5, 3, bytes(1, 2, 3, 4, 5, 6)), 13))
        // With token 0, only the first four bytes are compared: 5, 40, length 1 and payload 0.
        assertArrayEquals(bytes(5, 40, 1, 0), request(BleProtocol.encryptCommand(key, 0, 5, 40, null), 4))
        // buildCommand takes no token and puts 0xCB ahead of the command pair, followed by a
        // payload byte of 1.
        assertArrayEquals(bytes(0xCB, 6, 2, 1), request(LockPacketsKt.buildCommand(key, 6, 2), 4))
    }

    @Test
    fun decodesReplies() {
        // The command pair is expected as four lower-case hex digits, so 5 and 15 become "050f"
        // below. The four token bytes become the int 0x11223344.
        val tokenReply = reply(6, 2, 4, 0x11, 0x22, 0x33, 0x44)
        assertEquals(mapOf("cmd" to "0602", "bleToken" to 0x11223344), BleProtocol.decodeResponse(key, tokenReply))
        assertEquals(mapOf("cmd" to "0602", "bleToken" to 0x11223344), LockPacketsKt.decodeResponse(key, tokenReply))
        assertEquals(mapOf("cmd" to "0102", "bleToken" to 0x11223344), PacketCodec2.decodeResponse(key, reply(1, 2, 4, 0x11, 0x22, 0x33, 0x44)))
        // A one-byte status is expected as open from 0 in BleProtocol, closed from 1 in
        // LockPacketsKt and open from 2 in PacketCodec2.
        assertEquals(mapOf("cmd" to "050f", "lock_status" to "open"), BleProtocol.decodeResponse(key, reply(5, 15, 1, 0)))
        assertEquals(mapOf("cmd" to "050f", "lock_status" to "closed"), LockPacketsKt.decodeResponse(key, reply(5, 15, 1, 1)))
        assertEquals(mapOf("cmd" to "0202", "lock_status" to "open"), PacketCodec2.decodeResponse(key, reply(2, 2, 1, 2)))
        assertEquals(mapOf("cmd" to "0904", "success" to true), PacketCodec2.decodeResponse(key, reply(9, 4, 1, 0)))
        // Three payload bytes split into the big-endian short 0x0123 and the byte 80.
        assertEquals(mapOf("cmd" to "0202", "bike_bat_volt" to 0x0123.toShort(), "lock_bat_pcent" to 80.toByte()),
            BleProtocol.decodeResponse(key, reply(2, 2, 3, 0x01, 0x23, 80)))
        // For a 0xCB reply the command reads as upper-case "CB", and the next two bytes go to
        // cmd_param.
        assertEquals(mapOf("cmd" to "CB", "cmd_param" to "0602", "success" to true), LockPacketsKt.decodeResponse(key, reply(0xCB, 6, 2, 1, 0)))
    }

    @Test
    fun rejectsUnknownFrames() {
        // LockPacketsKt answers an unknown reply with an error map, while the other two decoders
        // throw.
        assertEquals(mapOf("Error" to "Unrecognized response"), LockPacketsKt.decodeResponse(key, reply(9, 9)))
        // A status byte of 101 is expected as success false rather than as an error map.
        assertEquals(mapOf("cmd" to "0202", "success" to false), LockPacketsKt.decodeResponse(key, reply(2, 2, 1, 101)))
        assertThrows(Exception::class.java) { BleProtocol.decodeResponse(key, reply(9, 9)) }
        assertThrows(Exception::class.java) { PacketCodec2.decodeResponse(key, reply(9, 9)) }
        // Unknown command pairs are refused when encoding as well: 5/8, 9/1 and 3/1.
        assertThrows(Exception::class.java) { LockPacketsKt.encodeRequest(key, 0, 5, 8) }
        assertThrows(Exception::class.java) { BleProtocol.encryptCommand(key, 0, 9, 1, null) }
        assertThrows(Exception::class.java) { PacketCodec2._encode(key, 0, 3, 1, null) }
    }

    @Test
    fun hexFormattersJoinBytes() {
        val bytes = bytes(0x0A, 0xFF, 0x00)
        @Suppress("UNCHECKED_CAST")
        fun join(formatter: Any) = bytes.joinToString("", transform = formatter as (Byte) -> CharSequence)
        // The formatters are used as (Byte) -> CharSequence functions. Both pad to two digits, so
        // 0x0A gives "0A" and 0x00 gives "00".
        assertEquals("0AFF00", join(UpperHexFormatter.INSTANCE))
        assertEquals("0aff00", join(LowerHexFormatter.INSTANCE))
    }
}
