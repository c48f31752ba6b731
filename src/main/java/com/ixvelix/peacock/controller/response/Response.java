/*
 * Carries a success flag, an error message and an optional string-to-string map of extra data back
 * to callers; success() and fail() build the two common outcomes, and the map is created on first
 * add or lookup.
 */
package com.ixvelix.peacock.controller.response;

import java.util.HashMap;

import lombok.Data;

@Data
public class Response {
    private boolean success;
    private String errormsg;
    private HashMap<String, String> externalData;

    public Response() {
    }

    public Response(boolean success, String errormsg) {
        this.success = success;
        this.errormsg = errormsg;
    }

    public void addExternalData(String key, String value) {
        if (externalData == null)
            externalData = new HashMap<>();
        externalData.put(key, value);
    }

    public String getExternalDataByKey(String key) {
        if (externalData == null)
            externalData = new HashMap<>();
        return externalData.get(key);
    }

    public static Response success() {
        // Success uses an empty message, not null.
        return new Response(true, "");
    }

    public static Response fail(String msg) {
        return new Response(false, msg);
    }
}
