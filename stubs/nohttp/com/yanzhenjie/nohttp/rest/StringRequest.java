// A small stand-in for the NoHttp library, which is not served by any registry here.
// It holds only the members this app calls. A request whose result is the body as text.
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.RequestMethod;

import java.nio.charset.Charset;

public class StringRequest extends Request<String> {

    public StringRequest(String url) {
        this(url, RequestMethod.GET);
    }

    public StringRequest(String url, RequestMethod method) {
        super(url, method);
    }

    @Override
    String parse(byte[] body, Charset charset) {
        return new String(body, charset);
    }
}
