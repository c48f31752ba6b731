/*
 * Exercises the page controllers through MockMvc: login, register, sign-out, the item list, item
 * actions and the commitment list, with every service call answered by the inherited mock server.
 * Pages that need a login read the user from the session, which logIn fills for user 7 before each
 * test; requests sent without it are redirected to /toLogin. Rendered pages are checked by
 * fragments of their HTML, in which links show & escaped as &amp;.
 */
package com.ixvelix.peacock;

import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class PagesTest extends ServiceMockTest {
    /**
     * One item and a pageSize of 2, which the commitment page turns into a link to page 2.
     */
    static final String ITEMS = "{\"questions\":[{\"id\":12,\"type\":\"todo\",\"content\":\"Read a book\","
            + "\"priority\":3,\"validScore\":0.5}],\"pageSize\":2}";
    /**
     * The query every item action redirects to, built from the page, user, valid, sortStrategy and
     * keyword that act sends.
     */
    static final String BACK = "?page=1&userId=7&valid=false&sortStrategy=time&keyword=";

    /**
     * JUnit makes a new instance per test, so each test gets its own session.
     */
    final MockHttpSession session = new MockHttpSession();

    @BeforeEach
    void logIn() {
        session.setAttribute("userId", "7");
        session.setAttribute("username", "alice");
        session.setAttribute("dream", "Fly a plane");
    }

    @Test
    void logInFillsTheSessionElseShowsTheMessage() throws Exception {
        mvc.perform(get("/toLogin")).andExpect(content().string(containsString("action=\"/login\"")));
        // The plus sign is sent as %2B, the at sign as %40 and the password as its MD5.
        String login = "login?account=alice%2Bwork%40example.com&password=" + ABC123_MD5;
        answer(login, LOGGED_IN);
        answer(login, LOGIN_FAILED);
        MockHttpSession fresh = new MockHttpSession();
        // A fresh session shows the login writing all four attributes from externalData. Success
        // redirects to page 1 of /qa with valid false and an empty sort and keyword.
        mvc.perform(post("/login").session(fresh).param("account", "alice+work@example.com").param("password", "abc123"))
                .andExpect(redirectedUrl("/qa?page=1&userId=7&valid=false&sortStrategy=&keyword="));
        assertEquals("7", fresh.getAttribute("userId"));
        assertEquals("alice", fresh.getAttribute("username"));
        assertEquals("Fly a plane", fresh.getAttribute("dream"));
        assertEquals("t7", fresh.getAttribute("token"));
        // Sent without a session, the second login is refused and renders the login view with the
        // service's errormsg.
        mvc.perform(post("/login").param("account", "alice+work@example.com").param("password", "abc123"))
                .andExpect(view().name("login"))
                .andExpect(content().string(containsString("Account or password is wrong!")));
    }

    @Test
    void registerShowsTheLoginPageElseForwardsBackWithTheMessage() throws Exception {
        mvc.perform(get("/toRegister").param("errorMsg", "Try again"))
                .andExpect(content().string(allOf(containsString("Try again"), containsString("action=\"/register\""))));
        // The dream's spaces and ampersand are percent-encoded, so the & cannot split the query.
        String register = "register?username=bob&password=" + ABC123_MD5 + "&email=bob%40example.com&dream=Sail%20%26%20fly";
        MockHttpServletRequestBuilder form = post("/register").param("username", "bob").param("password", "abc123")
                .param("email", "bob@example.com").param("dream", "Sail & fly");
        answer(register, "{\"success\":true,\"errormsg\":\"\"}");
        answer(register, "{\"success\":false,\"errormsg\":\"Username is existed\"}");
        mvc.perform(form).andExpect(view().name("login"));
        // A refused registration forwards back with the service's errormsg as a percent-encoded
        // parameter.
        mvc.perform(form).andExpect(forwardedUrl("/toRegister?errorMsg=Username%20is%20existed"));
    }

    @Test
    void signOutEmptiesTheSession() throws Exception {
        session.setAttribute("token", "t7");
        mvc.perform(get("/signOut").session(session)).andExpect(view().name("login"));
        // Every attribute is removed, the token included.
        assertFalse(session.getAttributeNames().hasMoreElements());
    }

    @Test
    void qaListsTheItemsFoundWithTheSearchFilterAndSort() throws Exception {
        // valid=true is sent to the service as valid=0.31, while page, keyword and sortStrategy
        // pass as given.
        answer("getAllQuestionsByUserId?userId=7&page=2&keyword=book&sortStrategy=priority&valid=0.31", ITEMS);
        // The page shows the session's username and dream, and both the delete link and the page
        // links keep the current filter and sort.
        mvc.perform(get("/qa").session(session).param("page", "2").param("userId", "7").param("valid", "true")
                        .param("keyword", "book").param("sortStrategy", "priority"))
                .andExpect(content().string(allOf(containsString("<h1>alice</h1>"), containsString("Fly a plane"),
                        containsString("<td>Read a book</td>"),
                        containsString("/qa/delete?type=todo&amp;id=12&amp;page=2&amp;valid=true"
                                + "&amp;sortStrategy=priority&amp;keyword=book"),
                        containsString("/qa?page=1&amp;userId=7&amp;valid=true&amp;sortStrategy=priority&amp;keyword=book\">1</a>"))));
    }

    @Test
    void qaNeedsALoginAndShowsOnlyTheSessionsOwnItems() throws Exception {
        // A request for user 8 on page 0 with an empty sortStrategy. With a session, the service
        // is asked for user 7, page 1, sortStrategy time and valid 0.0 instead, so the session's
        // user replaces the parameter.
        MockHttpServletRequestBuilder otherUser = get("/qa").param("page", "0").param("userId", "8")
                .param("valid", "false").param("keyword", "").param("sortStrategy", "");
        answer("getAllQuestionsByUserId?userId=7&page=1&keyword=&sortStrategy=time&valid=0.0", ITEMS);
        mvc.perform(otherUser).andExpect(redirectedUrl("/toLogin"));
        // The model holds userId as the Long 7, while the session holds the string "7".
        mvc.perform(otherUser.session(session)).andExpect(model().attribute("userId", 7L));
        mvc.perform(get("/qa/homepage").session(session))
                .andExpect(redirectedUrl("/qa?page=1&userId=7&valid=false&sortStrategy=&keyword="));
        mvc.perform(get("/qa/homepage")).andExpect(redirectedUrl("/toLogin"));
        mvc.perform(get("/qa/delete").param("type", "todo").param("id", "12").param("page", "1").param("valid", "false")
                .param("sortStrategy", "time").param("keyword", "")).andExpect(redirectedUrl("/toLogin"));
        // /qa/index renders without a session.
        mvc.perform(get("/qa/index").param("userId", "7")).andExpect(view().name("index"));
    }

    @Test
    void itemActionsCallTheServiceAndRedirectBack() throws Exception {
        answer("todo/deleteTodo?todoId=12", "true");
        answer("chooseTodayQuestion?recordId=12", "true");
        answer("setValid?recordId=12&valid=true", "true");
        answer("todo/adjustStatus?todoId=12&status=2", "true");
        answer("adjustStatus?recordId=12&status=0", "true");
        answer("adjustStatus?recordId=12&status=2", "true");
        // Two days ahead is 2 × 86,400,000 = 172,800,000 ms past now. postponeUntil must fall
        // within a minute of it, which allows for the time the requests take.
        long twoDays = System.currentTimeMillis() + 2 * 24 * 60 * 60 * 1000L;
        server.expect(requestTo(startsWith(SERVICE + "postponeATask?type=todo&id=12&postponeUntil=")))
                .andExpect(request -> assertTrue(Math.abs(Long.parseLong(request.getURI().getQuery()
                        .replaceAll(".*postponeUntil=", "")) - twoDays) < 60_000))
                .andRespond(withSuccess("true", MediaType.APPLICATION_JSON));
        mvc.perform(act("/qa/delete", "todo")).andExpect(redirectedUrl("/qa" + BACK));
        mvc.perform(act("/qa/pin", "question")).andExpect(redirectedUrl("/qa" + BACK));
        // returnTo picks the page to go back to, here /commitment.
        mvc.perform(act("/qa/done", "todo").param("returnTo", "commitment")).andExpect(redirectedUrl("/commitment" + BACK));
        // a returnTo given with its slash stays on this site
        mvc.perform(act("/qa/done", "question").param("returnTo", "/commitment")).andExpect(redirectedUrl("/commitment" + BACK));
        // unpin returns to /commitment even without a returnTo.
        mvc.perform(act("/qa/unpin", "question")).andExpect(redirectedUrl("/commitment" + BACK));
        mvc.perform(act("/qa/postpone", "todo").param("period", "2")).andExpect(redirectedUrl("/qa" + BACK));
        mvc.perform(act("/qa/help", "todo").param("period", "2")).andExpect(redirectedUrl("/qa" + BACK));
    }

    @Test
    void commitmentListsTheCommittedItems() throws Exception {
        // Given only userId, the list asks for page 1 with an empty keyword.
        answer("getAllTodayQuestionsByUserId?userId=7&page=1&keyword=", ITEMS);
        // Done links carry returnTo=commitment, so finishing an item comes back here.
        mvc.perform(get("/commitment").session(session).param("userId", "7"))
                .andExpect(content().string(allOf(containsString("<td>Read a book</td>"),
                        containsString("/qa/done?type=todo&amp;id=12&amp;page=1&amp;returnTo=commitment"),
                        containsString("/qa/unpin?type=todo&amp;id=12&amp;page=1"),
                        containsString("/commitment?userId=7&amp;page=2&amp;keyword=\">2</a>"))));
    }

    @Test
    void aboutUsAndAchievementsShowTheirPages() throws Exception {
        mvc.perform(get("/aboutUs")).andExpect(content().string(containsString("<h1>About us</h1>")));
        mvc.perform(get("/achieve")).andExpect(content().string(containsString("<h1>My achievements</h1>")));
    }

    /**
     * The shared item request: item 12 of the given type on page 1, with valid false, sort by
     * time, no keyword and the logged-in session. BACK echoes these values.
     */
    private MockHttpServletRequestBuilder act(String path, String type) {
        return get(path).session(session).param("type", type).param("id", "12").param("page", "1")
                .param("valid", "false").param("sortStrategy", "time").param("keyword", "");
    }
}
