/*
 * Checks that the demo endpoint passes a login reply through unchanged, and that the heartbeat job
 * posts a DingTalk text message and is registered with the scheduler. The heartbeat test stands up
 * a local webhook and points the static DingDingUtil.WEBHOOK at it.
 */
package com.ixvelix.peacock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.alibaba.fastjson.JSONObject;
import com.ixvelix.peacock.schedule.Heartbeat;
import com.ixvelix.peacock.util.DingDingUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.scheduling.config.ScheduledTaskHolder;

class OthersTest extends ServiceMockTest {
    @Autowired
    private Heartbeat heartbeat;
    @Autowired
    private ScheduledTaskHolder scheduledTasks;

    @Test
    void demoGivesTheUserServicesReplyUnchanged() throws Exception {
        String reply = "{\"success\":false,\"errormsg\":\"Account or password is wrong!\"}";
        // /demo/add logs in with a fixed demo account and returns the user service's reply body as
        // a string, untouched.
        server.expect(requestTo(SERVICE + "login?account=demo-user&password=PASSWORD_PLACEHOLDER"))
                .andRespond(withSuccess(reply, MediaType.APPLICATION_JSON));
        mvc.perform(get("/demo/add")).andExpect(content().string(reply));
    }

    @Test
    void heartbeatPostsItsMessageToTheWebhook() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back below to build the webhook
        // URL.
        HttpServer webhook = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        webhook.createContext("/robot/send", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A 200 with length -1 sends no body, which is enough for sendDingMsg to finish
            // without throwing.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        webhook.start();
        // The field is static, so this address stays set after the test.
        DingDingUtil.WEBHOOK = "http://localhost:" + webhook.getAddress().getPort() + "/robot/send";
        try {
            // The job is called directly rather than waiting for its schedule; stopping the server
            // in finally frees the port even if the post throws.
            heartbeat.sendHeartbeat();
        } finally {
            webhook.stop(0);
        }
        // Waits up to 5 seconds for the recorded request body.
        JSONObject message = JSONObject.parseObject(received.poll(5, TimeUnit.SECONDS));
        assertEquals("text", message.getString("msgtype"));
        assertEquals("Peacock is still alive", message.getJSONObject("text").getString("content"));
        // The scheduler lists each scheduled method as class name plus method name, which shows
        // that sendHeartbeat is registered.
        assertTrue(scheduledTasks.getScheduledTasks().stream()
                .anyMatch(task -> task.toString().equals(Heartbeat.class.getName() + ".sendHeartbeat")));
    }
}
