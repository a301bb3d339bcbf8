/*
 * Static front for debit transactions, plus the JSON-backed BillingItem and Transaction models.
 * Each operation checks Platform.isJapan, then Platform.isKorea, and hands the call to the
 * matching BankDebit method. Both branches call the same methods; on any other platform nothing
 * runs and the callback is never invoked. The models are filled with opt getters, so missing keys
 * yield defaults rather than exceptions.
 */
package com.ralnevan.android.bank;

import com.ralnevan.android.Platform;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ralnevan Debit Class
 */

public final class Debit {
	
	/**
	 * Adds onCancel to the plain completion callback; used by createTransaction and
	 * continueTransaction.
	 */
	public static interface OnProcessTransactionWithDialogComplete
	{
		void onSuccess(Transaction transaction);

		void onCancel();
		
		void onError(com.ralnevan.android.Error error);
	}
	
	public static interface OnProcessTransactionComplete
	{
		void onSuccess(Transaction transaction);

		void onError(com.ralnevan.android.Error error);
	}
	
	public static void createTransaction(ArrayList<BillingItem> items, String comment, OnProcessTransactionWithDialogComplete onComplete)
	{
		if (Platform.isJapan()) {
			com.ralnevan.android.jp.debit.BankDebit.purchaseItems(items, comment, onComplete);
		} else if (Platform.isKorea()) {
			com.ralnevan.android.jp.debit.BankDebit.purchaseItems(items, comment, onComplete);
		}
	}
	
	public static void continueTransaction(String transactionId, OnProcessTransactionWithDialogComplete onComplete)
	{
		if (Platform.isJapan()) {
			com.ralnevan.android.jp.debit.BankDebit.startPurchase(transactionId, onComplete);
		} else if (Platform.isKorea()) {
			com.ralnevan.android.jp.debit.BankDebit.startPurchase(transactionId, onComplete);
		}
	}
	
	public static void cancelTransaction(String transactionId, OnProcessTransactionComplete onComplete)
	{
		if (Platform.isJapan()) {
			com.ralnevan.android.jp.debit.BankDebit.cancelTransaction(transactionId, onComplete);
		} else if (Platform.isKorea()) {
			com.ralnevan.android.jp.debit.BankDebit.cancelTransaction(transactionId, onComplete);
		}
	}

	public static void closeTransaction(String transactionId, OnProcessTransactionComplete onComplete)
	{
		if (Platform.isJapan()) {
			com.ralnevan.android.jp.debit.BankDebit.closeTransaction(transactionId, onComplete);
		} else if (Platform.isKorea()) {
			com.ralnevan.android.jp.debit.BankDebit.closeTransaction(transactionId, onComplete);
		}
	}

	/**
	 * Takes no id, and the callback receives a single Transaction.
	 */
	public static void getPendingTransactions(OnProcessTransactionComplete onComplete)
	{
		if (Platform.isJapan()) {
			com.ralnevan.android.jp.debit.BankDebit.getPendingTransaction(onComplete);
		} else if (Platform.isKorea()) {
			com.ralnevan.android.jp.debit.BankDebit.getPendingTransaction(onComplete);
		}
	}
	
	public static void getTransaction(String transactionId, OnProcessTransactionComplete onComplete)
	{
		if (Platform.isJapan()) {
			com.ralnevan.android.jp.debit.BankDebit.getTransaction(transactionId, onComplete);
		} else if (Platform.isKorea()) {
			com.ralnevan.android.jp.debit.BankDebit.getTransaction(transactionId, onComplete);
		}
	}

	/**
	 * Delegates to BankDebit.reopenTransaction, not to a method named open.
	 */
	public static void openTransaction(String transactionId, OnProcessTransactionComplete onComplete)
	{
		if (Platform.isJapan()) {
			com.ralnevan.android.jp.debit.BankDebit.reopenTransaction(transactionId, onComplete);
		} else if (Platform.isKorea()) {
			com.ralnevan.android.jp.debit.BankDebit.reopenTransaction(transactionId, onComplete);
		}
	}
		
	/**
	 * One line of a purchase: an item and its quantity, stored under the JSON keys "item" and
	 * "quantity".
	 */
	public static class BillingItem
	{
		private ItemData item;
		private int quantity;
		
		public BillingItem() {
			// Quantity starts at 0, and item stays null until it is set.
			quantity = 0;
		}

		public ItemData getItem() {
			return item;
		}
		public void setItem(ItemData item) {
			this.item = item;
		}

		public int getQuantity() {
			return quantity;
		}
		public void setQuantity(int quantity) {
			this.quantity = quantity;
		}

		public static BillingItem createFromJson(JSONObject json) {
			BillingItem ret = new BillingItem();
			ret.setFromJson(json);
			return ret;
		}
		
		public void setFromJson(JSONObject json) {
			setItem(ItemData.createFromJson(json.optJSONObject("item")));
			// A missing or non-numeric quantity becomes 0.
			setQuantity(json.optInt("quantity"));
		}
		
		public JSONObject toJsonObject() {
			JSONObject ret = new JSONObject();
			try {
				// Writes the item's nested JSON object, so createFromJson on this output restores
				// both fields.
				ret.put("item", getItem().toJsonObject());
				ret.put("quantity", getQuantity());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return ret;
		}
	}

	/**
	 * Transaction record; its fields are package-private, so classes in this package can read them
	 * directly.
	 */
	public static class Transaction
	{
		String id;
		ArrayList<BillingItem> items;
		String comment;
		String state;
		String published;
		String updated;
		
		public Transaction() {
			id = "";
			// Items stay null until setItems or setFromJson supplies a list; the string fields
			// start empty.
			items = null;
			comment = "";
			state = "";
			published = "";
			updated = "";
		}
		
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		
		public ArrayList<BillingItem> getItems() {
			return items;
		}
		public void setItems(ArrayList<BillingItem> items) {
			this.items = items;
		}

		public String getComment() {
			return comment;
		}
		public void setComment(String comment) {
			this.comment = comment;
		}

		public String getState() {
			return state;
		}
		public void setState(String state) {
			this.state = state;
		}

		public String getPublished() {
			return published;
		}
		public void setPublished(String published) {
			this.published = published;
		}

		/**
		 * getUpdate/setUpdate and getUpdated/setUpdated read and write the same updated field.
		 */
		public String getUpdate() {
			return updated;
		}
		public void setUpdate(String update) {
			this.updated = update;
		}
		public String getUpdated() {
			return updated;
		}
		public void setUpdated(String updated) {
			this.updated = updated;
		}

		public static Transaction createFromJson(JSONObject json) {
			Transaction ret = new Transaction();
			ret.setFromJson(json);
			return ret;
		}
		
		public void setFromJson(JSONObject json) {
			// optString yields an empty string for a missing key, matching the constructor's
			// defaults.
			setId(json.optString("id"));
			setComment(json.optString("comment"));
			setState(json.optString("state"));
			setPublished(json.optString("published"));
			setUpdated(json.optString("updated"));
			// A fresh list replaces any previous items rather than adding to them.
			ArrayList<BillingItem> items = new ArrayList<BillingItem>();
			JSONArray jitems = json.optJSONArray("items");
			for (int i = 0; i < jitems.length(); i++) {
				// Each array element is parsed through BillingItem.createFromJson, keeping array
				// order.
				items.add(BillingItem.createFromJson(jitems.optJSONObject(i)));
			}
			setItems(items);
		}
	}
}
