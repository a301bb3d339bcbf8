package jp.obmeno.sdk;

final class ActionForwarder implements ActionRequest.Callback {

	final ActionRequest listener;
	private final AdSession sn;
	private final String token;

	ActionForwarder(final ActionRequest forwarder, final AdSession session, final String token) {
		this.listener = forwarder;
		this.sn = session;
		this.token = token;
	}

	@Override
	public final void onSuccess() {
		this.sn.handleSuccess(this.token);
	}

	@Override
	public final void onFailure() {
		this.sn.handleFailure(this.token);
	}
}
