// Plain-Java stand-in for the native map SDK class com.carto.graphics.Color.
package com.carto.graphics;

/** An RGBA colour. */
public class Color {
    private final int argb;

    /** From a packed 0xAARRGGBB value, as Android colours are. */
    public Color(int argb) {
        this.argb = argb;
    }

    public Color(short r, short g, short b, short a) {
        this.argb = ((a & 0xff) << 24) | ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff);
    }

    public short getR() {
        return (short) ((argb >> 16) & 0xff);
    }

    public short getG() {
        return (short) ((argb >> 8) & 0xff);
    }

    public short getB() {
        return (short) (argb & 0xff);
    }

    public short getA() {
        return (short) ((argb >>> 24) & 0xff);
    }

    public int getARGB() {
        return argb;
    }
}
