/*
 * Maps /aboutUs to the aboutus view template; the session parameter is never read.
 */
package com.ixvelix.peacock.controller;

import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("aboutUs")
public class AboutUsController {

    @RequestMapping("")
    public String toAboutUs(HttpSession session) {
        // TODO make sure filter use reg
        return "aboutus";
    }
}
