package com.garmeza.sdk.net;

/**
 * A failed REST call: {@code code} holds the HTTP status, or -1 when no response arrived, and the
 * message holds the response body when there was one.
 */
public class ResponseException extends Exception {

    public int code;

    public ResponseException(Exception cause) {
        super(cause);
    }

    public ResponseException(int code, String body) {
        super(body);
        this.code = code;
    }
}
