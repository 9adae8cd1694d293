/*
 * Callers register delegates by path regex, remove one or all, count them, and pass each accepted
 * socket to handleConnection, which may throw IOException.
 */
package com.brisalio.network;

import java.io.IOException;
import java.net.Socket;

/**
 * Serves one HTTP connection by handing its request to the first delegate whose path pattern
 * matches.
 */
public interface HandlerInterface {
    void addHandler(String regex, TristanWebServer.Delegate delegate);

    void removeHandler(TristanWebServer.Delegate delegate);

    void clearHandlers();

    int handlerCount();

    void handleConnection(Socket socket) throws IOException;
}
