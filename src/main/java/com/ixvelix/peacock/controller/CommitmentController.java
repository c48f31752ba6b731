/*
 * Renders the mycommitment page for one user. It fetches that user's questions for today from
 * QUESTION-SERVICE, paged and filtered by keyword, then copies the question list and the paging
 * values into the model for the template.
 */
package com.ixvelix.peacock.controller;

import com.ixvelix.peacock.util.UrlBuilder;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.client.RestTemplate;

@Controller
@RequestMapping("commitment")
public class CommitmentController {
    @Autowired
    private RestTemplate restTemplate;

    @RequestMapping("")
    public String mycommitment(Model model, HttpSession session, @RequestParam Long userId, Integer page, String keyword) {
        if (userId == null) {
            return "redirect:/toLogin";
        }
        // A missing, zero or negative page falls back to 1 and a missing keyword falls back to
        // empty, so the service always receives both values.
        if (page == null || page <= 0) page = 1;
        if (keyword == null) keyword = "";

        long currentUserId = -1;
        // The session stores userId as a String, so it is parsed here; without a session value,
        // currentUserId stays -1.
        if (session.getAttribute("userId") != null) {
            currentUserId = Long.parseLong((String) session.getAttribute("userId"));
        }
        if (currentUserId != userId.longValue()) {
            // TODO when access other people's page, their password is encrypted
        }
        String url = UrlBuilder.service("QUESTION-SERVICE").method("getAllTodayQuestionsByUserId")
                .kv("userId", userId.longValue()).kv("page", page).kv("keyword", keyword)
                .getUrl();
        Map<String, Object> result = restTemplate.getForEntity(url, Map.class).getBody();
        model.addAttribute("questions", result.get("questions"));
        // Turns the page count into the list 1..pageSize used for page links, so 3 gives [1, 2, 3]
        // and 0 gives an empty list.
        model.addAttribute("pageSize", IntStream.range(1, ((Integer) result.get("pageSize")) + 1)
                .boxed().collect(Collectors.toList()));
        model.addAttribute("currentPage", page);
        model.addAttribute("userId", userId);
        model.addAttribute("keyword", keyword);
        model.addAttribute("lastPage", page - 1); // TODO dont show when page=1
        model.addAttribute("nextPage", page + 1); // TODO dont show when currentPage=totalPage
        model.addAttribute("totalPage", result.get("pageSize")); // TODO dont show when currentPage=totalPage
        model.addAttribute("currentPage", page);
        return "mycommitment";
    }


}
