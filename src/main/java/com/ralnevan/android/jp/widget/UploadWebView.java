/*
 * A full-size WebView with scrollbars off and JavaScript and the database API on. Its chrome
 * client answers web file inputs by launching an image picker through the proxy activity. The
 * picked result goes to the single pending ValueCallback, which is then cleared.
 */
package com.ralnevan.android.jp.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.utils.Logger;

public final class UploadWebView extends WebView {
	public UploadWebView(Context context) {
		super(context);

		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);
		WebSettings settings = this.getSettings();
		settings.setJavaScriptEnabled(true);
		this.setWebChromeClient(new FileChooserChromeClient());
		this.setLayoutParams(FULL_SIZE_PARAMS);
		settings.setDatabaseEnabled(true);
	}

	static final FrameLayout.LayoutParams FULL_SIZE_PARAMS = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.FILL_PARENT,
			FrameLayout.LayoutParams.FILL_PARENT);

	/* Inner Class
	 */

	public final static class FileChooserChromeClient extends WebChromeClient {
		private ValueCallback<Uri> pendingFileCallback;
		static String TAG = "JPUIWebChromeClient";

		public void openFileChooser(ValueCallback<Uri> uploadFile,
				String acceptType, String capture) {
			// A newer call replaces any callback still waiting, so only the latest file input gets
			// an answer.
			this.pendingFileCallback = uploadFile;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");
			RalnevanProxyActivity.startActivityForResultViaProxy(null, i,
					1,
					new RalnevanProxyActivity.ResultCallback() {
						public void onResult(int requestCode, int resultCode,
								Intent data) {
							// Request code 1 ties the result to this picker. A cancelled pick or
							// missing data still calls onReceiveValue, with null, so the page's
							// file input is always answered.
							if (requestCode == 1) {
								if (pendingFileCallback != null) {
									Uri fileName = null;
									if (data != null
											&& resultCode == Activity.RESULT_OK)
										fileName = data.getData();

									pendingFileCallback.onReceiveValue(fileName);
									// Cleared after use so the same callback is never answered
									// twice.
									pendingFileCallback = null;

									Logger.error(TAG, "mUploadFile.onReceiveValue("
											+ fileName + ")");
								}
							}
						}
					});
		}

		public void openFileChooser(ValueCallback<Uri> uploadFile,
				String acceptType) {
			this.openFileChooser(uploadFile, acceptType, "");
		}

		public void openFileChooser(ValueCallback<Uri> uploadFile) {
			this.openFileChooser(uploadFile, "", "");
		}
	}
}
