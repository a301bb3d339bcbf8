package jp.obdelor.webqroom;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import jp.obdelor.webqroom.jsbridge.BgmCommand;
import jp.obdelor.webqroom.jsbridge.CommandRegistry;
import jp.obdelor.webqroom.jsbridge.CommandRegistryImpl;
import jp.obdelor.webqroom.jsbridge.LogoutCommand;
import jp.obdelor.webqroom.jsbridge.OpenFriendPickerCommand;
import jp.obdelor.webqroom.jsbridge.ReadyDoneCommand;
import jp.obdelor.webqroom.jsbridge.ReauthorizeHandler;
import jp.obdelor.webqroom.jsbridge.RemoteNotificationsCommand;
import jp.obdelor.webqroom.jsbridge.SetRemoteNotificationsHandler;
import jp.obdelor.webqroom.jsbridge.ShareException;
import jp.obdelor.webqroom.jsbridge.ShowBalanceButtonHandler;
import jp.obdelor.webqroom.jsbridge.ShowBankUiHandler;
import jp.obdelor.webqroom.jsbridge.ShowCommunityUiHandler;
import jp.obdelor.webqroom.jsbridge.SoundHandler;
import jp.obdelor.webqroom.jsbridge.TestCrashReportHandler;
import jp.obdelor.webqroom.jsbridge.TweetBridge;
import jp.obdelor.webqroom.jsbridge.UserUpgradeCommand;
import jp.obdelor.webqroom.sdk.DeviceInfo;

/**
 * WebViewClient implementation for JavaScript bridge
 */
public class WebQroomWebClient extends LoadingWebViewClient {
    private static final String TAG = WebQroomWebClient.class.getSimpleName();

    /**
     * Host config, consulted for extra commands and to sort URLs into bridge, internal and
     * external.
     */
    private WebQroomHost region;
    private List<PageFinishedListener> listeners = new ArrayList<PageFinishedListener>();
    /**
     * Starts true so isPageLoaded reports ready before any load; onPageStarted clears it and
     * onPageFinished sets it again.
     */
    private boolean pageLoaded = true;
    private String[] schemes;
    protected CommandRegistry commandRegistry;

    public WebQroomWebClient(BaseGameActivity host, MenuOverlay parentView) {
        super(host, parentView);

        region = host.getGameConfig();
        commandRegistry = new CommandRegistryImpl(host);
        // Registration must come before the prefixes are built below; a path registered afterwards
        // would never be matched.
        registerCommands(commandRegistry);

        schemes = commandRegistry.getPaths().toArray(new String[]{});
        for (int i = 0; i < schemes.length; i++) {
            schemes[i] = schemes[i] + "://";
        }
    }

    private void registerCommands(CommandRegistry commandRegistry) {
        commandRegistry.register(new ReadyDoneCommand(this));
        commandRegistry.register(new ReauthorizeHandler());
        commandRegistry.register(new ShowBalanceButtonHandler());
        commandRegistry.register(new ShowBankUiHandler());
        commandRegistry.register(new OpenFriendPickerCommand());
        commandRegistry.register(new UserUpgradeCommand());
        commandRegistry.register(new ShowCommunityUiHandler());
        commandRegistry.register(new RemoteNotificationsCommand());
        commandRegistry.register(new SetRemoteNotificationsHandler());
        commandRegistry.register(new LogoutCommand());
        commandRegistry.register(new TestCrashReportHandler());

        commandRegistry.register(new TweetBridge());

        commandRegistry.register(new BgmCommand());
        commandRegistry.register(new SoundHandler());

        // Host-specific commands are added after the built-ins.
        region.registerCommands(commandRegistry);
    }

    public void addPageFinishedListener(PageFinishedListener listener) {
        listeners.add(listener);
    }

    @Override
    public void attachCommands() {
        super.attachCommands();
        // Attaches every registered command to the activity after the base client has done its own
        // attaching.
        commandRegistry.attachAll(activity);
    }

    public void dispatchCommand(String url) throws ShareException {
        commandRegistry.dispatch(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        pageLoaded = false;
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        // The bridge object is injected before super.onPageFinished, and the ready handling only
        // after pageLoaded is true again.
        boolean bridgePage = region.isBridgePage(url);
        if (bridgePage) {
            injectBridgeScript(view);
        }

        super.onPageFinished(view, url);
        pageLoaded = true;

        if (bridgePage) {
            // The listener must be added before the event is dispatched; dispatchEvent runs its
            // handlers at once, so a handler added later would never fire.
            injectReadyScript(view);
            dispatchReadyEvent(view);
        }
    }

    public boolean isPageLoaded() {
        return pageLoaded;
    }

    private void injectBridgeScript(WebView view) {
        // The sizes are written into the script as float literals, e.g. 1080.0, so page code gets
        // plain numbers.
        float width = activity.getScreenWidth();
        float height = activity.getScreenHeight();
        view.loadUrl("javascript:" +
                "window.sphybrid = {};" +
                "window.sphybrid.callbackRegistry = [];" +
                "window.sphybrid.ErrorCodes = {};" +
                "window.sphybrid.getAppVersion = function(){ return '"+ DeviceInfo.getInstance().getVersionName()+"'; };" +
                "window.sphybrid.getWindowWidth = function(){ return "+width+"; };" +
                "window.sphybrid.getWindowHeight = function(){ return "+height+"; };");
    }

    private void injectReadyScript(WebView view) {
        view.loadUrl("javascript:document.addEventListener('onSPHybridReady', " +
                "function(){setTimeout(function(){location.href='webqroom:///dispatchSPHybridReadyDoneEvent';}, 500);}, false);");
    }

    private void dispatchReadyEvent(WebView view) {
        // Builds a bubbling, cancelable onSPHybridReady event and dispatches it on document.
        view.loadUrl("javascript:" +
                "(function(){" +
                "var finishLoadEvent = document.createEvent('Event');" +
                "finishLoadEvent.initEvent('onSPHybridReady', true, true);" +
                "document.dispatchEvent(finishLoadEvent);" +
                "})();");
    }

    public void notifyListeners() {
        // Listeners are called in the order they were added, and none are ever removed.
        for (PageFinishedListener listener : listeners) {
            listener.onPageFinished();
        }
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, final Message resend) {
        // Form data is always resent without asking the user.
        resend.sendToTarget();
    }

    @Override
    protected boolean shouldOpenExternally(WebView view, String url) {
        // A null URL is never treated as handled here and is not passed to shouldOverrideUrl.
        if (url == null) {
            return false;
        }

        return shouldOverrideUrl(url);
    }

    public boolean shouldOverrideUrl(String url) {
        //Dispatch platform command for bridged pages
        for (String scheme : schemes) {
            if (url.startsWith(scheme)) {
                try {
                    dispatchCommand(url);
                } catch (ShareException e) {
                    // Unsupported commands are ignored
                }
                return true;
            }
        }

        // URLs the host does not mark as internal go to an ACTION_VIEW intent; internal ones
        // return false and are not handled here.
        boolean openExternally = region.isInternalUrl(url) ? false : true;
        if (openExternally) {
            //Open non-internal pages in an external activity
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            try {
                // If no app can open the URL, the exception is caught and true is still returned.
                activity.startActivity(i);
            } catch (ActivityNotFoundException e) {
                // No activity can handle the url
            }
        }
        return openExternally;
    }

    /**
     * Callback invoked by notifyListeners.
     */
    public interface PageFinishedListener {

        void onPageFinished();
    }

    /**
     * Listener whose callback does nothing.
     */
    public static class NoOpPageFinishedListener implements PageFinishedListener {

        @Override
        public void onPageFinished() {
            //Do nothing
        }
    }
}
