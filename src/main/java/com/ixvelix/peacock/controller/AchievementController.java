/*
 * Maps /achieve to the myachievement view template without adding any model data.
 */
package com.ixvelix.peacock.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("achieve")
public class AchievementController {
    @RequestMapping("")
    public String achieve() {
        // TODO make sure filter use reg
        return "myachievement";
    }
}
