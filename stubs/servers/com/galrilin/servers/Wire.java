/*
 * Stands in for the servers' wire helpers: the 8-byte frame header (version 1, kind, u16 payload length,
 * u16 flags, u16 zero), big-endian fields, u16-prefixed UTF-8 strings, HMAC-SHA256 and base64url.
 */
package com.galrilin.servers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Wire {
    private Wire() {
    }

    /** A whole frame: header then payload. */
    static byte[] frame(int kind, int flags, byte[] payload) {
        return new Writer().u8(1).u8(kind).u16(payload.length).u16(flags).u16(0).bytes(payload).toByteArray();
    }

    /** The payload of a frame of the given kind and flags whose length field matches the datagram, or null. */
    static Reader payload(byte[] frame, int kind, int flags) {
        if (frame.length < 8 || frame[0] != 1 || (frame[1] & 255) != kind) return null;
        Reader header = new Reader(frame, 2, 8);
        if (header.u16() + 8 != frame.length || header.u16() != flags || header.u16() != 0) return null;
        return new Reader(frame, 8, frame.length);
    }

    static byte[] hmac(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            for (byte[] part : parts) mac.update(part);
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] utf8(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /** A "name:length:value" line, as transcripts and forward-secret key derivation use them. */
    static String field(String name, String value) {
        return name + ":" + utf8(value).length + ":" + value + "\n";
    }

    static String base64Url(byte[] value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    /** Decodes unpadded base64url, or gives null when the text is not that. */
    static byte[] fromBase64Url(String value) {
        try {
            return Base64.getUrlDecoder().decode(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static final class Writer extends ByteArrayOutputStream {
        Writer u8(int value) {
            write(value & 255);
            return this;
        }

        Writer u16(int value) {
            return u8(value >>> 8).u8(value);
        }

        Writer u64(long value) {
            for (int shift = 56; shift >= 0; shift -= 8) u8((int) (value >>> shift));
            return this;
        }

        Writer bytes(byte[] value) {
            write(value, 0, value.length);
            return this;
        }

        Writer str(String value) {
            byte[] bytes = utf8(value);
            return u16(bytes.length).bytes(bytes);
        }
    }

    /** Reads fields up to end; reading past it throws IllegalArgumentException. */
    static final class Reader {
        private final byte[] data;
        private int pos;
        private final int end;

        Reader(byte[] data, int pos, int end) {
            this.data = data;
            this.pos = pos;
            this.end = end;
        }

        int remaining() {
            return end - pos;
        }

        byte[] bytes(int count) {
            if (count < 0 || count > remaining()) throw new IllegalArgumentException("truncated field");
            pos += count;
            return Arrays.copyOfRange(data, pos - count, pos);
        }

        private long unsigned(int count) {
            long value = 0;
            for (byte b : bytes(count)) value = (value << 8) | (b & 255);
            return value;
        }

        int u8() {
            return (int) unsigned(1);
        }

        int u16() {
            return (int) unsigned(2);
        }

        long u64() {
            return unsigned(8);
        }

        String str() {
            return new String(bytes(u16()), StandardCharsets.UTF_8);
        }

        List<Integer> u8Vector() {
            int count = u8();
            List<Integer> values = new ArrayList<>();
            for (int i = 0; i < count; i++) values.add(u8());
            return values;
        }
    }
}
