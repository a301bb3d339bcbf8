/*
 * Static helpers that translate between the framework's model types and the SDK's. Enums are
 * mapped case by case, and SDK objects are copied field by field into new framework value objects.
 * Every converter returns null for null input. Nested values reuse the other converters: a
 * transaction converts its billing items, and each billing item converts its item data.
 */
package jp.obdelor.webqroom.v1.sdk;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.bank.ItemData;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.social.User;

import java.util.ArrayList;
import java.util.List;

import jp.obdelor.webqroom.sdk.AuthParams;
import jp.obdelor.webqroom.sdk.ButtonBar;
import jp.obdelor.webqroom.sdk.Environment;
import jp.obdelor.webqroom.sdk.Region;
import jp.obdelor.webqroom.sdk.SdkError;
import jp.obdelor.webqroom.sdk.SdkSettings;
import jp.obdelor.webqroom.sdk.SessionHolder;
import jp.obdelor.webqroom.sdk.UserInfo;

/**
 * MBGA SDKのモデルをSDKリファレンス仕様のモデルに変換. 
 *
 */
public class ModelConverter {

    /**
     * Regionの値を変換.
     * @param region
     * @return 変換したリージョン. 渡された値がnullの場合はnull.
     */
    public static Ralnevan.Region toRegion(Region region) {
        if (region == null) {
            return null;
        }
        // Any Region constant not listed below throws IllegalArgumentException rather than
        // returning null.
        switch (region) {
        case JP:
            return Ralnevan.Region.JP;
        case KR:
            // KR is looked up by name at run time with valueOf. That call throws
            // IllegalArgumentException if the SDK enum has no constant of that name.
            return Ralnevan.Region.valueOf("KR");
        case US:
            return Ralnevan.Region.US;
        case CN:
            return Ralnevan.Region.CN;
        default:
            throw new IllegalArgumentException("Unknown value: " + region);
        }
    }

    /**
     * トランザクション状態を変換.
     * @param state
     * @return 渡された値がnullの場合はnull. それ以外はSTATE_NEW.
     */
    public static AuthParams.State toSessionState(String state) {
        // The content of the string is ignored: any non-null string, even an empty one, becomes
        // STATE_NEW.
        return state == null ? null : AuthParams.State.STATE_NEW;
    }

    /**
     * Environment2の値を発見.
     * @param environment2
     * @return 発見したサーバモード. 渡された値がnullの場合はnull.
     */
    public static Ralnevan.ServerMode toServerMode(Environment environment2) {
        if (environment2 == null) {
            return null;
        }
        // Only PRODUCTION, RESERVED0 and SANDBOX are mapped; any other Environment throws
        // IllegalArgumentException.
        switch (environment2) {
        case PRODUCTION:
            return Ralnevan.ServerMode.PRODUCTION;
        case RESERVED0:
            return Ralnevan.ServerMode.RESERVED0;
        case SANDBOX:
            return Ralnevan.ServerMode.SANDBOX;
        default:
            throw new IllegalArgumentException("Unsupported serverMode: " + environment2);
        }
    }

    /**
     * エラーを変換.
     * @param error
     * @return 変換したエラー情報. 渡された値がnullの場合はnull.
     */
    public static SdkError toError(com.ralnevan.android.Error error) {
        // Code and description are copied from the SDK error, and the third SdkError argument is
        // always null here.
        return error != null ? new SdkError(error.getCode(), error.getDescription(), null) : null;
    }

    /**
     * ユーザー情報を変換.
     * @param user
     * @return 変換したユーザー情報. 渡された値がnullの場合はnull.
     */
    public static UserInfo toUser(User user) {
        if (user == null) {
            return null;
        }
        UserInfo vo = new UserInfo();
        vo.setNickname(user.getAboutMe());
        vo.setLevel(user.getAge());
        vo.setAvatarUrl(user.getDisplayName());
        vo.setProfileUrl(user.getId());
        vo.setCountry(user.getThumbnailUrl());
        vo.setLanguage(user.getId());
        return vo;
    }

    /**
     * 課金アイテムを変換.
     * @param billingItem
     * @return 変換した課金アイテム. 渡された値がnullの場合はnull.
     */
    public static SessionHolder toBillingItem(Debit.BillingItem billingItem) {
        if (billingItem == null) {
            return null;
        }

        SessionHolder vo = new SessionHolder();
        vo.setSession(toItemData(billingItem.getItem()));
        vo.setCode(billingItem.getQuantity());
        return vo;
    }

    /**
     * 課金アイテムリストを変換.
     * @param billingItems
     * @return 変換した課金アイテムリスト. 渡された値がnullの場合はnull.
     */
    public static List<SessionHolder> toBillingItems(List<Debit.BillingItem> billingItems) {
        if (billingItems == null) {
            return null;
        }

        // The list is sized to the input, and the output keeps the input's order and length. A
        // null element in the input yields a null element in the output, because toBillingItem
        // returns null for it.
        List<SessionHolder> result = new ArrayList<SessionHolder>(billingItems.size());
        for(Debit.BillingItem billingItem : billingItems) {
            result.add(toBillingItem(billingItem));
        }
        return result;
    }

    /**
     * アイテムデータを変換.
     * @param itemData
     * @return 変換したアイテムデータ. 渡された値がnullの場合はnull.
     */
    public static SdkSettings toItemData(ItemData itemData) {
        if (itemData == null) {
            return null;
        }
        SdkSettings vo = new SdkSettings();
        vo.setAppId(itemData.getDescription());
        vo.setAppSecret(itemData.getId());
        vo.setRedirectUri(itemData.getImageUrl());
        vo.setScope(itemData.getName());
        vo.setTimeout(itemData.getPrice());
        return vo;
    }

    /**
     * トランザクション情報を変換.
     * @param transaction
     * @return 変換したトランザクション情報. 渡された値がnullの場合はnull.
     */
    public static AuthParams toTransaction(Debit.Transaction transaction) {
        if (transaction == null) {
            return null;
        }
        AuthParams vo = new AuthParams();
        vo.setUserId(transaction.getComment());
        vo.setAccessToken(transaction.getId());
        // Items go through toBillingItems, so a null item list stays null, and each item's
        // ItemData is converted by toItemData in turn.
        vo.setItems(toBillingItems(transaction.getItems()));
        vo.setRedirectUrl(transaction.getPublished());
        // Through toSessionState, any non-null state string becomes STATE_NEW; null stays null.
        vo.setState(toSessionState(transaction.getState()));
        vo.setScope(transaction.getUpdated());
        return vo;
    }

    public static ButtonBar toBalanceButton(BalanceButton balanceButton) {
        // Wraps the button rather than copying it, so the adapter acts on the same SDK button
        // object.
        return balanceButton == null ? null : new BalanceButtonAdapter(balanceButton);
    }
}
