/*
 * Supplies this SDK's adapters to the framework's SdkFactory. Each adapter is created once per
 * factory instance, and every create method returns that same object, so repeated calls share it.
 * The pairing is fixed by the fields: createSocialService returns the debit adapter,
 * createUserService the SDK-info adapter, and createPaymentService the user adapter.
 */
package jp.obdelor.webqroom.v1.sdk;

import jp.obdelor.webqroom.notification.PayloadParser;
import jp.obdelor.webqroom.sdk.AuthFlow;
import jp.obdelor.webqroom.sdk.Authorizer;
import jp.obdelor.webqroom.sdk.Identity;
import jp.obdelor.webqroom.sdk.SdkFactory;
import jp.obdelor.webqroom.sdk.Sharer;
import jp.obdelor.webqroom.v1.notification.NotificationAdapter;
import jp.obdelor.webqroom.sdk.SocialService;

public class V1SdkFactory extends SdkFactory {
	private final AuthFlow authApi = new AuthAdapter(); 
	private final Authorizer debitApi = new DebitAdapter();
	private final Identity sdkInfo = new SdkInfoAdapter();
	private final Sharer userApi = new UserAdapter();
	private final PayloadParser notificationApi = new NotificationAdapter();
	private final SocialService uiApi = new UiAdapter();

	/**
	 * Public no-argument constructor. V1WebqroomC2DMBaseReceiver passes this class's name to
	 * SdkFactory.initialize.
	 */
	public V1SdkFactory() {
		
	}

	@Override
	public AuthFlow createAuthService() {
		return this.authApi;
	}

	@Override
	public Authorizer createSocialService() {
		return this.debitApi;
	}

	@Override
	public Identity createUserService() {
		return this.sdkInfo;
	}

	@Override
	public Sharer createPaymentService() {
		return this.userApi;
	}

	@Override
	public PayloadParser createNotificationService() {
		return this.notificationApi;
	}

	@Override
	public SocialService createShareService() {
		return this.uiApi;
	}
}
