// A small stand-in for the NoHttp library, which is not served by any registry here.
// It holds only the members this app calls. The HTTP methods a request can use.
package com.yanzhenjie.nohttp;

public enum RequestMethod {
    GET,
    POST
}
