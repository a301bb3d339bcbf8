/*
 * Stand-in for the platform's JSON-RPC 2.0 API (/social/api/jsonrpc/v2.03), not its code: it
 * answers each method the SDK calls, with the reply shapes the SDK's handlers parse, from the
 * request's params and the State that earlier calls left. The caller is the user whose OAuth
 * access token is in the Authorization header (issued by /_sdk_auth). Errors are JSON-RPC error
 * objects {"code","message"}; positive codes reach the SDK's callbacks unchanged.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers one JSON-RPC call at a time against the shared State, holding the State's monitor for
 * the whole call. The caller's user comes from the oauth_token parameter of the Authorization
 * header. A JSON-RPC 2.0 server sends no reply to a request without an id, but this stub always
 * replies. The standard answers a batch (a JSON array) with an array of replies, while this stub's
 * cast fails and it sends back a single error object.
 */
final class JsonRpc {
    /** Thrown by a method to answer with a JSON-RPC error. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final Pattern HEADER_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final String[] BAD_WORDS = {"badword", "ばか", "しね"};
    private final State st;

    JsonRpc(State st) {
        this.st = st;
    }

    /** Answers one JSON-RPC request body. */
    @SuppressWarnings("unchecked")
    String handle(String body, String authorization) {
        Object id = null;
        try {
            Map<String, Object> req = (Map<String, Object>) Json.parse(body);
            id = req.get("id");
            Map<String, Object> p = req.get("params") instanceof Map ? (Map<String, Object>) req.get("params")
                    : new LinkedHashMap<String, Object>();
            String method = String.valueOf(req.get("method"));
            Object result;
            synchronized (st) {
                result = call(method, p, caller(authorization));
            }
            return Json.write(Json.obj("jsonrpc", "2.0", "id", id, "result", result));
        } catch (Fail f) {
            return Json.write(Json.obj("jsonrpc", "2.0", "id", id, "error", Json.obj("code", (long) f.code, "message", f.getMessage())));
        } catch (RuntimeException e) {
            // Any other runtime failure, such as a missing or mistyped param that fails a cast, is
            // answered with -32700 and the exception text. JSON-RPC 2.0 keeps -32700 for text that
            // is not JSON, and uses -32602 for bad params and -32603 for internal errors.
            return Json.write(Json.obj("jsonrpc", "2.0", "id", id, "error", Json.obj("code", -32700L, "message", String.valueOf(e))));
        }
    }

    /** The user whose access token signs the request, or null. */
    private State.User caller(String authorization) {
        if (authorization == null) return null;
        Matcher m = HEADER_PARAM.matcher(authorization);
        while (m.find()) {
            if (m.group(1).equals("oauth_token")) return st.user(st.userOfToken(m.group(2)));
        }
        return null;
    }

    private static State.User need(State.User me) {
        if (me == null) throw new Fail(401, "invalid or missing oauth_token");
        return me;
    }

    private State.User target(Object userId, State.User me) {
        if (userId == null || "@me".equals(userId)) return need(me);
        State.User u = st.user(stripUserId(String.valueOf(userId)));
        if (u == null) throw new Fail(404, "user " + userId + " not found");
        return u;
    }

    private static String stripUserId(String id) {
        return id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
    }

    private static String str(Map<String, Object> p, String key) {
        Object v = p.get(key);
        if (v == null || String.valueOf(v).isEmpty()) throw new Fail(400, key + " is required");
        return String.valueOf(v);
    }

    private static int num(Map<String, Object> p, String key, int def) {
        Object v = p.get(key);
        return v instanceof Number ? ((Number) v).intValue() : v == null ? def : Integer.parseInt(v.toString());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Map<String, Object> p, String key) {
        Object v = p.get(key);
        if (!(v instanceof Map)) throw new Fail(400, key + " must be an object");
        return (Map<String, Object>) v;
    }

    private static List<Object> list(Object v) {
        List<Object> l = new ArrayList<Object>();
        if (v instanceof List) l.addAll((List<?>) v);
        else if (v != null) l.add(v);
        return l;
    }

    /** A page of entries in the OpenSocial collection form the SDK's PagingResult reads. */
    private static Map<String, Object> page(List<?> all, int start, int count) {
        int from = Math.max(0, start - 1);
        int to = Math.min(all.size(), from + (count > 0 ? count : all.size()));
        List<Object> entry = new ArrayList<Object>(from < to ? all.subList(from, to) : Collections.emptyList());
        return Json.obj("entry", entry, "startIndex", (long) Math.max(1, start), "itemsPerPage", (long) entry.size(),
                "totalResults", (long) all.size());
    }

    private Object call(String method, Map<String, Object> p, State.User me) {
        switch (method) {
        case "bankstatus.get":
            return Json.obj("enabled", true);
        case "bankbalance.get": {
            State.User u = need(me);
            return Json.obj("balance", (long) u.balance, "limitation", 50000L, "state", "enabled");
        }
        case "bankinventory.get":
            return item(st.item(str(p, "itemId")), str(p, "itemId"));
        case "bankdebit.create":
            return createDebit(map(p, "transaction"), need(me));
        case "bankdebit.get": // without a transactionId: the user's latest debit still waiting (new or open)
            return debit(p.get("transactionId") != null ? ownDebit(p, need(me)) : st.debits.values().stream().filter(d -> d.userId.equals(need(me).id) && ("new".equals(d.state) || "open".equals(d.state))).reduce((x, y) -> y).orElseThrow(() -> new Fail(404, "no pending transaction")));
        case "bankdebit.update": {
            State.Debit d = ownDebit(p, need(me));
            String err = st.changeDebit(d, String.valueOf(map(p, "transaction").get("state")));
            if (err != null) throw new Fail(409, err);
            return debit(d);
        }
        case "people.get":
            return people(p, me);
        case "accesstoken.authorizeToken": {
            String[] t = st.requestTokens.get(str(p, "token"));
            if (t == null) throw new Fail(404, "unknown token");
            t[0] = State.random();
            t[1] = need(me).id;
            return Json.obj("verifier", t[0]);
        }
        case "remotenotification.send": {
            State.User to = target(str(p, "recipientId"), me);
            Object payload = map(p, "remoteNotification").get("payload");
            Map<String, Object> n = Json.obj("senderId", need(me).id, "recipientId", to.id, "published", State.now(), "payload", payload);
            st.notifications.add(n);
            if (to.notificationsEnabled) to.badge++;
            return n;
        }
        case "remotenotification.getConfig":
            return Json.obj("state", need(me).notificationsEnabled);
        case "remotenotification.updateConfig":
            need(me).notificationsEnabled = Boolean.TRUE.equals(map(p, "config").get("state"));
            return Json.obj("state", me.notificationsEnabled);
        case "remotenotification.updateToken":
            need(me).pushToken = String.valueOf(map(p, "token").get("value"));
            return Json.obj("token", p.get("token"));
        case "leaderboards.get":
            return leaderboards(p);
        case "scores.get":
            return scores(p, me);
        case "scores.update":
            return updateScore(p, need(me));
        case "scores.delete": {
            board(str(p, "leaderboardId")).remove(need(me).id);
            return Json.obj();
        }
        case "profanity.check": {
            String text = String.valueOf(p.get("text"));
            boolean valid = true;
            for (String w : BAD_WORDS) valid &= !text.contains(w);
            return Json.obj("valid", valid);
        }
        case "blacklist.get": {
            State.User u = target(str(p, "userId"), me);
            List<Object> entries = new ArrayList<Object>();
            for (String t : u.blacklist) {
                if (p.get("personId") == null || stripUserId(p.get("personId").toString()).equals(t)) {
                    entries.add(Json.obj("userId", "sp:" + u.id, "targetId", "sp:" + t));
                }
            }
            return page(entries, num(p, "startIndex", 1), num(p, "count", 0));
        }
        case "appdata.get": {
            State.User u = target(p.get("userId"), me);
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            List<Object> keys = list(p.get("keys"));
            for (Map.Entry<String, String> e : u.appdata.entrySet()) {
                if (keys.isEmpty() || keys.contains(e.getKey())) data.put(e.getKey(), e.getValue());
            }
            return Json.obj("entry", Json.obj(u.id, data));
        }
        case "appdata.update": {
            State.User u = need(me);
            for (Map.Entry<String, Object> e : map(p, "data").entrySet()) u.appdata.put(e.getKey(), String.valueOf(e.getValue()));
            return Json.obj();
        }
        case "appdata.delete": {
            State.User u = need(me);
            for (Object k : list(p.get("keys"))) u.appdata.remove(String.valueOf(k));
            return Json.obj();
        }
        case "textdata.get": {
            Map<String, Map<String, Object>> group = group(p);
            List<Object> entry = new ArrayList<Object>();
            for (Object tid : list(p.get("textdataId"))) {
                Map<String, Object> e = group.get(String.valueOf(tid));
                if (e == null) throw new Fail(404, "textdata " + tid + " not found");
                entry.add(e);
            }
            if (p.get("textdataId") == null) entry.addAll(group.values());
            return Json.obj("entry", entry);
        }
        case "textdata.create": {
            Map<String, Object> e = new LinkedHashMap<String, Object>(map(p, "textdata"));
            String tid = st.newId("");
            e.put("id", tid);
            e.put("groupName", str(p, "textdataGroupName"));
            e.put("writerId", need(me).id);
            e.putIfAbsent("ownerId", me.id);
            e.put("status", (long) num(e, "status", 0));
            e.put("published", State.now());
            e.put("updated", e.get("published"));
            group(p).put(tid, e);
            return e;
        }
        case "textdata.update": {
            Map<String, Object> e = group(p).get(str(p, "textdataId"));
            if (e == null) throw new Fail(404, "textdata " + p.get("textdataId") + " not found");
            Map<String, Object> changes = map(p, "textdata");
            e.put("data", changes.get("data"));
            e.put("status", (long) num(changes, "status", 0));
            e.put("updated", State.now());
            return e;
        }
        case "textdata.delete":
            if (group(p).remove(str(p, "textdataId")) == null) throw new Fail(404, "textdata " + p.get("textdataId") + " not found");
            return Json.obj();
        case "promotionCount.get":
            return Json.obj("count", (long) st.promotionCount);
        case "app.fireCustomEvent":
            st.customEvents.add(str(p, "eventId"));
            return Json.obj("eventId", p.get("eventId"));
        default:
            throw new Fail(-32601, "method not found: " + method);
        }
    }

    private Map<String, Object> item(State.Item it, String id) {
        if (it == null) throw new Fail(404, "item " + id + " not found");
        return Json.obj("id", it.id, "name", it.name, "price", (long) it.price, "description", it.description,
                "imageUrl", "/img/" + it.id + ".png");
    }

    @SuppressWarnings("unchecked")
    private String createDebit(Map<String, Object> tx, State.User me) {
        Map<String, Integer> lines = new LinkedHashMap<String, Integer>();
        for (Object o : list(tx.get("items"))) {
            Map<String, Object> line = (Map<String, Object>) o;
            String itemId = String.valueOf(((Map<String, Object>) line.get("item")).get("id"));
            item(st.item(itemId), itemId);
            int qty = num(line, "quantity", 1);
            if (qty <= 0) throw new Fail(400, "quantity must be positive");
            lines.put(itemId, qty);
        }
        if (lines.isEmpty()) throw new Fail(400, "a debit needs items");
        try {
            return st.createDebit(me.id, lines, String.valueOf(tx.get("comment")), String.valueOf(tx.get("state"))).id;
        } catch (IllegalStateException e) {
            throw new Fail(409, e.getMessage());
        }
    }

    private State.Debit ownDebit(Map<String, Object> p, State.User me) {
        State.Debit d = st.debit(str(p, "transactionId"));
        if (d == null || !d.userId.equals(me.id)) throw new Fail(404, "transaction " + p.get("transactionId") + " not found");
        return d;
    }

    Map<String, Object> debit(State.Debit d) {
        List<Object> lines = new ArrayList<Object>();
        for (Map.Entry<String, Integer> e : d.items.entrySet()) {
            lines.add(Json.obj("item", item(st.item(e.getKey()), e.getKey()), "quantity", (long) e.getValue()));
        }
        return Json.obj("id", d.id, "items", lines, "comment", d.comment, "state", d.state, "published", d.published,
                "updated", d.updated);
    }

    Map<String, Object> person(State.User u, List<Object> fields) {
        Map<String, Object> all = Json.obj("id", "sp:" + u.id, "displayName", u.nickname, "nickname", u.nickname,
                "hasApp", u.hasApp, "thumbnailUrl", "/img/user" + u.id + ".png", "isVerified", false, "isFamous", false,
                "grade", 1L, "aboutMe", "", "age", 0L, "birthday", "", "gender", "", "jobType", "", "bloodType", "");
        if (fields.isEmpty()) return all;
        Map<String, Object> some = Json.obj("id", all.get("id"));
        for (Object f : fields) {
            if (all.containsKey(String.valueOf(f))) some.put(String.valueOf(f), all.get(String.valueOf(f)));
        }
        return some;
    }

    private Object people(Map<String, Object> p, State.User me) {
        List<Object> fields = list(p.get("fields"));
        if (p.get("userId") instanceof List) {
            List<Object> entry = new ArrayList<Object>();
            for (Object id : (List<?>) p.get("userId")) {
                State.User u = st.user(String.valueOf(id));
                if (u != null) entry.add(person(u, fields));
            }
            return page(entry, 1, 0);
        }
        State.User u = target(p.get("userId"), me);
        if (!"@friends".equals(p.get("groupId"))) return person(u, fields);
        List<Object> entry = new ArrayList<Object>();
        for (String f : u.friends) {
            State.User friend = st.user(f);
            if (!"hasApp".equals(p.get("filterBy")) || friend.hasApp) entry.add(person(friend, fields));
        }
        return page(entry, num(p, "startIndex", 1), num(p, "count", 0));
    }

    private Map<String, Double> board(String id) {
        Map<String, Double> b = st.scores.get(id);
        if (b == null) throw new Fail(404, "leaderboard " + id + " not found");
        return b;
    }

    private Object leaderboards(Map<String, Object> p) {
        Object ids = p.get("leaderboardId");
        if (ids instanceof String) {
            Map<String, Object> lb = st.leaderboards.get(ids);
            if (lb == null) throw new Fail(404, "leaderboard " + ids + " not found");
            return lb;
        }
        List<Object> entry = new ArrayList<Object>();
        for (Map.Entry<String, Map<String, Object>> e : st.leaderboards.entrySet()) {
            if (ids == null || list(ids).contains(e.getKey())) entry.add(e.getValue());
        }
        return page(entry, 1, 0);
    }

    /** Scores of a board ranked best first ("reverse" boards rank the lowest first). */
    private List<Map<String, Object>> ranking(String lbId) {
        final Map<String, Double> b = board(lbId);
        final boolean reverse = Boolean.TRUE.equals(st.leaderboards.get(lbId).get("reverse"));
        List<String> ids = new ArrayList<String>(b.keySet());
        Collections.sort(ids, new Comparator<String>() {
            public int compare(String x, String y) {
                return reverse ? Double.compare(b.get(x), b.get(y)) : Double.compare(b.get(y), b.get(x));
            }
        });
        String format = String.valueOf(st.leaderboards.get(lbId).get("scoreFormat"));
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (int k = 0; k < ids.size(); k++) {
            double v = b.get(ids.get(k));
            out.add(Json.obj("userId", ids.get(k), "value", v, "displayValue", format.replace("%d", Long.toString((long) v)),
                    "rank", (long) (k + 1)));
        }
        return out;
    }

    private Object scores(Map<String, Object> p, State.User me) {
        String lbId = str(p, "leaderboardId");
        String group = String.valueOf(p.get("groupId"));
        State.User u = target(p.get("userId"), me);
        List<Object> rows = new ArrayList<Object>();
        for (Map<String, Object> row : ranking(lbId)) {
            String who = stripUserId(String.valueOf(row.get("userId")));
            if ("@self".equals(group) && who.equals(u.id)) return row;
            if ("@all".equals(group) || ("@friends".equals(group) && (u.friends.contains(who) || who.equals(u.id)))) rows.add(row);
        }
        if ("@self".equals(group)) throw new Fail(404, "no score of user " + u.id);
        return page(rows, num(p, "startIndex", 1), num(p, "count", 0));
    }

    @SuppressWarnings("unchecked")
    private Object updateScore(Map<String, Object> p, State.User me) {
        String lbId = str(p, "leaderboardId");
        Map<String, Double> b = board(lbId);
        Object v = map(p, "score").get("value");
        if (!(v instanceof Number)) throw new Fail(400, "score.value must be a number");
        double value = ((Number) v).doubleValue();
        Map<String, Object> lb = st.leaderboards.get(lbId);
        Double old = b.get(me.id);
        boolean reverse = Boolean.TRUE.equals(lb.get("reverse"));
        if (old == null || Boolean.TRUE.equals(lb.get("allowLowerScore")) || (reverse ? value < old : value > old)) {
            b.put(me.id, value);
        }
        for (Map<String, Object> row : ranking(lbId)) {
            if (row.get("userId").equals(me.id)) return row;
        }
        throw new IllegalStateException();
    }

    private Map<String, Map<String, Object>> group(Map<String, Object> p) {
        String name = str(p, "textdataGroupName");
        Map<String, Map<String, Object>> g = st.textdata.get(name);
        if (g == null) st.textdata.put(name, g = new LinkedHashMap<String, Map<String, Object>>());
        return g;
    }
}
