/*
 * Waits in the background, over a number of one-second attempts, until selected values are
 * available, then calls a listener from onPostExecute. runWithRetries chooses which values to wait
 * for from the session's waitsFor checks; runAndNotify always waits for the AdIdFetcher value and
 * optionally the AttributionHelper lookup. WaitTask keeps a marked flag and a ready flag per value
 * and polls the static sources each attempt. Callbacks fire when the loop ends, whether or not
 * every value arrived.
 */
package jp.obmeno.sdk;

import android.content.Context;
import android.os.AsyncTask;

import jp.adtrack.base.lib.common.util.TaskExecutor;

public final class StartupGate {

	private Context context;
	private AdSession settings;
	private AdSession.Config config;

	public StartupGate(final Context context) {
		this(context, (AdSession) null, (AdSession.Config) null);
	}

	public StartupGate(final Context context, final AdSession settings, final AdSession.Config config) {
		this.context = context;
		this.settings = settings;
		this.config = config;
	}

	/**
	 * A null retryCount becomes 0, which WaitTask turns into its default of 5 attempts; settings
	 * must be non-null here since every waitsFor check dereferences it.
	 */
	public final void runWithRetries(final Integer retryCount, final ConfigListener callback) {
		Integer retries = retryCount;
		if(retryCount == null) {
			retries = Integer.valueOf(0);
		}

		WaitTask task = new WaitTask(retries.intValue());
		task.setReadyCallback(callback);
		if(this.settings.waitsForIdentifier()) {
			task.markIdentifierSkipped();
		}

		if(this.settings.waitsForConfig()) {
			task.markConfigSkipped();
		}

		if(this.settings.waitsForAdId()) {
			task.markConsentSkipped();
		}

		if(this.settings.waitsForAttributionId()) {
			task.markLoaderSkipped();
		}

		new TaskExecutor();
		TaskExecutor.execute(task, null);
	}

	/**
	 * Touches neither settings nor the device ID, since identifier and config waits are never
	 * marked, so this works with a gate built by the one-argument constructor.
	 */
	public final void runAndNotify(final boolean isSkipUiController, final DoneListener callback) {
		WaitTask task = new WaitTask(0);
		task.setDoneCallback(callback);
		task.markConsentSkipped();
		if(isSkipUiController) {
			task.markLoaderSkipped();
		}

		new TaskExecutor();
		TaskExecutor.execute(task, null);
	}

	public interface ConfigListener {

		void onConfigReady(AdSession.Config config);
	}

	public interface DoneListener {

		void onDone();
	}

	final class WaitTask extends AsyncTask {

		private int retryCount;
		private ConfigListener readyCallback;
		private DoneListener doneCallback;
		private boolean skipIdentifierWait;
		private boolean skipConfigWait;
		private boolean skipConsentWait;
		private boolean skipLoaderWait;
		private boolean identifierReady;
		private boolean configReady;
		private boolean consentReady;
		private boolean loaderReady;

		public WaitTask(int retries) {
			// 5 is the default; only a positive retries value replaces it, so 0 or a negative
			// value still gives 5 attempts.
			this.retryCount = 5;
			this.readyCallback = null;
			this.doneCallback = null;
			this.skipIdentifierWait = false;
			this.skipConfigWait = false;
			this.skipConsentWait = false;
			this.skipLoaderWait = false;
			this.identifierReady = false;
			this.configReady = false;
			this.consentReady = false;
			this.loaderReady = false;
			if(retries > 0) {
				this.retryCount = retries;
			}

		}

		private Void waitUntilReady() {
			if(this.retryCount > 0) {
				for(int attempt = 0; attempt < this.retryCount; ++attempt) {
					try {
						// a condition that was not requested counts as ready right away
						if(!this.skipIdentifierWait) {
							this.identifierReady = true;
						}

						if(!this.skipConfigWait) {
							this.configReady = true;
						}

						// The AdIdFetcher value is polled only when its wait was marked and
						// AdIdFetcher reports it available; otherwise it counts as ready.
						if(!this.skipConsentWait || !AdIdFetcher.isAvailable()) {
							this.consentReady = true;
						}

						if(!this.skipLoaderWait) {
							this.loaderReady = true;
						}

						if (!this.identifierReady) {
							String deviceIdentifier = IdRegistry.getDeviceId(context);
							this.identifierReady = !AttributionHelper.isEmpty(deviceIdentifier);
						}

						if (!this.configReady) {
							this.configReady = settings.isConfigReady();
						}

						if (!this.consentReady) {
							String consent = AdIdFetcher.getAdId();
							this.consentReady = !AttributionHelper.isEmpty(consent);
						}

						if (!this.loaderReady) {
							// The first call starts the attribution lookup thread and returns "",
							// so this wait normally needs at least a second attempt.
							String advertId = AttributionHelper.fetchAdvertisingId(context);
							this.loaderReady = !AttributionHelper.isEmpty(advertId);
						}

						// Each unfinished attempt sleeps one second, so with 5 attempts and a
						// value that never arrives the task ends after about five seconds.
						if (!identifierReady || !configReady || !consentReady || !loaderReady) {
							Thread.sleep(1000L);
						} else {
							break;
						}
					} catch (Exception e) {
						// counts as a used attempt
					}
				}
			}

			return null;
		}

		public final void markIdentifierSkipped() {
			this.skipIdentifierWait = true;
		}

		public final void setReadyCallback(final ConfigListener callback) {
			this.readyCallback = callback;
		}

		public final void setDoneCallback(final DoneListener callback) {
			this.doneCallback = callback;
		}

		public final void markConfigSkipped() {
			this.skipConfigWait = true;
		}

		public final void markConsentSkipped() {
			this.skipConsentWait = true;
		}

		public final void markLoaderSkipped() {
			this.skipLoaderWait = true;
		}

		@Override
		protected final Object doInBackground(final Object ... objectToBeInitialized) {
			return this.waitUntilReady();
		}

		@Override
		protected final void onPostExecute(final Object object) {
			super.onPostExecute((Void)object);
			if(this.readyCallback != null) {
				// Passes the config given to the gate's constructor, which is null when the gate
				// was built with only a context.
				this.readyCallback.onConfigReady(config);
			}

			if(this.doneCallback != null) {
				this.doneCallback.onDone();
			}

		}
	}
}
