package com.callalin.core.util;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class NXByteUtil {
    private NXByteUtil() {
    }

    /**
     * UTF-8 bytes of the characters, without going through a String; the work buffer is zeroed.
     */
    public static byte[] charArrayToBytes(char[] chars) {
        ByteBuffer buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
        byte[] bytes = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
        Arrays.fill(buffer.array(), (byte) 0);
        return bytes;
    }

    public static byte[] base64Decode(String value) {
        return Base64.decode(value, Base64.DEFAULT);
    }
}
