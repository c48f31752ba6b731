/*
 * Exposes HTTP endpoints under qandaRestful that forward question-record operations to
 * QUESTION-SERVICE and return its boolean reply. Each endpoint builds a GET URL through UrlBuilder
 * from the service name, a method path and query pairs, logs it, then calls the service
 * synchronously with RestTemplate. chooseTodayQuestion also queues a follow-up setValid call on
 * EXECUTOR, and RestTodoController uses the same pool. updateValue is a single POST entry point
 * that decodes a prefixed id and sends valid or priority changes either to this controller's own
 * methods or to the injected RestTodoController.
 */
package com.ixvelix.peacock.controller;

import com.ixvelix.peacock.util.UrlBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping("qandaRestful")
public class RestQandAController {
    private static final Logger log = LoggerFactory.getLogger(RestQandAController.class);
    /**
     * Background pool with one core thread and up to five threads; threads beyond the core exit
     * after 20 idle seconds. The SynchronousQueue stores no tasks, so each submission needs a free
     * or new thread. With five tasks already running, CallerRunsPolicy runs the sixth on the
     * submitting request thread, and that request waits for it.
     */
    public static final ExecutorService EXECUTOR = new ThreadPoolExecutor(1, 5, 20, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
            new ThreadPoolExecutor.CallerRunsPolicy());
    @Autowired
    private RestTemplate restTemplate;
    @Autowired
    private RestTodoController todoController;
    @RequestMapping("adjustPriority")
    public boolean adjustPriority(@RequestParam long recordId, @RequestParam int priority){
        // Spring requires both parameters, so a missing one fails binding before this runs. The
        // reply body is unboxed into the primitive return, so the service must answer with a
        // boolean body.
        String url = UrlBuilder.service("QUESTION-SERVICE")
                .method("adjustPriority")
                .kv("recordId", recordId)
                .kv("priority", priority)
                .getUrl();
        log.info(url);
        return restTemplate.getForEntity(url, boolean.class).getBody();
    }
    @RequestMapping("adjustStatus")
    public boolean adjustStatus(@RequestParam long recordId, @RequestParam int status){
        String url = UrlBuilder.service("QUESTION-SERVICE")
                .method("adjustStatus")
                .kv("recordId", recordId)
                .kv("status", status)
                .getUrl();
        log.info(url);
        return restTemplate.getForEntity(url, boolean.class).getBody();
    }
    @RequestMapping("chooseTodayQuestion")
    public boolean chooseTodayQuestion(@RequestParam long recordId){
        String url = UrlBuilder.service("QUESTION-SERVICE")
                .method("chooseTodayQuestion")
                .kv("recordId", recordId)
                .getUrl();
        log.info(url);
        boolean chosen = restTemplate.getForEntity(url, boolean.class).getBody();
        // The record is marked valid on the pool without waiting, so chosen is returned as soon as
        // the task is handed off. The task runs whether chosen is true or false, and its own
        // result is discarded. When the pool is full, CallerRunsPolicy runs it here before the
        // method returns.
        EXECUTOR.execute(() -> {
                // This is a direct Java call, so it reaches QUESTION-SERVICE setValid without
                // going back through this controller's HTTP mapping.
                this.setValid(recordId, true);
        });
        return chosen;
    }

    @RequestMapping("giveUpQuestion")
    public boolean giveUpQuestion(@RequestParam long recordId){
        String url = UrlBuilder.service("QUESTION-SERVICE")
                .method("giveUpQuestion")
                .kv("recordId", recordId)
                .getUrl();
        log.info(url);
        return restTemplate.getForEntity(url, boolean.class).getBody();
    }

    @RequestMapping("addSolution")
    public boolean addSolution(@RequestParam long recordId, @RequestParam String solution){
        // Like every free-text value in this controller, the solution goes through keyValue, while
        // ids and numbers use kv.
        String url = UrlBuilder.service("QUESTION-SERVICE")
                .method("addSolution")
                .kv("recordId", recordId)
                .keyValue("solution", solution)
                .getUrl();
        log.info(url);
        return restTemplate.getForEntity(url, boolean.class).getBody();
    }

    @RequestMapping("updateSolution")
    public boolean updateSolution(@RequestParam long solutionId, @RequestParam String solution){
        String url = UrlBuilder.service("QUESTION-SERVICE")
                .method("updateSolution")
                .kv("solutionId", solutionId)
                .keyValue("solution", solution)
                .getUrl();
        log.info(url);
        return restTemplate.getForEntity(url, boolean.class).getBody();
    }

    @RequestMapping("addSolutionLink")
    public boolean addSolutionLink(@RequestParam long recordId, @RequestParam String solutionLink){
        String url = UrlBuilder.service("QUESTION-SERVICE")
                .method("addSolutionLink")
                .kv("recordId", recordId)
                .keyValue("solutionLink", solutionLink)
                .getUrl();
        log.info(url);
        return restTemplate.getForEntity(url, boolean.class).getBody();
    }

    @RequestMapping("updateSolutionLink")
    public boolean updateSolutionLink(@RequestParam long solutionId, @RequestParam String solutionLink){
        String url = UrlBuilder.service("QUESTION-SERVICE")
                .method("updateSolutionLink")
                .kv("solutionId", solutionId)
                .keyValue("solutionLink", solutionLink)
                .getUrl();
        log.info(url);
        return restTemplate.getForEntity(url, boolean.class).getBody();
    }
    @RequestMapping("deleteRecord")
    public boolean deleteRecord(@RequestParam long recordId){
        String url = UrlBuilder.service("QUESTION-SERVICE")
                .method("deleteRecord")
                .kv("recordId", recordId)
                .getUrl();
        log.info(url);
        return restTemplate.getForEntity(url, boolean.class).getBody();
    }

    /**
     * chooseTodayQuestion's background task and updateValue also call this directly, so a change
     * to its URL affects those paths too.
     */
    @RequestMapping("setValid")
    public boolean setValid(@RequestParam long recordId, @RequestParam boolean valid){
        String url = UrlBuilder.service("QUESTION-SERVICE")
                .method("setValid")
                .kv("recordId", recordId)
                .kv("valid",valid)
                .getUrl();
        log.info(url);
        return restTemplate.getForEntity(url, boolean.class).getBody();
    }
    @RequestMapping("reverseValid")
    public boolean reverseValid(@RequestParam long recordId, @RequestParam boolean valid){
        String url = UrlBuilder.service("QUESTION-SERVICE")
                .method("reverseValid")
                .kv("recordId", recordId)
                .kv("valid",valid)
                .getUrl();
        log.info(url);
        return restTemplate.getForEntity(url, boolean.class).getBody();
    }
    @RequestMapping("updateTimeSpend")

    public boolean updateTimeSpend(@RequestParam long recordId, @RequestParam int timeSpend){
        // The remote query key is time, while the incoming request parameter is timeSpend.
        String url = UrlBuilder.service("QUESTION-SERVICE")
                .method("updateTimeSpend")
                .kv("recordId", recordId)
                .kv("time", timeSpend)
                .getUrl();
        log.info(url);
        return restTemplate.getForEntity(url, boolean.class).getBody();
    }

    @RequestMapping(value = "updateValue", method = RequestMethod.POST)
    public boolean updateValue(String type_id, String attr, Float value){
        // attr.equals needs a non-null attr, and any attr other than valid or priority returns
        // false.
        if(attr.equals("valid")){
            if(type_id.contains("todo")) {
                long id = Long.valueOf(type_id.replace("todo", ""));
                // A value of 0.5 or more means valid: 0.5 gives true and 0.49 gives false.
                todoController.setValid(id, value >= 0.5);
            }else{
                // The question and problem prefixes both map to the same record ids.
                long id = Long.valueOf(type_id.replace("question", "").replace("problem", ""));
                setValid(id, value >= 0.5);
            }
        }else if(attr.equals("priority")){
            if(type_id.contains("todo")) {
                long id = Long.valueOf(type_id.replace("todo", ""));
                // Math.round on a Float returns an int and rounds half up: 2.5 becomes 3 and 2.4
                // becomes 2.
                todoController.adjustPriority(id, Math.round(value));
            }else{
                long id = Long.valueOf(type_id.replace("question", "").replace("problem", ""));
                adjustPriority(id, Math.round(value));
            }
        }else{
            return false;
        }
        // true only means that a known attr was dispatched; the boolean returned by the delegated
        // call is ignored.
        return true;
    }
}
