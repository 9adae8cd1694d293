/*
 * The volatile field makes a value set on one thread visible to readers on other threads.
 */
package com.brisalio.threading;

/** A boolean shared between threads. */
public class Flag {

    private volatile boolean value;

    public boolean get() {
        return value;
    }

    public void set(boolean value) {
        this.value = value;
    }
}
