/*
 * Relays an action request's success or failure to the session, passing the token given at
 * construction so the session can tell which request finished.
 */
package jp.obmeno.sdk;

final class ActionForwarder implements ActionRequest.Callback {

	final ActionRequest request;
	private final AdSession session;
	private final String token;

	ActionForwarder(final ActionRequest request, final AdSession session, final String token) {
		this.request = request;
		this.session = session;
		this.token = token;
	}

	@Override
	public final void onSuccess() {
		this.session.handleSuccess(this.token);
	}

	@Override
	public final void onFailure() {
		this.session.handleFailure(this.token);
	}
}
