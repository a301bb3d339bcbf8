/*
 * Receives C2DM broadcasts and sends only RECEIVE messages to the game's notification handler;
 * registration and other actions go to the base receiver. The handler is looked up on the first
 * message and cached in a field. Before the lookup, the SDK factory is initialized with
 * V1SdkFactory and a host is created through AppUtils.
 */
package jp.obdelor.webqroom.v1.notification;

import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.C2DMBaseReceiver;

import jp.obdelor.webqroom.AppUtils;
import jp.obdelor.webqroom.WebQroomHost;
import jp.obdelor.webqroom.notification.NotificationHandler;
import jp.obdelor.webqroom.sdk.SdkFactory;
import jp.obdelor.webqroom.v1.sdk.V1SdkFactory;

public class V1WebqroomC2DMBaseReceiver extends C2DMBaseReceiver {
	private static final String TAG = V1WebqroomC2DMBaseReceiver.class.getSimpleName();
	
	/**
	 * Cached handler. It stays null until a host is created, so the lookup is retried on later
	 * messages.
	 */
	private NotificationHandler sdk;
	
	/**
	 * Push通知メッセージ受信ハンドラ.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// getAction() must not be null here, since equals is called on its result.
		if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			this.handleReceive(context, intent);
		} else {
			super.onReceive(context, intent);
		}
	}
	
	/**
	 * 個別SDKのPush通知ハンドラを呼び出す.
	 */
	private void handleReceive(Context context, Intent intent) {
		NotificationHandler sdk = this.resolveSdk(context);
		if (sdk == null) {
			return;
		}
		sdk.onReceive(context, intent);
	}
	
	/**
	 * 個別SDKのPush通知ハンドラを解決.
	 * @return 個別SDKのPush通知ハンドラ. 解決できない場合、nullを返す.
	 */
	private NotificationHandler resolveSdk(Context context) {
		if (sdk == null) {
			// Runs on every attempt while no handler is cached, including retries after host
			// creation returned null.
			SdkFactory.initialize(V1SdkFactory.class.getName());
			WebQroomHost host = AppUtils.createGame(context);
			if (host == null) return null;
			sdk = host.getNotificationHandler();
		}
		return sdk;
	}
}
