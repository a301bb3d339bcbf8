/*
 * Fetches the current user's profile from the SDK using a fixed field list. The listener receives
 * a UserInfo converted by ModelConverter, or the converted error on failure.
 */
package jp.obdelor.webqroom.v1.sdk;

import android.app.Activity;

import com.ralnevan.android.social.User;
import com.ralnevan.android.social.common.People;

import java.util.EnumSet;

import jp.obdelor.webqroom.sdk.Outcome;
import jp.obdelor.webqroom.sdk.Sharer;

public class UserAdapter implements Sharer {
	/**
	 * Built once from an EnumSet, so the array holds the five fields without duplicates, in the
	 * enum's declaration order. These are the fields that ModelConverter.toUser reads.
	 */
	private static final User.Field[] REQUESTED_FIELDS = EnumSet.of(
			User.Field.ABOUT_ME, User.Field.AGE, User.Field.DISPLAY_NAME, User.Field.ID, User.Field.THUMBNAIL_URL)
			.toArray(new User.Field[0]);
	
	public UserAdapter() {
		
	}
	
	/*
	 * @see jp.obdelor.webqroom.sdk.Sharer#share(android.app.Activity, jp.obdelor.webqroom.sdk.Sharer.ShareListener)
	 */
	@Override
	public void share(Activity activity, final ShareListener callback) {
		// The activity argument is not passed to the SDK.
		People.getCurrentUser(REQUESTED_FIELDS, new People.OnGetUserComplete() {
			/*
			 * @see com.ralnevan.android.social.common.People.OnGetUserComplete#onSuccess(com.ralnevan.android.social.User)
			 */
			@Override
			public void onSuccess(User user) {
				callback.onShare(Outcome.success, null, ModelConverter.toUser(user));
			}
			
			/*
			 * @see com.ralnevan.android.social.common.People.OnGetUserComplete#onError(com.ralnevan.android.Error)
			 */
			@Override
			public void onError(com.ralnevan.android.Error error) {
				callback.onShare(Outcome.error, ModelConverter.toError(error), null);
			}
		});
	}
}
