// Stand-in for an old Android framework interface that ACRA 4.9.2 uses and that Android 15's framework no longer holds.
package com.android.internal.util;

public interface Predicate<T> {

    boolean apply(T t);
}
