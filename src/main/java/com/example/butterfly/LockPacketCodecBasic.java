/*
 * Encodes commands into framed, xor-masked packets and decodes replies into maps for a small set
 * of commands, using the same frame layout both ways: start byte -2, key byte, subcommand,
 * command, length, payload, then a big-endian CRC. encode and decode only forward to private
 * workers. Both workers run computeCrc16 with identical arguments, which keeps built frames valid
 * for the decoder. No state is kept between calls.
 */
package com.example.butterfly;

import android.util.Log;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntRange;

import java.nio.ByteBuffer;
import java.util.Map;

public final class LockPacketCodecBasic {
    // Bitwise CRC-16 with configurable polynomial, initial value, reflection and final xor.
    private static int computeCrc16(int crcXor, int crcInit, byte[] data, int indexStart, int datalen, boolean reflect_in, boolean reflect_out, int crcFinalXor) {
        // Register bits above 15 are never cleared while looping; feedback reads only bit 15, and
        // each return keeps just 16 bits.
        int crc = crcInit;
        int index = indexStart;
        // Bounded by both datalen and the array length, so an oversized count never reads past the
        // end.
        while (index < indexStart + datalen && index < data.length) {
            int d = data[index];
            int bitCount = 0;
            do {
                // Saving currentBit first keeps the count at 0..7 even when reflection rewrites
                // bitCount, and the first step then reads bit 0.
                int currentBit = bitCount + 1;
                if (reflect_in) {
                    bitCount = 7 - bitCount;
                }
                boolean dataIn = ((d >> (7 - bitCount)) & 1) == 1;
                boolean dataBit15 = ((crc >> 15) & 1) == 1;
                crc = crc << 1;
                if (dataIn ^ dataBit15) {
                    crc = crc ^ crcXor;
                }
                bitCount = currentBit;
            } while (bitCount <= 7);
            index++;
        }
        if (reflect_out) {
            // The reverse-then-shift keeps the low 16 register bits in mirrored order and discards
            // everything above them.
            return (Integer.reverse(crc) >>> (32 - 16)) ^ crcFinalXor;
        }
        return (crc ^ crcFinalXor) & 0xffff;
    }

    public static Map decode(byte[] rawBytes) {
        return decodeResponse(rawBytes);
    }

    public static byte[] encode(byte subcmd, byte cmd, byte[] data) {
        return encodePacket(subcmd, cmd, data);
    }

    private static Map<String, Object> decodeResponse(byte[] rawBytes) {
        String DEBUG_TAG = "DropBluetooth";
        Log.d(DEBUG_TAG, "_decodeResponse");
        Log.d(DEBUG_TAG, "raw: " + ArraysKt.joinToString(rawBytes, "", "", "", -1, "...", new Function1<Byte, CharSequence>() {
            @Override
            public CharSequence invoke(Byte trans) {
                return "" + ((char) trans.byteValue());
            }
        }));
        // Seven bytes is the smallest frame: a 5-byte header and a 2-byte CRC around an empty
        // payload.
        if (rawBytes.length < 7 || rawBytes[0] != -2) {
            return MapsKt.mapOf(new Pair("Error", "packet format error"));
        }
        // Header and payload bytes are xor-masked with a key derived from the second byte.
        int crypt = (rawBytes[1] - 50) & 255;
        // With byte 1 at -77, as encodePacket writes it, the key is (-77 - 50) & 255 = 129, that
        // is 0x81.
        byte cmd = (byte) (rawBytes[3] ^ crypt);
        byte datalen = (byte) (rawBytes[4] ^ crypt);
        Log.d(DEBUG_TAG, "cmd: " + Integer.toString(cmd, 16) + ", dataLen: " + Integer.toString(datalen, 16));
        // A declared length running past the received bytes is a format error here, with no
        // partial-packet signal; a negative datalen slips through and is rejected just below.
        if (datalen + 7 > rawBytes.length) {
            Log.d(DEBUG_TAG, "error: data packet length byte mismatch.");
            return MapsKt.mapOf(new Pair("Error", "packet format error"));
        }
        // This buffer allows datalen 0..29, and any field beyond datalen reads as zero.
        byte[] data = new byte[30];
        if (datalen < 0 || datalen >= data.length) {
            Log.d(DEBUG_TAG, "error: data packet length byte mismatch.");
            return MapsKt.mapOf(new Pair("Error", "packet format error"));
        }
        // Copies and unmasks bytes 5..datalen+4; a zero length copies nothing.
        int index = 0;
        int last = datalen - 1;
        if (0 <= last) {
            while (true) {
                int it = index;
                int next = index + 1;
                data[it] = (byte) (rawBytes[it + 5] ^ crypt);
                if (index == last) {
                    break;
                }
                index = next;
            }
        }
        ByteBuffer.wrap(data, 0, datalen);
        Log.d(DEBUG_TAG, "Dlkuo4 response cmd: " + Integer.toString(cmd, 16));
        Log.d(DEBUG_TAG, "Dlkuo4 response data: " + ArraysKt.joinToString(ArraysKt.sliceArray(data, new IntRange(0, datalen)), "", "", "", -1, "...", new Function1<Byte, CharSequence>() {
            @Override
            public CharSequence invoke(Byte trans) {
                return "" + ((char) trans.byteValue());
            }
        }));
        // The absolute read at datalen+5 stays within the wrapped limit of datalen+7 and takes the
        // high byte first.
        ByteBuffer byteBuffer = ByteBuffer.wrap(rawBytes, datalen + 5, 2);
        int checksumOffset = datalen + 5;
        short chksum = byteBuffer.getShort(checksumOffset);
        Log.d(DEBUG_TAG, "chksum = " + Integer.toString(chksum & 0xffff, 16));
        // The checksum spans the masked bytes before it, and both values are compared after
        // truncation to 16 bits.
        short calc_chksum = (short) computeCrc16(32773, 65535, rawBytes, 0, checksumOffset, true, true, 0);
        if (chksum != calc_chksum) {
            return MapsKt.mapOf(new Pair("Error", "packet CRC error"));
        }
        // The "cmd" entry is the command in hex text, e.g. 49 gives "31" and 81 gives "51";
        // integer fields are big-endian.
        if (cmd == 17) {
            return MapsKt.mapOf(new Pair("cmd", "11"), new Pair("bleKey", Byte.valueOf(data[0])));
        }
        if (cmd == 33) {
            return MapsKt.mapOf(new Pair("cmd", "21"), new Pair("success", Boolean.valueOf(data[0] == 0)), new Pair("timestamp", Integer.valueOf(ByteBuffer.wrap(data, 1, 4).getInt(1))));
        } else if (cmd == 21) {
            return MapsKt.mapOf(new Pair("cmd", "15"), new Pair("success", Boolean.valueOf(data[0] == 0)), new Pair("timestamp", Integer.valueOf(ByteBuffer.wrap(data, 1, 4).getInt(1))), new Pair("duration", Integer.valueOf(ByteBuffer.wrap(data, 5, 4).getInt(5))));
        } else if (cmd == 49) {
            String lockStatus = "closed";
            if (data[0] == 0) {
                lockStatus = "open";
            }
            // data[0] of 0 means "open", and data[2] of 0 makes pending_data true.
            return MapsKt.mapOf(new Pair("cmd", "31"), new Pair("lock_status", lockStatus), new Pair("lock_bat_volt", Byte.valueOf(data[1])), new Pair("pending_data", Boolean.valueOf(data[2] == 0)), new Pair("timestamp", Integer.valueOf(ByteBuffer.wrap(data, 3, 4).getInt(3))));
        } else if (cmd == 81) {
            return MapsKt.mapOf(new Pair("cmd", "51"), new Pair("timestamp", Integer.valueOf(ByteBuffer.wrap(data, 0, 4).getInt(0))), new Pair("duration", Integer.valueOf(ByteBuffer.wrap(data, 4, 4).getInt(4))), new Pair("user_id", Integer.valueOf(ByteBuffer.wrap(data, 8, 4).getInt(8))));
        } else if (cmd == 82) {
            return MapsKt.mapOf(new Pair("cmd", "52"), new Pair("success", Boolean.valueOf(data[0] == 0)));
        } else {
            // -127 is 0x81 as a signed byte; type and return_value keep their signs when widened.
            if (cmd == -127) {
                int type = data[0];
                int returnValue = data[1];
                return MapsKt.mapOf(new Pair("cmd", "81"), new Pair("type", Integer.valueOf(type)), new Pair("return_value", Integer.valueOf(returnValue)));
            }
            // Reached only after the CRC matched, so this error means an unknown command.
            return MapsKt.mapOf(new Pair("Error", "Unrecognized response"));
        }
    }

    private static byte[] encodePacket(byte subcmd, byte cmd, byte[] data) {
        // Five header bytes and two CRC bytes leave room for 23 payload bytes; a longer payload
        // throws while being copied.
        byte[] pkt = new byte[30];
        pkt[0] = -2;
        pkt[1] = -77;
        // For cmd 17, byte 2 is a bare 0; all other bytes use the 0x81 mask.
        if (cmd == 17) {
            pkt[2] = 0;
        } else {
            pkt[2] = (byte) (subcmd ^ 0x81);
        }
        pkt[3] = (byte) (cmd ^ 0x81);
        int datalen = 0;
        if (data != null) {
            int first = 0;
            int last = data.length - 1;
            if (0 <= last) {
                while (true) {
                    int it = first;
                    first++;
                    pkt[it + 5] = (byte) (data[it] ^ 0x81);
                    if (first > last) {
                        break;
                    }
                }
            }
            datalen = data.length;
        }
        // Null data is sent as length 0, and the length byte is masked like the payload.
        pkt[4] = (byte) (datalen ^ 0x81);
        // The checksum covers bytes 0..datalen+4 and is written high byte first.
        int crc = computeCrc16(32773, 65535, pkt, 0, datalen + 5, true, true, 0);
        pkt[datalen + 5] = (byte) (crc >> 8);
        pkt[datalen + 6] = (byte) (crc & 0xff);
        Log.d("DropBluetooth", "packet: " + ArraysKt.joinToString(ArraysKt.sliceArray(pkt, new IntRange(0, datalen + 6)), "", "", "", -1, "...", new Function1<Byte, CharSequence>() {
            @Override
            public CharSequence invoke(Byte trans) {
                return "" + ((char) trans.byteValue());
            }
        }));
        // The inclusive range returns datalen+7 bytes; for example, an empty payload gives a
        // 7-byte frame.
        return ArraysKt.sliceArray(pkt, new IntRange(0, datalen + 6));
    }
}
