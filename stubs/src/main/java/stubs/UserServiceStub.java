/*
 * Keeps users in a concurrent map keyed by id. register refuses a taken username or email, then
 * numbers the new user one past the current count. login matches the username or email together
 * with the password and stores a fresh random token, which checkToken compares against.
 */
package stubs;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for USER-SERVICE: keeps the users in memory and answers as peacock's Response reads it.
 */
@RestController
public class UserServiceStub {
    static class User {
        long id;
        String username, password, email, dream, token;
    }

    private final Map<Long, User> users = new ConcurrentHashMap<>();

    @GetMapping("/register")
    public synchronized Map<String, Object> register(String username, String password, String email, String dream) {
        if (isUsernameExisted(username)) {
            return answer(false, "Username is existed, please try another!", null);
        }
        if (isEmailExisted(email)) {
            return answer(false, "Email is existed, please try another!", null);
        }
        User user = new User();
        user.id = users.size() + 1;
        user.username = username;
        user.password = password;
        user.email = email;
        user.dream = dream;
        users.put(user.id, user);
        Map<String, String> externalData = new HashMap<>();
        externalData.put("userId", String.valueOf(user.id));
        return answer(true, "", externalData);
    }

    @GetMapping("/login")
    public Map<String, Object> login(String account, String password) {
        Optional<User> found = users.values().stream()
                .filter(u -> (u.username.equals(account) || u.email.equals(account)) && u.password.equals(password))
                .findFirst();
        if (found.isEmpty()) {
            return answer(false, "Account or password is wrong!", null);
        }
        User user = found.get();
        user.token = UUID.randomUUID().toString();
        Map<String, String> externalData = new HashMap<>();
        externalData.put("userId", String.valueOf(user.id));
        externalData.put("username", user.username);
        externalData.put("dream", user.dream);
        externalData.put("token", user.token);
        return answer(true, "", externalData);
    }

    @GetMapping("/checkToken")
    public boolean checkToken(long userId, String token) {
        User user = users.get(userId);
        return user != null && user.token != null && user.token.equals(token);
    }

    @GetMapping("/isUsernameExisted")
    public boolean isUsernameExisted(String username) {
        return users.values().stream().anyMatch(u -> u.username.equals(username));
    }

    @GetMapping("/isEmailExisted")
    public boolean isEmailExisted(String email) {
        return users.values().stream().anyMatch(u -> u.email.equals(email));
    }

    private static Map<String, Object> answer(boolean success, String errormsg, Map<String, String> externalData) {
        Map<String, Object> response = new HashMap<>();
        response.put("success", success);
        response.put("errormsg", errormsg);
        response.put("externalData", externalData);
        return response;
    }
}
