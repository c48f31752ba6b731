package com.ixvelix.peacock.controller;

import com.alibaba.fastjson.JSONObject;
import com.ixvelix.peacock.controller.response.Response;
import com.ixvelix.peacock.util.DateUtil;
import com.ixvelix.peacock.util.PasswordUtil;
import com.ixvelix.peacock.util.UrlBuilder;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

// TODO add check all interface

@RestController
@RequestMapping("api")
public class APIContoller {
    private static final Logger log = LoggerFactory.getLogger(APIContoller.class);
    @Autowired
    private RestQandAController restQandAController;
    @Autowired
    private RestTodoController restTodoController;
    public static Random random = new Random();

    public final static int USERID_TOKEN_PAIR_SIZE = 100;
    /**
     * Static cache of userId to token, shared by all requests. Insertion order is kept and
     * removeEldestEntry drops the oldest entry once size passes 100, so the 101st distinct userId
     * evicts the first one stored. Putting an existing userId again replaces its token without
     * changing its position.
     */
    public static Map<Long, String> USERID_TOKEN_CACHE = new LinkedHashMap<Long, String>(USERID_TOKEN_PAIR_SIZE) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, String> eldest) {
            return size() > USERID_TOKEN_PAIR_SIZE;
        }
    };
    public final static boolean USE_MESSAGE_QUEUE = false;

    @Autowired
    RestTemplate restTemplate;

    /**
     * Hashes the password and calls USER-SERVICE login. On a successful Response it copies token,
     * userId and dream into a new map. On a null or unsuccessful response it returns an empty map.
     */
    @RequestMapping(value = "getToken", method = RequestMethod.GET)
    public Map<String, String> getToken(String account, String password) {
        String password_md5 = null;
        // If hashing throws, the stack trace is printed and password_md5 stays null, and that null
        // is what keyValue receives as the password.
        try {
            password_md5 = PasswordUtil.md5ify(password);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = UrlBuilder.service("USER-SERVICE").method("login")
                .keyValue("account", account)
                .keyValue("password", password_md5)
                .getUrl();
        String result = restTemplate.getForEntity(url, String.class).getBody();
        Response response = JSONObject.parseObject(result, Response.class);
        if (response != null && response.isSuccess()) {
            Map<String, String> userInfo = new HashMap<>();
            userInfo.put("token", response.getExternalDataByKey("token"));
            userInfo.put("userId", response.getExternalDataByKey("userId"));
            userInfo.put("dream", response.getExternalDataByKey("dream"));
            // Caches the pair so later passTokenCheck calls for this user can skip the remote
            // check. Long.valueOf throws NumberFormatException if the service sent no numeric
            // userId.
            USERID_TOKEN_CACHE.put(Long.valueOf(userInfo.get("userId")), userInfo.get("token"));
            return userInfo;
        } else {
            return new HashMap<>();
        }
    }


    @GetMapping(path = "/addT")
    public Map<String, String> addT(@RequestParam String todo, @RequestParam long userId,
                                    @RequestParam String token) {
        // token check
        log.info(todo);
        Map<String, String> result = new HashMap<>();
        if (!passTokenCheck(userId, token)) {
            result.put("success", "false");
            result.put("errMsg", "Add questions failed, token is wrong!");
            return result;
        }
        // nextInt(10) yields 0 to 9, so validScore is one of 0.0 to 0.9 in steps of 0.1; for
        // example, 7 gives 0.7.
        Float validScore = random.nextInt(10) / 10.0f;
        String url = UrlBuilder.service("QUESTION-SERVICE").method("todo/addTodo")
                .keyValue("userId", userId)
                .keyValue("todo", todo)
                .kv("validScore", validScore)
                .kv("status", 0L)
                .kv("priority", 0L)
                .getUrl();
        Boolean addTSuccess = restTemplate.getForEntity(url, boolean.class).getBody();
        // The boolean reply is stored as text, for example "true"; a null body becomes "null".
        result.put("success", addTSuccess + "");
        return result;
    }

    // check the cache first; if tokens are same in cache, it should pass, else USER-SERVICE is asked
    private boolean passTokenCheck(long userId, String token) {
        // The request token is the receiver of equals, so a userId that is not cached (get returns
        // null) just fails this test instead of throwing.
        if (token.equals(USERID_TOKEN_CACHE.get(userId))) {
            return true;
        }
        String url = UrlBuilder.service("USER-SERVICE").method("checkToken")
                .keyValue("userId", userId)
                .keyValue("token", token)
                .getUrl();
        // A successful remote check is not written back to the cache, so only tokens issued
        // through getToken are answered locally.
        return restTemplate.getForEntity(url, boolean.class).getBody();
    }

    /**
     * One immutable reply shared by every endpoint that rejects a token. Map.of maps throw
     * UnsupportedOperationException on put, so callers must not modify it.
     */
    private static final Map<String, Object> TOKEN_IS_WRONG = Map.of("success", "false", "errMsg", "Token is wrong!");

    /**
     * Asks QUESTION-SERVICE to choose the user's task for today's date from DateUtil and returns
     * the reply map itself. This endpoint checks no token.
     */
    @GetMapping(path = "/getATask")
    public Map<String, Object> getATask(@RequestParam long userId) {
        String date = DateUtil.getYYYY_MM_DD();
        String url = UrlBuilder.service("QUESTION-SERVICE").method("chooseATask")
                .kv("userId", userId)
                .kv("date", date)
                .getUrl();
        Map<String, Object> commitment = restTemplate.getForEntity(url, HashMap.class).getBody();
        if (commitment.get("content") == null) {
            commitment.put("content", "Good job, you've done all your problems and todos.");
            commitment.put("type", "todo");
        }
        return commitment;
    }

    // id 0 means the current task: look its id up first
    @GetMapping(path = "doneATask")
    public Map<String, Object> doneATask(@RequestParam long userId,
                                         @RequestParam String type, @RequestParam long id, @RequestParam int timeSpend,
                                         @RequestParam String token) {
        if (!passTokenCheck(userId, token)) {
            return TOKEN_IS_WRONG;
        }
        if (id == 0) {
            Map<String, Object> m = getATask(userId);
            id = ((Number) m.get("id")).longValue();
        }
        if (id != 0) {
            if (type.equals("todo")) {
                restTodoController.adjustStatus(id, 2); // set as done
                restTodoController.updateTimeSpend(id, timeSpend); // update time spend
            } else {
                restQandAController.adjustStatus(id, 2); // set as done
                restQandAController.updateTimeSpend(id, timeSpend); // update time spend
            }
        }
        // The queue is read again after the update, so the reply is the task that now comes first.
        return getATask(userId);
    }

    // the task goes back to undone (status 0)
    @GetMapping(path = "unpinATask")
    public Map<String, Object> unpinATask(@RequestParam long userId,
                                          @RequestParam String type, @RequestParam long id, @RequestParam int timeSpend,
                                          @RequestParam String token) {
        if (!passTokenCheck(userId, token)) {
            return TOKEN_IS_WRONG;
        }
        // Same lookup as doneATask: id 0 is replaced by the id of the task getATask currently
        // returns.
        if (id == 0) {
            Map<String, Object> m = getATask(userId);
            id = ((Number) m.get("id")).longValue();
        }
        if (id != 0) {
            if (type.equals("todo")) {
                restTodoController.adjustStatus(id, 0); // set as undone
                restTodoController.updateTimeSpend(id, timeSpend); // update time spend
            } else {
                restQandAController.adjustStatus(id, 0); // set as undone
                restQandAController.updateTimeSpend(id, timeSpend); // update time spend
            }
        }
        return getATask(userId);
    }

    /**
     * Follows the same flow as doneATask but changes priority instead of status. The client's
     * priority is shifted down by one, so priority 3 reaches adjustPriority(id, 2).
     */
    @GetMapping(path = "changeATask")
    public Map<String, Object> changeATask(@RequestParam long userId,
                                           @RequestParam String type, @RequestParam long id,
                                           @RequestParam int priority, @RequestParam int timeSpend,
                                           @RequestParam String token) {
        if (!passTokenCheck(userId, token)) {
            return TOKEN_IS_WRONG;
        }
        if (id == 0) {
            Map<String, Object> m = getATask(userId);
            id = ((Number) m.get("id")).longValue();
        }
        if (id != 0) {
            if (type.equals("todo")) {
                restTodoController.adjustPriority(id, priority - 1); // adjust priority
                restTodoController.updateTimeSpend(id, timeSpend); // update time spend
            } else {
                restQandAController.adjustPriority(id, priority - 1); // adjust priority
                restQandAController.updateTimeSpend(id, timeSpend); // update time spend
            }
        }
        return getATask(userId);
    }

    /**
     * Verifies the token directly with USER-SERVICE, without reading USERID_TOKEN_CACHE. It then
     * asks QUESTION-SERVICE to add the question with priority 0, status 0 and a random validScore.
     * On a bad token it returns success "false" with errMsg.
     */
    @GetMapping(path = "/addQ")
    @ResponseBody
    public Map<String, String> addQ(@RequestParam String q, @RequestParam long userId,
                                    @RequestParam String token, String imageUrl) {
        // token check
        log.info(q);
        // Removes '#' and keeps only the first 255 Java chars, so 300 chars become 255. This runs
        // after the raw text is logged and before the token check.
        q = q.replace("#", "");
        if (q.length() > 255) { // TODO count chinese
            q = q.substring(0, 255);
        }

        Map<String, String> result = new HashMap<>();
        // imageUrl is optional, and a missing value is sent as an empty string.
        if (imageUrl == null) {
            imageUrl = "";
        }

        String url = UrlBuilder.service("USER-SERVICE").method("checkToken")
                .keyValue("userId", userId)
                .keyValue("token", token)
                .getUrl();
        Boolean passTokenCheck = restTemplate.getForEntity(url, boolean.class).getBody();

        if (!passTokenCheck) {
            result.put("success", "false");
            result.put("errMsg", "Add questions failed, token is wrong!");
            return result;
        }

        Float validScore = random.nextInt(10) / 10.0f;
        url = UrlBuilder.service("QUESTION-SERVICE").method("addQuestion")
                .keyValue("userId", userId)
                .keyValue("content", q)
                .keyValue("imageUrl", imageUrl)
                .kv("priority", 0L)
                .kv("status", 0L)
                .kv("validScore", validScore)
                .getUrl();
        Boolean addQSuccess = restTemplate.getForEntity(url, boolean.class).getBody();
        result.put("success", addQSuccess + "");
        return result;
    }

    @RequestMapping("updateTimeSpend")
    public boolean updateTimeSpend(@RequestParam String type, @RequestParam long id, @RequestParam int timeSpend,
                                   @RequestParam long userId, @RequestParam String token) {
        if (!passTokenCheck(userId, token)) {
            return false;
        }
        boolean result;
        if (type.equals("todo")) {
            result = restTodoController.updateTimeSpend(id, timeSpend);
        } else {
            result = restQandAController.updateTimeSpend(id, timeSpend);
        }
        return result;
    }


    /**
     * Creates a processing task dated today with a random validScore from 0.0 to 0.9 and returns
     * QUESTION-SERVICE's reply map unchanged.
     */
    @RequestMapping("addAsProcessingTask")
    public Map<String, Object> addAsProcessingTask(@RequestParam String content, @RequestParam long userId,
                                                   @RequestParam String token) {
        if (!passTokenCheck(userId, token)) {
            return TOKEN_IS_WRONG;
        }
        String date = DateUtil.getYYYY_MM_DD();
        Float validScore = random.nextInt(10) / 10.0f;

        String url = UrlBuilder.service("QUESTION-SERVICE").method("addAsProcessingTask")
                .kv("content", content)
                .kv("userId", userId)
                .kv("date", date)
                .kv("validScore", validScore)
                .getUrl();
        return restTemplate.getForEntity(url, HashMap.class).getBody();
    }

    /**
     * Returns the raw list QUESTION-SERVICE sends for the user. This endpoint checks no token.
     */
    @RequestMapping("getProcessingTasks")
    public List<Map<String, Object>> getProcessingTasks(@RequestParam long userId) {
        String url = UrlBuilder.service("QUESTION-SERVICE").method("getProcessingTasks")
                .kv("userId", userId)
                .getUrl();
        return restTemplate.getForEntity(url, ArrayList.class).getBody();
    }

    /**
     * Forwards the task id and type to maskTaskAsTop along with today's date and returns the reply
     * map unchanged.
     */
    @RequestMapping("maskTaskAsTop")
    public Map<String, Object> maskTaskAsTop(@RequestParam long userId, @RequestParam String type,
                                             @RequestParam long id, @RequestParam String token) {
        if (!passTokenCheck(userId, token)) {
            return TOKEN_IS_WRONG;
        }
        String url = UrlBuilder.service("QUESTION-SERVICE").method("maskTaskAsTop")
                .kv("date", DateUtil.getYYYY_MM_DD())
                .kv("userId", userId).kv("id", id).kv("type", type)
                .getUrl();
        return restTemplate.getForEntity(url, HashMap.class).getBody();
    }
}
