/*
 * Holds a byte slice arr[offset, offset + length) that appends grow in place. ensureCapacity
 * enlarges the array when needed and copies everything up to the slice end, so offset stays valid.
 * toString decodes only the slice as UTF-8.
 */
package com.elvalio.itelmobiledialer.util;

import java.nio.charset.StandardCharsets;

/**
 * A growable byte buffer: the bytes in use are arr[offset .. offset + length).
 */
public final class ByteArray {

    public byte[] arr;
    public int offset;
    public int length;

    public ByteArray() {
        this(256);
    }

    public ByteArray(int capacity) {
        arr = new byte[capacity];
    }

    public ByteArray(String text) {
        arr = text.getBytes(StandardCharsets.UTF_8);
        length = arr.length;
    }

    public final ByteArray appendByte(int b) {
        ensureCapacity(1);
        arr[offset + length++] = (byte) b;
        return this;
    }

    public final ByteArray append(ByteArray other) {
        ensureCapacity(other.length);
        System.arraycopy(other.arr, other.offset, arr, offset + length, other.length);
        length += other.length;
        return this;
    }

    /** Makes this hold the same bytes as other, from offset 0. */
    public final void copy(ByteArray other) {
        reset();
        append(other);
    }

    public final void reset() {
        offset = 0;
        length = 0;
    }

    public final boolean isEmpty() {
        return length == 0;
    }

    @Override
    public String toString() {
        return new String(arr, offset, length, StandardCharsets.UTF_8);
    }

    private void ensureCapacity(int more) {
        if (offset + length + more > arr.length) {
            // Example: a 256-byte array with offset 0 and length 250, appending 10 bytes, needs
            // 260, so the new size is max(512, 260) = 512; a zero-capacity array grows straight to
            // the size needed.
            byte[] bigger = new byte[Math.max(arr.length * 2, offset + length + more)];
            System.arraycopy(arr, 0, bigger, 0, offset + length);
            arr = bigger;
        }
    }
}
