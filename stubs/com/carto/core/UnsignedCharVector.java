// Plain-Java stand-in for the native map SDK class com.carto.core.UnsignedCharVector.
package com.carto.core;

/** A growable list of unsigned bytes (values 0..255, held as shorts as the SDK does). */
public class UnsignedCharVector {
    private byte[] data = new byte[16];
    private int size;

    public UnsignedCharVector() {
    }

    public long size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public short get(int i) {
        if (i < 0 || i >= size) throw new IndexOutOfBoundsException("index " + i + ", size " + size);
        return (short) (data[i] & 0xff);
    }

    public void set(int i, short value) {
        if (i < 0 || i >= size) throw new IndexOutOfBoundsException("index " + i + ", size " + size);
        data[i] = (byte) value;
    }

    public void add(short value) {
        if (size == data.length) {
            byte[] bigger = new byte[data.length * 2];
            System.arraycopy(data, 0, bigger, 0, size);
            data = bigger;
        }
        data[size++] = (byte) value;
    }

    public void clear() {
        size = 0;
    }

    /** Releases nothing: there is no native memory behind this list. */
    public void delete() {
    }

    /** A copy of the bytes. */
    public byte[] toByteArray() {
        byte[] copy = new byte[size];
        System.arraycopy(data, 0, copy, 0, size);
        return copy;
    }
}
