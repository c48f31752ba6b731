package com.ixvelix.peacock;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;

@SpringBootApplication
@EnableScheduling
public class PeacockApplication {
    public static void main(String[] args) {
        SpringApplication.run(PeacockApplication.class, args);
    }

    /**
     * The controllers call the services by name, as http://USER-SERVICE/... and http://QUESTION-SERVICE/...
     * UrlBuilder encodes the values, so the url is sent as it is built.
     */
    @Bean
    @LoadBalanced
    public RestTemplate restTemplate() {
        DefaultUriBuilderFactory uriBuilderFactory = new DefaultUriBuilderFactory();
        uriBuilderFactory.setEncodingMode(DefaultUriBuilderFactory.EncodingMode.NONE);
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.setUriTemplateHandler(uriBuilderFactory);
        return restTemplate;
    }
}
