// A small stand-in for the NoHttp library, which is not served by any registry here.
// It holds only the members this app calls. The base of a request; it does the HTTP work
// with java.net.HttpURLConnection.
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.RequestMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class Request<T> {

    private static final int READ_TIMEOUT = 10 * 1000;

    private final String url;
    private final RequestMethod method;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final List<String[]> headers = new ArrayList<>();
    private String jsonBody;
    private int connectTimeout = 10 * 1000;

    Request(String url, RequestMethod method) {
        this.url = url;
        this.method = method == null ? RequestMethod.GET : method;
    }

    /** Accepted and ignored: there is no cache, every request goes to the network. */
    public void setCacheMode(CacheMode cacheMode) {
    }

    /** A form parameter: url-encoded body for POST, query string for GET. */
    public void set(String key, String value) {
        params.put(key, value == null ? "" : value);
    }

    public void addHeader(String key, String value) {
        headers.add(new String[] {key, value});
    }

    public void setConnectTimeout(int timeout) {
        connectTimeout = timeout;
    }

    /** Sends this text as the body, with Content-Type application/json. */
    public void setDefineRequestBodyForJson(String json) {
        jsonBody = json;
    }

    /** Turns the raw body into the result. */
    abstract T parse(byte[] body, Charset charset);

    private boolean hasBody() {
        return method == RequestMethod.POST;
    }

    /**
     * The setting that points the app's requests at this machine: with -Dnohttp.host set (e.g.
     * http://127.0.0.1:8080, as the tests and the start command do), a request goes to that local
     * server instead, with its original host as the first path segment. The help pages, which
     * load in a WebView, take the same setting through it.
     */
    public static String local(String url) throws IOException {
        String host = System.getProperty("nohttp.host", "");
        if (host.isEmpty()) {
            return url;
        }
        URL u = new URL(url);
        return host + "/" + u.getAuthority() + u.getFile();
    }

    /** Builds the connection: url, method, timeouts, headers. Not yet connected. */
    HttpURLConnection open() throws IOException {
        String target = local(url);
        String query = encodeParams();
        // Parameters go in the url unless they are the body.
        if (!query.isEmpty() && !(hasBody() && jsonBody == null)) {
            target += (target.indexOf('?') < 0 ? "?" : "&") + query;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        conn.setRequestMethod(method.name());
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setUseCaches(false);
        for (String[] header : headers) {
            conn.addRequestProperty(header[0], header[1]);
        }
        return conn;
    }

    /** Connects and, for POST, writes the body. */
    void send(HttpURLConnection conn) throws IOException {
        if (!hasBody()) {
            conn.connect();
            return;
        }
        byte[] body;
        if (jsonBody != null) {
            conn.setRequestProperty("Content-Type", "application/json");
            body = jsonBody.getBytes(StandardCharsets.UTF_8);
        } else {
            if (!params.isEmpty()) {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            body = encodeParams().getBytes(StandardCharsets.UTF_8);
        }
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body);
        }
    }

    /** Reads the status and body; error statuses are read too. */
    Response<T> read(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        if (code < 0) {
            throw new IOException("Not a valid HTTP reply");
        }
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        byte[] body = readAll(in);
        return new Response<>(code, parse(body, charsetOf(conn.getContentType())));
    }

    private String encodeParams() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** The charset named in the Content-Type, else UTF-8. */
    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.regionMatches(true, 0, "charset=", 0, 8)) {
                    try {
                        return Charset.forName(part.substring(8).replace("\"", "").trim());
                    } catch (IllegalArgumentException e) {
                        break;
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }
}
