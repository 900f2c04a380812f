/*
 * Joins path segments onto a base URL in a single static call.
 */
package com.telralix.insight.client.utils;

/**
 * Joins URL path segments with exactly one slash between them.
 */
public final class UrlUtils {

    private UrlUtils() {
    }

    public static String appendUrlPaths(final String base, final String... paths) {
        StringBuilder url = new StringBuilder(base);
        for (String path : paths) {
            while (url.length() > 0 && url.charAt(url.length() - 1) == '/') {
                url.setLength(url.length() - 1);
            }
            String segment = path;
            while (segment.startsWith("/")) {
                segment = segment.substring(1);
            }
            url.append('/').append(segment);
        }
        return url.toString();
    }
}
