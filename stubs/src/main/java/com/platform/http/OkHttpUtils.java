package com.platform.http;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Stand-in for the internal com.platform.http library, which no registry serves: OkHttp helpers.
 */
public interface OkHttpUtils {

    static OkHttpClient createOkHttpClient(HttpClientConfiguration configuration) {
        return new OkHttpClient();
    }

    /** The body's bytes, or null when the response has none. */
    static byte[] body(Response response) throws IOException {
        try (ResponseBody body = response.body()) {
            return null == body ? null : body.bytes();
        }
    }
}
