/*
 * Lets callers start, stop and query a web server without knowing its class.
 */
package com.brisalio.network;

public interface TristanWebServerInterface {
    boolean isRunning();

    /** @return false when the server could not start listening */
    boolean start();

    void stop();
}
