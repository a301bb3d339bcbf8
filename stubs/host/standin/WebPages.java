/*
 * Stand-in for the web pages of the platform and of the game's server (not their code). Pages are
 * plain HTML whose buttons are links to the URL the real page's script would load, and whose
 * automatic steps are <meta http-equiv="refresh"> tags; platform steps that end in the SDK answer
 * with a 302 redirect to an ngcore:/// URL carrying the values the SDK reads. Two cookies keep
 * the sessions: SP_SESSION (platform login) and session_id (game session).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static standin.StandInServer.enc;

final class WebPages {
    private final StandInServer server;
    private final State st;
    private final JsonRpc rpc;

    WebPages(StandInServer server, State st, JsonRpc rpc) {
        this.server = server;
        this.st = st;
        this.rpc = rpc;
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    private static String button(String label, String url) {
        return "<p><a class=\"button\" href=\"" + url.replace("&", "&amp;") + "\">" + label + "</a></p>";
    }

    private static String autoload(String url) {
        return "<meta http-equiv=\"refresh\" content=\"0;url=" + url.replace("&", "&amp;") + "\">";
    }

    private String allowedHosts() {
        String h = server.getHost();
        return h.substring(0, h.indexOf(':'));
    }

    private String appInfo() {
        return Json.write(Json.obj("vc_name", State.VC_NAME, "vc_unit_name", State.VC_UNIT));
    }

    private State.User platformUser(StandInServer.Req r) {
        synchronized (st) {
            return st.user(st.webSessions.get(r.cookies.get("SP_SESSION")));
        }
    }

    private State.User gameUser(StandInServer.Req r) {
        synchronized (st) {
            return st.user(st.gameSessions.get(r.cookies.get("session_id")));
        }
    }

    private String sessionCallback(State.User u, String what) {
        String frag = what + "=1&allowed_hosts=" + enc(allowedHosts());
        if (u != null) {
            frag += "&user_id=" + u.id + "&user_id_hash=" + Integer.toHexString(u.id.hashCode()) + "&has_nickname="
                    + (u.nickname.isEmpty() ? "0" : "1");
            // the platform asks for the push token while it holds none for the user
            if (u.pushToken == null) frag += "&feedbacks=" + enc("[{\"type\":\"remote_notification_token_update\"}]");
        }
        return "ngcore:///session_callback#" + frag;
    }

    void serve(StandInServer.Req r) throws IOException {
        String p = r.path;
        State.User pu = platformUser(r);
        switch (p) {
        // ---- platform: login and sessions ----
        case "/_sdk_chk_and_auth":
        case "/_sdk_chk2": {
            if (pu == null) {
                r.redirect(sessionCallback(null, "please_login"));
                return;
            }
            String[] t = st.issueAccessToken(pu.id);
            String creds = Json.write(Json.obj("credentials", Json.obj("oauth_token", t[0], "oauth_token_secret", t[1])));
            r.redirect(sessionCallback(pu, "logged_in") + "&credentialsInfo=" + enc(creds) + "&app_info=" + enc(appInfo()));
            return;
        }
        case "/_lg":
        case "/_sdk_remember_me": {
            String remembered;
            synchronized (st) {
                remembered = st.rememberMe.get(r.param("remember_me_token"));
            }
            if (r.param("login") != null || remembered != null) {
                login(r, r.param("login") != null ? st.createUser() : st.user(remembered));
                return;
            }
            // the login dialog sends pages off /_lg and the other SDK paths to the browser, so the page posts back to /_lg
            r.send(200, "text/html", page("ログイン", "<p>ゲームをはじめるにはログインしてください。</p>"
                    + button("ログイン", "/_lg?login=1") + button("キャンセル", "ngcore:///login_cancel")));
            return;
        }
        case "/_sdk_auth":
        case "/_sdk_debug_auth": {
            State.User u = pu;
            if (p.equals("/_sdk_debug_auth")) {
                u = st.user(r.param("debug_login_id"));
                if (u == null) u = st.createUser();
            }
            if (u == null) {
                r.redirect(sessionCallback(null, "please_login"));
                return;
            }
            String[] t = st.issueAccessToken(u.id);
            String remember = State.random();
            synchronized (st) {
                st.rememberMe.put(remember, u.id);
            }
            if (p.equals("/_sdk_debug_auth")) {
                r.json(Json.obj("user_id", u.id, "oauth_token", t[0], "oauth_token_secret", t[1]));
                return;
            }
            String back = r.param("oauth_callback") == null ? "ngcore:///oauth_callback" : r.param("oauth_callback");
            r.redirect(back + "?oauth_token=" + t[0] + "&oauth_token_secret=" + t[1] + "&oauth_expires_in=3600&user_id=" + u.id
                    + "&app_info=" + enc(appInfo()) + "&remember_me_token=" + remember);
            return;
        }
        case "/_logout":
            endSession(r);
            r.redirect("ngcore:///session_callback#please_login=1");
            return;
        case "/_sdk_logout":
            if (r.param("logout") != null) {
                endSession(r);
                r.redirect("ngcore:///logout_complete");
                return;
            }
            r.send(200, "text/html", page("ログアウト", "<p>ログアウトしますか？</p>" + button("ログアウト", "/_sdk_logout?logout=1")
                    + button("キャンセル", "ngcore:///dismiss_window")));
            return;
        case "/_sdk_nm_reg": {
            if (pu == null) {
                r.redirect(sessionCallback(null, "please_login"));
                return;
            }
            if (r.param("nickname") != null) {
                synchronized (st) {
                    pu.nickname = r.param("nickname");
                }
                r.redirect("ngcore:///dismiss_window#nickname_already_registered=false");
                return;
            }
            if (!pu.nickname.isEmpty()) {
                r.send(200, "text/html", page("ニックネーム", autoload("ngcore:///dismiss_window#nickname_already_registered=true")));
                return;
            }
            String name = r.param("hint") == null || r.param("hint").isEmpty() ? "ゲスト" + pu.id : r.param("hint");
            r.send(200, "text/html", page("ニックネーム登録", "<p>ニックネーム: " + name + "</p>"
                    + button("登録", "/_sdk_nm_reg?nickname=" + enc(name))));
            return;
        }
        case "/_sdk_out":
            r.redirect("ngcore:///out?url=" + enc(r.param("url")));
            return;
        case "/_sdk_chk_initialize":
        case "/_aff_app_launch":
            synchronized (st) {
                st.launches.add(p + " " + r.params);
            }
            r.send(200, "text/plain", "ok");
            return;
        case "/_get_community_button_badge": {
            State.User u = st.user(r.param("uid"));
            r.json(Json.obj("result", Json.obj("badge", (long) (u == null ? 0 : u.badge))));
            return;
        }
        case "/pipes/r.2/bulk_record_stats":
            r.json(Json.obj("status", "ok"));
            return;
        // ---- platform: ads ----
        case "/_xpromo_show_offerwall":
        case "/_xpromo_show_popup":
        case "/_xpromo_show_iconlist": {
            StringBuilder ads = new StringBuilder(autoload("ngcore:///promotion_did_finish_loading#should_open_dialog="
                    + (st.promotionCount > 0 ? "1" : "0")));
            for (int k = 1; k <= st.promotionCount; k++) {
                ads.append(button("おすすめゲーム " + k, "ngcore:///dismiss_window#sdk_out=" + enc(server.getBaseUrl() + "/_promo?id=" + k)));
            }
            r.send(200, "text/html", page("おすすめ (frame " + r.param("frame_id") + ")", ads + button("閉じる", "ngcore:///dismiss_window")));
            return;
        }
        // ---- game server ----
        case "/_ffjm_top":
            gameTop(r);
            return;
        case "/_ffjm_loading":
            r.send(200, "text/html", page("読み込み中", "<p>Now Loading...</p>"));
            return;
        case "/_oauth_authorize": {
            String token = State.random();
            synchronized (st) {
                st.requestTokens.put(token, new String[2]);
            }
            r.json(Json.obj("oauth_token", token));
            return;
        }
        case "/_oauth_session":
            gameSession(r);
            return;
        case "/_purchase_item":
            purchase(r);
            return;
        case "/_purchase_close":
            close(r);
            return;
        case "/_ffjm_vars": {
            State.User u = gameUser(r);
            r.send(200, "text/plain", u == null ? "logged_in=0" : "logged_in=1&user_id=" + u.id + "&nickname=" + enc(u.nickname)
                    + "&coins=" + u.balance + "&items=" + enc(u.gameItems.toString()));
            return;
        }
        case "/_sound_package":
            r.send(200, "application/zip", soundPackage());
            return;
        default:
            if (p.startsWith("/swf/") && p.endsWith(".swf")) {
                r.send(200, "application/x-shockwave-flash", Swf.movie(0x336699));
            } else if (p.startsWith("/_")) {
                platformPage(r, pu);
            } else {
                r.send(404, "text/plain", "not found: " + p);
            }
        }
    }

    /** Logs a user in on the platform: session cookie, then back to the SDK. */
    private void login(StandInServer.Req r, State.User u) throws IOException {
        String sid = State.random();
        synchronized (st) {
            st.webSessions.put(sid, u.id);
        }
        r.setCookie("SP_SESSION", sid);
        r.redirect(sessionCallback(u, "login_complete"));
    }

    private void endSession(StandInServer.Req r) {
        synchronized (st) {
            st.webSessions.remove(r.cookies.get("SP_SESSION"));
        }
        r.setCookie("SP_SESSION", "");
    }

    /** Other platform pages (dashboard, bank, community, documents, dialogs): what they show, and a close button. */
    private void platformPage(StandInServer.Req r, State.User u) throws IOException {
        String who = u == null ? "<p>ログインしていません</p>"
                : "<p>" + (u.nickname.isEmpty() ? "(ニックネーム未登録)" : u.nickname) + " さん (" + u.id + ") 残高 " + u.balance + State.VC_UNIT + " / お知らせ " + u.badge + " 件</p>";
        String done = "ngcore:///dismiss_window";
        if (r.path.equals("/_pf_friend_request_sender")) done = "ngcore:///friend_request_sent#user_ids=" + enc(r.param("user_ids"));
        if (r.path.equals("/_pf_share_message")) done = "ngcore:///share_message_sent";
        if (r.path.equals("/_player_inviter")) done = "ngcore:///users_invited#inv_list=10000";
        if (r.path.startsWith("/_quick_upgrade")) done = "ngcore:///upgrade_callback?status=" + (u == null ? "error" : "already_upgraded");
        if (u != null && r.path.equals("/_dashboard")) {
            synchronized (st) {
                u.badge = 0;
            }
        }
        r.send(200, "text/html", page("Platform " + r.path, who + "<p>" + r.params + "</p>" + button("OK", done)
                + button("閉じる", "ngcore:///dismiss_window")));
    }

    private void gameTop(StandInServer.Req r) throws IOException {
        State.User u = gameUser(r);
        if (u == null) {
            r.send(200, "text/html", page("チュートリアル", "<p>ようこそ！まずはログインしましょう。</p>"
                    + button("ログインしてはじめる", "ffjm:///login_from_tutorial")));
            return;
        }
        StringBuilder b = new StringBuilder("<p>" + u.nickname + " さん (" + u.id + ")</p><p>コイン " + u.balance + "</p>");
        b.append("<p>持ち物 ").append(u.gameItems).append("</p>");
        b.append(button("回復薬を買う", "sphybrid:///purchase_item#item_id=potion&qty=1&cbid=1"));
        b.append(button("ムービー", "ffjm:///sleipnir#swf=" + enc("/swf/opening.swf") + "&next=" + enc("/_ffjm_top")));
        b.append(button("ログアウト", "webqroom:///logout"));
        r.send(200, "text/html", page("ゲームトップ", b.toString()));
    }

    private void gameSession(StandInServer.Req r) throws IOException {
        String token = r.param("oauth_token"), verifier = r.param("verifier");
        String userId;
        synchronized (st) {
            String[] t = token == null ? null : st.requestTokens.get(token);
            userId = t != null && t[0] != null && t[0].equals(verifier) ? t[1] : null;
            if (userId != null) st.requestTokens.remove(token);
        }
        if (userId == null) {
            r.json(Json.obj("success", false, "error", "invalid verifier"));
            return;
        }
        String sid = State.random();
        synchronized (st) {
            st.gameSessions.put(sid, userId);
        }
        r.setCookie("session_id", sid);
        r.json(Json.obj("success", true, "session_id", sid, "user_id", userId));
    }

    private void purchase(StandInServer.Req r) throws IOException {
        State.User u = gameUser(r);
        State.Item item = st.item(r.param("item_id"));
        int qty;
        try {
            qty = Integer.parseInt(r.param("qty"));
        } catch (NumberFormatException e) {
            qty = 0;
        }
        if (u == null || item == null || qty <= 0) {
            r.json(Json.obj("success", false, "errorCode", (long) (u == null ? 401 : 400), "errorMessage",
                    u == null ? "not logged in" : "bad item_id or qty"));
            return;
        }
        Map<String, Integer> line = new java.util.LinkedHashMap<String, Integer>();
        line.put(item.id, qty);
        State.Debit d = st.createDebit(u.id, line, "ffjm " + item.id, "new");
        r.json(Json.obj("success", true, "transactionId", d.id));
    }

    private void close(StandInServer.Req r) throws IOException {
        State.User u = gameUser(r);
        State.Debit d = st.debit(r.param("transactionId"));
        String err = u == null ? "not logged in" : d == null || !d.userId.equals(u.id) ? "unknown transaction" : null;
        synchronized (st) {
            if (err == null) err = st.changeDebit(d, "closed");
            if (err == null) {
                for (Map.Entry<String, Integer> e : d.items.entrySet()) u.gameItems.merge(e.getKey(), e.getValue(), Integer::sum);
            }
        }
        if (err != null) {
            r.json(Json.obj("success", false, "errorCode", 409L, "errorMessage", err));
        } else {
            r.json(Json.obj("success", true, "transaction", rpc.debit(d)));
        }
    }

    private static byte[] soundPackage() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(buf)) {
            String[] names = {"se/s02", "bgm/bgm01"};  // SoundPackManager: bgm/NAME and se/NAME, NAME as the game asks for it
            for (int k = 0; k < names.length; k++) {
                zip.putNextEntry(new ZipEntry(names[k]));
                zip.write(Swf.wav(440 + 220 * k));
                zip.closeEntry();
            }
        }
        return buf.toByteArray();
    }
}
