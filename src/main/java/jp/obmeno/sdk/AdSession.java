package jp.obmeno.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.ad.sdk.core.tracking.send.StringUtils;
import jp.adtrack.base.lib.common.util.TaskExecutor;

/**
 * The attribution session: gathers the device's ids, waits for them through the start-up gate,
 * then pings the server once per install and reports the app's actions.
 */
public final class AdSession {

	/**
	 * What the app tells the SDK. The URLs are MessageFormat patterns whose values go in URL-encoded.
	 */
	public static class Config {

		public String appId;

		/** install ping: {0} app id, {1} device id, {2} encrypted advertising id, {3} ad tracking ("1" on, "0" limited), {4} attribution id */
		public String pingUrl;

		/** action report: {0} app id, {1} device id, {2} the action's token */
		public String actionUrl;
	}

	String encryptedAdId = "";
	String adTrackingFlag = "";
	IdRegistry idRegistry;

	private final Context context;
	private Config pending = null;
	private Config config = null;
	private final List<String> actions = new ArrayList<String>();

	public AdSession(final Context context) {
		this.context = context;
		this.idRegistry = new IdRegistry(context);
	}

	/** starts fetching the ids; the gate hands the config over once they are there, or after its retries */
	public final void start(final Config config, final Integer retries) {
		this.pending = config;
		AdIdFetcher.fetch(this.context, new AdIdListener(this));
		new StartupGate(this.context, this, config).runWithRetries(retries, new ReadyForwarder(this));
	}

	/** reports an action now, or once the config is applied */
	public final synchronized void sendAction(final String token) {
		this.actions.add(token);
		if(this.config != null) {
			this.report(token);
		}
	}

	final synchronized void handleSuccess(final String token) {
		this.actions.remove(token);
	}

	final void handleFailure(final String token) {
		// the action stays listed and is reported again when the next start applies the config
	}

	/** an id is on its way from the advertising-id fetch */
	final boolean waitsForIdentifier() {
		return AdIdFetcher.isAvailable() && !this.idRegistry.isRegistered();
	}

	final boolean waitsForConfig() {
		return !this.isConfigReady();
	}

	final boolean waitsForAdId() {
		return AttributionHelper.isEmpty(this.encryptedAdId);
	}

	/** the attribution id comes only where its provider app is installed */
	final boolean waitsForAttributionId() {
		return this.context.getPackageManager().resolveContentProvider(AttributionHelper.attributionUri.getAuthority(), 0) != null;
	}

	final boolean isConfigReady() {
		return this.pending != null && !AttributionHelper.isEmpty(this.pending.appId);
	}

	final synchronized void applyConfig(final Config c) {
		this.config = c;
		if(c == null) {
			return;
		}
		if(!AttributionHelper.isEmpty(c.pingUrl) && !this.idRegistry.isPinged(c.pingUrl)) {
			String url = AttributionHelper.formatEncoded(c.pingUrl, new String[]{value(c.appId),
					IdRegistry.getDeviceId(this.context), value(this.encryptedAdId), value(this.adTrackingFlag),
					value(AttributionHelper.getAdvertisingId())});
			new TaskExecutor();
			TaskExecutor.execute(new PingTask(this.idRegistry, c.pingUrl), new String[]{url});
		}
		for(String token : new ArrayList<String>(this.actions)) {
			this.report(token);
		}
	}

	private void report(final String token) {
		if(!AttributionHelper.isEmpty(this.config.actionUrl)) {
			String url = AttributionHelper.formatEncoded(this.config.actionUrl, new String[]{value(this.config.appId),
					IdRegistry.getDeviceId(this.context), token});
			new ActionRequest(url).send(this, token);
		}
	}

	private static String value(final String s) {
		return StringUtils.defaultIfEmpty(s, "");
	}
}
