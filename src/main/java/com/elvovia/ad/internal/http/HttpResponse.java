package com.elvovia.ad.internal.http;

import com.elvovia.ad.internal.Charsets;

public class HttpResponse {
    /** The raw body, and the same body read as UTF-8. */
    public final byte[] body;
    public final String text;

    public HttpResponse(byte[] body) {
        this.body = body;
        this.text = new String(body, Charsets.UTF_8);
    }
}
