/*
 * Wraps a public byte array whose stored length is the array's own length, with no spare capacity,
 * so each append reallocates through setCapacity. Appends and writes resize the array to the exact
 * size they need. Each resize or clear zero-fills the replaced array before dropping it. A null
 * array means empty, and length reports zero for it.
 */
package ru.evrinor.evrinor;

import java.util.Arrays;

public final class ByteArrayBuilder {
    public byte[] data;
    /**
     * Set to 0 by the empty and capacity constructors, to 2 by the single-byte one and to 6 by the
     * array one; clear resets it to 0.
     */
    public byte mode;

    public ByteArrayBuilder() {
        this.data = null;
        this.mode = 0;
    }

    public ByteArrayBuilder(int capacity) {
        setCapacity(capacity);
        this.mode = 0;
    }

    public ByteArrayBuilder(byte value) {
        this.data = new byte[1];
        this.data[0] = value;
        this.mode = 2;
    }

    /**
     * The bytes are copied, so later changes to the caller's array do not reach this buffer; a
     * null source leaves the buffer empty.
     */
    public ByteArrayBuilder(byte[] source) {
        if (source == null) {
            this.data = null;
        } else {
            this.data = new byte[source.length];
            System.arraycopy(source, 0, this.data, 0, source.length);
        }
        this.mode = 6;
    }

    public final void append(byte value) {
        int currentLength = length();
        setCapacity(currentLength + 1);
        this.data[currentLength] = value;
    }

    public final void appendBytes(byte[] source) {
        if (source == null) return;

        int sourceLength = source.length;
        if (sourceLength == 0) return;

        int currentLength = length();
        setCapacity(currentLength + sourceLength);
        try {
            System.arraycopy(source, 0, this.data, currentLength, sourceLength);
        } catch (Exception unused) {
        }
    }

    public final int length() {
        return this.data == null ? 0 : this.data.length;
    }

    public final void clear() {
        if (this.data != null) {
            Arrays.fill(this.data, (byte) 0);
            this.data = null;
        }
        this.mode = 0;
    }

    /**
     * Resizing to the current length does nothing, resizing to zero drops the array, and otherwise
     * contents are kept up to the new length: 3 bytes resized to 5 gain two zeros, and resized to
     * 2 lose the last byte.
     */
    public final void setCapacity(int newCapacity) {
        if (this.data == null) {
            if (newCapacity == 0) return;
            this.data = new byte[newCapacity];
        } else {
            if (newCapacity == this.data.length) return;
            if (newCapacity == 0) {
                Arrays.fill(this.data, (byte) 0);
                this.data = null;
            } else {
                byte[] resized = Arrays.copyOf(this.data, newCapacity);
                // Wipe the old buffer before dropping it
                Arrays.fill(this.data, (byte) 0);
                this.data = resized;
            }
        }
    }

    public final int writeBytesAt(byte[] source, int offset) {
        int sourceLength = source.length;
        int currentBufferLength = length();

        // The array becomes exactly offset plus source length, so writing 2 bytes at offset 1 into
        // a 5-byte buffer leaves 3 bytes and discards the rest.
        int newTotalLength = offset + sourceLength;
        if (currentBufferLength != newTotalLength) {
            setCapacity(newTotalLength);
        }

        try {
            System.arraycopy(source, 0, this.data, offset, sourceLength);

            return newTotalLength;
        } catch (Exception unused) {
            return 0;
        }
    }
}
