/*
 * Drives the /api endpoints through MockMvc while the inherited mock server answers USER-SERVICE
 * and QUESTION-SERVICE. Each test queues the service calls a request must make and the reply each
 * one gets. A token that matches the static USERID_TOKEN_CACHE entry passes without a call; any
 * other token is checked by a checkToken call. A call with no queued answer fails the request, so
 * leaving an expectation out proves that call is not made.
 */
package com.ixvelix.peacock;

import static org.hamcrest.Matchers.matchesPattern;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.ixvelix.peacock.controller.APIContoller;

import java.time.LocalDate;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ApiTest extends ServiceMockTest {
    /**
     * The login call as it is sent: the at sign is encoded as %40 and the password is sent as its
     * MD5.
     */
    static final String LOGIN = "login?account=alice%40example.com&password=" + ABC123_MD5;
    /**
     * Today's date in ISO form, fixed when the class loads, as it reaches chooseATask.
     */
    static final String CHOOSE = "chooseATask?userId=7&date=" + LocalDate.now();
    static final String TASK = "{\"id\":12,\"type\":\"todo\",\"content\":\"Read a book\",\"priority\":3}";
    /**
     * An id of 0 is how the service says there is no task left.
     */
    static final String NO_TASK = "{\"id\":0}";
    static final String GOOD_JOB = "Good job, you've done all your problems and todos.";

    /** The current task's calls pass their token check from the cache. */
    @BeforeEach
    void cacheToken() {
        // The cache is static and outlives each test, so this reset gives every test user 7 with
        // token t7. A test that needs another state overwrites or removes the entry.
        APIContoller.USERID_TOKEN_CACHE.put(7L, "t7");
    }

    @Test
    void getTokenGivesTheLoginsTokenAndCachesItElseNothing() throws Exception {
        // Identical expectations are used in the order they were queued, so the first request
        // below logs in and the second is refused.
        answer(LOGIN, LOGGED_IN);
        answer(LOGIN, LOGIN_FAILED);
        mvc.perform(get("/api/getToken").param("account", "alice@example.com").param("password", "abc123"))
                .andExpect(content().json("{\"token\":\"t7\",\"userId\":\"7\",\"dream\":\"Fly a plane\"}", true));
        // The login also stores the token under the user id, so later calls for user 7 can skip
        // checkToken.
        assertEquals("t7", APIContoller.USERID_TOKEN_CACHE.get(7L));
        // A refused login answers an empty object, with no token or error field.
        mvc.perform(get("/api/getToken").param("account", "alice@example.com").param("password", "abc123"))
                .andExpect(content().json("{}", true));
    }

    @Test
    void addTAndAddQAddAfterTheTokenCheck() throws Exception {
        // With "cached" stored, only a request carrying that exact token passes without asking.
        // The addT with t7 does not match and asks, and addQ asks too, hence the two checkToken
        // answers.
        APIContoller.USERID_TOKEN_CACHE.put(7L, "cached");
        // addT passes from the cache without asking USER-SERVICE; addQ always asks
        answer("checkToken?userId=7&token=t7", "true");
        answer("checkToken?userId=7&token=t7", "true");
        answer(added("todo/addTodo?userId=7&todo=Read%20a%20book&validScore=", "&status=0&priority=0"), "true");
        answer(added("todo/addTodo?userId=7&todo=Call%20home&validScore=", "&status=0&priority=0"), "true");
        answer(added("addQuestion?userId=7&content=Why%2042&imageUrl=&priority=0&status=0&validScore=", ""), "true");
        mvc.perform(get("/api/addT").param("todo", "Read a book").param("userId", "7").param("token", "cached"))
                .andExpect(jsonPath("$.success").value("true"));
        mvc.perform(get("/api/addT").param("todo", "Call home").param("userId", "7").param("token", "t7"))
                .andExpect(jsonPath("$.success").value("true"));
        mvc.perform(get("/api/addQ").param("q", "Why #42").param("userId", "7").param("token", "t7"))
                .andExpect(jsonPath("$.success").value("true"));
    }

    @Test
    void aFailedTokenCheckAddsOrChangesNothing() throws Exception {
        // Removing user 8 makes every call ask checkToken, so there is one false answer per
        // request.
        APIContoller.USERID_TOKEN_CACHE.remove(8L);
        for (int i = 0; i < 4; i++) {
            answer("checkToken?userId=8&token=stale", "false");
        }
        // addT and addQ share this message, while doneATask and maskTaskAsTop answer the shorter
        // one below. No add, status or time call is queued, so any such call would fail the test.
        String failed = "{\"success\":\"false\",\"errMsg\":\"Add questions failed, token is wrong!\"}";
        mvc.perform(get("/api/addT").param("todo", "Read").param("userId", "8").param("token", "stale"))
                .andExpect(content().json(failed, true));
        mvc.perform(get("/api/addQ").param("q", "Why").param("userId", "8").param("token", "stale"))
                .andExpect(content().json(failed, true));
        String wrong = "{\"success\":\"false\",\"errMsg\":\"Token is wrong!\"}";
        mvc.perform(get("/api/doneATask").param("userId", "8").param("type", "todo").param("id", "12")
                .param("timeSpend", "5").param("token", "stale")).andExpect(content().json(wrong, true));
        mvc.perform(get("/api/maskTaskAsTop").param("userId", "8").param("type", "todo").param("id", "12")
                .param("token", "stale")).andExpect(content().json(wrong, true));
    }

    @Test
    void doneATaskWithIdZeroFinishesTheCurrentTaskAndGivesTheNext() throws Exception {
        // Id 0 means the current task. chooseATask gives task 12, which is marked status 2 with 5
        // of time spent, and a second chooseATask then finds none, so the reply is the closing
        // message.
        answer(CHOOSE, TASK);
        answer("todo/adjustStatus?todoId=12&status=2", "true");
        answer("todo/updateTimeSpend?todoId=12&time=5", "true");
        answer(CHOOSE, NO_TASK);
        mvc.perform(get("/api/doneATask").param("userId", "7").param("type", "todo").param("id", "0")
                        .param("timeSpend", "5").param("token", "t7"))
                .andExpect(content().json("{\"id\":0,\"type\":\"todo\",\"content\":\"" + GOOD_JOB + "\"}", true));
    }

    @Test
    void withNoCurrentTaskNothingChanges() throws Exception {
        // Both lookups find no task, so no status or time call is made and the reply's content is
        // the closing message.
        answer(CHOOSE, NO_TASK);
        answer(CHOOSE, NO_TASK);
        mvc.perform(get("/api/unpinATask").param("userId", "7").param("type", "todo").param("id", "0")
                .param("timeSpend", "5").param("token", "t7")).andExpect(jsonPath("$.content").value(GOOD_JOB));
    }

    @Test
    void unpinChangeAndTimeSpendActOnTheGivenTask() throws Exception {
        // With an explicit id, no lookup comes before the change. Unpinning question 13 sets
        // status 0 and records 5, and changing it to priority 3 reaches the service as priority 2
        // with 6 recorded. Each then answers the next task from chooseATask.
        answer("adjustStatus?recordId=13&status=0", "true");
        answer("updateTimeSpend?recordId=13&time=5", "true");
        answer("adjustPriority?recordId=13&priority=2", "true");
        answer("updateTimeSpend?recordId=13&time=6", "true");
        answer("todo/updateTimeSpend?todoId=12&time=7", "true");
        answer(CHOOSE, TASK);
        answer(CHOOSE, TASK);
        mvc.perform(get("/api/unpinATask").param("userId", "7").param("type", "question").param("id", "13")
                .param("timeSpend", "5").param("token", "t7")).andExpect(content().json(TASK));
        mvc.perform(get("/api/changeATask").param("userId", "7").param("type", "question").param("id", "13")
                .param("priority", "3").param("timeSpend", "6").param("token", "t7")).andExpect(content().json(TASK));
        // updateTimeSpend answers the service's plain true, not a task.
        mvc.perform(get("/api/updateTimeSpend").param("type", "todo").param("id", "12").param("timeSpend", "7")
                        .param("userId", "7").param("token", "t7"))
                .andExpect(content().string("true"));
    }

    @Test
    void processingTasksAreAddedListedAndMarkedTop() throws Exception {
        // The processing task is filed under today's date; getProcessingTasks is called below
        // without a token.
        String today = "&date=" + LocalDate.now();
        answer(added("addAsProcessingTask?content=Write&userId=7" + today + "&validScore=", ""), TASK);
        answer("getProcessingTasks?userId=7", "[" + TASK + "]");
        // maskTaskAsTop sends date, userId, id and type in that order.
        answer("maskTaskAsTop?date=" + LocalDate.now() + "&userId=7&id=12&type=todo", TASK);
        mvc.perform(get("/api/addAsProcessingTask").param("content", "Write").param("userId", "7").param("token", "t7"))
                .andExpect(content().json(TASK));
        mvc.perform(get("/api/getProcessingTasks").param("userId", "7")).andExpect(content().json("[" + TASK + "]"));
        mvc.perform(get("/api/maskTaskAsTop").param("userId", "7").param("type", "todo").param("id", "12")
                .param("token", "t7")).andExpect(content().json(TASK));
    }

    /** A call whose validScore is drawn at random, from 0.0 to 0.9. */
    private static org.hamcrest.Matcher<String> added(String before, String after) {
        // Pattern.quote keeps the URL's question mark and dots literal; between the two parts one
        // digit after "0." matches, for example validScore=0.7&status=0&priority=0.
        return matchesPattern(Pattern.quote(SERVICE + before) + "0\\.\\d" + Pattern.quote(after));
    }
}
