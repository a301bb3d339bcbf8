/*
 * Stores an arriving ad ID on the session in encrypted form, registers it as the device ID if none
 * is registered yet, and sets the tracking flag to "0" when tracking is limited, else "1".
 */
package jp.obmeno.sdk;

import java.security.GeneralSecurityException;

final class AdIdListener implements AdIdFetcher.Listener {

	final AdSession session;

	AdIdListener(final AdSession session) {
		this.session = session;
	}

	@Override
	public final void onAdIdFetched(final String adId, final boolean isLimitAdTracking) {
		if(!AttributionHelper.isEmpty(adId)) {
			try {
				// A null or empty ID changes nothing; a GeneralSecurityException skips every step
				// after the one that threw.
				this.session.encryptedAdId = SecureCodec.encrypt(adId, SecureCodec.Mode.XUNIQ);
				if(!this.session.idRegistry.isRegistered()) {
					this.session.idRegistry.register(SecureCodec.encode(adId), "4");
					this.session.idRegistry.setIdType(IdRegistry.IdType.ADID);
				}

				AdSession target = this.session;
				String result = "1";

				if(isLimitAdTracking) {
					result = "0";
				}

				target.adTrackingFlag = result;
			} catch (GeneralSecurityException e) {
				;
			}

		}
	}
}
