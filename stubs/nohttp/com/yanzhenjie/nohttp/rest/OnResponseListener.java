// A small stand-in for the NoHttp library, which is not served by any registry here.
// It holds only the members this app calls. Callbacks of one request, all on the main thread.
package com.yanzhenjie.nohttp.rest;

public interface OnResponseListener<T> {

    /** The request is about to be sent. */
    void onStart(int what);

    /** Any HTTP reply, whatever its status code. */
    void onSucceed(int what, Response<T> response);

    /** No HTTP reply: network error or exception. */
    void onFailed(int what, Response<T> response);

    /** Always last, after onSucceed or onFailed. */
    void onFinish(int what);
}
