/*
 * Exposes the standard UTF-8 charset under the SDK's own class.
 */
package com.elvovia.ad.internal;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class Charsets {
    public static final Charset UTF_8 = StandardCharsets.UTF_8;
}
