/*
 * Holds only the nested Progress: a total, a completed count and a cancel flag, each set through a
 * synchronized setter so a worker and the UI can both set them.
 */
package com.brisalio.autour.dialogs;

/**
 * Progress shown to the user.
 */
public class AGProgressDialog {

    /** How far a piece of work is: completed of total bytes, or no total yet. */
    public static class Progress {
        /**
         * -1 marks an unknown total until setTotal is called.
         */
        private long total = -1;
        private long completed;
        private boolean cancelled;

        /** Progress whose total is not known yet. */
        public static Progress indeterminate() {
            return new Progress();
        }

        public synchronized void setTotal(long total) {
            this.total = total;
        }

        public synchronized void setCompleted(long completed) {
            this.completed = completed;
        }

        public synchronized void cancel() {
            cancelled = true;
        }
    }
}
