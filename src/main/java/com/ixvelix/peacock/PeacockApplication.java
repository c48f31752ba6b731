package com.ixvelix.peacock;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.client.RestTemplate;

@SpringBootApplication
@EnableScheduling
public class PeacockApplication {
    public static void main(String[] args) {
        SpringApplication.run(PeacockApplication.class, args);
    }

    /**
     * The controllers call the services by name, as http://USER-SERVICE/... and http://QUESTION-SERVICE/...
     */
    @Bean
    @LoadBalanced
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }
}
