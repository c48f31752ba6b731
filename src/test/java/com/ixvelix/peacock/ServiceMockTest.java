package com.ixvelix.peacock;

import static org.hamcrest.Matchers.equalTo;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import java.time.Duration;

import org.hamcrest.Matcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.client.RestTemplate;

/**
 * The app as PeacockApplication joins it, with USER-SERVICE and QUESTION-SERVICE answered by a
 * MockRestServiceServer bound to the app's own load-balanced RestTemplate.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class ServiceMockTest {
    /** Where the settings' simple discovery points both services. */
    protected static final String SERVICE = "http://localhost:8089/";
    /** The password abc123 as PasswordUtil sends it. */
    protected static final String ABC123_MD5 = "e99a18c428cb38d5f260853678922e03";
    protected static final String LOGGED_IN = "{\"success\":true,\"errormsg\":\"\",\"externalData\":"
            + "{\"userId\":\"7\",\"username\":\"alice\",\"dream\":\"Fly a plane\",\"token\":\"t7\"}}";
    protected static final String LOGIN_FAILED = "{\"success\":false,\"errormsg\":\"Account or password is wrong!\"}";

    @Autowired
    protected MockMvc mvc;
    @Autowired
    private RestTemplate restTemplate;
    protected MockRestServiceServer server;

    @BeforeEach
    void bindServer() {
        server = MockRestServiceServer.bindTo(restTemplate).ignoreExpectOrder(true).build();
    }

    /** Every expected call was made, those made in the background too. */
    @AfterEach
    void verifyServer() {
        server.verify(Duration.ofSeconds(5));
    }

    protected void answer(String call, String json) {
        answer(equalTo(SERVICE + call), json);
    }

    protected void answer(Matcher<String> url, String json) {
        server.expect(requestTo(url)).andRespond(withSuccess(json, MediaType.APPLICATION_JSON));
    }
}
