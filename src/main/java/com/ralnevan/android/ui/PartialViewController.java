/*
 * Builds the server URL for each partial-view type from a data map and shows it in a matching
 * web-view dialog, keeping a reference only to the latest dialog. show closes any dialog still
 * showing, then creates the dialog for the type over the current activity with the caller's
 * callback id. It then loads the URL from buildUrl with fixed display options. Callers put
 * type-specific keys in the map, and buildUrl reads them back by name: userIds, message, title,
 * pictureUrl, targetGrade, defaultMessage and invitationPictureUrl.
 */
package com.ralnevan.android.ui;

import android.text.TextUtils;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.LoginOptions;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * For internal use in the SDK.
 * 
 * This class is responsible for opening and managing the lifecycle of
 * {@link PartialViewDialog} instances. Only one type of dialog is shown on the
 * screen at one time.
 * 
 */
public final class PartialViewController
{
    //Supported types of partial view
    public static enum PartialViewType {
        FriendRequestSender,
        ShareMessage,
        UpgradeUser,
        PlayerInviter,
    }

    private static PartialViewController instance = null;

    private PartialViewDialog dialog = null;

    private PartialViewController() {
    }

    /**
     * Creates the single controller lazily on first call.
     */
    static public PartialViewController getInstance() {
        if (instance == null)
            instance = new PartialViewController();
        return instance;
    }

    /**
     * Flattens entries that may themselves hold comma-separated ids into one list of trimmed ids.
     * Null entries and pieces made only of spaces are skipped, so ["a, b", " ", "c"] gives [a, b,
     * c]. A null list yields an empty list.
     */
    private static List<String> splitAndTrim(List<String> array) {
        List<String> trimmed = new ArrayList<String>();
        if (array != null) {
            for (String str : array) {
                if (str != null) {
                    String[] tempStrs = str.split(",");
                    for (String tempStr : tempStrs) {
                        if (!tempStr.replaceAll(" ", "").isEmpty()) {
                            trimmed.add(tempStr.trim());
                        }
                    }
                }
            }
        }
        return trimmed;
    }

    /**
     * Returns null if UTF-8 encoding fails, after printing the stack trace.
     */
    private static String urlEncode(String input) {
        String ret = null;
        try {
            ret = URLEncoder.encode(input, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ret;
    }

    private static String buildUrl(PartialViewType viewType, HashMap<String, Object> data) throws SDKException {
        String url = null;
        switch (viewType) {
            case FriendRequestSender:
                // The ids are joined with commas and the joined string is encoded as a whole, so
                // [a, b] becomes user_ids=a%2Cb. With no ids the URL ends at user_ids= with an
                // empty value.
                url = ServerConfig.getInstance().getBaseUrl() + "/_pf_friend_request_sender?user_ids=";

                @SuppressWarnings("unchecked")
                List<String> userIdList = splitAndTrim((List<String>) data.get("userIds"));
                String userIds = null;
                if (userIdList != null && userIdList.size() > 0) {
                    userIds = "";
                    for (int i = 0; i < userIdList.size() - 1; i++) {
                        userIds += userIdList.get(i);
                        userIds += ",";
                    }
                    userIds += userIdList.get(userIdList.size() - 1);

                    try {
                        url += URLEncoder.encode(userIds, "UTF-8");
                    }
                    catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    Logger.d("PartialViewController", "No user IDs set");
                }
                break;

            case ShareMessage:
                url = ServerConfig.getInstance().getBaseUrl() + "/_pf_share_message";

                String imagePath = (String) data.get("pictureUrl");
                String message = (String) data.get("message");
                String titleText = (String) data.get("title");
                try {
                    // Every parameter is always present; a null value yields an empty parameter
                    // such as title= instead of being left out.
                    url += "?img_path=" + (imagePath != null ? URLEncoder.encode(imagePath, "UTF-8") : "") +
                            "&title=" + (titleText != null ? URLEncoder.encode(titleText, "UTF-8") : "") +
                            "&message=" + (message != null ? URLEncoder.encode(message, "UTF-8") : "");
                }
                catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;

            case UpgradeUser:
                // grade gets the target grade's string form and specified_grade the mapped value.
                // GRADE2 gives specified_grade=2, DEFAULT gives none, and any other grade gives an
                // empty value. Without a target grade, the URL ends at grade=.
                url = ServerConfig.getInstance().getUpgradeBaseUrl() + "/_quick_upgrade_sdk_pf"
                        + "?grade=";
                Ralnevan.TargetUserGrade targetGrade = (Ralnevan.TargetUserGrade) data.get("targetGrade");
                if (targetGrade != null) {
                    String strTargetGrade = "";
                    switch (targetGrade) {
                        case DEFAULT:
                            strTargetGrade = "none";
                            break;
                        case GRADE2:
                            strTargetGrade = "2";
                            break;
                        case GRADE3:
                            strTargetGrade = "3";
                            break;
                        default:
                            break;
                    }
                    url += targetGrade.toString() + "&specified_grade=" + strTargetGrade;
                } else {
                    Logger.e("PartialViewController", "Target user grade is empty");
                }
                break;

            case PlayerInviter:
                url = ServerConfig.getInstance().getBaseUrl() + "/_player_inviter?app_id=";
                url += Platform.getInstance().getAppId();

                String defaultMessage = (String) data.get("defaultMessage");
                // content and image_url are added only when their values are non-empty, unlike the
                // share URL, which always carries every parameter.
                if (!TextUtils.isEmpty(defaultMessage)) {
                    url += "&content=";
                    url += urlEncode(defaultMessage);
                }

                String imageUrl = (String) data.get("invitationPictureUrl");
                if (!TextUtils.isEmpty(imageUrl)) {
                    url += "&image_url=";
                    url += urlEncode(imageUrl);
                }

                // A fixed non-ASCII value is always appended in UTF-8 percent-encoded form,
                // followed by emoji=1.
                String CODE = "あ";
                url += "&_CODE=";
                url += urlEncode(CODE);

                url += "&emoji=1";
                break;
            default:
                Logger.i("PartialViewController", "Invalid PartialViewType");
                break;
        }

        Logger.v("PartialViewController", "URL: " + url);
        return url;
    }

    public void show(PartialViewType viewType, int callbackId, HashMap<String, Object> data) throws SDKException {
        // A dialog still showing is dismissed first. This runs its dismiss listener, so the
        // earlier request's callback completes before the new dialog opens.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = null;

        switch (viewType) {
            case PlayerInviter:
                dialog = new PlayerInviterDialog(ActivityStorage.getInstance().getCurrentActivity(), callbackId);
                break;
            case FriendRequestSender:
                dialog = new FriendRequestSenderDialog(ActivityStorage.getInstance().getCurrentActivity(), callbackId);
                break;
            case ShareMessage:
                dialog = new ShareMessageDialog(ActivityStorage.getInstance().getCurrentActivity(), callbackId);
                break;
            case UpgradeUser:
                dialog = new UpgradeUserDialog(ActivityStorage.getInstance().getCurrentActivity(), callbackId);
                break;
            default:
                Logger.i("PartialViewController", "Invalid PartialViewType");
                break;
        }

        // An unmatched type leaves no dialog, so show returns without building a URL and without
        // calling the callback.
        if (dialog == null) {
            Logger.i("PartialViewController", "Failed to create partial view dialog");
            return;
        }

        // Every partial view gets a close button and a progress indicator, and opens without
        // animation.
        LoginOptions options = new LoginOptions();
        options.showCloseButton = true;
        options.showProgress = true;
        options.animated = false;

        dialog.showWithUrl(buildUrl(viewType, data), options);

    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Clears the reference only when the dialog was showing; a hidden dialog stays referenced
     * until the next show.
     */
    public void dismiss() {
        if (isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

}
