package com.ixvelix.peacock.util;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class DingDingUtil {
    /**
     * The DingTalk robot's webhook address, from the environment variable DINGDING_WEBHOOK.
     */
    public static String WEBHOOK = System.getenv("DINGDING_WEBHOOK");

    /**
     * Posts a robot text message; an answer that is not 2xx throws.
     */
    public static void sendDingMsg(String msg) throws IOException {
        String body = JSONObject.toJSONString(Map.of("msgtype", "text", "text", Map.of("content", msg)));
        HttpURLConnection connection = (HttpURLConnection) new URL(WEBHOOK).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        connection.getInputStream().close();
    }
}
