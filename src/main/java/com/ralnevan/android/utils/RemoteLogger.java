/*
 * Sends tracking records to a server as JSON POSTs on a background thread. report builds a record
 * (user, app, order, stage, data, timestamp in whole seconds, SDK target) and adds it to the queue
 * of the instance that init created. init must run first; otherwise report logs an
 * IllegalStateException and drops the record. The sending flag, tested and set under the instance
 * lock, stops report from starting another SendQueue thread while one is draining the queue in
 * order. A record is removed only after an HTTP 200 reply.
 */
package com.ralnevan.android.utils;

import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.UserManager;
import com.ralnevan.android.lang.SDKException;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteLogger {
	
	private static final String TAG = "RemoteLogger";
	private static RemoteLogger instance = null;
	
	public final static void init() {
		instance = new RemoteLogger();
	}
	
	/**
	 * Shorthand that sends an empty log_data.
	 */
	public final static void report(final String order_id, final String stage) {
		report(order_id, stage, "");
	}
		
	/**
	 * Builds a record only when Platform.isKorea() is true; otherwise the call does nothing. Null
	 * arguments and a null user id or app id become empty strings, so every field is always
	 * present. Any Throwable is caught and logged, so callers never see an exception from here.
	 */
	public final static void report(String order_id, String stage, String log_data) {
		try {
			if (Platform.isKorea()) {
				if (null == order_id) { order_id = ""; }
				if (null == stage) { stage = ""; }
				if (null == log_data) { log_data = ""; }
		
				String tmp = UserManager.getInstance().getUserId();
				String user_id = (null != tmp) ? tmp : "";
				tmp = Platform.getInstance().getAppId();
				String app_id = (null != tmp) ? tmp : "";

				JSONObject item = new JSONObject();
				try {
					item.put("user_id", user_id);
					item.put("app_id", app_id);
					item.put("order_id", order_id);
					item.put("stage", stage);
					item.put("log_data", log_data);
					item.put("timestamp", (System.currentTimeMillis() / 1000)); // UTC 
					item.put("sdk_type", SdkInfo.getTarget());
					item.put("log_version", 1);

					// Checked after the record is built, so a missing init shows up as the logged
					// IllegalStateException below rather than a NullPointerException.
					if (null == instance) {
						throw new IllegalStateException();
					}
					// The record is added and the flag tested under the same lock as the sender's
					// empty check. A record added just as the sender finds the queue empty is
					// therefore either picked up by that sender or starts a new one.
					synchronized (instance) {
						instance.queue.add(item);
						if (!instance.sending) {
							instance.sending = true;
							new Thread(new SendQueue(instance)).start();
						}
					}
				} catch (JSONException e) {
					Logger.e(TAG, "Could not execute reportIabV3.", e);
				} catch (IllegalStateException e) {
					Logger.e(TAG, "Could not execute reportIabV3.", e);
				}
			}
		} catch (Throwable t) {
			Logger.e(TAG, t.getMessage(), t);
		}
	}

	RemoteLogger() {
		sending = false;
		queue = new ConcurrentLinkedQueue<JSONObject>();
	}
	
	/**
	 * Volatile because it is written by the sender thread, once outside the lock, and read by
	 * reporting threads.
	 */
	volatile boolean sending;
 	final ConcurrentLinkedQueue<JSONObject> queue;

	private static final class SendQueue implements Runnable {
		
		private final RemoteLogger logger;
		
		public SendQueue(RemoteLogger logger) {
			this.logger = logger;
		}
		
		public void run() {
			final ConcurrentLinkedQueue<JSONObject> queue;
			queue = logger.queue;
			try {
				final String endPoint = ServerConfig.getInstance().getIapApiUrl() + "/_api_currency_tr";
				final DefaultHttpClient client;
				client = new DefaultHttpClient();
				try {
					for (;;) {
						JSONObject item;
						synchronized (logger) {
							// Uses peek rather than poll, so the record stays queued until the
							// server answers 200. After a failed send, the next report starts a
							// sender that retries it first.
							item = queue.peek();
							if (null == item) { logger.sending = false; return; }
						}
						HttpPost post = new HttpPost(endPoint);
						post.setHeader("Content-Type", "application/json");
						StringEntity entity = new StringEntity(item.toString());
						post.setEntity(entity);
						// The handler removes the head record only on status 200 and returns null
						// for any other status, which ends the loop below.
						final String s = client.execute(post, new ResponseHandler<String>() {
							@Override
							public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
								String result = null;
								StatusLine sl = response.getStatusLine();
								if (HttpStatus.SC_OK == sl.getStatusCode()) {
									queue.poll();
									result = "ok.";
								} else {
									Logger.d(TAG, "could not send log to remote server:" + sl.getStatusCode() +", " + sl.getReasonPhrase());									
								}
								return result;
							}
						});
						// Stops on a non-200 reply so the loop does not spin on the same record;
						// the remaining records wait for the next report.
						if (null == s) { break; }
					}
				} catch (ClientProtocolException e) {
					Logger.e(TAG, "Could not log:", e);
				} catch (IOException e) {
					Logger.e(TAG, "Could not log:", e);
				} finally {
					// Releases the client's connections whether the loop ended normally or through
					// an exception.
					client.getConnectionManager().shutdown();
				}
			} catch (SDKException e) {
				Logger.e(TAG, "Ralnevan system is not ready.", e);
			}
			// Reached after a non-200 reply or a caught exception; the empty-queue return has
			// already cleared the flag under the lock. Clearing it here lets the next report start
			// a new sender.
			logger.sending = false;
		}

	}

}
