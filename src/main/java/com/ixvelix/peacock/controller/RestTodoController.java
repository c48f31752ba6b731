package com.ixvelix.peacock.controller;

import com.ixvelix.peacock.util.UrlBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping("todoRestful")
public class RestTodoController {
    private static final Logger log = LoggerFactory.getLogger(RestTodoController.class);
    @Autowired
    RestTemplate restTemplate;
    @RequestMapping("adjustPriority")
    public boolean adjustPriority(@RequestParam long todoId, @RequestParam int priority){
        String url = UrlBuilder.service("QUESTION-SERVICE")
                .method("todo/adjustPriority")
                .kv("todoId", todoId)
                .kv("priority", priority)
                .getUrl();
        log.info(url);
        return restTemplate.getForEntity(url, boolean.class).getBody();
    }
    @RequestMapping("adjustStatus")
    public boolean adjustStatus(@RequestParam long todoId, @RequestParam int status){
        String url = UrlBuilder.service("QUESTION-SERVICE")
                .method("todo/adjustStatus")
                .kv("todoId", todoId)
                .kv("status", status)
                .getUrl();
        log.info(url);
        boolean adjusted = restTemplate.getForEntity(url, boolean.class).getBody();
        // Only status 1 triggers the follow-up; any other status just returns the remote result.
        if(status == 1){
            // This task shares the five-thread pool with the question controller, so busy question
            // tasks can push it onto the request thread. Otherwise the response does not wait for
            // it. The result of setValid is dropped.
            RestQandAController.EXECUTOR.execute(() -> {
                    this.setValid(todoId, true);

            });
        }
        return adjusted;
    }

    @RequestMapping("updateTimeSpend")
    public boolean updateTimeSpend(@RequestParam long todoId, @RequestParam int timeSpend){
        // The time spent is sent under the key time, the same key the question-side
        // updateTimeSpend uses.
        String url = UrlBuilder.service("QUESTION-SERVICE")
                .method("todo/updateTimeSpend")
                .kv("todoId", todoId)
                .kv("time", timeSpend)
                .getUrl();
        log.info(url);
        return restTemplate.getForEntity(url, boolean.class).getBody();
    }

    @RequestMapping("deleteTodo")
    public boolean deleteTodo(@RequestParam long todoId){
        String url = UrlBuilder.service("QUESTION-SERVICE")
                .method("todo/deleteTodo")
                .kv("todoId", todoId)
                .getUrl();
        log.info(url);
        return restTemplate.getForEntity(url, boolean.class).getBody();
    }

    @RequestMapping("setValid")
    public boolean setValid(@RequestParam long todoId, @RequestParam boolean valid){
        // This is reached over HTTP, from adjustStatus's background task, and directly from
        // RestQandAController.updateValue.
        String url = UrlBuilder.service("QUESTION-SERVICE")
                .method("todo/setValid")
                .kv("todoId", todoId)
                .kv("valid",valid)
                .getUrl();
        log.info(url);
        return restTemplate.getForEntity(url, boolean.class).getBody();
    }
}
