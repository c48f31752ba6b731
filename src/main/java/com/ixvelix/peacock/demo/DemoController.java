/*
 * Exposes GET /demo/add, which calls the user service's login endpoint through the injected
 * RestTemplate with a fixed account query and returns the reply body as its own response text.
 */
package com.ixvelix.peacock.demo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping("demo")
public class DemoController {
    @Autowired
    RestTemplate restTemplate;

    private static final String USER_SERVICE="user-service.example:8089/";

    @RequestMapping(value = "/add", method = RequestMethod.GET)
    public String add() {
        ResponseEntity<String> reply =
                restTemplate.getForEntity("http://" + USER_SERVICE +
                                "/login?account=demo-user&password=PASSWORD_PLACEHOLDER",
                        String.class);
        // Only the body is passed on; the remote status code is dropped, and with RestTemplate's
        // default error handling an error status is thrown from getForEntity instead.
        return reply.getBody();
    }
}
