package com.ixvelix.peacock.controller;

import com.ixvelix.peacock.util.UrlBuilder;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriUtils;

@Controller
@RequestMapping("qa")
public class QandAController {
    private static final Logger log = LoggerFactory.getLogger(QandAController.class);
    @Autowired
    private RestTemplate restTemplate;
    @Autowired
    private RestQandAController restQandAController;
    @Autowired
    private RestTodoController restTodoController;

    @RequestMapping("flashcard")
    public String flashcard(HttpSession session) {
        return "";
    }

    @RequestMapping("myachievement")
    public String myachievement() {
        return "";
    }

    /**
     * Sends a logged-in user to page 1 of the list with an empty sortStrategy and keyword, which
     * index then turns into time sorting.
     */
    @RequestMapping("homepage")
    public String homepage(HttpSession session) {
        if (session.getAttribute("userId") != null) {
            return "redirect:/qa?page=1&userId=" + session.getAttribute("userId")
                    + "&valid=false&sortStrategy=&keyword=";
        }
        return "redirect:/toLogin";
    }

    /**
     * Builds the list page from getAllQuestionsByUserId, filling in defaults for missing
     * parameters. It always shows the session user's items, whatever userId the request carries.
     */
    @RequestMapping("")
    public String index(Model model, @RequestParam Integer page, @RequestParam Long userId, HttpSession session,
                        @RequestParam Boolean valid, @RequestParam String keyword, @RequestParam String sortStrategy) {
        if (StringUtils.isEmpty(sortStrategy)) {
            sortStrategy = "time";
        }
        if (userId == null) {
            return "redirect:/toLogin";
        }
        if (valid == null) {
            valid = false;
        }
        if (page == null || page <= 0) page = 1;
        if (keyword == null) {
            keyword = "";
        }
        // The session userId, stored as a String, replaces any different userId from the request.
        // Without a session the user is sent to login even when userId was given.
        if (session.getAttribute("userId") != null) {
            long currentUserId = Long.parseLong((String) session.getAttribute("userId"));
            if (userId != currentUserId) {
                // TODO when access other people's page, their password is encrypted
                userId = currentUserId;
            }
            String url = UrlBuilder.service("QUESTION-SERVICE").method("getAllQuestionsByUserId")
                    .kv("userId", userId.longValue()).kv("page", page).kv("keyword", keyword)
                    .kv("sortStrategy", sortStrategy).kv("valid", 0.0f).getUrl();
            // valid=true sends 0.31 instead of 0.0 as the service's valid value.
            if (valid) {
                url = UrlBuilder.service("QUESTION-SERVICE").method("getAllQuestionsByUserId")
                        .kv("userId", userId.longValue()).kv("page", page).kv("keyword", keyword)
                        .kv("sortStrategy", sortStrategy).kv("valid", 0.31f).getUrl();
            }

            Map<String, Object> result = restTemplate.getForEntity(url, Map.class).getBody();
            model.addAttribute("questions", result.get("questions"));
            // Builds the list 1..pageSize for page links, so a pageSize of 2 gives [1, 2].
            model.addAttribute("pageSize", IntStream.range(1, ((Integer) result.get("pageSize")) + 1)
                    .boxed().collect(Collectors.toList()));
            model.addAttribute("currentPage", page);
            model.addAttribute("userId", userId);
            model.addAttribute("keyword", keyword);
            model.addAttribute("lastPage", page - 1); // TODO dont show when page=1
            model.addAttribute("nextPage", page + 1); // TODO dont show when currentPage=totalPage
            model.addAttribute("totalPage", result.get("pageSize")); // TODO dont show when currentPage=totalPage
            model.addAttribute("currentPage", page);
            model.addAttribute("sortStrategy", sortStrategy);
            model.addAttribute("valid", valid);
            return "index";
        } else {
            return "redirect:/toLogin";
        }
    }

    /**
     * Renders the index view with no questions or paging attributes in the model.
     */
    @RequestMapping("index")
    public String emptyIndex(Model model, @RequestParam long userId) {
        return "index";
    }

    @RequestMapping("delete")
    public String delete(@RequestParam String type, @RequestParam long id, @RequestParam Integer page,
                         @RequestParam boolean valid, @RequestParam String sortStrategy, @RequestParam String keyword,
                         HttpSession session) {
        if (session.getAttribute("userId") == null) {
            return "redirect:/toLogin";
        }
        if (page == null) {
            page = 1;
        }
        if (type.equals("todo")) {
            restTodoController.deleteTodo(id);
        } else {
            restQandAController.deleteRecord(id);
        }

        // The keyword is URL-encoded in UTF-8 so characters like '&' or spaces survive the
        // redirect; for example, "a&b" becomes "a%26b".
        return "redirect:/qa?page=" + page + "&userId=" + session.getAttribute("userId")
                + "&valid=" + valid + "&sortStrategy=" + sortStrategy + "&keyword=" + UriUtils.encode(keyword, StandardCharsets.UTF_8);
    }

    @RequestMapping("pin")
    public String pin(@RequestParam String type, @RequestParam long id, @RequestParam Integer page,
                      @RequestParam boolean valid, @RequestParam String sortStrategy, @RequestParam String keyword,
                      HttpSession session) {
        if (session.getAttribute("userId") == null) {
            return "redirect:/toLogin";
        }
        if (page == null) {
            page = 1;
        }
        if (type.equals("todo")) {
            restTodoController.adjustStatus(id, 1);
        } else {
            restQandAController.chooseTodayQuestion(id);
        }
        return "redirect:/qa?page=" + page + "&userId=" + session.getAttribute("userId")
                + "&valid=" + valid + "&sortStrategy=" + sortStrategy + "&keyword=" + UriUtils.encode(keyword, StandardCharsets.UTF_8);
    }

    /**
     * Sets the item's status to 2 and redirects to the path in returnTo instead of always to /qa.
     */
    @RequestMapping("done")
    public String done(@RequestParam String type, @RequestParam long id, @RequestParam Integer page,
                       @RequestParam String returnTo, @RequestParam boolean valid, @RequestParam String sortStrategy, @RequestParam String keyword,
                       HttpSession session) {
        if (session.getAttribute("userId") == null) {
            return "redirect:/toLogin";
        }
        if (page == null) {
            page = 1;
        }

        if (type.equals("todo")) {
            restTodoController.adjustStatus(id, 2);
        } else {
            restQandAController.adjustStatus(id, 2);
        }
        // Strips every leading slash and backslash from returnTo, so "//commitment" becomes
        // "commitment" and the target reads "redirect:/commitment?page=...".
        return "redirect:/" + returnTo.replaceFirst("^[/\\\\]+", "") + "?page=" + page + "&userId=" + session.getAttribute("userId")
                + "&valid=" + valid + "&sortStrategy=" + sortStrategy + "&keyword=" + UriUtils.encode(keyword, StandardCharsets.UTF_8);
    }

    /**
     * Sets the item's status back to 0 and returns to /commitment instead of /qa.
     */
    @RequestMapping("unpin")
    public String unpin(@RequestParam String type, @RequestParam long id, @RequestParam Integer page,
                        @RequestParam boolean valid, @RequestParam String sortStrategy, @RequestParam String keyword,
                        HttpSession session) {
        if (session.getAttribute("userId") == null) {
            return "redirect:/toLogin";
        }
        if (page == null) {
            page = 1;
        }
        if (type.equals("todo")) {
            restTodoController.adjustStatus(id, 0);
        } else {
            restQandAController.adjustStatus(id, 0);
        }
        return "redirect:/commitment?page=" + page + "&userId=" + session.getAttribute("userId")
                + "&valid=" + valid + "&sortStrategy=" + sortStrategy + "&keyword=" + UriUtils.encode(keyword, StandardCharsets.UTF_8);
    }

    @RequestMapping("postpone")
    public String postpone(@RequestParam long id, @RequestParam int page, @RequestParam String type,
                           @RequestParam int period, @RequestParam boolean valid, @RequestParam String sortStrategy,
                           @RequestParam String keyword,
                           HttpSession session) {
        if (session.getAttribute("userId") == null) {
            return "redirect:/toLogin";
        }
        // Multiplying by 24L makes the sum long arithmetic before the int period can overflow. For
        // example, period 3 adds 259,200,000 ms to the current time.
        long postponeUntil = new Date().getTime() + period * 24L * 60 * 60 * 1000;
        String url = UrlBuilder.service("QUESTION-SERVICE").method("postponeATask")
                .kv("type", type).kv("id", id).kv("postponeUntil", postponeUntil).getUrl();

        // The boolean reply is discarded, so the redirect happens whether or not the service
        // reports success.
        restTemplate.getForEntity(url, boolean.class).getBody();
        return "redirect:/qa?page=" + page + "&userId=" + session.getAttribute("userId")
                + "&valid=" + valid + "&sortStrategy=" + sortStrategy + "&keyword=" + UriUtils.encode(keyword, StandardCharsets.UTF_8);
    }

    /**
     * Changes nothing and requires no session; it only redirects back to the list with the same
     * page and filter values.
     */
    @RequestMapping("help")
    public String help(@RequestParam long id, @RequestParam int page, @RequestParam String type,
                       @RequestParam int period, @RequestParam boolean valid,
                       @RequestParam String sortStrategy, @RequestParam String keyword,
                       HttpSession session) {
        return "redirect:/qa?page=" + page + "&userId=" + session.getAttribute("userId")
                + "&valid=" + valid + "&sortStrategy=" + sortStrategy + "&keyword=" + UriUtils.encode(keyword, StandardCharsets.UTF_8);
    }
}
