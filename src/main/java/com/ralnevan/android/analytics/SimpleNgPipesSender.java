/*
 * Queues JSON strings and posts them one at a time, in arrival order, to a fixed batch-stats path
 * on the given base URL. send() enqueues and either starts a post at once or arms a 30-second
 * poll. The sending flag allows only one post in flight. The response handler then removes the
 * head and posts the next, so the queue drains back to back without going through send() again.
 */
package com.ralnevan.android.analytics;

import android.os.SystemClock;
import android.text.TextUtils;

import com.ralnevan.android.network.HttpRequest;
import com.ralnevan.android.network.NetworkClient;
import com.ralnevan.android.network.ResponseHandler;
import com.ralnevan.android.network.RetryHandler;
import com.ralnevan.android.utils.Logger;

import java.nio.charset.UnsupportedCharsetException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.StringEntity;

public final class SimpleNgPipesSender
{
	private static final int SCHED_INITIAL_DELAY_SECS = 0;
	private static final int SCHED_PERIOD_SECS = 30;
	private static final int MAX_RETRY_COUNT = 2;
	/**
	 * The head is the payload in flight; it stays queued until its post succeeds or is given up.
	 */
	private LinkedBlockingDeque<String> queue;
	private NetworkClient client;
	private ExecutorService executor;
	private ScheduledExecutorService scheduler;
	private ScheduledFuture<?> scheduledTask;
	/**
	 * Set by a successful compareAndSet in sendNext and cleared only when advanceQueue finds the
	 * queue empty; it keeps two posts from running at once.
	 */
	private AtomicBoolean sending;
	/**
	 * Per-payload retry counter, reset to zero whenever a new head starts sending.
	 */
	private int retryCount;

	public SimpleNgPipesSender(String gemiurl) {
		queue = new LinkedBlockingDeque<String>();

		client = new NetworkClient();

		executor = Executors.newFixedThreadPool(1);
		client.setThreadPool((ThreadPoolExecutor)executor);
		client.setBaseUrl(gemiurl);

		scheduler = Executors.newSingleThreadScheduledExecutor();
		scheduledTask = null;
		sending = new AtomicBoolean(false);
		retryCount = 0;
	}

	public void send(String jsonDataString) {
		// Null or empty strings are only logged; they are never queued.
		if (TextUtils.isEmpty(jsonDataString)) {
			Logger.debug("SimpleNgPipesSender", "Null message is dumped.");
		} else {
			queue.offer(jsonDataString);
			// When nothing is in flight, the new item (or an older head) is posted now; otherwise
			// the poll picks it up after the current run ends.
			if (hasPending()) {
				sendNext();
			} else {
				startPolling();
			}
		}
	}

	private boolean hasPending() {
		return !sending.get() && (null != queue.peek());
	}

	private void sendNext() {
		// compareAndSet makes the check and the claim atomic, so send() and the poll task can't
		// both start a post.
		if ((null != queue.peek()) && sending.compareAndSet(false, true)) {
			retryCount = 0;
			// peek, not poll: the payload leaves the queue only in advanceQueue.
			postPayload(queue.peek());
		}
	}

	private void postPayload(String payload) {
		StringEntity body = null;
		try {
			body = new StringEntity(payload, "utf-8");
		} catch (UnsupportedCharsetException e) {
			// NOTE: assume encoding "utf-8" is always supported.
		}
		
		HttpRequest req = new HttpRequest();
		req.setMethod("POST");
		req.setBody(body);
		req.setPath("/pipes/r.2/bulk_record_stats");
		// X-Ngpipes-Api: 1.0
		req.setHeader("Content-Type", "application/json+batch");
		req.setHeader("X-Ngpipes-Api", "1.0");
		req.setHeader("If-None-Match", "0");

		Logger.verbose("SimpleNgPipesSender", "Sending : " + client.getBaseUrl() + req.getPath());

		client.getHttpClient().setHttpRequestRetryHandler(new RetryHandler(MAX_RETRY_COUNT));
		client.sendRequest(req, new SendResponseHandler());
	}

	private synchronized void startPolling() {
		// Only one poll task exists at a time; later calls do nothing until it cancels itself.
		if (null != scheduledTask) {
			return;
		}
		scheduledTask =
			scheduler.scheduleAtFixedRate(
					new Runnable() {
						@Override
						public void run() {
							// Each tick does nothing while a post is in flight or the queue is
							// empty. The first tick that finds work starts it and cancels the
							// schedule, which advanceQueue rearms once the queue empties again.
							if (hasPending()) {
								sendNext();
								synchronized (SimpleNgPipesSender.this) {
									if (null != scheduledTask) {
										scheduledTask.cancel(false);
										scheduledTask = null;
									}
								}
							}
						}
					},
					SCHED_INITIAL_DELAY_SECS,
					SCHED_PERIOD_SECS,
					TimeUnit.SECONDS);
	}
	
	private final class SendResponseHandler extends ResponseHandler
	{
		@Override
		public void onSuccess(String response) {
			Logger.debug("SimpleNgPipesSender", "Sending current content successfully.");
			advanceQueue();
		}
		
		@Override
		public void onFailure(Throwable error, String response) {
			boolean is_retry = false;
			
			try {
				if (error instanceof HttpResponseException) {
					int code = ((HttpResponseException)error).getStatusCode();
					// 4xx is dropped and 5xx retried; any other status code also leaves is_retry
					// false, so only 5xx and non-HTTP errors are retried.
					if ( (400 <= code) && (code < 500)) {
						Logger.debug("SimpleNgPipesSender", "HttpResponseCode:" + code + ", DO NOT RETRY.  " + error);
						is_retry = false;
					} else if ((500 <= code) && (code < 600)) {
						Logger.debug("SimpleNgPipesSender", "HttpResponseCode:" + code + ", DO RETRY.  " + error);
						is_retry = true;
					}
				} else {
					Logger.debug("SimpleNgPipesSender", "Retry...  " + error);
					is_retry = true;
				}
			} catch (ClassCastException exception) {
				Logger.warn("SimpleNgPipesSender", "unexpected exception on request failure:" + error, exception);
			}
			
			// The wait is (retryCount + 1) * 2 seconds, so with MAX_RETRY_COUNT 2 a payload gets
			// up to three posts, with waits of 2 s and then 4 s between them.
			if (is_retry && (retryCount < MAX_RETRY_COUNT)) {
				Logger.debug("SimpleNgPipesSender", "Do retry#" + retryCount);
				SimpleNgPipesSender.this.sleep((retryCount + 1) * 2);
				++retryCount;
				postPayload(queue.peek());
			} else {
				Logger.debug("SimpleNgPipesSender", "Skip current content:" + response);
				advanceQueue();
			}
		}
		
		private void advanceQueue() {
			retryCount = 0;
			queue.poll();
			if (queue.isEmpty()) {
				Logger.debug("SimpleNgPipesSender", "Current queue is empty.");
				// The flag is cleared only once the queue is empty, so a later send() can claim
				// it; the poll is rearmed as a fallback.
				sending.set(false);
				startPolling();
			} else {
				postPayload(queue.peek());
			}
		}
	}
	
	
	private void sleep(long seconds) {
		long millies = seconds * 1000;
		// Waits before the next retry.
		SystemClock.sleep(millies);
	}   
}
