/*
 * Builds and parses the short framed packets exchanged with the lock over Bluetooth. encode fills
 * a 30-byte buffer with two header bytes, then XOR-masked sequence, command, length and payload
 * bytes. It appends a big-endian CRC-16 from crc16 and returns only the used bytes. decode checks
 * the first header byte, recovers the mask from the second, unmasks command and payload, and
 * verifies the same CRC. It then turns the payload into a map keyed by field name, and reports
 * each failure as a one-entry map under the key "Error" instead of throwing.
 */
package com.example.butterfly;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;

import java.nio.ByteBuffer;
import java.util.Map;

/*
* Codec for encoding/decoding bluetooth packets in the Omni3g protocol.
* */
public final class BluetoothPacketCodec {

    /**
     * Precondition: payload holds at most 23 bytes, because five header bytes, the payload and two
     * CRC bytes must fit in 30. A longer payload throws ArrayIndexOutOfBoundsException, and a null
     * payload is sent with a length of zero.
     */
    private static final byte[] encodePacket(byte sn, byte cmd, byte[] payload) {
        // max packet size 30 bytes
        byte[] packet = new byte[30];

        // start with header
        packet[0] = -2;
        packet[1] = -77;

        // Remaining portion of header
        if (cmd == 17) {
            packet[2] = 0;
        } else {
            // XOR with the byte 0x81 flips the top and bottom bits; for command 17 a plain zero is
            // sent instead.
            packet[2] = (byte)((sn ^ (byte)129));
        }

        packet[3] = (byte)((cmd ^ (byte)129));
        int packet_1_len = 0;
        if(payload != null){
            packet_1_len = payload.length;
            for(int payloadByteIndex = 0; payloadByteIndex < packet_1_len; payloadByteIndex++) {
                packet[payloadByteIndex + 5] = (byte)((payload[payloadByteIndex] ^ (byte)129));
            }
        }
        // Written after the loop because the length is only known once payload has been checked
        // for null; it is masked like the other fields.
        packet[4] = (byte)((packet_1_len ^ (byte)129));

        // crc checksum on everything but checksum field
        int crc = crc16(0x8005, 0xffff, packet, 0, packet_1_len + 5, true, true, 0);

        // The CRC goes high byte first, right after the payload. Example: a 3-byte payload is
        // covered from index 0 through 7, and the CRC lands in 8 and 9. The returned slice is 10
        // bytes, because the end of IntRange is inclusive.
        packet[packet_1_len + 5] = (byte)(crc >> 8);
        packet[packet_1_len + 6] = (byte)(crc);

        Log.d("LockBluetooth", "packet: " + ArraysKt.joinToString(ArraysKt.sliceArray(packet, new IntRange(0, packet_1_len + 6)), "", "", "", -1, "...", UpperHexFormatter.INSTANCE));
        return ArraysKt.sliceArray(packet, new IntRange(0, packet_1_len + 6));
    }

    private static final Map<String,Object> decodeResponse(byte[] data) {
        Log.d("LockBluetooth", "_decodeResponse");
        Log.d("LockBluetooth", Intrinsics.stringPlus("raw: ", ArraysKt.joinToString(data, "", "", "", -1, "...", UpperHexFormatter.INSTANCE)));
        if (data.length >= 7) {
            byte header1 = data[0];
            byte header2 = data[1];
            if (header1 != -2) {
                return MapsKt.mapOf(TuplesKt.to("Error", "packet format error"));
            } else {
                // XOR key derived from the second header byte
                int key = (header2 - 50) & 0xff;
                // With the header byte -77 that encodePacket writes, the key is (-77 - 50) & 0xff
                // = 129, the same 0x81 mask. Only data[0] is validated, so data[1] alone sets the
                // key, and data[2] is never read.
                byte cmd = (byte)((data[3] ^ key));
                byte dataLen = (byte)(data[4] ^ key);
                String hexCmd = Integer.toString(cmd, 16);
                String hexDataLen = Integer.toString(dataLen, 16);
                Log.d("LockBluetooth", "cmd: " + hexCmd + ", dataLen: " + hexDataLen);

                // dataLen is a signed byte, so masked values of 0x80 and up turn negative and are
                // caught by the range check below. A frame needs dataLen payload bytes plus five
                // header bytes and two CRC bytes.
                if(dataLen + 7 > data.length) {
                    Log.d("LockBluetooth", "error: data packet length byte mismatch.");
                    return MapsKt.mapOf(TuplesKt.to("Error", "packet format error"));
                }

                // The buffer is zero-filled, so field reads past dataLen below yield zeros instead
                // of throwing.
                byte[] result= new byte[30];
                // Empty payloads are rejected too, so every accepted response has at least
                // result[0] filled from the packet.
                if(dataLen <= 0 || dataLen >= result.length) {
                    Log.d("LockBluetooth", "error: data packet length out of range.");
                    return MapsKt.mapOf(TuplesKt.to("Error", "packet format error"));
                }
                for(int format_index = 0; format_index < dataLen; format_index++) {
                    result[format_index] = (byte) (data[format_index + 5] ^ key);
                }

                ByteBuffer.wrap(result,0,dataLen - 1);
                Log.d("LockBluetooth", Intrinsics.stringPlus("Omni3g response cmd: ", Integer.toString(cmd, 16)));
                Log.d("LockBluetooth", Intrinsics.stringPlus("Omni3g response data: ", ArraysKt.joinToString(ArraysKt.sliceArray(result, new IntRange(0, dataLen)), "", "", "", -1, "...", UpperHexFormatter.INSTANCE)));

                // The absolute getShort reads the two CRC bytes big-endian, matching the order
                // encodePacket writes them.
                short chksum =
                        ByteBuffer.wrap(data, dataLen + 5, 2).getShort(dataLen + 5);
                Log.d("LockBluetooth", Intrinsics.stringPlus("chksum = ", Integer.toString(chksum, 16)));
                // The CRC covers the still-masked bytes 0 through dataLen+4, not the unmasked
                // result. The cast keeps the low 16 bits, so both sides compare as signed shorts.
                short crc = (short) crc16(0x8005, 0xffff, data, 0, dataLen+5, true, true, 0);
                if (chksum != crc) {
                    return MapsKt.mapOf(TuplesKt.to("Error", "packet CRC error"));
                }

                // The cmd string in each branch is the command code in hex: for example, 33 gives
                // "21" and 21 gives "15".
                Map<String, Object> responseMap;
                // parse command response
                if (cmd == 17) {
                    responseMap = MapsKt.mapOf(
                            TuplesKt.to("cmd", "11"),
                            TuplesKt.to("bleKey", result[0])
                            );
                }else if(cmd == 33){
                    ByteBuffer time_string_buffer = ByteBuffer.wrap(result,1,4);
                    // getInt takes an absolute index into result, so this reads result[1..4]
                    // big-endian; the wrap offset only sets the limit that permits it.
                    int timestamp = time_string_buffer.getInt(1);
                    responseMap = MapsKt.mapOf(
                            TuplesKt.to("cmd", "21"),
                            TuplesKt.to( "success", (result[0] == 0)),
                            TuplesKt.to("timestamp", timestamp)
                            );
                }else if(cmd == 21){
                    ByteBuffer time_string_buffer = ByteBuffer.wrap(result,1,4);
                    int timestamp = time_string_buffer.getInt(1);
                    ByteBuffer duration_buffer = ByteBuffer.wrap(result,5,4);
                    // The duration comes from result[5..8], right after the timestamp.
                    int duration = duration_buffer.getInt(5);
                    responseMap = MapsKt.mapOf(
                            TuplesKt.to("cmd", "15"),
                            TuplesKt.to("success", (result[0] == 0)),
                            TuplesKt.to("timestamp", timestamp),
                            TuplesKt.to("duration", duration)
                            );
                }else if(cmd == 49){
                    boolean is_open = true;
                    if(result[0] == 0){
                        is_open = true;
                    }else{
                        is_open = false;
                    }
                    // A zero status byte counts as open, and any other value as closed.
                    String lock_status = (is_open == true) ? "open" : "closed";
                    ByteBuffer timestamp_buffer = ByteBuffer.wrap(result,3,4);
                    // The battery byte and pending flag occupy result[1] and result[2], so the
                    // timestamp starts at result[3].
                    int timestamp = timestamp_buffer.getInt(3);
                    responseMap = MapsKt.mapOf(
                            TuplesKt.to("cmd", "31"),
                            TuplesKt.to("lock_status", lock_status),
                            TuplesKt.to("lock_bat_volt", result[1]),
                            TuplesKt.to("pending_data", (result[2] == 0)),
                            TuplesKt.to("timestamp", timestamp)
                            );
                }else if(cmd == 81){
                    ByteBuffer timestamp_buffer = ByteBuffer.wrap(result,0,4);
                    int timestamp = timestamp_buffer.getInt(0);
                    ByteBuffer duration_buffer = ByteBuffer.wrap(result,4,4);
                    int duration = duration_buffer.getInt(4);
                    ByteBuffer user_id_buffer = ByteBuffer.wrap(result,8,4);
                    // These are three consecutive big-endian ints: timestamp at 0, duration at 4
                    // and user id at 8. Fewer than 12 data bytes leaves the later ones as zero
                    // padding.
                    int user_id = user_id_buffer.getInt(8);
                    responseMap = MapsKt.mapOf(
                            TuplesKt.to("cmd", "51"),
                            TuplesKt.to("timestamp", timestamp),
                            TuplesKt.to("duration", duration),
                            TuplesKt.to("user_id", user_id)
                            );
                }else if(cmd == 82){
                    boolean success = false;
                    if(result[0] == 0){
                        success = true;
                    }else{
                        success = false;
                    }
                    responseMap = MapsKt.mapOf(
                            TuplesKt.to("cmd", "52"),
                            TuplesKt.to("success", success)
                            );
                }else{
                    // Any other command ends here, even one that passed the CRC check.
                    return MapsKt.mapOf(TuplesKt.to("Error", "Unrecognized response"));
                }

                return responseMap;
            }
        }
        //for cases when (data.length < 7), return an error
        return MapsKt.mapOf(TuplesKt.to("Error", "packet format error"));
    }

    /**
     * Bitwise CRC-16 over data from start for length bytes, stopping early at the end of the
     * array. Each step XORs bit 15 of the register with the next data bit, shifts left, and XORs
     * in poly when the result is 1. inSwap true feeds each byte least significant bit first, and
     * outSwap true bit-reverses the 16-bit register before xorout is applied.
     */
    private static final int crc16(int poly, int crc, byte[] data, int start, int length, boolean inSwap, boolean outSwap, int xorout) {
        int byteIndex = start;
        while(byteIndex < start + length) {
            if(byteIndex < data.length) {
                    int data_byte = data[byteIndex];
                    byte bitIndex = 0;
                    while (bitIndex < 8) {
                        int bitShift = bitIndex;
                        if (!inSwap) {
                            bitShift = 7 - bitIndex;
                        }
                        int low_bit = (crc >> 15) & 0x1;
                        int data_bit = (data_byte >> bitShift) & 0x1;
                        // The register is not masked here, so bits above 15 pile up. Only bit 15
                        // is read for feedback, and both return paths discard the higher bits.
                        crc = crc << 1;
                        if (data_bit == 1) {
                            low_bit ^= 0x1;
                        }
                        if (low_bit == 0x1) {
                            crc = crc ^ poly;
                        }
                        bitIndex++;
                    }
                    byteIndex++;
            }else {
                break;
            }
        }
        if (outSwap) {
            // Integer.reverse moves the low 16 bits, reversed, into the top half, and >>> 16
            // brings them back down while dropping the overflow bits.
            return Integer.reverse(crc) >>> 16 ^ xorout;
        } else return (crc ^ xorout) & 0xffff;
    }

    /**
     * Returns the complete frame, header through CRC, sized to the payload.
     */
    public static final byte[] encode(byte sn, byte cmd, byte[] payload) {
        return encodePacket(sn, cmd, payload);
    }

    /**
     * Returns a raw Map whose entries depend on the command, or a single "Error" entry.
     */
    public static final Map decode(byte[] response) {
        return decodeResponse(response);
    }
}
