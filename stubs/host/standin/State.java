/*
 * Stand-in for the game's and the platform's server-side data (not their code): users and their
 * sessions, OAuth tokens, the item catalogue, coin balances and debits, leaderboards and scores,
 * app data, text data, blacklists and remote notifications. Everything lives in memory, starts
 * from a small seed and changes only through the requests the StandInServer receives (or the
 * setters a test calls). All methods are synchronized: the server answers on its own threads.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public final class State {
    /** A platform user. Ids are numeric strings, as the SDK checks them so. */
    public static final class User {
        public final String id;
        public String nickname = "";
        public boolean hasApp = true;
        public int balance;
        public boolean notificationsEnabled = true;
        public int badge;
        /** The push token the SDK uploaded last (remotenotification.updateToken), or null. */
        public String pushToken;
        public final Set<String> friends = new TreeSet<String>();
        public final Set<String> blacklist = new TreeSet<String>();
        public final Map<String, String> appdata = new LinkedHashMap<String, String>();
        public final Map<String, Integer> gameItems = new LinkedHashMap<String, Integer>();

        User(String id) {
            this.id = id;
        }
    }

    /** An item of the bank catalogue. */
    public static final class Item {
        public final String id, name, description;
        public final int price;

        Item(String id, String name, int price, String description) {
            this.id = id;
            this.name = name;
            this.price = price;
            this.description = description;
        }
    }

    /** A bank debit (transaction): one or more items, a state and the user it belongs to. */
    public static final class Debit {
        public final String id, userId, comment, published;
        public final Map<String, Integer> items = new LinkedHashMap<String, Integer>();
        public String state, updated;

        Debit(String id, String userId, String comment, String published) {
            this.id = id;
            this.userId = userId;
            this.comment = comment;
            this.published = published;
            this.updated = published;
        }
    }

    public static final String VC_NAME = "コイン";
    public static final String VC_UNIT = "枚";
    /** Coins a new user starts with. */
    public int initialBalance = 1000;

    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<String, Item> items = new LinkedHashMap<String, Item>();
    final Map<String, Debit> debits = new LinkedHashMap<String, Debit>();
    /** platform web session cookie -> user id */
    final Map<String, String> webSessions = new LinkedHashMap<String, String>();
    /** access token -> {secret, user id} */
    final Map<String, String[]> accessTokens = new LinkedHashMap<String, String[]>();
    /** remember-me token -> user id */
    final Map<String, String> rememberMe = new LinkedHashMap<String, String>();
    /** game request token -> {verifier or null, user id or null} */
    final Map<String, String[]> requestTokens = new LinkedHashMap<String, String[]>();
    /** game session id -> user id */
    final Map<String, String> gameSessions = new LinkedHashMap<String, String>();
    /** leaderboard id -> its settings (title, scoreFormat, ...) */
    final Map<String, Map<String, Object>> leaderboards = new LinkedHashMap<String, Map<String, Object>>();
    /** leaderboard id -> user id -> score */
    final Map<String, Map<String, Double>> scores = new LinkedHashMap<String, Map<String, Double>>();
    /** text data group -> entry id -> entry */
    final Map<String, Map<String, Map<String, Object>>> textdata = new LinkedHashMap<String, Map<String, Map<String, Object>>>();
    final List<Map<String, Object>> notifications = new ArrayList<Map<String, Object>>();
    final List<String> customEvents = new ArrayList<String>();
    final List<String> launches = new ArrayList<String>();
    int promotionCount = 3;
    private int nextUser = 10001;
    private int nextId = 1;

    State() {
        items.put("potion", new Item("potion", "回復薬", 100, "体力を回復する"));
        items.put("ticket", new Item("ticket", "ガチャチケット", 300, "ガチャを一回引ける"));
        User friend = newUser("10000", "ともだち");
        friend.hasApp = true;
        newUser("9999", "めいわく").hasApp = false;
        leaderboards.put("1", Json.obj("id", "1", "appId", "11000023", "title", "ハイスコア",
                "scoreFormat", "%d点", "scorePrecision", 0L, "iconUrl", "", "allowLowerScore", false,
                "reverse", false, "defaultScore", 0L, "archived", false,
                "published", "2013-01-01T00:00:00Z", "updated", "2013-01-01T00:00:00Z"));
        scores.put("1", new LinkedHashMap<String, Double>());
        scores.get("1").put("10000", 1200.0);
    }

    private User newUser(String id, String nickname) {
        User u = new User(id);
        u.nickname = nickname;
        u.balance = initialBalance;
        users.put(id, u);
        return u;
    }

    synchronized String newId(String prefix) {
        return prefix + (nextId++);
    }

    static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(new java.util.Date());
    }

    /** Creates a user (as the login page does): a friend of the seed user, one blocked user. */
    public synchronized User createUser() {
        User u = newUser(Integer.toString(nextUser++), "");
        u.friends.add("10000");
        users.get("10000").friends.add(u.id);
        u.blacklist.add("9999");
        return u;
    }

    public synchronized User user(String id) {
        return id == null ? null : users.get(id);
    }

    /** Issues an OAuth access token and secret for a user, as /_sdk_auth does. */
    public synchronized String[] issueAccessToken(String userId) {
        String[] pair = {random(), random()};
        accessTokens.put(pair[0], new String[] {pair[1], userId});
        return pair;
    }

    synchronized String userOfToken(String token) {
        String[] t = token == null ? null : accessTokens.get(token);
        return t == null ? null : t[1];
    }

    public synchronized void setBalance(String userId, int balance) {
        users.get(userId).balance = balance;
    }

    public synchronized int balance(String userId) {
        return users.get(userId).balance;
    }

    public synchronized Item item(String id) {
        return items.get(id);
    }

    public synchronized Debit debit(String id) {
        return id == null ? null : debits.get(id);
    }

    /** Creates a debit of one item line; state "new" waits for the user's authorization. */
    synchronized Debit createDebit(String userId, Map<String, Integer> lines, String comment, String state) {
        Debit d = new Debit(newId("tx"), userId, comment, now());
        d.items.putAll(lines);
        d.state = "new";
        debits.put(d.id, d);
        if (!"new".equals(state)) {
            String err = changeDebit(d, state);
            if (err != null) {
                debits.remove(d.id);
                throw new IllegalStateException(err);
            }
        }
        return d;
    }

    synchronized int total(Debit d) {
        int sum = 0;
        for (Map.Entry<String, Integer> e : d.items.entrySet()) {
            sum += items.get(e.getKey()).price * e.getValue();
        }
        return sum;
    }

    /**
     * Moves a debit to a new state; authorizing takes the coins from the user's balance. Returns
     * null when done, else why not.
     */
    synchronized String changeDebit(Debit d, String state) {
        String from = d.state;
        if ("authorized".equals(state)) {
            if (!"new".equals(from) && !"open".equals(from)) return "cannot authorize a " + from + " debit";
            User u = users.get(d.userId);
            int cost = total(d);
            if (u.balance < cost) return "balance " + u.balance + " is less than " + cost;
            u.balance -= cost;
        } else if ("closed".equals(state)) {
            if (!"authorized".equals(from)) return "cannot close a " + from + " debit";
        } else if ("canceled".equals(state) || "open".equals(state)) {
            if (!"new".equals(from) && !"open".equals(from)) return "cannot " + state + " a " + from + " debit";
        } else {
            return "unknown state " + state;
        }
        d.state = state;
        d.updated = now();
        return null;
    }
}
