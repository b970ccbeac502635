// A small stand-in for the NoHttp library, which is not served by any registry here.
// It holds only the members this app calls. Entry point: set-up and request queues.
package com.yanzhenjie.nohttp;

import android.content.Context;

import com.yanzhenjie.nohttp.rest.RequestQueue;

public final class NoHttp {

    private NoHttp() {
    }

    /** Nothing to set up: each request opens its own HttpURLConnection. */
    public static void initialize(Context context) {
    }

    /** A new queue with 3 worker threads; it takes requests right away. */
    public static RequestQueue newRequestQueue() {
        return new RequestQueue(3);
    }
}
