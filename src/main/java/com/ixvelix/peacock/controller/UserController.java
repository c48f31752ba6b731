/*
 * Handles the page-level login, registration and sign-out flow and returns view names or
 * redirects. login and register pass the password through PasswordUtil.md5ify and send it with the
 * other form fields to USER-SERVICE. A successful login stores dream, username, userId and token
 * in the HTTP session, and signOut later removes them. A failed login shows the login view again
 * with an error message. A failed registration forwards to toRegister, which puts the message in
 * the model for the register view.
 */
package com.ixvelix.peacock.controller;

import com.alibaba.fastjson.JSONObject;
import com.ixvelix.peacock.controller.response.Response;
import com.ixvelix.peacock.util.PasswordUtil;
import com.ixvelix.peacock.util.UrlBuilder;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriUtils;

/**
 * 用户Controller，处理用户登陆、注册相关工作
 */
@RequestMapping("")
@Controller
public class UserController {
    private static final Logger log = LoggerFactory.getLogger(UserController.class);
    @Autowired
    RestTemplate restTemplate;

    @RequestMapping("toLogin")
    public String toLogin(){
        return "login";
    }

    @RequestMapping(value = "login", method = RequestMethod.POST)
    public String login(@RequestParam String account, @RequestParam String password, Model model, HttpSession session){
        // If md5ify throws, the exception is only printed and password_md5 stays null, and that
        // null is what goes into the URL as the password value.
        String password_md5 = null;
        try {
            password_md5 = PasswordUtil.md5ify(password);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = UrlBuilder.service("USER-SERVICE")
                .method("login")
                .keyValue("account",account)
                .keyValue("password", password_md5)
                .getUrl();
        // The reply is read as raw text and parsed into Response with fastjson, whereas register
        // lets RestTemplate convert the body into Response directly.
        String result = restTemplate.getForEntity(url, String.class).getBody();
        Response response = JSONObject.parseObject(result, Response.class);
        if(response.isSuccess()){
            session.setAttribute("dream", response.getExternalDataByKey("dream"));
            session.setAttribute("username", response.getExternalDataByKey("username"));
            String userId = response.getExternalDataByKey("userId");
            session.setAttribute("userId", userId);
            session.setAttribute("token", response.getExternalDataByKey("token"));
            // Leads to the first page of the question list for this user, with valid=false and an
            // empty sortStrategy and keyword.
            return "redirect:/qa?page=1&userId="+userId+"&valid=false&sortStrategy=&keyword=";
        }else{
            model.addAttribute("errorMsg", response.getErrormsg());
            return "login";
        }
    }

    @RequestMapping("toRegister")
    public String toRegister(String errorMsg, Model model){
        // errorMsg is null on a plain visit and holds the decoded message when register forwards
        // here.
        model.addAttribute("errorMsg", errorMsg);
        return "register";
    }

    @RequestMapping(value = "register",method = RequestMethod.POST)
    public String register(@RequestParam String username, @RequestParam String password, @RequestParam String email, String dream){
        String password_md5 = null;
        try {
            password_md5 = PasswordUtil.md5ify(password);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = UrlBuilder.service("USER-SERVICE")
                .method("register")
                .kv("username", username)
                .kv("password",password_md5)
                .kv("email", email)
                .kv("dream", dream)
                .getUrl();
        Response response = restTemplate.getForEntity(url, Response.class).getBody();
        // A successful registration renders the login view directly without redirecting.
        if(response.isSuccess()) {
            return "login";
        }else {
            //如果注册尚未成功，返回注册界面
            return "forward:/toRegister?errorMsg=" + UriUtils.encode(response.getErrormsg(), StandardCharsets.UTF_8);
        }
    }

    @RequestMapping("signOut")
    public String signOut(HttpSession session){
        // Clears the four attributes that login sets; the session itself is not invalidated.
        session.removeAttribute("username");
        session.removeAttribute("userId");
        session.removeAttribute("dream");
        session.removeAttribute("token");
        return "login";
    }
}
