/*
 * Holds one answer from a delegate in fields that cannot be reassigned. The String constructor
 * encodes its text as UTF-8 bytes and passes them on to the byte constructor.
 */
package com.brisalio.network;

import java.nio.charset.StandardCharsets;

/** What a delegate answers: a status code, a content type and the body. */
public class TristanHttpResponse {
    public final int code;
    public final String contentType;
    public final byte[] body;

    public TristanHttpResponse(int code, String contentType, byte[] body) {
        this.code = code;
        this.contentType = contentType;
        this.body = body;
    }

    public TristanHttpResponse(int code, String contentType, String body) {
        // The byte array is stored as given, without copying.
        this(code, contentType, body.getBytes(StandardCharsets.UTF_8));
    }
}
