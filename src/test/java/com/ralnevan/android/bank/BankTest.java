/*
 * Exercises the bank calls against a fresh StandInPlatform in each test: balance and item lookup,
 * then creating, continuing, listing and canceling debits. Each test checks both the callback
 * value and, where money moves, the balance or debit state held on the server. Debits that a game
 * server would create are made directly over JSON-RPC by newDebit. Calls that show a confirm
 * dialog are answered by press, which polls for the latest AlertDialog while the main looper runs.
 * The user starts with 1000 coins, so each expected balance is 1000 minus the items bought.
 */
package com.ralnevan.android.bank;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ralnevan.android.Error;
import com.ralnevan.android.network.JsonResponseHandler;
import com.ralnevan.android.social.StandInPlatform;
import com.ralnevan.android.social.StandInPlatform.Reply;
import com.ralnevan.android.utils.HtmlBuilder;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Balance, item lookup and the debit jobs against the stand-in platform bank. */
@RunWith(RobolectricTestRunner.class)
public class BankTest {
    private StandInPlatform platform;

    @Before
    public void setUp() throws Exception {
        platform = new StandInPlatform();
    }

    @After
    public void tearDown() {
        platform.stop();
    }

    /** A debit in state "new", as a game server creates it for the app to authorize. */
    private String newDebit(String itemId) throws Exception {
        // One line item, quantity 1, inside a transaction in state new.
        JSONObject line = new JSONObject().put("item", new JSONObject().put("id", itemId)).put("quantity", 1);
        JSONObject tx = new JSONObject().put("items", new JSONArray().put(line)).put("comment", "c").put("state", "new");
        final AtomicReference<String> id = new AtomicReference<String>();
        // Uses createApiClient(false), the same client the SDK uses. The result field of the reply
        // is the new debit's id.
        HtmlBuilder.createApiClient(false).callJsonRpc("bankdebit.create", new JSONObject().put("transaction", tx),
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        id.set(response.optString("result"));
                    }

                    @Override
                    public void onError(Error e, JSONObject response) {
                        // An error is stored as a string too, so waitFor stops at once and the
                        // caller gets the description instead of null.
                        id.set("error " + e.getDescription());
                    }
                });
        // If no reply arrives within 300 rounds of 10 ms, about three seconds, this returns null.
        waitFor(id);
        return id.get();
    }

    /** Lets the network threads and the main looper run until the value is set. */
    private static void waitFor(AtomicReference<?> value) throws InterruptedException {
        // Both steps are needed. The reply arrives on a network thread, and its handler is then
        // posted to the main looper, which Robolectric runs only when idled.
        for (int i = 0; i < 300 && value.get() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Waits for the SDK's confirm dialog and presses one of its buttons. */
    private static void press(int button) throws InterruptedException {
        AtomicReference<AlertDialog> dialog = new AtomicReference<AlertDialog>();
        // getLatestAlertDialog returns null until a dialog has been shown. If none appears within
        // the rounds, the getButton call below fails.
        for (int i = 0; i < 300 && dialog.get() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            dialog.set(ShadowAlertDialog.getLatestAlertDialog());
        }
        dialog.get().getButton(button).performClick();
    }

    @Test
    public void balanceAndItemLookup() throws Exception {
        Reply balance = new Reply();
        Account.getBalance(balance.as(Account.OnGetBalanceComplete.class));
        assertEquals(1000, balance.await("onSuccess"));

        Reply item = new Reply();
        Inventory.getItem("ticket", item.as(Inventory.OnGetItemComplete.class));
        // The ticket's price, 300, is the figure the debit tests below subtract.
        assertEquals(300, ((ItemData) item.await("onSuccess")).getPrice());
    }

    @Test
    public void createTransactionBuysTheItemAfterTheConfirmDialog() throws Exception {
        Debit.BillingItem billing = new Debit.BillingItem();
        billing.setItem(new ItemData());
        billing.getItem().setId("potion");
        // Two potions. The expected balance of 800 afterwards means 200 spent, which is 100 per
        // potion.
        billing.setQuantity(2);
        ArrayList<Debit.BillingItem> items = new ArrayList<Debit.BillingItem>();
        items.add(billing);
        Reply done = new Reply();
        Debit.createTransaction(items, "two potions", done.as(Debit.OnProcessTransactionWithDialogComplete.class));
        // createTransaction waits on the confirm dialog, and only the positive button leads to the
        // authorized state.
        press(DialogInterface.BUTTON_POSITIVE);
        Debit.Transaction tx = (Debit.Transaction) done.await("onSuccess");
        assertEquals("authorized", tx.getState());
        // The balance is read straight from the server state: 1000 − 2 × 100 = 800.
        assertEquals(800, platform.server.state().balance(platform.user.id));
    }

    @Test
    public void continueTransactionAuthorizesAServerDebit() throws Exception {
        String id = newDebit("ticket");
        Reply done = new Reply();
        Debit.continueTransaction(id, done.as(Debit.OnProcessTransactionWithDialogComplete.class));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("authorized", ((Debit.Transaction) done.await("onSuccess")).getState());
        // One ticket at 300: 1000 − 300 = 700.
        assertEquals(700, platform.server.state().balance(platform.user.id));
    }

    @Test
    public void notEnoughCoinsCancelsWithoutDebiting() throws Exception {
        // With 100 coins against a 300-coin ticket, the test presses the negative button and
        // expects onCancel rather than onSuccess.
        platform.server.state().setBalance(platform.user.id, 100);
        String id = newDebit("ticket");
        Reply done = new Reply();
        Debit.continueTransaction(id, done.as(Debit.OnProcessTransactionWithDialogComplete.class));
        press(DialogInterface.BUTTON_NEGATIVE);
        done.await("onCancel");
        // The debit stays in state new on the server, so nothing was charged.
        assertEquals("new", platform.server.state().debit(id).state);
    }

    @Test
    public void pendingTransactionIsTheUsersOpenDebit() throws Exception {
        String id = newDebit("potion");
        Reply pending = new Reply();
        Debit.getPendingTransactions(pending.as(Debit.OnProcessTransactionComplete.class));
        Debit.Transaction tx = (Debit.Transaction) pending.await("onSuccess");
        // The debit created just before must be the one returned as pending, with its potion line
        // intact.
        assertEquals(id, tx.getId());
        assertEquals("potion", tx.getItems().get(0).getItem().getId());
    }

    @Test
    public void cancelAndGetTransaction() throws Exception {
        String id = newDebit("potion");
        Reply canceled = new Reply();
        Debit.cancelTransaction(id, canceled.as(Debit.OnProcessTransactionComplete.class));
        assertEquals("canceled", ((Debit.Transaction) canceled.await("onSuccess")).getState());
        Reply got = new Reply();
        // Fetching the debit again shows the cancellation is stored on the server and not only
        // reported in the callback.
        Debit.getTransaction(id, got.as(Debit.OnProcessTransactionComplete.class));
        assertEquals("canceled", ((Debit.Transaction) got.await("onSuccess")).getState());
    }
}
