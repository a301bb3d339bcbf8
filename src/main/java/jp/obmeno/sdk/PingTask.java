/*
 * Requests a URL in the background with a 5 s connect timeout and a user agent built from the OS
 * release, device model and language, and tells the IdRegistry only when the status is 200. The
 * URL reported is the one given to the constructor, which need not be the one requested.
 */
package jp.obmeno.sdk;

import android.os.AsyncTask;
import android.os.Build;

import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public final class PingTask extends AsyncTask {

	private IdRegistry listener = null;
	private String url = null;

	public PingTask(final IdRegistry listener, final String url) {
		this.listener = listener;
		this.url = url;
	}

	private PingResult ping(String ... s) {

		PingResult result = null;
		// No argument yields a null result, which onPostExecute ignores; only the first argument
		// is requested.
		if( s != null && s.length != 0) {
			result = new PingResult();
			HttpGet requestObj = new HttpGet(s[0]);
			HttpClient httpClient = new DefaultHttpClient();

			try {
				HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 5000);
				httpClient.getParams().setParameter("http.useragent", AttributionHelper.formatEncoded("ADMAGESMPHSDK/Android/v2.14.7g/CZ/{0}/{1}/{2}/GL", new String[]{Build.VERSION.RELEASE, Build.MODEL, Locale.getDefault().getLanguage()}));
				HttpResponse response = httpClient.execute(requestObj);
				int statusCode = response.getStatusLine().getStatusCode();
				result.statusCode = statusCode;
				if(result.statusCode == 200) {
					return result;
				}

			} catch (Exception e) {
				// Any failure, a timeout included, is recorded as 503 so onPostExecute does not
				// notify.
				result.markUnavailable();
				return result;
			} finally {
				// Runs on every path, releasing connections before the result is returned.
				httpClient.getConnectionManager().shutdown();
			}
		}

		return result;
	}

	@Override
	protected final Object doInBackground(Object ... o) {
		PingResult result = this.ping((String[])o);
		return result;
	}

	@Override
	protected final void onPostExecute(Object o) {
		PingResult result = (PingResult)o;
		if(result != null && 200 == result.getStatusCode()) {
			this.listener.onUrlPinged(this.url);
		}

	}

	final class PingResult {

		private int statusCode;

		public final int getStatusCode() {
			return this.statusCode;
		}

		public final void markUnavailable() {
			this.statusCode = 503;
		}
	}
}
