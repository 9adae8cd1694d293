/*
 * A single flag records that a signal came, so several signals that arrive before a block count as
 * one. A woken thread should therefore drain all of its pending work. block clears the flag before
 * it returns normally.
 */
package com.brisalio.threading;

/**
 * Wakes a waiting thread: {@link #block()} returns once {@link #signal()} was called since the
 * last block.
 */
public class Notifier {

    private boolean signalled = false;

    public synchronized void signal() {
        signalled = true;
        notifyAll();
    }

    /** Returns early, with the thread's interrupt flag set again, when the thread is interrupted. */
    public synchronized void block() {
        while (!signalled) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // An interrupted return leaves the signalled flag unchanged.
                return;
            }
        }
        signalled = false;
    }
}
