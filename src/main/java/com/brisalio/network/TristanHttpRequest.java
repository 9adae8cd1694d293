/*
 * Carries one parsed request to a delegate's fetch in final fields: headers have lower-cased
 * names, body holds exactly Content-Length bytes, and match gives the path pattern's groups.
 */
package com.brisalio.network;

import java.util.Map;
import java.util.regex.Matcher;

/** One HTTP request as read from a client. */
public class TristanHttpRequest {
    public final String method;
    public final String path;
    public final Map<String, String> headers;
    public final byte[] body;
    /** The match of the delegate's pattern against {@link #path}, with its groups. */
    public final Matcher match;

    public TristanHttpRequest(String method, String path, Map<String, String> headers, byte[] body, Matcher match) {
        this.method = method;
        this.path = path;
        this.headers = headers;
        this.body = body;
        this.match = match;
    }
}
