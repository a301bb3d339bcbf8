/*
 * Answers the Identity contract from static SDK information. The user id returns the SDK version
 * string, and the user name returns the name of the market code enum constant.
 */
package jp.obdelor.webqroom.v1.sdk;

import com.ralnevan.android.Ralnevan;

import jp.obdelor.webqroom.sdk.Identity;

public class SdkInfoAdapter implements Identity {
	public SdkInfoAdapter() {
		
	}
	
	/*
	 * @see jp.obdelor.webqroom.sdk.Identity#getUserId()
	 */
	@Override
	public String getUserId() {
		return Ralnevan.getSdkVersion();
	}
	
	/*
	 * @see jp.obdelor.webqroom.sdk.Identity#getUserName()
	 */
	@Override
	public String getUserName() {
		return Ralnevan.getMarketCode().name();
	}
}
