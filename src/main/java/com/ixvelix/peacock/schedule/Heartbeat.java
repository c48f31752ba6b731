/*
 * Every ten minutes (a fixed rate of 600,000 ms) sends an alive message through
 * DingDingUtil.sendDingMsg; a failed send is printed and later runs still fire.
 */
package com.ixvelix.peacock.schedule;

import com.ixvelix.peacock.util.DingDingUtil;

import java.io.IOException;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class Heartbeat {
    @Scheduled(fixedRate = 1000 * 60 * 10)
    public void sendHeartbeat() {
        try {
            DingDingUtil.sendDingMsg("Peacock is still alive");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
