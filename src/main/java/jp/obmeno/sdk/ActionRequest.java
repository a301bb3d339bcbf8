/*
 * Sends one GET to a URL built in advance, on a background task, and passes the outcome to an
 * ActionForwarder made for the session and token. Only status 200 counts as success; any other
 * status, or any exception during the request, leads to onFailure.
 */
package jp.obmeno.sdk;

import android.os.AsyncTask;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

import jp.adtrack.base.lib.common.util.TaskExecutor;

/**
 * Reports one action (a conversion the app names by a token) to the attribution server by GET.
 */
final class ActionRequest {

	interface Callback {

		void onSuccess();

		void onFailure();
	}

	private final String url;

	ActionRequest(final String url) {
		this.url = url;
	}

	/** sends the request; the session hears how it went */
	final void send(final AdSession session, final String token) {
		final Callback callback = new ActionForwarder(this, session, token);
		new TaskExecutor();
		TaskExecutor.execute(new AsyncTask() {
			@Override
			protected Object doInBackground(Object... o) {
				HttpClient httpClient = new DefaultHttpClient();
				try {
					HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 5000);
					return httpClient.execute(new HttpGet(url)).getStatusLine().getStatusCode();
				} catch (Exception e) {
					// An exception maps to 503 so that onPostExecute takes the failure branch,
					// just as for a non-200 reply.
					return 503;
				} finally {
					// Each request makes its own client, so its connection manager is shut down
					// here whether the call returned or threw.
					httpClient.getConnectionManager().shutdown();
				}
			}

			@Override
			protected void onPostExecute(Object status) {
				// The result arrives as a plain Object, so equals against a boxed 200 compares it
				// without unboxing.
				if(Integer.valueOf(200).equals(status)) {
					callback.onSuccess();
				} else {
					callback.onFailure();
				}
			}
		}, null);
	}
}
