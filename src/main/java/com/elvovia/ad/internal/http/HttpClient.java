/*
 * Sends one request with HttpURLConnection and returns the whole response body as bytes, or a
 * NETWORK_ERROR failure.
 */
package com.elvovia.ad.internal.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.util.Result;

/** HttpURLConnectionでリクエストを送る。2xx以外とIOExceptionはNETWORK_ERRORになる。 */
public class HttpClient {
    /**
     * Applies separately to connecting and to each read, so a slow response can take longer than
     * this in total.
     */
    public int timeoutMillis = 10000;

    public Result<HttpResponse> request(String url, String method, byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(this.timeoutMillis);
            connection.setReadTimeout(this.timeoutMillis);
            // A null body sends no request body.
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            // Only 2xx counts as success: 204 succeeds with an empty body, while 304 or 404 fail
            // without reading the body.
            if (status < 200 || status >= 300) {
                return Result.failure(new AdError(ErrorCode.NETWORK_ERROR));
            }
            // The body is read fully into memory in chunks of 8192 bytes.
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    data.write(buffer, 0, n);
                }
            }
            return Result.success(new HttpResponse(data.toByteArray()));
        } catch (IOException e) {
            return Result.failure(new AdError(ErrorCode.NETWORK_ERROR));
        } finally {
            // Runs whether the request succeeded or failed, whenever a connection was opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
