// A small stand-in for the NoHttp library, which is not served by any registry here.
// It holds only the members this app calls. There is no cache: every request goes to the network.
package com.yanzhenjie.nohttp.rest;

public enum CacheMode {
    ONLY_REQUEST_NETWORK
}
