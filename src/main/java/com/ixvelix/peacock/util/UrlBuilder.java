package com.ixvelix.peacock.util;

import java.nio.charset.StandardCharsets;

import org.springframework.web.util.UriUtils;

//example: http://ip:port/method?key=value    i.e. http://service1/method?k=v&k=v
public class UrlBuilder {
    public static final String USER_SERVICE = "USER-SERVICE";
    public static final String QUESTION_SERVICE = "QUESTION-SERVICE";

    public static UrlBuilder service(String service) {

        UrlBuilder u = new UrlBuilder();
        if (u.serviceAppended) return u;
        u.url = new StringBuffer("");
        u.url.append("http://" + service + "/");
        u.serviceAppended = true;
        return u;
    }

    public UrlBuilder method(String mtd) {
        // A second method() call is ignored, so only the first path is kept.
        if (methodAppended) return this;
        url.append(mtd + "?");
        methodAppended = true;
        return this;
    }

    /**
     * String values are encoded, so a '&', '+' or '#' in them stays in the value. Each pair leaves a trailing '&'.
     */
    public UrlBuilder keyValue(String k, String v) {
        url.append(k + "=" + UriUtils.encode(v, StandardCharsets.UTF_8) + "&");
        return this;
    }

    public UrlBuilder keyValue(String k, long v) {
        // Numbers and booleans go in as their Java string form without encoding, so 42 gives k=42&
        // and true gives k=true&.
        url.append(k + "=" + v + "&");
        return this;
    }

    public UrlBuilder keyValue(String k, boolean v) {
        url.append(k + "=" + v + "&");
        return this;
    }

    public UrlBuilder kv(String k, String v) {
        url.append(k + "=" + UriUtils.encode(v, StandardCharsets.UTF_8) + "&");
        return this;
    }

    public UrlBuilder kv(String k, long v) {
        url.append(k + "=" + v + "&");
        return this;
    }

    public UrlBuilder kv(String k, float v) {
        url.append(k + "=" + v + "&");
        return this;
    }

    public UrlBuilder kv(String k, boolean v) {
        url.append(k + "=" + v + "&");
        return this;
    }

    public String getUrl() {
        return url.toString();
    }

    private StringBuffer url;
    private boolean serviceAppended = false;
    private boolean methodAppended = false;
}
