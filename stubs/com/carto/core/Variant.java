// Plain-Java stand-in for the native map SDK class com.carto.core.Variant.
package com.carto.core;

/** A metadata value; only string values are used. An empty variant reads as "". */
public class Variant {
    private final String value;

    public Variant() {
        this.value = null;
    }

    public Variant(String value) {
        this.value = value;
    }

    public String getString() {
        return value == null ? "" : value;
    }

    @Override
    public String toString() {
        return getString();
    }
}
