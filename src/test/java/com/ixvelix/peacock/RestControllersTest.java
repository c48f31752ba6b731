package com.ixvelix.peacock;

import static org.springframework.http.MediaType.APPLICATION_JSON;
import static org.springframework.test.web.client.ExpectedCount.times;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import org.junit.jupiter.api.Test;

class RestControllersTest extends ServiceMockTest {
    @Test
    void registerFormChecksGiveTheirMessagesInOrder() throws Exception {
        // checkPassword follows PasswordUtil.passwordIsValid, so abcdef, which has no digit,
        // fails.
        mvc.perform(get("/userRestful/checkPassword").param("password", "abc123")).andExpect(content().string("true"));
        mvc.perform(get("/userRestful/checkPassword").param("password", "abcdef")).andExpect(content().string("false"));
        mvc.perform(get("/userRestful/checkPasswordSame").param("password", "abc123").param("password1", "abc124"))
                .andExpect(content().string("false"));

        answer("isUsernameExisted?username=alice", "true");
        // Eight forms below carry that username and each asks once whether it exists; the blank
        // one asks nothing.
        server.expect(times(8), requestTo(SERVICE + "isUsernameExisted?username=bob"))
                .andRespond(withSuccess("false", APPLICATION_JSON));
        answer("isEmailExisted?email=alice%40example.com", "true");
        // Five forms carry that address. The blank one, and bob@example, which fails the format
        // check first, make no lookup.
        server.expect(times(5), requestTo(SERVICE + "isEmailExisted?email=bob%40example.com"))
                .andRespond(withSuccess("false", APPLICATION_JSON));
        // Each case fills one more field than the one before, so the messages show the order of
        // the checks, ending in success.
        checkForm("Username is blank!", "", "", "", "", "");
        checkForm("Username is existed, please try another!", "alice", "", "", "", "");
        checkForm("Email is blank!", "bob", "", "", "", "");
        checkForm("Please input a valid email!", "bob", "bob@example", "", "", "");
        checkForm("Email is existed, please try another!", "bob", "alice@example.com", "", "", "");
        checkForm("Password is blank!", "bob", "bob@example.com", "", "", "");
        checkForm("Please input the password again!", "bob", "bob@example.com", "abc123", "", "");
        checkForm("Two passwords are not consistent!", "bob", "bob@example.com", "abc123", "abc124", "");
        checkForm("Please tell us your goal!", "bob", "bob@example.com", "abc123", "abc123", "");
        checkForm("success", "bob", "bob@example.com", "abc123", "abc123", "Sail");
    }

    @Test
    void questionRecordCallsReachQuestionService() throws Exception {
        // chooseTodayQuestion also marks the question valid, in the background
        answer("setValid?recordId=12&valid=true", "true");
        // updateValue: type_id names the kind and the id, attr what to change
        answer("setValid?recordId=13&valid=true", "true");
        answer("todo/adjustPriority?todoId=14&priority=3", "true");
        // Twelve calls, each passed to the service under the same name and parameters.
        expectEach("/qandaRestful/", "", "adjustPriority?recordId=12&priority=3", "adjustStatus?recordId=12&status=2",
                "chooseTodayQuestion?recordId=12", "giveUpQuestion?recordId=12", "addSolution?recordId=12&solution=Sort",
                "updateSolution?solutionId=5&solution=Heap", "addSolutionLink?recordId=12&solutionLink=a.html",
                "updateSolutionLink?solutionId=5&solutionLink=b.html", "deleteRecord?recordId=12",
                "setValid?recordId=12&valid=false", "reverseValid?recordId=12&valid=true",
                "updateTimeSpend?recordId=12&timeSpend=30");
        // A valid of 0.5 on question 13 becomes setValid with true.
        updateValue("question13", "valid", "0.5", "true");
        updateValue("todo14", "priority", "2.6", "true");
        updateValue("todo14", "status", "1", "false");
    }

    @Test
    void todoCallsReachQuestionService() throws Exception {
        // status 1 also marks the todo valid, in the background
        answer("todo/setValid?todoId=14&valid=true", "true");
        expectEach("/todoRestful/", "todo/", "adjustPriority?todoId=14&priority=3", "adjustStatus?todoId=14&status=1",
                "updateTimeSpend?todoId=14&timeSpend=30", "deleteTodo?todoId=14", "setValid?todoId=14&valid=false");
    }

    /** Each call is passed on as it is, but for timeSpend, which the service names time. */
    private void expectEach(String controller, String servicePrefix, String... calls) throws Exception {
        // All answers are queued before any request; the mock server ignores their order.
        for (String call : calls) {
            answer(servicePrefix + call.replace("timeSpend=", "time="), "true");
        }
        for (String call : calls) {
            // Each endpoint must return the service's true as its body.
            mvc.perform(get(controller + call)).andExpect(content().string("true"));
        }
    }

    private void updateValue(String typeId, String attr, String value, String result) throws Exception {
        // type_id joins the kind and the id, as in question13.
        mvc.perform(post("/qandaRestful/updateValue").param("type_id", typeId).param("attr", attr).param("value", value))
                .andExpect(content().string(result));
    }

    private void checkForm(String message, String username, String email, String password, String password2,
                           String dream) throws Exception {
        // Posts the five fields and expects the message of the first failing check, or success.
        mvc.perform(post("/userRestful/checkRegisterForm").param("username", username).param("email", email)
                        .param("password", password).param("password2", password2).param("dream", dream))
                .andExpect(content().string(message));
    }
}
