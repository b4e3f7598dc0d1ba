/*
 * Appends bytes to an in-memory buffer and returns the same writer from every write so calls can
 * chain; multi-byte numbers go high byte first, and toByteArray returns everything written so
 * far.
 */
package com.galrilin.app;

import java.io.ByteArrayOutputStream;

import kotlin.jvm.internal.Intrinsics;

public final class PacketWriter {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public final byte[] toByteArray() {
        byte[] bytes = this.buffer.toByteArray();
        Intrinsics.checkNotNullExpressionValue(bytes, "toByteArray(...)");
        return bytes;
    }

    public final PacketWriter writeByte(int value) {
        // Keeps only the low 8 bits: 0x1FF writes 0xFF.
        this.buffer.write(value & 255);
        return this;
    }

    public final PacketWriter writeBytes(byte[] value) {
        try {
            Intrinsics.checkNotNullParameter(value, "value");
            // OutputStream.write(byte[]) declares IOException, which sneakyThrow passes on
            // unwrapped.
            this.buffer.write(value);
            return this;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public final PacketWriter writeString(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        byte[] utf8Bytes = value.getBytes(kotlin.text.Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(utf8Bytes, "getBytes(...)");
        // The prefix is the encoded byte count, not the char count, and only its low 16 bits are
        // kept, so a 65536-byte string would be prefixed 00 00.
        writeShort(utf8Bytes.length);
        return writeBytes(utf8Bytes);
    }

    public final PacketWriter writeShort(int value) {
        // 0x1234 writes 12 then 34.
        this.buffer.write((value >>> 8) & 255);
        this.buffer.write(value & 255);
        return this;
    }

    // Writes the value big-endian, from shift 56 down to 0.
    public final PacketWriter writeLong(long value) {
        int shift = 56;
        int lastShift = kotlin.internal.ProgressionUtilKt.getProgressionLastElement(56, 0, -8);
        if (lastShift <= 56) {
            while (true) {
                this.buffer.write((int) ((value >>> shift) & 255));
                if (shift == lastShift) {
                    return this;
                }
                shift -= 8;
            }
        }
        return this;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
