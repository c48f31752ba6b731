package stubs;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Stand-in app for peacock's outside servers, USER-SERVICE, QUESTION-SERVICE and the DingTalk robot webhook,
 * which can't be had here. It keeps its data in memory.
 */
@SpringBootApplication
public class StubsApplication {
    public static void main(String[] args) {
        SpringApplication.run(StubsApplication.class, args);
    }
}
