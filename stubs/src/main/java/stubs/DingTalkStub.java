package stubs;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the DingTalk robot webhook: logs each text message that it is sent.
 */
@RestController
public class DingTalkStub {
    private static final Logger log = LoggerFactory.getLogger(DingTalkStub.class);

    @PostMapping("/robot/send")
    public Map<String, Object> send(@RequestBody Map<String, Object> message) {
        log.info("DingTalk robot message: {}", ((Map<?, ?>) message.get("text")).get("content"));
        return Map.of("errcode", 0, "errmsg", "ok");
    }
}
