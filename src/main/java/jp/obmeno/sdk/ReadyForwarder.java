package jp.obmeno.sdk;

final class ReadyForwarder implements StartupGate.ConfigListener {

	final AdSession session;

	ReadyForwarder(final AdSession session) {
		this.session = session;
	}

	@Override
	public final void onConfigReady(final AdSession.Config c) {
		this.session.applyConfig(c); // hands the loaded config over to the session
	}
}
