/*
 * Encrypts 16-byte command frames and decrypts 16-byte response frames for a Bluetooth device
 * protocol, using AES in ECB mode with no padding and a key supplied by the caller. encodeRequest
 * and buildCommand produce ciphertext to send, and decodeResponse turns a reply into a map keyed
 * by "cmd" plus fields chosen by the frame's first bytes. Request frames carry a command byte, a
 * sub-command byte, a payload length, the payload and a 4-byte token, and every byte left
 * unwritten is random. Raw, plain and decrypted bytes are logged under one tag.
 */
package com.example.butterfly;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class LockPacketsKt {
    private static final String TAG = "DropBluetooth";
    /**
     * ECB with no padding needs input that is a whole number of 16-byte blocks and encrypts each
     * block on its own; the key must be 16, 24 or 32 bytes.
     */
    private static final String TRANSFORMATION = "AES/ECB/NoPadding";
    private static final String ALGORITHM = "AES";

    public static final Map<String, Object> decodeResponse(byte[] key, byte[] response) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return _decodeResponse(key, response);
    }

    /**
     * Produces a 0xCB frame that carries no token, unlike encodeRequest.
     */
    public static final byte[] buildCommand(byte[] key, byte command, byte param) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return _encodeCbCommand(key, command, param);
    }

    public static final byte[] encodeRequest(byte[] key, int token, byte command, byte subCommand) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Mask 0x10 makes _encode$default pass null params, so requests built here never carry
        // caller payload bytes.
        return _encode$default(key, token, command, subCommand, null, 0x10, null);
    }

    private static final Map<String, Object> _decodeResponse(byte[] key, byte[] response) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Log.d(TAG, "_decodeResponse");
        // joinToString with empty separator, prefix and postfix and limit -1 prints every byte as
        // two uppercase hex digits back to back.
        Log.d(TAG, Intrinsics.stringPlus("raw: ", ArraysKt.joinToString(response, "", "", "", -1, "...", UpperHexFormatter.INSTANCE)));
        Cipher instance = Cipher.getInstance(TRANSFORMATION);
        // A new Cipher is created on every call, so concurrent callers share no cipher state.
        instance.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, ALGORITHM));
        // A response whose length is not a multiple of 16 fails here with
        // IllegalBlockSizeException.
        byte[] decrypted = instance.doFinal(response);
        Intrinsics.checkNotNullExpressionValue(decrypted, "decrypted");
        Log.d(TAG, Intrinsics.stringPlus("decrypted. ", ArraysKt.joinToString(decrypted, "", "", "", -1, "...", UpperHexFormatter.INSTANCE)));
        // Tested before the table below so 0xCB replies are matched first; cmd_param is bytes 1
        // and 2 in lowercase hex, and success means byte 4 is 0.
        if (decrypted[0] == -53 && decrypted[1] < 8 && decrypted[3] == 1 && decrypted[4] < 2) {
            return MapsKt.mapOf(
                    TuplesKt.to("cmd", "CB"),
                    TuplesKt.to("cmd_param", ArraysKt.joinToString(CollectionsKt.toByteArray(ArraysKt.toList(decrypted).subList(1, 3)), "", "", "", -1, "...", LowerHexFormatter.INSTANCE)),
                    TuplesKt.to("success", Boolean.valueOf(decrypted[4] == 0))
            );
        }
        if (decrypted[0] == 6 && decrypted[1] == 2) {
            // getInt(3) is an absolute index into the whole array, so the token is bytes 3 to 6
            // read big-endian; bytes 00 00 01 02 give 258.
            ByteBuffer buffer = ByteBuffer.wrap(decrypted, 3, 4);
            Intrinsics.checkNotNullExpressionValue(buffer, "wrap(decrypted, 3, 4)");
            return MapsKt.mapOf(TuplesKt.to("cmd", "0602"), TuplesKt.to("bleToken", Integer.valueOf(buffer.getInt(3))));
        } else if (decrypted[0] == 2 && decrypted[1] == 2) {
            // Bytes are signed, so raw values 128 to 255 read as negative and, like 101 to 127,
            // are reported as failure.
            if (decrypted[3] >= 0 && decrypted[3] <= 100) {
                return MapsKt.mapOf(TuplesKt.to("cmd", "0202"), TuplesKt.to("lock_bat_pcent", Byte.valueOf(decrypted[3])), TuplesKt.to("success", Boolean.TRUE));
            } else {
                return MapsKt.mapOf(TuplesKt.to("cmd", "0202"), TuplesKt.to("success", Boolean.FALSE));
            }
        } else if (decrypted[0] == 5 && decrypted[1] == 2) {
            // For these status replies only byte 3 matters: 0 means success, any other value
            // failure.
            return MapsKt.mapOf(TuplesKt.to("cmd", "0502"), TuplesKt.to("success", Boolean.valueOf(decrypted[3] == 0)));
        } else if (decrypted[0] == 5 && decrypted[1] == 8) {
            return MapsKt.mapOf(TuplesKt.to("cmd", "0508"), TuplesKt.to("success", Boolean.valueOf(decrypted[3] == 0)));
        } else if (decrypted[0] == 5 && decrypted[1] == 15) {
            // Any nonzero status byte counts as closed.
            String lockStatus = "closed";
            if (decrypted[3] == 0) {
                lockStatus = "open";
            }
            return MapsKt.mapOf(TuplesKt.to("cmd", "050f"), TuplesKt.to("lock_status", lockStatus));
        } else if (decrypted[0] == 5 && decrypted[1] == 5) {
            return MapsKt.mapOf(TuplesKt.to("cmd", "0505"), TuplesKt.to("success", Boolean.valueOf(decrypted[3] == 0)));
        } else if (decrypted[0] == 5 && decrypted[1] == 13) {
            return MapsKt.mapOf(TuplesKt.to("cmd", "050d"), TuplesKt.to("success", Boolean.valueOf(decrypted[3] == 0)));
        } else if (decrypted[0] == 5 && decrypted[1] == 21) {
            return MapsKt.mapOf(TuplesKt.to("cmd", "0515"), TuplesKt.to("success", Boolean.valueOf(decrypted[3] == 0)));
        } else if (decrypted[0] == 7 && decrypted[1] == 3) {
            return MapsKt.mapOf(TuplesKt.to("cmd", "0703"), TuplesKt.to("success", Boolean.valueOf(decrypted[3] == 0)));
        } else if (decrypted[0] == 3 && decrypted[1] == 2) {
            return MapsKt.mapOf(TuplesKt.to("cmd", "0302"), TuplesKt.to("success", Boolean.valueOf(decrypted[3] == 0)));
        } else {
            // Unknown frames return an Error map instead of throwing, unlike the decoder in
            // PacketCodec2.
            return MapsKt.mapOf(TuplesKt.to("Error", "Unrecognized response"));
        }
    }

    // Builds a 16-byte frame (command, sub-command, payload length, payload, token) and encrypts it.
    static final byte[] _encode(byte[] key, int token, byte command, byte subCommand, byte[] params)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        try {
            byte[] data = new byte[16];
            // Random fill means the bytes outside header, payload and token differ on every call,
            // so equal requests give different ciphertext.
            new SecureRandom().nextBytes(data);
            data[0] = command;
            data[1] = subCommand;
            // Default payload byte; the command 5 and 7 loops overwrite it with their first
            // payload byte.
            data[3] = 1;
            int payloadLen = 6;
            // Pairs (1,1), (2,1), (3,1) and (6,1) take the one-byte payload; commands 5 and 7
            // branch further and every other pair throws.
            if ((command != 1 || subCommand != 1) && ((command != 2 || subCommand != 1) && !(command == 3 && subCommand == 1))) {
                if (command == 5) {
                    // The do-while runs i from 1 to 6, filling bytes 3 to 8; without params each
                    // gets the value 48, otherwise params[0..5] are copied, so params needs at
                    // least six bytes.
                    if ((subCommand == 1 || subCommand == 3) && params == null) {
                        int i = 0;
                        do {
                            i++;
                            data[i + 2] = 48;
                        } while (i <= 5);
                    } else if (subCommand == 1 || subCommand == 3) {
                        int i = 0;
                        do {
                            i++;
                            Intrinsics.checkNotNull(params);
                            data[i + 2] = params[i - 1];
                        } while (i <= 5);
                    } else {
                        // Sub-commands 12, 14 and 20 send the default one-byte payload; 8 and all
                        // others throw.
                        if (subCommand == 8) {
                            throw new Exception("error");
                        }
                        if (subCommand != 12 && subCommand != 14 && subCommand != 20) {
                            throw new Exception("error");
                        }
                        payloadLen = 1;
                    }
                } else if (command != 6 || subCommand != 1) {
                    if (command != 7) {
                        throw new Exception("error");
                    }
                    if (subCommand != 1) {
                        if (subCommand != 3) {
                            throw new Exception("error");
                        }
                        // Sub-command 3 copies params[8..15] into bytes 3 to 10, so params needs
                        // sixteen bytes; sub-command 1 below copies params[0..7] instead.
                        int i = 0;
                        do {
                            i++;
                            Intrinsics.checkNotNull(params);
                            data[i + 2] = params[i + 7];
                        } while (i <= 7);
                    } else {
                        int i = 0;
                        do {
                            i++;
                            Intrinsics.checkNotNull(params);
                            data[i + 2] = params[i - 1];
                        } while (i <= 7);
                    }
                    payloadLen = 8;
                } else {
                    payloadLen = 1;
                }
            } else {
                payloadLen = 1;
            }
            // The token follows the payload directly: payloadLen 6 puts it at bytes 9 to 12, 8 at
            // bytes 11 to 14, and 1 at bytes 4 to 7; putInt writes big-endian.
            ByteBuffer buffer = ByteBuffer.wrap(data, payloadLen + 3, 4);
            Intrinsics.checkNotNullExpressionValue(buffer, "wrap(data, payloadLen + 3, 4)");
            buffer.putInt(token);
            data[2] = (byte) payloadLen;
            Log.d(TAG, Intrinsics.stringPlus("payload: ", ArraysKt.joinToString(data, "", "", "", -1, "...", UpperHexFormatter.INSTANCE)));
            Cipher instance = Cipher.getInstance(TRANSFORMATION);
            instance.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, ALGORITHM));
            byte[] encrypted = instance.doFinal(data);
            Intrinsics.checkNotNullExpressionValue(encrypted, "aes.doFinal(data)");
            return encrypted;
        } catch (Throwable t) {
            // An Exception("error") for an unsupported pair reaches the caller unchanged, as a
            // checked exception not in the throws list.
            throw sneakyThrow(t);
        }
    }

    static byte[] _encode$default(byte[] key, int token, byte command, byte subCommand, byte[] params, int mask, Object marker)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // Only bit 0x10 is tested; it replaces params with null, and marker is ignored.
        if ((mask & 0x10) != 0) {
            params = null;
        }
        return _encode(key, token, command, subCommand, params);
    }

    // Builds a 0xCB-prefixed frame padded with random bytes and encrypts it.
    private static final byte[] _encodeCbCommand(byte[] key, byte command, byte param) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] data = new byte[16];
        new SecureRandom().nextBytes(data);
        // Unlike _encode there is no length byte or token: bytes 1 and 2 hold command and param,
        // byte 3 is 1, and bytes 4 to 15 stay random.
        data[0] = -53;
        data[1] = command;
        data[2] = param;
        data[3] = 1;
        Cipher instance = Cipher.getInstance(TRANSFORMATION);
        instance.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, ALGORITHM));
        byte[] encrypted = instance.doFinal(data);
        Intrinsics.checkNotNullExpressionValue(encrypted, "aes.doFinal(data)");
        return encrypted;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
