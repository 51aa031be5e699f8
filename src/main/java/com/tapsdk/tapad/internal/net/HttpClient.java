/*
 * Wraps HttpURLConnection for three call shapes, all of which go through the private request
 * method. get parses a JSON body into a captured generic type, post sends a protobuf BidRequest
 * and parses a BidResponse, and postJson sends a JSON string and parses the reply. get and post
 * hand their work to c.a.c_2.f inside an anonymous c.a.e, while postJson runs the request on the
 * calling thread. The target URL is plain concatenation of baseUrl and path.
 */
package com.tapsdk.tapad.internal.net;

import com.google.gson.Gson;
import com.tapsdk.tapad.internal.net.reflect.TypeReference;
import com.tapsdk.tapad.model.entities.BidRequest;
import com.tapsdk.tapad.model.entities.BidResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * Requests go to baseUrl + path. A status outside 2xx is an IOException.
 */
public class HttpClient {
    private final String baseUrl;
    private final Gson gson = new Gson();

    public HttpClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public <T> c.a.c_2<T> get(final TypeReference<T> type, final String url) {
        return c.a.c_2.f(new c.a.e<T>() {
            @Override
            public void a(c.a.d_2<T> emitter) throws IOException {
                byte[] body = request("GET", url, null, Collections.<String, String>emptyMap());
                // The TypeReference supplies the full generic type, such as BaseResponse of a
                // concrete class, which Gson cannot learn from the erased T.
                emitter.e(gson.<T>fromJson(new String(body, StandardCharsets.UTF_8), type.getType()));
                emitter.a();
            }
        });
    }

    public c.a.c_2<BidResponse> post(final String path,
                                     final Map<String, String> params,
                                     final Map<String, String> headers,
                                     final BidRequest request) {
        return c.a.c_2.f(new c.a.e<BidResponse>() {
            @Override
            public void a(c.a.d_2<BidResponse> emitter) throws IOException {
                StringBuilder url = new StringBuilder(path);
                for (Map.Entry<String, String> param : params.entrySet()) {
                    // The first parameter gets '?' because the URL is still only the path; later
                    // ones get '&'. For path "/bid" and params a=1, b=2 this yields
                    // "/bid?a=1&b=2", in the map's iteration order.
                    url.append(url.length() == path.length() ? '?' : '&')
                            .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
                emitter.e(BidResponse.parseFrom(request("POST", url.toString(), request.toByteArray(), headers)));
                emitter.a();
            }
        });
    }

    public <T> T postJson(TypeReference<T> type, String path, String json) throws IOException {
        byte[] body = request("POST", path, json.getBytes(StandardCharsets.UTF_8),
                Collections.singletonMap("Content-Type", "application/json"));
        return gson.fromJson(new String(body, StandardCharsets.UTF_8), type.getType());
    }

    private byte[] request(String method, String path, byte[] body, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            // A status outside 200 to 299 throws before the body is read, so callers never parse
            // an error page.
            if (status < 200 || status > 299) {
                throw new IOException(method + " " + path + ": HTTP " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            // Runs on success and on every exception, after the body has been read fully into
            // memory.
            connection.disconnect();
        }
    }
}
