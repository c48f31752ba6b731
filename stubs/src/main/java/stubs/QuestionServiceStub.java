package stubs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for QUESTION-SERVICE: keeps the questions and todos in memory, in the order they were added.
 * Where it answers a boolean: true when the id exists and the change was made.
 */
@RestController
public class QuestionServiceStub {
    static final String QUESTION = "question", TODO = "todo";
    static final int OPEN = 0, COMMITTED = 1, DONE = 2;
    static final int PAGE_SIZE = 10;

    public static class Solution {
        public long id;
        public String solution, solutionLink;
    }

    public static class Item {
        public long id, userId, postponeUntil;
        public String type, content, imageUrl;
        public int priority, status, timeSpend;
        public float validScore;
        public boolean top;
        public List<Solution> solutions = new ArrayList<>();
    }

    private final AtomicLong ids = new AtomicLong();
    private final AtomicLong solutionIds = new AtomicLong();
    private final Map<Long, Item> items = new ConcurrentSkipListMap<>();

    @GetMapping("/addQuestion")
    public boolean addQuestion(long userId, String content, String imageUrl, int priority, int status, float validScore) {
        keep(QUESTION, userId, content, priority, status, validScore).imageUrl = imageUrl;
        return true;
    }

    @GetMapping("/todo/addTodo")
    public boolean addTodo(long userId, String todo, float validScore, int status, int priority) {
        keep(TODO, userId, todo, priority, status, validScore);
        return true;
    }

    @GetMapping("/adjustPriority")
    public boolean adjustPriority(long recordId, int priority) {
        return change(recordId, QUESTION, i -> i.priority = priority);
    }

    @GetMapping("/todo/adjustPriority")
    public boolean adjustTodoPriority(long todoId, int priority) {
        return change(todoId, TODO, i -> i.priority = priority);
    }

    @GetMapping("/adjustStatus")
    public boolean adjustStatus(long recordId, int status) {
        return change(recordId, QUESTION, i -> i.status = status);
    }

    @GetMapping("/todo/adjustStatus")
    public boolean adjustTodoStatus(long todoId, int status) {
        return change(todoId, TODO, i -> i.status = status);
    }

    @GetMapping("/chooseTodayQuestion")
    public boolean chooseTodayQuestion(long recordId) {
        return adjustStatus(recordId, COMMITTED);
    }

    @GetMapping("/giveUpQuestion")
    public boolean giveUpQuestion(long recordId) {
        return adjustStatus(recordId, OPEN);
    }

    @GetMapping("/addSolution")
    public boolean addSolution(long recordId, String solution) {
        return change(recordId, QUESTION, i -> i.solutions.add(solution(solution, null)));
    }

    @GetMapping("/addSolutionLink")
    public boolean addSolutionLink(long recordId, String solutionLink) {
        return change(recordId, QUESTION, i -> i.solutions.add(solution(null, solutionLink)));
    }

    @GetMapping("/updateSolution")
    public boolean updateSolution(long solutionId, String solution) {
        return changeSolution(solutionId, s -> s.solution = solution);
    }

    @GetMapping("/updateSolutionLink")
    public boolean updateSolutionLink(long solutionId, String solutionLink) {
        return changeSolution(solutionId, s -> s.solutionLink = solutionLink);
    }

    @GetMapping("/deleteRecord")
    public boolean deleteRecord(long recordId) {
        return change(recordId, QUESTION, i -> items.remove(i.id));
    }

    @GetMapping("/todo/deleteTodo")
    public boolean deleteTodo(long todoId) {
        return change(todoId, TODO, i -> items.remove(i.id));
    }

    @GetMapping("/setValid")
    public boolean setValid(long recordId, boolean valid) {
        return change(recordId, QUESTION, i -> i.validScore = valid ? 1.0f : 0.0f);
    }

    @GetMapping("/todo/setValid")
    public boolean setTodoValid(long todoId, boolean valid) {
        return change(todoId, TODO, i -> i.validScore = valid ? 1.0f : 0.0f);
    }

    @GetMapping("/reverseValid")
    public boolean reverseValid(long recordId, boolean valid) {
        return setValid(recordId, !valid);
    }

    @GetMapping("/updateTimeSpend")
    public boolean updateTimeSpend(long recordId, int time) {
        return change(recordId, QUESTION, i -> i.timeSpend += time);
    }

    @GetMapping("/todo/updateTimeSpend")
    public boolean updateTodoTimeSpend(long todoId, int time) {
        return change(todoId, TODO, i -> i.timeSpend += time);
    }

    @GetMapping("/postponeATask")
    public boolean postponeATask(String type, long id, long postponeUntil) {
        return change(id, type, i -> i.postponeUntil = postponeUntil);
    }

    @GetMapping("/getAllQuestionsByUserId")
    public Map<String, Object> getAllQuestionsByUserId(long userId, int page, String keyword, String sortStrategy,
                                                       float valid) {
        Comparator<Item> newestFirst = Comparator.comparingLong(i -> -i.id);
        Comparator<Item> order = "priority".equals(sortStrategy)
                ? Comparator.<Item>comparingInt(i -> -i.priority).thenComparing(newestFirst) : newestFirst;
        return page(listed(userId).filter(i -> i.status != DONE && i.content.contains(keyword) && i.validScore >= valid)
                .sorted(order), page);
    }

    @GetMapping("/getAllTodayQuestionsByUserId")
    public Map<String, Object> getAllTodayQuestionsByUserId(long userId, int page, String keyword) {
        return page(listed(userId).filter(i -> i.status == COMMITTED && i.content.contains(keyword)), page);
    }

    @GetMapping("/getProcessingTasks")
    public List<Item> getProcessingTasks(long userId) {
        return listed(userId).filter(i -> i.status == COMMITTED).collect(Collectors.toList());
    }

    /**
     * Of the user's committed items: the one marked top, else the highest priority, else the oldest.
     */
    @GetMapping("/chooseATask")
    public Object chooseATask(long userId, String date) {
        return listed(userId).filter(i -> i.status == COMMITTED)
                .min(Comparator.<Item, Boolean>comparing(i -> !i.top).thenComparingInt(i -> -i.priority))
                .map(i -> (Object) i).orElse(Map.of("id", 0));
    }

    @GetMapping("/addAsProcessingTask")
    public Item addAsProcessingTask(String content, long userId, String date, float validScore) {
        return keep(TODO, userId, content, 0, COMMITTED, validScore);
    }

    @GetMapping("/maskTaskAsTop")
    public synchronized Object maskTaskAsTop(String date, long userId, long id, String type) {
        Item item = find(id, type);
        if (item == null || item.userId != userId) {
            return Map.of("id", 0);
        }
        items.values().stream().filter(i -> i.userId == userId).forEach(i -> i.top = false);
        item.top = true;
        item.status = COMMITTED;
        return item;
    }

    private Item keep(String type, long userId, String content, int priority, int status, float validScore) {
        Item item = new Item();
        item.id = ids.incrementAndGet();
        item.type = type;
        item.userId = userId;
        item.content = content;
        item.priority = priority;
        item.status = status;
        item.validScore = validScore;
        items.put(item.id, item);
        return item;
    }

    private Item find(long id, String type) {
        Item item = items.get(id);
        return item != null && item.type.equals(type) ? item : null;
    }

    private boolean change(long id, String type, Consumer<Item> change) {
        Item item = find(id, type);
        if (item == null) {
            return false;
        }
        change.accept(item);
        return true;
    }

    private Solution solution(String text, String link) {
        Solution solution = new Solution();
        solution.id = solutionIds.incrementAndGet();
        solution.solution = text;
        solution.solutionLink = link;
        return solution;
    }

    private boolean changeSolution(long solutionId, Consumer<Solution> change) {
        Optional<Solution> found = items.values().stream().flatMap(i -> i.solutions.stream())
                .filter(s -> s.id == solutionId).findFirst();
        found.ifPresent(change);
        return found.isPresent();
    }

    /**
     * The user's items, less those postponed into the future, oldest first.
     */
    private Stream<Item> listed(long userId) {
        long now = System.currentTimeMillis();
        return items.values().stream().filter(i -> i.userId == userId && i.postponeUntil <= now);
    }

    private static Map<String, Object> page(Stream<Item> found, int page) {
        List<Item> all = found.collect(Collectors.toList());
        return Map.of("questions", all.stream().skip((page - 1L) * PAGE_SIZE).limit(PAGE_SIZE).collect(Collectors.toList()),
                "pageSize", (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
    }
}
