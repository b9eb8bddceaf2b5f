/*
 * Mutable box for one value of any type; toString returns null, not "null", when empty.
 */
package com.ralnovan.vezuzerno.drawer;

public class Holder<T> {
    private T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }


    @Override
    public String toString() {
        return value==null ? null:value.toString();
    }
}
