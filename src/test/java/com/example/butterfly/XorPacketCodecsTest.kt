/*
 * Checks three codecs of the lock's masked frame format against a frame builder and CRC written
 * here. Each decoder gets the same frames where their behaviour is expected to match, with
 * separate asserts where it differs. LockPacketCodec decodes a reply that the basic codec rejects,
 * and reports an overlong length as partial.
 */
package com.example.butterfly

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** BluetoothPacketCodec, LockPacketCodec and LockPacketCodecBasic: masked frames with a CRC. */
@RunWith(RobolectricTestRunner::class)
class XorPacketCodecsTest {
    private val decoders = listOf<(ByteArray) -> Map<*, *>>(
        BluetoothPacketCodec::decode, LockPacketCodec::decode, LockPacketCodecBasic::decode)

    // CRC-16/MODBUS, written here apart from the codecs.
    private fun crc16(bytes: ByteArray): Int {
        // Reflected CRC-16 with start value 0xFFFF and polynomial 0xA001, applied one bit at a
        // time.
        var crc = 0xFFFF
        for (b in bytes) {
            crc = crc xor (b.toInt() and 0xFF)
            repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1 }
        }
        return crc
    }

    /** A frame as the lock sends it: header, masked sequence, command, length and payload, CRC high byte first. */
    private fun frame(header2: Int, sn: Int, cmd: Int, vararg payload: Int): ByteArray {
        // The mask is the second header byte minus 50: 0xB3 gives 0x81, and 0x64 gives 0x32.
        val key = (header2 - 50) and 0xFF
        // Sequence, command, length and every payload byte are masked. The 0xFE start byte and the
        // second header byte are sent as they are.
        val head = (listOf(0xFE, header2, sn xor key, cmd xor key, payload.size xor key) + payload.map { it xor key })
            .map { it.toByte() }.toByteArray()
        // The CRC covers every byte from 0xFE through the last masked payload byte, and is
        // appended high byte first.
        val crc = crc16(head)
        return head + byteArrayOf((crc shr 8).toByte(), crc.toByte())
    }

    @Test
    fun encodesCommandsWithMaskAndCrc() {
        // With header 0xB3, sequence 5 is masked to 5 xor 0x81 = 0x84.
        val expected = frame(0xB3, 5, 0x21, 0x01, 0x02)
        assertArrayEquals(expected, BluetoothPacketCodec.encode(5, 0x21, byteArrayOf(1, 2)))
        assertArrayEquals(expected, LockPacketCodec.encode(5, 0x21, byteArrayOf(1, 2)))
        assertArrayEquals(expected, LockPacketCodecBasic.encode(5, 0x21, byteArrayOf(1, 2)))
        // Command 17 carries no sequence number.
        assertArrayEquals(frame(0xB3, 0x81, 0x11), BluetoothPacketCodec.encode(5, 0x11, null))
    }

    @Test
    fun decodesLockStatusFrame() {
        // Payload bytes: status 0 read as open, voltage 0x42, pending flag 0 read as true, then
        // the big-endian timestamp 0x12345678.
        val status = frame(0x64, 0, 0x31, 0x00, 0x42, 0x00, 0x12, 0x34, 0x56, 0x78)
        for (decode in decoders) {
            assertEquals(mapOf("cmd" to "31", "lock_status" to "open", "lock_bat_volt" to 0x42.toByte(),
                "pending_data" to true, "timestamp" to 0x12345678), decode(status))
        }
        // In the basic codec, command 0x52 with result byte 0 reads as success.
        assertEquals(mapOf("cmd" to "52", "success" to true), LockPacketCodecBasic.decode(frame(0x64, 0, 0x52, 0)))
        // Payload byte 10 is expected as voltage 50, followed by the mode byte and three
        // big-endian shorts.
        assertEquals(mapOf("cmd" to "60", "bike_bat_volt" to 50, "speed_mode" to 2, "speed" to 3.toShort(),
            "mileage" to 4.toShort(), "remaining_mileage" to 5.toShort()),
            LockPacketCodec.decode(frame(0x64, 0, 0x60, 10, 2, 0, 3, 0, 4, 0, 5)))
        // A reply that carries only its command code.
        assertEquals(mapOf("cmd" to "91"), LockPacketCodec.decode(frame(0x64, 0, 0x91)))
        // The basic codec does not know command 0x91.
        assertEquals("Unrecognized response", LockPacketCodecBasic.decode(frame(0x64, 0, 0x91))["Error"])
    }

    @Test
    fun rejectsMalformedFrames() {
        val good = frame(0x64, 0, 0x52, 0)
        for (decode in decoders) {
            // A start byte of 0xFD instead of 0xFE is a format error.
            assertEquals("packet format error", decode(byteArrayOf(-3) + good.copyOfRange(1, good.size))["Error"])
            // Changing the last CRC byte must give a CRC error, not a format error.
            assertEquals("packet CRC error", decode(good.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() })["Error"])
            // Cutting the 8-byte frame to 6 bytes removes its CRC, which is a format error.
            assertEquals("packet format error", decode(good.copyOf(6))["Error"])
            // Command 0x70 arrives in a well-formed frame, but no decoder knows it.
            assertEquals("Unrecognized response", decode(frame(0x64, 0, 0x70, 0))["Error"])
        }
        // A length byte past the end of the packet.
        val long = frame(0x64, 0, 0x52, 0, 0, 0, 0).copyOf(8)
        // The frame has 11 bytes and is cut to 8. That keeps three of the four payload bytes while
        // the length byte still says 4.
        assertEquals("packet format error", BluetoothPacketCodec.decode(long)["Error"])
        assertEquals("packet format error", LockPacketCodecBasic.decode(long)["Error"])
        assertEquals(true, LockPacketCodec.decode(long)["partial"])
    }
}
