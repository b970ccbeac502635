// A small stand-in for the NoHttp library, which is not served by any registry here.
// It holds only the members this app calls. The result of one request.
package com.yanzhenjie.nohttp.rest;

public class Response<T> {

    private final int code;
    private final T result;

    Response(int code, T result) {
        this.code = code;
        this.result = result;
    }

    /** The parsed body (also for error statuses); null when there was no HTTP reply. */
    public T get() {
        return result;
    }

    /** The HTTP status code, or -1 when there was no HTTP reply. */
    public int responseCode() {
        return code;
    }
}
