package com.ralnevan.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.LoadingDialog;
import com.ralnevan.android.LoginOptions;
import com.ralnevan.android.RalnevanSdk;
import com.ralnevan.android.Platform;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.jp.widget.UploadWebView;
import com.ralnevan.android.jp.widget.WebClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.DeviceUtils;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.Text;
import com.ralnevan.android.utils.UrlUtils;

public class PartialViewDialog extends Dialog {
	/**
	 * Enumeration of the possible presentation styles for the webview drawer
	 */
	public enum PresentationStyle {
		/**
		 * Drawer docked on the right, sized to the screen height, for tablet displays of 400 DP or less
		 */
		DrawerDockRightLowDef("switchBackDialogAnimationNoFade"),
		/**
		 * Drawer docked on the right, at most 400 DP wide, for displays larger than 400 DP
		 */
		DrawerDockRightHighDef("switchBackDialogAnimationNoFade"),
		/**
		 * Drawer docked at the bottom with 80% of the height, for small non-tablet displays
		 */
		DrawerDockBottom80per("bottomDrawerDialogAnimationNoFade");

		String animations;
		PresentationStyle(String animations) {this.animations = animations;}

		/**
		 * Returns the name of the style resource which applies the animations to go with this presentation style.
		 */
		public final String getAnimations() {return animations;}
	}

	/**
	 * Current presentation style of the webview drawer.
	 * Default state is null
	 */
	private PresentationStyle presentationStyle = null;

	private int closeButtonSize;

	protected class DialogWebViewClient extends WebClient {
		private boolean pendingHistoryClear = false; // will clear history on next onPageFinished() call

		public DialogWebViewClient(WebView webView) throws SDKException {
			super(webView);
		}

		@Override
		public void onPageFinished(WebView webView, String url) {
			super.onPageFinished(webView, url);
			if (pendingHistoryClear) {
				webView.clearHistory();
				pendingHistoryClear = false;
			}
		}

		@Override
		protected void handleNgcoreCommand(WebView view, String action, Bundle params) throws SDKException {
			super.handleNgcoreCommand(view, action, params);
			if (action.startsWith("ngcore:///dismiss_window")) {
				PartialViewDialog.this.cancel();
			}
		}

		/**
		 * Shows the loading dialog when a page starts loading.
		 */
		@Override
		protected final void onLoadStarted() {
			loadingDialog.show();
		}

		/**
		 * Hides the loading dialog when a page stops loading.
		 */
		@Override
		protected final void onLoadFinished() {
			loadingDialog.cancel();
		}

		@Override
		protected final void handleSessionCallback(String url) throws SDKException {
			if (UrlUtils.parseUrlToBundle(url).containsKey("please_login")) {
				Logger.verbose(TAG_WEBVIEW_CLIENT, "please_login received");
				RalnevanSdk.getInstance().notifyLoginRequired();
				PartialViewDialog.this.cancel();
			}
		}

		@Override
		protected final void handleOauthCallback(String command) throws SDKException {
			Logger.warn(TAG, "Cannot handle token update command:");
			Logger.verbose(TAG, "command=" + command);
		}

		@Override
		protected final void handleLoginSession(String command) throws SDKException {
			Logger.warn(TAG, "Cannot handle SSO login command:");
			Logger.verbose(TAG, "command=" + command);
		}

		@Override
		protected final void handleLoginCancel(String command) throws SDKException {
			Logger.warn("PartialViewDialog", "Cannot handle login cancel command:");
			Logger.verbose("PartialViewDialog", "command=" + command);
		}

		@Override
		protected final void handleLogout(String command) throws SDKException {
			Logger.warn("PartialViewDialog", "Cannot handle logout command:");
			Logger.verbose("PartialViewDialog", "command=" + command);
		}

		@Override
		protected final void handleIabPurchase(String command) throws SDKException {
			Logger.warn("PartialViewDialog", "Cannot handle in-app billing command:");
			Logger.verbose("PartialViewDialog", "command=" + command);
		}

		@Override
		protected final void handleTstorePurchase(String command) throws SDKException {
			Logger.warn("PartialViewDialog", "Cannot handle T Store purchase command:");
			Logger.verbose("PartialViewDialog", "command=" + command);
		}

		@Override
		protected final void handleOllehPurchase(String command) throws SDKException {
			Logger.warn("PartialViewDialog", "Cannot handle Olleh purchase command:");
			Logger.verbose("PartialViewDialog", "command=" + command);
		}

		@Override
		protected final void updateNotificationCount(int num, int numGame) throws SDKException {
		}

		/***
		 * Shows a network error page on Korean platforms, or hands the error over on Japanese ones.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Logger.debug(TAG, "onReceivedError" + errorCode + ":" + description);
			Logger.verbose(TAG_WEBVIEW_CLIENT, " in " + failingUrl);
			super.onReceivedError(view, errorCode, description, failingUrl);

			if (Platform.isKorea()) {
				view.stopLoading();
				if (view.canGoBack()) {
					view.goBack();
				} else {
					pendingHistoryClear = true;
				}
				String html =
						"<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\" /><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><meta http-equiv=\"Cache-Control\" content=\"max-age=0\"><title>\uc608\uc81c \uac8c\uc784</title></head><body><div style=\"width:300px; margin:0 auto; padding:96px 0px 0\"><div style=\" background-color:#000; color:#FFF; border:solid 3px #acacac\"><p style=\"border-bottom:solid 1px #3c3c3c; text-align:center;padding:8px 0;margin:0;background: -webkit-gradient(linear, left top, left bottom, from(#2f312e), color-stop(0.3, #262725), color-stop(0.5, #212220), color-stop(0.9, #171717), to(#303030));text-shadow:-2px -2px 3px rgba(0,0,0,0.5); font-weight:bold;color:#c8c8c8;\">\ub124\ud2b8\uc6cc\ud06c \uc5d0\ub7ec</p><div style=\" padding:22px 17px;\"><p style=\" text-align:center; margin:0;\"><img src=\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAGwAAABjCAYAAAB+MOUYAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA2ZpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMy1jMDExIDY2LjE0NTY2MSwgMjAxMi8wMi8wNi0xNDo1NjoyNyAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcE1NOk9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDoxMTc4Mjk0MTJBMUZFMjExQkNBQUY0Mzc0MzkxREREQiIgeG1wTU06RG9jdW1lbnRJRD0ieG1wLmRpZDo2MkU0NTNBNjFGNDQxMUUyQjczMDhCOTAzQTRBMTUzMiIgeG1wTU06SW5zdGFuY2VJRD0ieG1wLmlpZDo2MkU0NTNBNTFGNDQxMUUyQjczMDhCOTAzQTRBMTUzMiIgeG1wOkNyZWF0b3JUb29sPSJBZG9iZSBQaG90b3Nob3AgQ1M1LjEgV2luZG93cyI+IDx4bXBNTTpEZXJpdmVkRnJvbSBzdFJlZjppbnN0YW5jZUlEPSJ4bXAuaWlkOjE4NzgyOTQxMkExRkUyMTFCQ0FBRjQzNzQzOTFERERCIiBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOjExNzgyOTQxMkExRkUyMTFCQ0FBRjQzNzQzOTFERERCIi8+IDwvcmRmOkRlc2NyaXB0aW9uPiA8L3JkZjpSREY+IDwveDp4bXBtZXRhPiA8P3hwYWNrZXQgZW5kPSJyIj8+jNok9wAAGONJREFUeNrsXVtTW0e2bm1tiftdV0CATTwnnoqdh8yp5OQleT2TtzOV9/yyvMx5OPOUx1QleUtVpspTlfjEdojvNjiAAHMHYxDSrK+9lli0WrIASUCiXdUlgS97q79ey01L6TzAqf/V0Mb1HQ7pIGwSUDRYLHkAgAK0ZFCUZGlGnljIHwf6veJCZuXq6vHmCh+P2bUUc1848aNdfY+WEyBFTBYUIFOwJS6bBBdajRgvi3x+hy9cIJGdadvLw3kLvD51iVhMUMj3CFcE3XaEAEEWr+zvW1ZIjpL5r1E0QeQsLRGHpLfYc5sbX3duKtF8Rzr3CYnJxf7+/vX2T1uMGBYtgTWdWhOuGQpOKF1aaJRnm3d3d3NYNo/6szqyo/I0Y9C8JfYVWpA024R7gkDpeDQcFyPTJaWGnRe3WQTsnQy6WWMNEhCzAGyOxw1R1XDmoCcaHY6rBMs3zIhSZJT2EuDcpB4l6qsRSdJFdLI8LB1hW8rlDmVOEuJ+Ah1GmafkZTLvolS6i3LiUrFxu9yfsjngGoDtwjQdDjAIELRDuWd40S4Nri/8Ig1Z7vm+DqzYiMszLf3rk6SsSVelkw/7eZcUr1rp9lZjW/GKEenxcl69TLakpKpLNVu0rnR9pnmgwG7cTL6ZmFhQARknPcASXnU/BNtW1svYNWKaqDGT9CFRtwCF1w4gnKf1F0IkWhwA03HOWQCVGoWRZaylB+usgnnlgYLHs1mrWv20Xzs6D03Nzeqwoi7B0jdND84hXWVN4WkXGOULmbQJRpSRQtFo1zVxCO/0Q1WhXxI6gj1KC8D1sTzi+tHH4yRa/SxX1g5Yhm57FpVw3Ul02GdYOlpf1sbj6kEKaqpKFmjH4ERJ53YzPtsivKAjgK9h+Qlu5IivgDMsybK9YrGmNtboRwQrDGspPkdqBq+efPmGoOGx21zdE+zfUXxS6chHRowdxGepfHV9tJAUQ1EUrC2wyZ3lJzjv//6V7P36pUtGZCSbHRajBfqFZt8c1bMemOSNEMDdYMGjkvzAShoPiXbS5TmIB97yeRj26H5Vpg5KWBBlZlkWNcIthF/+PBhuhqNRwCWUd7sQxR1SlDLpQbaoq2gW2zNfXCg4GNWGnknLE2HCt4DJIpk+sMPP8wzY1xXoMHS5MY9QTXWGL5FL+x2aLwlGjgpaDzcjZv9Iy8p64UtuOVwSUnfncwWhQjskXssCBFpAWBSbg6dkfqngubDGz179myYkunxTCazqWj+lofme11j+BZX6CbJ2D58DDS+y1nNKGo8YhdynuJha+5UKNLT48ePEdhtPgRwMMrfmZ421/70JxMly6tncUUjDojNyAkxO72wuFhmrRLL6DoCrDpNJBIvaXDBslaVlb02lbfHKtUCTN9qV+uFsiUeblBjabw75Y7nSJC7PPNEzTpAo1cJoP/7xz/Mzz//bOUpIR2wNryOEjVsqgLwIE+14kbj+P3YxGWTrAznFCuTxfTYbJoY9vj09LRs2iKuUWKZvpVxVQtzq3f1dq4ppvHjS0tLAy5YsrXdMLEku4S1BZ2Ca1hdWzNffvmlufWvf5kuOj/iB9y0XB+sCjvd/O/f/26++OILM0pJPIhJsw8rSpNrBmvc2d310nwKK+O5XG6J4hxc4gpbmhAQvT1SsRpgviWuAtYY9tLA3rjaxDVgqN0DS7LW1QLAcAVff/21+emnn0yCOgZuqJcTaAR7GdWIpVDUv/32W/P5559bMFvhAey6aewfQtcE1qhpPp5TCgKaP0k0X6v5WhiWeGY0aKECK2L8FVCg8YM0IqagxvtoPEb2MG8rVGwBIwNtx/zX7du3rWXj/BjNyMcELFE70GB12AlniYBDctsKDxBRVraFTWA8A53ibppcdprSoA2m+VuKMe4rt1gmILq+IOYkyWW9kH6spfGg7L6drXFR0TdVsC2JXZQ72CQZLBC1FQNEMEAyMJh8a8AEwFfYGOyMlVonYa+g+VjWC+8DK9d7keA5pUco2pn8+OOPlx2aL8n0gXFuqCoW5t5nUmaS7Z4UWFaDqQIfjcfF9LFS3qqjyNIXFqXDWnp5ekVUep8KYefF6DOlBk9k1gSNrQppDgYYUozAoflzc3Mj2NGbaP46G8i6wxqFgNjtSEJTvTbe1iPgLkDYpdOl8aLGYzOuYotcYfncdC6Utr377rvm/oMHVs2oup8H73YDLzCAqRbojYeHLR1cqJ20yfTycoXl49pgZcQqV+g3bLJrXGf3KFYmBKQ8eRZ1rMvOJBMIiTt37kzJD3cBQ+zArOuBqOEtPADQJ59+agP6K2J+KA3wXaNoitevXzcxXGsLPYFWQOAakUzDE+nrhJXl83m7o7ei+Wse12hzM5cZ6hrDxJMnT0DjK+8zqSYHYVm2MZ1vVcM8VCKZNJ99pldsoSRCmaGDkET5R47vH3wl7+YZDptP9Pq6yyy6oJKLsRanxcQNZ9r85Om+v4fZZcYcyxsmH70EO4X6aXx2KKVRoxUI53LQdfwinIcuLpPP/nEaneolMIoxoF4a2e76XVbf0+Eo1hjp4FWxDN4AVyLTqbFW+DOgaD577//fl5NcEpd/o4w+dAc3XpX7wfVTzT+ndXV1bhvewacVIo3i6VzvBs8YifTZ8y92d1zBBApGuUEuqSAPq8DVoYwAheuDUFq88ktZonmZyjevTBHu8Udq2MMzfG7M8AtdqE2HoWQLo2XWVycNOLcFPS8jhIH9stwFHjdNELJBuWR2sq4Nj9CudnVDz74YMYBK9SAaUnK1n4TM0TuFbjWJfQYe+fueiSX9vF2txiouTp3KRZeI7c+SLFsiICNmaOy7vJstE6cy42YVYdvlzWRXPbPgWn9ng7tCl2av7e3F6MGRamojOmYlihOXWSQA0J/r9quMT4S0j4aGOfCsEBebM8cFZkeqwwOzNGU9AFn1rsU9JZOem+T9tGAfO1NYeoakbrfWEusUO1lKrrAL4I+7tKHHl69enVW8pn20fwDN0AAZ6B+/9W8mW6ROvx9LQCHbHavOaveYllk+b333vsnfUkH1nohbwjDsN2rTSIisoc+5WD30un0/5s3ZQMbSukoS1MR+oDQeb2/BhakYRuDCaL3NxcWFnLb29vdjj8ttbv79LxDQhIRjRKFn03Kv+5Tov8z/W+e2hy1F2xpUg5ngQNgMq2ib8db3meDgUyTf00QDY0T4XAXVrcZSP0po35eoL4/JM+1Q6Atwquxd8tzk78FLFu3GKoYtqc6v8hucosBWyLm4t51NdoG61SHEIgD7vMdBmWTAdLi7ytfDCtxHNvX4gF/4S5/SZcCS7ZIDdp9f2pL032+x8BsK/B0RfCBcSYw5cPuCBAisskuM640rWjbJZ7JJRZ13svASS3HnnKBBTcXiyi5XwOhRWH9KMpItN3/Z3aLJZUcHyjw5HnBeJbURpz5GS1RBQrEQLVI2x02DDDtHoueVsHGIzXqGzR4pu0Cm+omfauBvcD8W4ABANVuVUF8yKHyAAAAAElFTkSuQmCC\" width=\"54\" height=\"49\" ></p><p style=\"margin-bottom:0; line-height:1.5;\">\ub124\ud2b8\uc6cc\ud06c \uc5f0\uacb0 \uc0c1\ud0dc\ub97c \ud655\uc778 \ud558\uc2dc\uace0 \ub2e4\uc2dc \uc2e4\ud589\ud574 \uc8fc\uc138\uc694.</p></div></div></div></body></html>";
				view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", failingUrl);

				// The loading dialog needed to be hidden
				loadingDialog.cancel();
			} else if (Platform.isJapan()) {
				Logger.verbose(TAG_WEBVIEW_CLIENT, "errorCode: " + errorCode);
				showDefaultConnectionAlert();
			}
		}

		@Override
		protected final void handleMailtoLink(String command) {
			Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(command));
			Context context = ActivityStorage.getInstance().getCurrentActivity();
			RalnevanProxyActivity.startActivityViaProxy(context, i);
		}

		@Override
		protected final void handleLoginSdkOutCallback(final String command) throws SDKException {
			Logger.warn(TAG_WEBVIEW_CLIENT, "Cannnot handle login sdk out command:" + command);
		}
	}

	/**
	 * The client which handles this dialog's WebView.
	 */
	private DialogWebViewClient webViewClient = null;

	/**
	 * The webview component shown in this dialog
	 */
	private WebView webView = null;

	/**
	 * A RelativeLayout which holds the WebView.  The WebView is positioned in it according to rules set in
	 * updateLayout().
	 */
	private RelativeLayout contentLayout = null;

	private boolean backEnabled = true;

	private static final String TAG = "PartialViewDialog";
	private static final String TAG_WEBVIEW_CLIENT = TAG;

	/**
	 * The callback id passed to the constructor
	 */
	private int callbackId;

	/**
	 * The loading dialog shown while a page is loading
	 */
	private LoadingDialog loadingDialog;

	protected final int getCallbackId() {
		return callbackId;
	}

	/**
	 * A LinearLayout which holds the close button.
	 */
	private LinearLayout closeButtonLayout = null;

	/**
	 * Constructor
	 *
	 * @param context
	 * @param callbackId
	 */
	public PartialViewDialog(Context context, int callbackId) throws SDKException {
		super(context, resolveThemeForContext(context));
		setOwnerActivity((Activity) context);
		setCancelable(false);
		backEnabled = true;
		initWebView();
		this.callbackId = callbackId;
		int closeButtonId = getContext().getResources().getIdentifier("ralnevan_partialview_close", "drawable", getContext().getPackageName());
		ImageButton closeButton = new ImageButton(getContext());
		int closeButtonPadding = 0;
		closeButtonSize = (int) (40 * getContext().getResources().getDisplayMetrics().density);
		closeButton.setImageResource(closeButtonId);
		closeButton.setClickable(true);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				cancel();
			}
		});
		closeButton.setPadding(closeButtonPadding, closeButtonPadding, closeButtonPadding, closeButtonPadding);
		closeButton.setAdjustViewBounds(true);
		closeButton.setMaxHeight(closeButtonSize);
		closeButton.setMaxWidth(closeButtonSize);
		closeButton.setBackgroundResource(0);

		LinearLayout.LayoutParams closeButtonLayoutParam =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		closeButtonLayout = new LinearLayout(getContext());
		closeButtonLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// here OnClick also needs to exist for closeButtonLayout or else the webview frame OnClick listener
				// will be triggered.
			}
		});
		closeButtonLayout.setGravity(Gravity.RIGHT);
		closeButtonLayout.addView(closeButton, closeButtonLayoutParam);
		if (Platform.isKorea()) {
			ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
				@Override
				public Shader resize(int width, int height) {
					return new LinearGradient(width / 2, 0, width / 2, height, new int[] {0xFF236B99, 0xFF1B4A71, 0xFF17375A}, new float[] {
							0, 0.5f, 0.89f}, Shader.TileMode.CLAMP);
				}
			};
			PaintDrawable p = new PaintDrawable();
			p.setShape(new RectShape());
			p.setShaderFactory(shaderFactory);
			closeButtonLayout.setBackgroundDrawable(p);

		} else if (Platform.isJapan()) {
			closeButtonLayout.setBackgroundColor(0xFF242424);
		}
		closeButtonLayout.setPadding(closeButtonPadding, closeButtonPadding, closeButtonPadding, closeButtonPadding);
		getWindow().setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// getting density for FeatureDevice
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getOwnerActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		final float density = displayMetrics.density;
		contentLayout = new RelativeLayout(context) {
			private boolean keyboardShown = false;

			@Override
			protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				int width = MeasureSpec.getSize(widthMeasureSpec);
				int height = MeasureSpec.getSize(heightMeasureSpec);

				Logger.info(TAG, "onMeasure(" + widthMeasureSpec + "," + heightMeasureSpec + ")");
				Logger.info(TAG, "widthMeasureSpec:" + Integer.toHexString(MeasureSpec.getMode(widthMeasureSpec)) + ":" + width);
				Logger.info(TAG, "heightMeasureSpec:" + Integer.toHexString(MeasureSpec.getMode(heightMeasureSpec)) + ":" + height);

				final View rootView =
						getOwnerActivity().getWindow().getDecorView().findViewById(android.R.id.content);
				int rootHeight = rootView.getRootView().getHeight();
				int contentHeight = rootView.getHeight();
				int heightDiff = rootHeight - contentHeight;
				final int ERROR_GAP = (int) (125 * density); // A threshold
				Logger.verbose(TAG, "isSoftwareKeyboardDisplayed: root=" + rootHeight + ", content=" + contentHeight + ", dialog=" + height);
				boolean isKeyboardShown =
						(heightDiff > ERROR_GAP //
						|| rootHeight - height > ERROR_GAP);
				Logger.debug(TAG, "SoftwareKeyboard is " + ((isKeyboardShown) ? "" : "not ") + "detected!");

				if (isKeyboardShown) {
					if (!keyboardShown) {
						Logger.verbose(TAG, "SoftwareKeyboard is opened now!");
					}
					keyboardShown = true;
				} else if (keyboardShown) {
					Logger.verbose(TAG, "SoftwareKeyboard is closed now!");
					keyboardShown = false;
				}

				if (keyboardShown) {
					// If the software keyboard is detected, the application need't to do anything here.
					Logger.debug(TAG,
							"SoftwareKeyboard is detected!" + //
									"  So, do not update layout of pertial view at this time.");
				} else {
					updateLayout(width, height);
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		};
		setContentView(contentLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		int flags = 0;
		if (getWindow() != null && getWindow().getAttributes() != null) {
			flags = getWindow().getAttributes().flags; // get existing window flags
		}
		// keep the window FLAG_FULLSCREEN if the attributes says so
		flags &= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		getWindow().setFlags(flags, flags);
		getWindow().getAttributes().dimAmount = 0.6f;
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		loadingDialog = new LoadingDialog(context);
		loadingDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
		loadingDialog.setMessage(Text.translate("\u8aad\u307f\u8fbc\u307f\u4e2d\n\u3057\u3070\u3089\u304f\u304a\u5f85\u3061\u304f\u3060\u3055\u3044"));
		loadingDialog.setCancelable(false);

		contentLayout.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		contentLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.debug(TAG, "WebView frame onClick");
				cancel(); // cancel dialog only
			}
		});
	}

	/**
	 * This helper method tries to find the style resource which agrees with the host window's style.
	 *
	 * @param context
	 * @return
	 */
	private static int resolveThemeForContext(Context context) {
		int style = android.R.style.Theme_Panel;

		Activity activity;
		try {
			activity = (Activity) context;
		} catch (ClassCastException e) {
			Logger.error(TAG, "Received context is not a activity.", e);
			return style;
		}

		if (activity.getWindow() == null) {
			Logger.warn(TAG, "Parent activity is not visible.");
		} else {
			boolean isFullScreen = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
			if (isFullScreen) {
				Logger.debug(TAG, "The parent of PartialViewDialog is fullscreen.");
				style =
						activity.getResources().getIdentifier("WebView.Translucent.Fullscreen", "style", activity.getPackageName());
			} else {
				Logger.debug(TAG, "The parent of PartialViewDialog is not fullscreen.");
				style = activity.getResources().getIdentifier("WebView.Translucent", "style", activity.getPackageName());
			}
		}
		return style;
	}

	protected void initWebView() throws SDKException {
		webView = new UploadWebView(getOwnerActivity());

		webViewClient = new DialogWebViewClient(webView);
		webView.setWebViewClient(webViewClient);
	}

	/**
	 * Sets a new WebView object which will be used when this dialog's content is displayed.
	 *
	 * @param webView
	 *            The new WebView object.
	 */
	protected final void setWebView(UploadWebView webView) {
		this.webView = webView;

		if (webViewClient != null) {
			this.webView.setWebViewClient(webViewClient);
		}
	}

	/**
	 * Sets a new WebViewClient object which will be used when this dialog's content is displayed.
	 *
	 * @param webViewClient
	 *            The new WebViewClient.
	 */
	protected final void setWebViewClient(DialogWebViewClient webViewClient) {
		this.webViewClient = webViewClient;

		if (this.webView != null) {
			this.webView.setWebViewClient(this.webViewClient);
		}
	}

	/**
	 * This method asks superclass Dialog to show itself if possible, and also performs additional initialization steps.
	 */
	public final Dialog showWithUrl(String defaultUrl, LoginOptions options) {
		if (webViewClient == null) {
			Logger.warn(TAG, "No WebView client is set!");
			return null;
		}
		setTimeout(options.timeoutEnabled ? 10 * 1000 : 0);

		contentLayout.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		if (closeButtonLayout != null) {
			contentLayout.addView(closeButtonLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
		}

		show();
		webViewClient.loadUrlPlain(defaultUrl);

		return this;
	}

	private void setTimeout(int timeoutMilliseconds) {
		if (webViewClient != null) {
			webViewClient.setLoadTimeout(timeoutMilliseconds);
			webViewClient.setConnectionErrorCallback(new WebClient.TimeoutListener() {
				@Override
				public final void onDismissed() {
					String url = webView != null ? webView.getUrl() : "";
					Logger.error(TAG_WEBVIEW_CLIENT, "WebView is timeout!:");
					Logger.verbose(TAG_WEBVIEW_CLIENT, " in " + url);
					com.ralnevan.android.Error error = new com.ralnevan.android.Error();
					error.setCode(500);
					error.setDescription("Error.  Request timeout.");
				}
			});
		}
	}

	/**
	 * This method is responsible for sizing the webview according to screen size and user defined settings.
	 */
	public final void updateLayout(int width, int height) {
		// get screen object to determine shortside/longside real estate
		Display display = getOwnerActivity().getWindowManager().getDefaultDisplay();
		int dw = display.getWidth();
		int dh = display.getHeight();

		boolean isTablet = DeviceUtils.isTablet();
		float rw = getContext().getResources().getDisplayMetrics().density;
		if (isTablet) {
			if (!((dw / rw) <= 400 || (dh / rw) <= 400)) {
				presentationStyle = PresentationStyle.DrawerDockRightHighDef;
			} else {
				presentationStyle = PresentationStyle.DrawerDockRightLowDef;
			}
		} else {
			if (((dw / rw) <= 400 || (dh / rw) <= 400)) {
				presentationStyle = PresentationStyle.DrawerDockBottom80per;
			} else {
				presentationStyle = PresentationStyle.DrawerDockRightHighDef;
			}
		}

		if (presentationStyle != null && webView != null) {
			Logger.verbose(TAG, "Fixing layout for " + presentationStyle);

			// The intent is for the webview to show up starting just under the status bar.
			// Use the system facility to check the region.
			if (width <= 0 || height <= 0) {
				Rect appRect = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(appRect);
				width = appRect.width();
				height = appRect.height();
			}

			int webWidth = -1;
			int webHeight = -1;
			String align = "center in parent";
			int alignRule = RelativeLayout.CENTER_IN_PARENT;

			switch (presentationStyle) {
				case DrawerDockRightLowDef:
					display.getMetrics(new DisplayMetrics());
					webHeight = height;
					alignRule = RelativeLayout.ALIGN_PARENT_RIGHT;
					align = "align parent right";
					webHeight -= (closeButtonLayout == null) ? 0 : closeButtonSize;
					webWidth = Math.min(height, width);
					break;
				case DrawerDockRightHighDef:
					DisplayMetrics dm = new DisplayMetrics();
					float rateWidth = getContext().getResources().getDisplayMetrics().density;
					display.getMetrics(dm);
					webHeight = height;
					webHeight -= (closeButtonLayout == null) ? 0 : closeButtonSize;
					webWidth = (int) Math.min(400 * rateWidth, width);
					alignRule = RelativeLayout.ALIGN_PARENT_RIGHT;
					align = "align parent right";
					break;
				case DrawerDockBottom80per:
					webWidth = -1;
					webHeight = (int) (height * 0.80f - ((closeButtonLayout == null) ? 0 : closeButtonSize));
					alignRule = RelativeLayout.ALIGN_PARENT_BOTTOM;
					align = "align parent bottom";
					break;
				default:
					break;
			}

			Logger.debug(TAG, String.format("Positioning WebView at [%4d x %4d]\n" + "                within [%4d x %4d], " + align,
					webWidth, webHeight, width, height));

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(webWidth, webHeight);
			params.addRule(alignRule, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			params.alignWithParent = true;

			// figure out which animation to apply to the lightbox window
			int animationStyle =
					getOwnerActivity().getResources().getIdentifier(presentationStyle.getAnimations(), "style",
							getOwnerActivity().getPackageName());
			getWindow().setWindowAnimations(animationStyle);

			webView.setLayoutParams(params);
			webView.setId(1);
			RelativeLayout.LayoutParams layParams = new RelativeLayout.LayoutParams(webWidth, LayoutParams.WRAP_CONTENT);
			layParams.addRule(RelativeLayout.ABOVE, webView.getId());
			layParams.addRule(RelativeLayout.ALIGN_RIGHT, webView.getId());
			if (closeButtonLayout != null) {
				closeButtonLayout.setLayoutParams(layParams);
				closeButtonLayout.setMinimumHeight(closeButtonSize);
			}
		}
	}

	/**
	 * Called if this dialog captures a key event, and returns true if the event was handled. The back key navigates
	 * the web view's history, or cancels the dialog when there is no history; other keys use the default behavior.
	 *
	 * @param event
	 *            The key event.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean wasHandled = true;
		// match dialogs key handling with disabling the longpress event
		if (!Platform.suppressLongPressMenu(event)) {

			// we handle back and check with history before using super's implementation
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && backEnabled
					&& webView != null) {
				// if back navigation is enabled on the dialogs web view - navigate history
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					cancel();
				}
			} else {
				// standard dialog behavior for pass through
				wasHandled = super.dispatchKeyEvent(event);
			}
		}
		return wasHandled;
	}

	/**
	 * Disables back key navigation in this dialog's web view. By default, back key events will always route to the web
	 * view via webView.goBack. Call this method to turn off this behavior.
	 */
	public final void disableBackNavigation() {
		backEnabled = false;
	}

	/**
	 * Override of show() which only shows the dialog while its activity is not finishing.
	 */
	@Override
	public void show() {
		// if dialog's base context is not an activity then throw exception
		if (!(((ContextWrapper) getContext()).getBaseContext() instanceof Activity)) {
			throw new IllegalStateException("Context type is not Activity");
		}
		Activity baseActivity = (Activity) ((ContextWrapper) getContext()).getBaseContext();
		// if dialogs parent activity is null or finishing then don't show the dialog.
		if (baseActivity == null || baseActivity.isFinishing()) {
			cancel();
		} else {
			super.show();
		}

	}
}
