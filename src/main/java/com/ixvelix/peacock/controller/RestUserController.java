/*
 * Serves validation endpoints for registration input under userRestful. The local checks use
 * PasswordUtil and RegExpUtil. Two private helpers ask USER-SERVICE whether a username or an email
 * is already taken. checkRegisterForm runs its checks in a fixed order and returns the first
 * failure message, or success when all of them pass.
 */
package com.ixvelix.peacock.controller;

import com.ixvelix.peacock.util.PasswordUtil;
import com.ixvelix.peacock.util.RegExpUtil;
import com.ixvelix.peacock.util.UrlBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping("userRestful")
public class RestUserController {
    private static final Logger log = LoggerFactory.getLogger(RestUserController.class);

    @Autowired
    RestTemplate restTemplate;

    /**
     * 判断邮箱地址是否已被注册
     */
    private boolean isEmailExisted(String email){
        // Only checkRegisterForm calls this, and only after the email has been found non-empty and
        // matching RegExpUtil.isEmail, so the remote lookup never gets a blank address.
        String url = UrlBuilder.service("USER-SERVICE")
                .method("isEmailExisted")
                .kv("email", email)
                .getUrl();
        return restTemplate.getForEntity(url, boolean.class).getBody();
    }

    @RequestMapping("checkPassword")
    public boolean checkPassword(@RequestParam String password){
        return PasswordUtil.passwordIsValid(password);
    }

    @RequestMapping("checkPasswordSame")
    public boolean checkPasswordSame(@RequestParam String password, @RequestParam String password1){
        // Both are required request parameters, so neither is null here. The comparison is exact
        // and case-sensitive.
        return password.equals(password1);
    }

    @RequestMapping(value = "checkRegisterForm", method = RequestMethod.POST)
    public String checkRegisterForm(String username, String email, String password, String password2, String dream){
        // Checks stop at the first failure, and each remote lookup runs only after its blank check
        // passes. StringUtils.isEmpty is true only for null or an empty string, so a username made
        // of spaces counts as filled in.
        if(StringUtils.isEmpty(username)) {
            return "Username is blank!";
        }
        if(isUsernameExisted(username)){
            return "Username is existed, please try another!";
        }
        if(StringUtils.isEmpty(email)){
            return "Email is blank!";
        }
        if(!RegExpUtil.isEmail(email)){
            return "Please input a valid email!";
        }
        if(isEmailExisted(email)){
            return "Email is existed, please try another!";
        }
        if(StringUtils.isEmpty(password)){
            return "Password is blank!";
        }
        if(StringUtils.isEmpty(password2)){
            return "Please input the password again!";
        }
        // By this point both passwords are non-empty, so equals never meets null.
        // PasswordUtil.passwordIsValid is not applied in this method; it is reached only through
        // checkPassword.
        if(!password.equals(password2)){
            return "Two passwords are not consistent!";
        }
        if(StringUtils.isEmpty(dream)){
            return "Please tell us your goal!";
        }
        return "success";
    }
    /**
     * 判断用户名是否已被注册
     */
    private boolean isUsernameExisted(String username){
        String url = UrlBuilder.service("USER-SERVICE")
                .method("isUsernameExisted")
                .kv("username", username)
                .getUrl();
        return restTemplate.getForEntity(url, boolean.class).getBody();
    }
}
