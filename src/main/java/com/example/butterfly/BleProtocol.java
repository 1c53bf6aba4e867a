package com.example.butterfly;

import android.util.Log;

import h.e0.d.n;
import h.i0.f_2;
import h.r;
import h.z.k_2;

import java.nio.ByteBuffer;
import java.util.Map;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class BleProtocol {
    public static Map decodeResponse(byte[] key, byte[] rawResponse) {
        return _decodeResponse(key, rawResponse);
    }

    private static Map<String, Object> _decodeResponse(byte[] key, byte[] rawResponse) {
        try {
            Log.d("DropBluetooth", "_decodeResponse");
            Log.d("DropBluetooth", "raw: " + k_2.G(rawResponse, "", null, null, 0, null,
                    HexFormatter.INSTANCE, 30, null));
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] decrypted = cipher.doFinal(rawResponse);
            n.d(decrypted, "decrypted");
            Log.d("DropBluetooth", n.l("decrypted. ", k_2.G(decrypted, "", null, null, 0, null,
                    HexFormatter.INSTANCE, 30, null)));
            if (decrypted[0] == 6 && decrypted[1] == 2 && decrypted[2] == 4) {
                ByteBuffer byteBuffer = ByteBuffer.wrap(decrypted, 3, 4);
                n.d(byteBuffer, "wrap(decrypted, 3, 4)");
                return h.z.i0.h(r.a("cmd", "0602"), r.a("bleToken", Integer.valueOf(
                        byteBuffer.getInt(3))));
            }
            if (decrypted[0] == 6 && decrypted[1] == 4) {
                return h.z.i0.h(r.a("cmd", "0604"), r.a("success", Boolean.valueOf(decrypted[3] == 0)));
            }
            if (decrypted[0] == 2 && decrypted[1] == 2) {
                ByteBuffer byteBuffer = ByteBuffer.wrap(decrypted, 3, 2);
                n.d(byteBuffer, "wrap(decrypted, 3, 2)");
                return h.z.i0.h(r.a("cmd", "0202"),
                        r.a("bike_bat_volt", Short.valueOf(byteBuffer.getShort(3))),
                        r.a("lock_bat_pcent", Byte.valueOf(decrypted[5])));
            }
            if (decrypted[0] == 5) {
                if (decrypted[1] == 2) {
                    return h.z.i0.h(r.a("cmd", "0502"), r.a("success", Boolean.valueOf(decrypted[3] == 0)));
                }
                if (decrypted[1] == 13) {
                    return h.z.i0.h(r.a("cmd", "050d"), r.a("success", Boolean.valueOf(decrypted[3] == 0)));
                }
                if (decrypted[1] == 8) {
                    return h.z.i0.h(r.a("cmd", "0508"), r.a("success", Boolean.valueOf(decrypted[3] == 0)));
                }
                if (decrypted[1] == 15) {
                    return h.z.i0.h(r.a("cmd", "050f"), r.a("lock_status",
                            decrypted[3] == 0 ? "open" : "closed"));
                }
                if (decrypted[1] == 5) {
                    return h.z.i0.h(r.a("cmd", "0505"), r.a("success", Boolean.valueOf(decrypted[3] == 0)));
                }
                if (decrypted[1] == 32) {
                    return h.z.i0.h(r.a("cmd", "0520"), r.a("success", Boolean.valueOf(decrypted[3] == 0)));
                }
                if (decrypted[1] == 33) {
                    return h.z.i0.h(r.a("cmd", "0521"), r.a("success", Boolean.valueOf(decrypted[3] == 0)));
                }
                if (decrypted[1] == 34) {
                    ByteBuffer wrap = ByteBuffer.wrap(decrypted, 11, 2);
                    n.d(wrap, "wrap(decrypted, 11, 2)");
                    ByteBuffer wrap2 = ByteBuffer.wrap(decrypted, 13, 2);
                    n.d(wrap2, "wrap(decrypted, 13, 2)");
                    return h.z.i0.h(r.a("cmd", "0522"), r.a("status_byte", Byte.valueOf(decrypted[3])),
                            r.a("bat_lvl", Byte.valueOf(decrypted[4])), r.a("gsm_status", Byte.valueOf(decrypted[5])),
                            r.a("online_time", Byte.valueOf(decrypted[6])), r.a("gsm_csq", Byte.valueOf(decrypted[7])),
                            r.a("gps_status", Byte.valueOf(decrypted[8])), r.a("gps_time", Byte.valueOf(decrypted[9])),
                            r.a("sat_count", Byte.valueOf(decrypted[10])),
                            r.a("cur_charging", Short.valueOf(wrap.getShort(11))),
                            r.a("unlock_count", Short.valueOf(wrap2.getShort(13))));
                } else if (decrypted[1] == 35) {
                    return h.z.i0.h(r.a("cmd", "0523"),
                            r.a("gsm_id", k_2.G(k_2.L(decrypted, new f_2(3, 9)), "",
                                    null, null, 0, null, HexFormatter.INSTANCE, 30, null)));
                } else if (decrypted[1] == 36) {
                    return h.z.i0.h(r.a("cmd", "0524"),
                            r.a("version", k_2.L(decrypted, new f_2(3, decrypted[2] + 3)).toString()));
                } else if (decrypted[1] == 40) {
                    return h.z.i0.h(r.a("cmd", "0528"),
                            r.a("iccid", k_2.G(k_2.L(decrypted, new f_2(3, 13)), "",
                                    null, null, 0, null, HexFormatter.INSTANCE, 30, null)));
                }
            }
            throw new Exception("Error");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    static final byte[] encryptCommand(byte[] key, int payloadToken, byte cmd,
                                       byte subCommand, byte[] byteBuf) {
        try {
            int payloadLen = 8;
            byte[] data = new byte[16];
            new SecureRandom().nextBytes(data);
            data[0] = cmd;
            data[1] = subCommand;
            data[3] = 1;
            if (cmd == 6) {
                if (subCommand != 1) {
                    if (subCommand == 3) {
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
                        data[i + 3] = 48;
                    }
                    payloadLen = 6;
                } else if (subCommand == 3 || subCommand == 4) {
                    for (int i2 = 0; i2 <= 5; i2++) {
                        n.c(byteBuf);
                        data[i2 + 3] = byteBuf[i2];
                    }
                    payloadLen = 6;
                } else if (subCommand == 12 || subCommand == 14 || subCommand == 32) {
                    payloadLen = 1;
                } else if (subCommand == 33) {
                    n.c(byteBuf);
                    data[3] = byteBuf[0];
                    payloadLen = 1;
                } else if (subCommand == 34 || subCommand == 35 || subCommand == 36 || subCommand == 37 || subCommand == 34) {
                    data[3] = 0;
                    payloadLen = 1;
                } else {
                    throw new Exception("error");
                }
            } else if (cmd == 7) {
                if (subCommand == 1) {
                    for (int i3 = 0; i3 <= 7; i3++) {
                        n.c(byteBuf);
                        data[i3 + 3] = byteBuf[i3];
                    }
                    payloadLen = 8;
                } else if (subCommand == 3) {
                    for (int i4 = 0; i4 <= 7; i4++) {
                        n.c(byteBuf);
                        data[i4 + 3] = byteBuf[i4 + 8];
                    }
                    payloadLen = 8;
                } else {
                    throw new Exception("error");
                }
            } else {
                throw new Exception("error");
            }
            if (payloadLen >= 4) {
                ByteBuffer wrap = ByteBuffer.wrap(data, payloadLen + 3, 4);
                n.d(wrap, "wrap(data, payloadLen + 3, 4)");
                wrap.putInt(payloadToken);
            }
            data[2] = (byte) payloadLen;
            Log.d("DropBluetooth",
                    n.l("payload: ", k_2.G(data, "", null, null, 0, null, HexFormatter.INSTANCE,
                            30, null)));
            Cipher instance = Cipher.getInstance("AES/ECB/NoPadding");
            instance.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] encrypted = instance.doFinal(data);
            n.d(encrypted, "aes.doFinal(data)");
            return encrypted;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Bit 0x10 of defaultsMask means byteBuf was omitted and defaults to null.
    static byte[] encryptCommandWithDefaults(byte[] key, int payloadToken, byte cmd, byte subCommand,
                                             byte[] byteBuf, int defaultsMask, Object marker) {
        return encryptCommand(key, payloadToken, cmd, subCommand, (defaultsMask & 0x10) != 0 ? null : byteBuf);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
