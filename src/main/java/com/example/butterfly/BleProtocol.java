/*
 * Builds and parses single 16-byte AES/ECB frames for a Bluetooth lock protocol, logging each
 * frame as hex under the "DropBluetooth" tag. encryptCommand fills a random block with a command
 * byte, a sub-command byte, a payload length and the payload, adds a 4-byte token after payloads
 * of four or more bytes, and encrypts the block with the caller's key. decodeResponse decrypts a
 * reply with the same key and maps its first two bytes to a command string plus parsed fields. The
 * methods share no state, and every failure, including an unrecognised command, is rethrown as the
 * original throwable without being declared.
 */
package com.example.butterfly;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class BleProtocol {
    /**
     * Delegates unchanged; the returned map always has a "cmd" entry holding the first two reply
     * bytes as four hex characters.
     */
    public static Map<String, Object> decodeResponse(byte[] key, byte[] rawResponse) {
        return _decodeResponse(key, rawResponse);
    }

    private static Map<String, Object> _decodeResponse(byte[] key, byte[] rawResponse) {
        try {
            Log.d("DropBluetooth", "_decodeResponse");
            Log.d("DropBluetooth", "raw: " + ArraysKt.joinToString(rawResponse, "", "", "", -1, "...",
                    UpperHexFormatter.INSTANCE));
            // NoPadding means rawResponse length must be a multiple of 16 or doFinal throws; the
            // parser below reads indices up to 14, so one block is enough.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] decrypted = cipher.doFinal(rawResponse);
            Intrinsics.checkNotNullExpressionValue(decrypted, "decrypted");
            Log.d("DropBluetooth", Intrinsics.stringPlus("decrypted. ", ArraysKt.joinToString(decrypted, "", "", "", -1, "...",
                    UpperHexFormatter.INSTANCE)));
            // Checks run in order and the first match returns; this one alone also requires byte 2
            // to equal 4, so a 0x06 0x02 reply with another byte 2 falls through to the thrown
            // "Error".
            if (decrypted[0] == 6 && decrypted[1] == 2 && decrypted[2] == 4) {
                // wrap sets the limit to 7, but getInt(3) is an absolute index into the whole
                // array, so it reads bytes 3 to 6 big-endian; for example 00 00 01 02 gives a
                // token of 258.
                ByteBuffer byteBuffer = ByteBuffer.wrap(decrypted, 3, 4);
                Intrinsics.checkNotNullExpressionValue(byteBuffer, "wrap(decrypted, 3, 4)");
                return MapsKt.mapOf(TuplesKt.to("cmd", "0602"), TuplesKt.to("bleToken", Integer.valueOf(
                        byteBuffer.getInt(3))));
            }
            if (decrypted[0] == 6 && decrypted[1] == 4) {
                // success is true only when byte 3 is zero; the acknowledgement replies below use
                // the same test.
                return MapsKt.mapOf(TuplesKt.to("cmd", "0604"), TuplesKt.to("success", Boolean.valueOf(decrypted[3] == 0)));
            }
            if (decrypted[0] == 2 && decrypted[1] == 2) {
                ByteBuffer byteBuffer = ByteBuffer.wrap(decrypted, 3, 2);
                Intrinsics.checkNotNullExpressionValue(byteBuffer, "wrap(decrypted, 3, 2)");
                // bike_bat_volt is a signed big-endian short from bytes 3 and 4, and
                // lock_bat_pcent is the raw signed byte 5, so values of 0x80 or more come out
                // negative.
                return MapsKt.mapOf(TuplesKt.to("cmd", "0202"),
                        TuplesKt.to("bike_bat_volt", Short.valueOf(byteBuffer.getShort(3))),
                        TuplesKt.to("lock_bat_pcent", Byte.valueOf(decrypted[5])));
            }
            if (decrypted[0] == 5) {
                if (decrypted[1] == 2) {
                    return MapsKt.mapOf(TuplesKt.to("cmd", "0502"), TuplesKt.to("success", Boolean.valueOf(decrypted[3] == 0)));
                }
                if (decrypted[1] == 13) {
                    return MapsKt.mapOf(TuplesKt.to("cmd", "050d"), TuplesKt.to("success", Boolean.valueOf(decrypted[3] == 0)));
                }
                if (decrypted[1] == 8) {
                    return MapsKt.mapOf(TuplesKt.to("cmd", "0508"), TuplesKt.to("success", Boolean.valueOf(decrypted[3] == 0)));
                }
                if (decrypted[1] == 15) {
                    return MapsKt.mapOf(TuplesKt.to("cmd", "050f"), TuplesKt.to("lock_status",
                            decrypted[3] == 0 ? "open" : "closed"));
                }
                if (decrypted[1] == 5) {
                    return MapsKt.mapOf(TuplesKt.to("cmd", "0505"), TuplesKt.to("success", Boolean.valueOf(decrypted[3] == 0)));
                }
                if (decrypted[1] == 32) {
                    return MapsKt.mapOf(TuplesKt.to("cmd", "0520"), TuplesKt.to("success", Boolean.valueOf(decrypted[3] == 0)));
                }
                if (decrypted[1] == 33) {
                    return MapsKt.mapOf(TuplesKt.to("cmd", "0521"), TuplesKt.to("success", Boolean.valueOf(decrypted[3] == 0)));
                }
                if (decrypted[1] == 34) {
                    // These buffers bound the absolute reads getShort(11) and getShort(13), which
                    // take bytes 11–12 and 13–14 big-endian; the single-byte fields come straight
                    // from indices 3 to 10 as signed bytes.
                    ByteBuffer wrap = ByteBuffer.wrap(decrypted, 11, 2);
                    Intrinsics.checkNotNullExpressionValue(wrap, "wrap(decrypted, 11, 2)");
                    ByteBuffer wrap2 = ByteBuffer.wrap(decrypted, 13, 2);
                    Intrinsics.checkNotNullExpressionValue(wrap2, "wrap(decrypted, 13, 2)");
                    return MapsKt.mapOf(TuplesKt.to("cmd", "0522"), TuplesKt.to("status_byte", Byte.valueOf(decrypted[3])),
                            TuplesKt.to("bat_lvl", Byte.valueOf(decrypted[4])), TuplesKt.to("gsm_status", Byte.valueOf(decrypted[5])),
                            TuplesKt.to("online_time", Byte.valueOf(decrypted[6])), TuplesKt.to("gsm_csq", Byte.valueOf(decrypted[7])),
                            TuplesKt.to("gps_status", Byte.valueOf(decrypted[8])), TuplesKt.to("gps_time", Byte.valueOf(decrypted[9])),
                            TuplesKt.to("sat_count", Byte.valueOf(decrypted[10])),
                            TuplesKt.to("cur_charging", Short.valueOf(wrap.getShort(11))),
                            TuplesKt.to("unlock_count", Short.valueOf(wrap2.getShort(13))));
                } else if (decrypted[1] == 35) {
                    // IntRange is inclusive, so bytes 3 through 9, seven bytes, become a
                    // 14-character uppercase hex string with no separators.
                    return MapsKt.mapOf(TuplesKt.to("cmd", "0523"),
                            TuplesKt.to("gsm_id", ArraysKt.joinToString(ArraysKt.sliceArray(decrypted, new IntRange(3, 9)), "",
                                    "", "", -1, "...", UpperHexFormatter.INSTANCE)));
                } else if (decrypted[1] == 36) {
                    // Byte 2 sets the end of the inclusive slice, from index 3 to index
                    // decrypted[2]+3, decoded as UTF-8; a byte 2 of 4 takes indices 3 to 7, and an
                    // end beyond the array throws.
                    return MapsKt.mapOf(TuplesKt.to("cmd", "0524"),
                            TuplesKt.to("version", new String(ArraysKt.sliceArray(decrypted, new IntRange(3, decrypted[2] + 3)), StandardCharsets.UTF_8)));
                } else if (decrypted[1] == 40) {
                    // The inclusive range 3 to 13 takes eleven bytes, rendered as 22 uppercase hex
                    // characters.
                    return MapsKt.mapOf(TuplesKt.to("cmd", "0528"),
                            TuplesKt.to("iccid", ArraysKt.joinToString(ArraysKt.sliceArray(decrypted, new IntRange(3, 13)), "",
                                    "", "", -1, "...", UpperHexFormatter.INSTANCE)));
                }
            }
            // Reached for any unrecognised command pair, including an unmatched sub-command under
            // 0x05.
            throw new Exception("Error");
        } catch (Throwable thrown) {
            // Catching Throwable covers both cipher exceptions and the "Error" above; sneakyThrow
            // rethrows the same object, so callers see its original type.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * byteBuf is read only by the 0x05 sub-commands 3, 4 and 33 and both 0x07 branches, which
     * throw NullPointerException through checkNotNull when it is null; unsupported command pairs
     * throw before anything is encrypted.
     */
    static final byte[] encryptCommand(byte[] key, int payloadToken, byte cmd,
                                       byte subCommand, byte[] byteBuf) {
        try {
            int payloadLen = 8;
            byte[] data = new byte[16];
            // The random fill means every byte not written below, including the tail after the
            // payload or token, changes per call, so identical commands encrypt to different
            // blocks.
            new SecureRandom().nextBytes(data);
            data[0] = cmd;
            data[1] = subCommand;
            // Default payload byte: 0x05 with sub-command 12, 14 or 32 keeps it as 1 with length
            // 1.
            data[3] = 1;
            if (cmd == 6) {
                if (subCommand != 1) {
                    if (subCommand == 3) {
                        // Seconds since the Unix epoch, truncated to int and written little-endian
                        // into bytes 3 to 6, unlike the big-endian token that then lands at bytes
                        // 7 to 10.
                        int lock_timestamp = (int) (System.currentTimeMillis() / 1000);
                        data[3] = (byte) (lock_timestamp & 255);
                        data[4] = (byte) ((lock_timestamp >>> 8) & 255);
                        data[5] = (byte) ((lock_timestamp >>> 16) & 255);
                        data[6] = (byte) ((lock_timestamp >>> 24) & 255);
                        payloadLen = 4;
                    } else {
                        throw new Exception("Error");
                    }
                } else {
                    data[3] = 1;
                    payloadLen = 1;
                }
            } else if (cmd == 2 && subCommand == 1) {
                data[3] = 1;
                payloadLen = 1;
            } else if (cmd == 3 && subCommand == 1) {
                data[3] = 1;
                payloadLen = 1;
            } else if (cmd == 5) {
                if (subCommand == 1) {
                    for (int i = 0; i <= 5; i++) {
                        // Six bytes of 48, the ASCII digit '0', fill indices 3 to 8.
                        data[i + 3] = 48;
                    }
                    payloadLen = 6;
                } else if (subCommand == 3 || subCommand == 4) {
                    for (int i2 = 0; i2 <= 5; i2++) {
                        Intrinsics.checkNotNull(byteBuf);
                        // Copies byteBuf[0..5], so byteBuf needs at least six bytes or indexing
                        // throws.
                        data[i2 + 3] = byteBuf[i2];
                    }
                    payloadLen = 6;
                } else if (subCommand == 12 || subCommand == 14 || subCommand == 32) {
                    payloadLen = 1;
                } else if (subCommand == 33) {
                    Intrinsics.checkNotNull(byteBuf);
                    data[3] = byteBuf[0];
                    payloadLen = 1;
                } else if (subCommand == 34 || subCommand == 35 || subCommand == 36 || subCommand == 37 || subCommand == 40) {
                    data[3] = 0;
                    payloadLen = 1;
                } else {
                    throw new Exception("error");
                }
            } else if (cmd == 7) {
                if (subCommand == 1) {
                    for (int i3 = 0; i3 <= 7; i3++) {
                        Intrinsics.checkNotNull(byteBuf);
                        data[i3 + 3] = byteBuf[i3];
                    }
                    payloadLen = 8;
                } else if (subCommand == 3) {
                    for (int i4 = 0; i4 <= 7; i4++) {
                        Intrinsics.checkNotNull(byteBuf);
                        // Takes indices 8 to 15 of byteBuf, so this sub-command needs at least 16
                        // bytes while sub-command 1 takes indices 0 to 7.
                        data[i4 + 3] = byteBuf[i4 + 8];
                    }
                    payloadLen = 8;
                } else {
                    throw new Exception("error");
                }
            } else {
                throw new Exception("error");
            }
            // One-byte payloads carry no token; otherwise the token starts right after the
            // payload, e.g. length 6 puts it big-endian at bytes 9 to 12 and length 8 at 11 to 14,
            // still inside the block.
            if (payloadLen >= 4) {
                ByteBuffer wrap = ByteBuffer.wrap(data, payloadLen + 3, 4);
                Intrinsics.checkNotNullExpressionValue(wrap, "wrap(data, payloadLen + 3, 4)");
                wrap.putInt(payloadToken);
            }
            // Every branch that does not throw overwrites the initial 8, so this byte always
            // matches the branch taken.
            data[2] = (byte) payloadLen;
            Log.d("DropBluetooth",
                    Intrinsics.stringPlus("payload: ", ArraysKt.joinToString(data, "", "", "", -1, "...", UpperHexFormatter.INSTANCE)));
            // The 16-byte block encrypts to exactly one 16-byte ciphertext; init fails unless key
            // has a valid AES key length.
            Cipher instance = Cipher.getInstance("AES/ECB/NoPadding");
            instance.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] encrypted = instance.doFinal(data);
            Intrinsics.checkNotNullExpressionValue(encrypted, "aes.doFinal(data)");
            return encrypted;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Bit 0x10 of defaultsMask means byteBuf was omitted and defaults to null.
    static byte[] encryptCommandWithDefaults(byte[] key, int payloadToken, byte cmd, byte subCommand,
                                             byte[] byteBuf, int defaultsMask, Object marker) {
        // Only bit 0x10 is tested; all other arguments pass through to encryptCommand unchanged.
        return encryptCommand(key, payloadToken, cmd, subCommand, (defaultsMask & 0x10) != 0 ? null : byteBuf);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
