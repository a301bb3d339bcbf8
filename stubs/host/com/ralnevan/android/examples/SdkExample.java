/*
 * Example (not part of the SDK or the app, and not a test): how an app calls the SDK features the
 * app itself never uses: leaderboards, profanity check, blacklist, app data, text data, item
 * lookup, debit creation, offerwall/popup/icon-list ads and their count, a custom ad event, and
 * the upgrade, friend-request, share and inviter dialogs. It runs under Robolectric against the
 * stand-in platform server (pointed at by the debug config), logs in through the SDK's own login
 * page, and prints what each call answered; one call (an item lookup with an empty id) shows the
 * SDK's error for a harmless mistake.
 *
 *   mvn -B test -Dtest=SdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.ralnevan.android.examples;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.UserManager;
import com.ralnevan.android.ad.RalnevanAd;
import com.ralnevan.android.ad.RalnevanAdEventReporter;
import com.ralnevan.android.ad.RalnevanAdIconListView;
import com.ralnevan.android.ad.RalnevanAdListener;
import com.ralnevan.android.ad.RalnevanAdOfferwall;
import com.ralnevan.android.ad.RalnevanAdPopupDialog;
import com.ralnevan.android.bank.Account;
import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.bank.Inventory;
import com.ralnevan.android.bank.ItemData;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.common.Appdata;
import com.ralnevan.android.social.common.Blacklist;
import com.ralnevan.android.social.common.Leaderboard;
import com.ralnevan.android.social.common.LeaderboardResponse;
import com.ralnevan.android.social.common.LeaderboardTopScore;
import com.ralnevan.android.social.common.Profanity;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.social.jp.Textdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.BrowserEngine;
import standin.Screen;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowserEngine.class)
public class SdkExample {
    private static final int WAIT = 10000;
    /** What the call running now answered; set by its callback. */
    private String answer;

    private void answered(String what) {
        answer = answer == null ? what : answer + "; " + what;
    }

    private void waitFor(String call) {
        for (int waited = 0; answer == null && waited < WAIT; waited += 100) BrowserEngine.settle(100);
        System.out.println(call + "\n    -> " + (answer == null ? "(no answer)" : answer));
        answer = null;
    }

    private static String error(Error e) {
        return "error " + e.getCode() + " " + e.getDescription();
    }

    /** Presses buttons of the page a dialog shows, as the page's script would; later ones only while the page still shows. */
    private static void pressOnPage(String urlPart, String... labels) {
        WebView page = Screen.waitForWebView(urlPart, WAIT);
        assertNotNull("no page " + urlPart, page);
        System.out.println("    page " + page.getUrl() + "\n      shows: " + BrowserEngine.text(page));
        for (String label : labels) {
            if (Screen.webView(urlPart) != page) break;
            System.out.println("      press \"" + label + "\"");
            BrowserEngine.press(page, label);
            BrowserEngine.settle(300);
        }
    }

    @Test
    public void callEachFeature() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            server.writeDebugConfig(Environment.getExternalStorageDirectory());
            final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            Ralnevan.initialize(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, "example-key", "example-secret", "11000023", activity);
            Ralnevan.addPlatformListener(activity, new Ralnevan.PlatformListener() {
                public void onLoginRequired() { Ralnevan.showLoginDialog(); }
                public void onLoginComplete(String userId) { answered("logged in as " + userId); }
                public void onLoginCancel() { answered("login cancelled"); }
                public void onLoginError(Error error) { answered(error(error)); }
                public void onSplashComplete() { Ralnevan.hideSplashScreen(); }
            });
            Ralnevan.checkLoginStatus();
            pressOnPage("/_(lg|sdk_remember_me)\\?", "ログイン");
            waitFor("login (Ralnevan.checkLoginStatus, then the login page)");
            final String me = UserManager.getInstance().getUserId();

            Leaderboard.updateCurrentUserScore("1", 2500, new Leaderboard.OnUpdateCurrentUserScoreComplete() {
                public void onSuccess(LeaderboardTopScore s) { answered("value " + s.getValue() + ", rank " + s.getRank()); }
                public void onError(Error e) { answered(error(e)); }
            });
            waitFor("Leaderboard.updateCurrentUserScore(\"1\", 2500)");
            Leaderboard.getScore("1", me, null, new Leaderboard.OnGetScoreComplete() {
                public void onSuccess(LeaderboardTopScore s) { answered(s.getDisplayValue() + ", rank " + s.getRank()); }
                public void onError(Error e) { answered(error(e)); }
            });
            waitFor("Leaderboard.getScore(\"1\", me)");
            Leaderboard.getTopScoresList("1", null, new PagingOption(), new Leaderboard.OnGetTopScoresListComplete() {
                public void onSuccess(ArrayList<LeaderboardTopScore> list, PagingResult page) {
                    StringBuilder b = new StringBuilder();
                    for (LeaderboardTopScore s : list) b.append(s.getRank()).append(". ").append(s.getUserId()).append(' ').append(s.getDisplayValue()).append("  ");
                    answered(b + "(total " + page.total + ")");
                }
                public void onError(Error e) { answered(error(e)); }
            });
            waitFor("Leaderboard.getTopScoresList(\"1\")");
            Leaderboard.getAllLeaderboards(null, new Leaderboard.OnGetAllLeaderboardsComplete() {
                public void onSuccess(ArrayList<LeaderboardResponse> list, PagingResult page) { answered(list.size() + " leaderboard(s), first \"" + list.get(0).getTitle() + "\""); }
                public void onError(Error e) { answered(error(e)); }
            });
            waitFor("Leaderboard.getAllLeaderboards()");

            for (String text : new String[] {"こんにちは", "ばかだな"}) {
                Profanity.checkProfanity(text, new Profanity.OnCheckProfanityComplete() {
                    public void onSuccess(boolean valid) { answered("valid " + valid); }
                    public void onError(Error e) { answered(error(e)); }
                });
                waitFor("Profanity.checkProfanity(\"" + text + "\")");
            }
            Blacklist.checkBlacklist(me, "", new PagingOption(), new Blacklist.OnCheckBlacklistComplete() {
                public void onSuccess(ArrayList<String> ids, PagingResult page) { answered("blocked " + ids); }
                public void onError(Error e) { answered(error(e)); }
            });
            waitFor("Blacklist.checkBlacklist(me)");

            HashMap<String, String> data = new HashMap<String, String>();
            data.put("level", "3");
            Appdata.updateEntries(data, new Appdata.OnUpdateEntriesComplete() {
                public void onSuccess(ArrayList<String> keys) { answered("updated " + keys); }
                public void onError(Error e) { answered(error(e)); }
            });
            waitFor("Appdata.updateEntries({level=3})");
            Appdata.getEntries(new ArrayList<String>(), new Appdata.OnGetEntriesComplete() {
                public void onSuccess(HashMap<String, String> values) { answered(values.toString()); }
                public void onError(Error e) { answered(error(e)); }
            });
            waitFor("Appdata.getEntries()");
            Appdata.deleteEntries(new ArrayList<String>(Arrays.asList("level")), new Appdata.OnDeleteEntriesComplete() {
                public void onSuccess(ArrayList<String> keys) { answered("deleted " + keys); }
                public void onError(Error e) { answered(error(e)); }
            });
            waitFor("Appdata.deleteEntries([level])");

            Textdata.TextdataEntry entry = new Textdata.TextdataEntry();
            entry.setData("はじめての日記");
            final String[] entryId = new String[1];
            Textdata.createEntry("diary", entry, new Textdata.OnCreateEntryComplete() {
                public void onSuccess(Textdata.TextdataEntry e) { entryId[0] = e.getEntryId(); answered("entry " + e.getEntryId() + " by " + e.getWriterId()); }
                public void onError(Error e) { answered(error(e)); }
            });
            waitFor("Textdata.createEntry(\"diary\")");
            Textdata.getEntries("diary", new ArrayList<String>(Arrays.asList(entryId[0])), new Textdata.OnGetEntriesComplete() {
                public void onSuccess(ArrayList<Textdata.TextdataEntry> list) { answered(list.size() + " entry: \"" + list.get(0).getData() + "\""); }
                public void onError(Error e) { answered(error(e)); }
            });
            waitFor("Textdata.getEntries(\"diary\", [id])");
            Textdata.deleteEntry("diary", entryId[0], new Textdata.OnUpdateEntryComplete() {
                public void onSuccess() { answered("deleted"); }
                public void onError(Error e) { answered(error(e)); }
            });
            waitFor("Textdata.deleteEntry(\"diary\", id)");

            for (String sku : new String[] {"potion", ""}) {
                Inventory.getItem(sku, new Inventory.OnGetItemComplete() {
                    public void onSuccess(ItemData item) { answered(item.getName() + ", " + item.getPrice() + " coins"); }
                    public void onError(Error e) { answered(error(e)); }
                });
                waitFor("Inventory.getItem(\"" + sku + "\")" + (sku.isEmpty() ? "   <- the harmless mistake" : ""));
            }

            Debit.BillingItem line = new Debit.BillingItem();
            ItemData potion = new ItemData();
            potion.setId("potion");
            line.setItem(potion);
            line.setQuantity(2);
            Debit.createTransaction(new ArrayList<Debit.BillingItem>(Arrays.asList(line)), "example", new Debit.OnProcessTransactionWithDialogComplete() {
                public void onSuccess(Debit.Transaction t) { answered("transaction " + t.getId() + " " + t.getState()); }
                public void onCancel() { answered("cancelled"); }
                public void onError(Error e) { answered(error(e)); }
            });
            for (int waited = 0; !(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) && waited < WAIT; waited += 100) {
                BrowserEngine.settle(100);
            }
            Dialog confirm = ShadowDialog.getLatestDialog();
            assertTrue("no purchase confirmation", confirm instanceof AlertDialog);
            System.out.println("    dialog: " + Screen.describe().trim().replace("\n", "\n    "));
            ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("Debit.createTransaction(potion x2) and its confirmation");
            Account.getBalance(new Account.OnGetBalanceComplete() {
                public void onSuccess(int balance) { answered(balance + " coins"); }
                public void onError(Error e) { answered(error(e)); }
            });
            waitFor("Account.getBalance()");

            RalnevanAd.FrameId frame = RalnevanAd.FrameId.FRAME_1;
            RalnevanAdListener listener = new RalnevanAdListener() {
                public void onReceiveAd(RalnevanAd ad) { answered("received " + ad.getClass().getSimpleName()); }
                public void onFailedToReceiveAd(RalnevanAd ad, RalnevanAd.ErrorCode code) { answered("failed " + code); }
                public void onLeaveApplication(RalnevanAd ad) { answered("left the app"); }
                public void onPresentScreen(RalnevanAd ad) { answered("presented"); }
                public void onDismissScreen(RalnevanAd ad) { answered("dismissed"); }
            };
            RalnevanAdOfferwall offerwall = new RalnevanAdOfferwall(activity, frame);
            offerwall.getNumberOfAds(new RalnevanAdOfferwall.OnGetNumberOfAdsComplete() {
                public void onSuccess(int n) { answered(n + " ads"); }
                public void onError(RalnevanAd.ErrorCode code) { answered("error " + code); }
            });
            waitFor("RalnevanAdOfferwall.getNumberOfAds()");
            RalnevanAdIconListView icons = new RalnevanAdIconListView(activity, frame);
            activity.addContentView(icons, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, RalnevanAdIconListView.getHeightPixels(activity)));
            for (RalnevanAd ad : Arrays.<RalnevanAd>asList(offerwall, new RalnevanAdPopupDialog(activity, frame), icons)) {
                String name = ad.getClass().getSimpleName();
                ad.setAdListener(listener);
                ad.loadAd();
                waitFor(name + ".loadAd() (frame " + frame + ")");
                if (!ad.isReady()) continue;
                // A dialog is shown once received and closed from its page; the strip stays in the layout and one of its ads is opened.
                if (ad instanceof Dialog) ((Dialog) ad).show();
                pressOnPage("/_xpromo_show_", ad instanceof Dialog ? "閉じる" : "おすすめゲーム 1");
                waitFor(name + (ad instanceof Dialog ? ".show(), then 閉じる on its page" : ": an ad on its page pressed"));
            }
            RalnevanAdEventReporter.sendCustomEvent("tutorial_done", new RalnevanAdEventReporter.OnSendCustomEventComplete() {
                public void onSuccess() { answered("sent"); }
                public void onError(Error e) { answered(error(e)); }
            });
            waitFor("RalnevanAdEventReporter.sendCustomEvent(\"tutorial_done\")");

            Ralnevan.openUpgradeDialog(Ralnevan.TargetUserGrade.GRADE2, new Ralnevan.OnUpgradeDialogComplete() {
                public void onDismiss() { answered("upgrade dialog dismissed"); }
            });
            pressOnPage("/_quick_upgrade", "OK", "閉じる");
            waitFor("Ralnevan.openUpgradeDialog(GRADE2)");
            com.ralnevan.android.social.kr.Service.openFriendRequestSender(new ArrayList<String>(Arrays.asList("10000")),
                    new com.ralnevan.android.social.kr.Service.OnFriendRequestComplete() {
                        public void onDismiss(ArrayList<String> ids) { answered("friend request sent to " + ids); }
                    });
            pressOnPage("/_pf_friend_request_sender", "OK", "閉じる");
            waitFor("Service.openFriendRequestSender([10000])");
            com.ralnevan.android.social.jp.Service.shareMessage("遊んでいます", "シェア", null, new com.ralnevan.android.social.jp.Service.OnShareMessageComplete() {
                public void onDismiss() { answered("share dialog dismissed"); }
            });
            pressOnPage("/_pf_share_message", "OK", "閉じる");
            waitFor("Service.shareMessage(...)");
            Service.openPlayerInviter("いっしょに遊ぼう", null, new Service.OnPlayerInviterComplete() {
                public void onInviteSent(List<String> ids) { answered("invited " + ids); }
                public void onDismiss() { answered("inviter dismissed"); }
            });
            pressOnPage("/_player_inviter", "OK", "閉じる");
            waitFor("Service.openPlayerInviter(...)");
        } finally {
            server.stop();
        }
    }
}
