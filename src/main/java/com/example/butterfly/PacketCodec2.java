/*
 * Decrypts and encodes 16-byte frames for a second Bluetooth device protocol, using AES in ECB
 * mode with no padding and a key supplied by the caller. decodeResponse maps a reply to a "cmd"
 * string plus decoded fields by matching bytes 0 to 2 (command, sub-command, length), and it
 * throws on any frame it does not recognise. _encode builds requests whose byte 2 is the payload
 * length; the payload starts at byte 3 and, when long enough, ends with a 4-byte big-endian token.
 * Unwritten bytes stay zero, so identical requests give identical ciphertext. All failures leave
 * as undeclared throws via sneakyThrow.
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

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class PacketCodec2 {
    private static final String TAG = "DropBluetooth";
    private static final String TRANSFORMATION = "AES/ECB/NoPadding";
    private static final String ALGORITHM = "AES";

    /**
     * Returns a raw Map whose String keys hold Integer, Short, Byte, Boolean or String values
     * depending on the frame.
     */
    public static final Map decodeResponse(byte[] key, byte[] response) {
        return _decodeResponse(key, response);
    }

    private static final Map<String, Object> _decodeResponse(byte[] key, byte[] response) {
        try {
            Log.d(TAG, "_decodeResponse");
            Log.d(TAG, Intrinsics.stringPlus("raw: ", ArraysKt.joinToString(response, "", "", "", -1, "...", UpperHexFormatter.INSTANCE)));
            Cipher instance = Cipher.getInstance(TRANSFORMATION);
            instance.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, ALGORITHM));
            // Input length must be a multiple of 16, or this throws IllegalBlockSizeException.
            byte[] decrypted = instance.doFinal(response);
            Intrinsics.checkNotNullExpressionValue(decrypted, "decrypted");
            Log.d(TAG, Intrinsics.stringPlus("decrypted. ", ArraysKt.joinToString(decrypted, "", "", "", -1, "...", UpperHexFormatter.INSTANCE)));
            // Default used only by the 0406 branch; 0202 keeps its own variable.
            String lockStatus = "closed";
            if (decrypted[0] == 1) {
                // Byte 2 is the declared payload length: 4 for a token, 1 for a single status
                // byte.
                if (decrypted[1] == 2 && decrypted[2] == 4) {
                    ByteBuffer buffer = ByteBuffer.wrap(decrypted, 3, 4);
                    Intrinsics.checkNotNullExpressionValue(buffer, "wrap(decrypted, 3, 4)");
                    // Absolute getInt(3) reads bytes 3 to 6 of the whole array big-endian.
                    return MapsKt.mapOf(TuplesKt.to("cmd", "0102"), TuplesKt.to("bleToken", Integer.valueOf(buffer.getInt(3))));
                } else if (decrypted[1] == 3 && decrypted[2] == 1) {
                    // invalid_token is true only when byte 3 equals 1.
                    return MapsKt.mapOf(TuplesKt.to("cmd", "0103"), TuplesKt.to("invalid_token", Boolean.valueOf(decrypted[3] == 1)));
                } else {
                    throw new Exception("Error");
                }
            } else if (decrypted[0] == 2) {
                if (decrypted[1] == 2 && decrypted[2] == 1) {
                    String status = "open";
                    // Only status 2 means open; 0, 1 and every other value report closed.
                    if (decrypted[3] != 2) {
                        status = "closed";
                    }
                    return MapsKt.mapOf(TuplesKt.to("cmd", "0202"), TuplesKt.to("lock_status", status));
                } else if (decrypted[1] == 3 && decrypted[2] == 1) {
                    return MapsKt.mapOf(TuplesKt.to("cmd", "0203"), TuplesKt.to("success", Boolean.valueOf(decrypted[3] == 0)));
                } else if (decrypted[1] == 5 && decrypted[2] == 1) {
                    return MapsKt.mapOf(TuplesKt.to("cmd", "0205"), TuplesKt.to("success", Boolean.valueOf(decrypted[3] == 0)));
                } else {
                    throw new Exception("Error");
                }
            } else if (decrypted[0] == 4) {
                if (decrypted[1] == 2 && decrypted[2] == 3) {
                    ByteBuffer buffer = ByteBuffer.wrap(decrypted, 3, 2);
                    Intrinsics.checkNotNullExpressionValue(buffer, "wrap(decrypted, 3, 2)");
                    // The short from bytes 3 and 4 is integer-divided by 1000, so 0x0FA0 (4000)
                    // gives 4 and any remainder is dropped; byte 5 is the percentage.
                    return MapsKt.mapOf(TuplesKt.to("cmd", "0402"), TuplesKt.to("lock_bat_volt", Integer.valueOf(buffer.getShort(3) / 1000)), TuplesKt.to("lock_bat_pcent", Byte.valueOf(decrypted[5])));
                } else if (decrypted[1] == 4 && decrypted[2] == 2) {
                    ByteBuffer buffer = ByteBuffer.wrap(decrypted, 3, 2);
                    Intrinsics.checkNotNullExpressionValue(buffer, "wrap(decrypted, 3, 2)");
                    // The raw short is returned here with no scaling, unlike lock_bat_volt.
                    return MapsKt.mapOf(TuplesKt.to("cmd", "0404"), TuplesKt.to("bike_bat_volt", Short.valueOf(buffer.getShort(3))));
                } else if (decrypted[1] == 6 && decrypted[2] == 1) {
                    if (decrypted[3] == 2) {
                        lockStatus = "open";
                    }
                    return MapsKt.mapOf(TuplesKt.to("cmd", "0406"), TuplesKt.to("lock_status", lockStatus));
                } else {
                    throw new Exception("Error");
                }
            } else if (decrypted[0] == 5 && decrypted[1] == 2 && decrypted[2] == 8) {
                // IntRange is inclusive, so bytes 3 through 11 are printed as 18 uppercase hex
                // digits; the 0602 branch likewise prints bytes 3 through 13.
                return MapsKt.mapOf(TuplesKt.to("cmd", "0502"), TuplesKt.to("imei", ArraysKt.joinToString(ArraysKt.sliceArray(decrypted, new IntRange(3, 11)), "", "", "", -1, "...", UpperHexFormatter.INSTANCE)));
            } else if (decrypted[0] == 6 && decrypted[1] == 2 && decrypted[2] == 10) {
                return MapsKt.mapOf(TuplesKt.to("cmd", "0602"), TuplesKt.to("iccid", ArraysKt.joinToString(ArraysKt.sliceArray(decrypted, new IntRange(3, 13)), "", "", "", -1, "...", UpperHexFormatter.INSTANCE)));
            } else if (decrypted[0] == 7 && decrypted[1] == 2 && decrypted[2] == 2) {
                return MapsKt.mapOf(TuplesKt.to("cmd", "0702"), TuplesKt.to("info", ArraysKt.joinToString(ArraysKt.sliceArray(decrypted, new IntRange(3, decrypted.length)), "", "", "", -1, "...", UpperHexFormatter.INSTANCE)));
            } else if (decrypted[0] == 9 && decrypted[1] == 2 && decrypted[2] == 4) {
                ByteBuffer buffer = ByteBuffer.wrap(decrypted, 3, 4);
                Intrinsics.checkNotNullExpressionValue(buffer, "wrap(decrypted, 3, 4)");
                // A big-endian int from bytes 3 to 6.
                return MapsKt.mapOf(TuplesKt.to("cmd", "0902"), TuplesKt.to("lock_time", Integer.valueOf(buffer.getInt(3))));
            } else if (decrypted[0] == 9 && decrypted[1] == 4 && decrypted[2] == 1) {
                return MapsKt.mapOf(TuplesKt.to("cmd", "0904"), TuplesKt.to("success", Boolean.valueOf(decrypted[3] == 0)));
            } else if (decrypted[0] == 10 && decrypted[1] == 2 && decrypted[2] == 1) {
                return MapsKt.mapOf(TuplesKt.to("cmd", "0A02"), TuplesKt.to("success", Boolean.valueOf(decrypted[3] == 0)));
            } else if (decrypted[0] == 11 && decrypted[1] == 2 && decrypted[2] == 1) {
                // op_mode is the raw signed byte.
                return MapsKt.mapOf(TuplesKt.to("cmd", "0B02"), TuplesKt.to("op_mode", Byte.valueOf(decrypted[3])));
            } else if (decrypted[0] == 12 && decrypted[1] == 2 && decrypted[2] == 1) {
                return MapsKt.mapOf(TuplesKt.to("cmd", "0C02"), TuplesKt.to("success", Boolean.valueOf(decrypted[3] == 0)));
            } else if (decrypted[0] == 13 && decrypted[1] == 2 && decrypted[2] == 1) {
                return MapsKt.mapOf(TuplesKt.to("cmd", "0D02"), TuplesKt.to("success", Boolean.valueOf(decrypted[3] == 0)));
            } else if (decrypted[0] == 14 && decrypted[1] == 2 && decrypted[2] == 4) {
                // Each version is one raw byte, taken from bytes 3 to 6 in order.
                return MapsKt.mapOf(TuplesKt.to("cmd", "0E02"), TuplesKt.to("HW_ver", Byte.valueOf(decrypted[3])), TuplesKt.to("Net_Protocol_ver", Byte.valueOf(decrypted[4])), TuplesKt.to("FW_ver", Byte.valueOf(decrypted[5])), TuplesKt.to("BLE_Protocol_ver", Byte.valueOf(decrypted[6])));
            } else {
                throw new Exception("Error");
            }
        } catch (Throwable t) {
            // The Exception("Error") thrown for unmatched frames also leaves here as an undeclared
            // checked exception.
            throw sneakyThrow(t);
        }
    }

    // Builds a 16-byte frame (command, sub-command, payload length, payload, token) and encrypts it.
    static final byte[] _encode(byte[] key, int token, byte command, byte subCommand, byte[] params) {
        try {
            byte[] data = new byte[16];
            data[0] = command;
            data[1] = subCommand;
            // Default 5 is kept only by (12,1): one param byte at index 3, then the token at bytes
            // 4 to 7.
            int payloadLen = 5;
            // (1,1) sends a single zero payload byte and, since payloadLen is below 4, no token.
            if (command == 1 && subCommand == 1) {
                data[3] = 0;
                payloadLen = 1;
            } else if ((command != 2 || subCommand != 1) && (command != 2 || subCommand != 4)) {
                if (command == 4) {
                    // Command 4 accepts only sub-commands 1, 3 and 5.
                    if (subCommand != 1 && subCommand != 3 && subCommand != 5) {
                        throw new Exception("error");
                    }
                    payloadLen = 4;
                } else if ((command != 5 || subCommand != 1) && (command != 6 || subCommand != 1) && (command != 7 || subCommand != 1)) {
                    if (command == 9) {
                        if (subCommand != 1) {
                            if (subCommand != 3) {
                                throw new Exception("error");
                            }
                            // Payload is 8 bytes: timestamp at 3 to 6, token at 7 to 10.
                            payloadLen = 8;
                            // Current time in seconds goes before the token.
                            long seconds = System.currentTimeMillis() / 1000;
                            ByteBuffer buffer = ByteBuffer.wrap(data, 3, 4);
                            Intrinsics.checkNotNullExpressionValue(buffer, "wrap(data, 3, 4)");
                            // The cast keeps the low 32 bits of the seconds value.
                            buffer.putInt((int) seconds);
                        } else {
                            payloadLen = 4;
                        }
                    } else if ((command != 10 || subCommand != 1) && (command != 11 || subCommand != 1)) {
                        if (command == 12 && subCommand == 1) {
                            // params must be non-null and hold at least one byte.
                            Intrinsics.checkNotNull(params);
                            data[3] = params[0];
                        } else {
                            if ((command != 13 || subCommand != 1) && (command != 14 || subCommand != 1)) {
                                throw new Exception("error");
                            }
                            payloadLen = 4;
                        }
                    } else {
                        payloadLen = 4;
                    }
                } else {
                    payloadLen = 4;
                }
            } else {
                payloadLen = 4;
            }
            // The token fills the last four payload bytes, from index payloadLen - 1 to payloadLen
            // + 2; payloadLen 4 gives bytes 3 to 6, and 8 gives 7 to 10.
            if (payloadLen >= 4) {
                ByteBuffer buffer = ByteBuffer.wrap(data, payloadLen - 1, 4);
                Intrinsics.checkNotNullExpressionValue(buffer, "wrap(data, payloadLen - 1, 4)");
                buffer.putInt(token);
            }
            data[2] = (byte) payloadLen;
            Log.d(TAG, Intrinsics.stringPlus("payload: ", ArraysKt.joinToString(data, "", "", "", -1, "...", UpperHexFormatter.INSTANCE)));
            Cipher instance = Cipher.getInstance(TRANSFORMATION);
            instance.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, ALGORITHM));
            byte[] encrypted = instance.doFinal(data);
            Intrinsics.checkNotNullExpressionValue(encrypted, "aes.doFinal(data)");
            return encrypted;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    static byte[] _encode$default(byte[] key, int token, byte command, byte subCommand, byte[] params, int mask, Object marker) {
        // Bit 0x10 forces params to null; marker is ignored.
        if ((mask & 0x10) != 0) {
            params = null;
        }
        return _encode(key, token, command, subCommand, params);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
