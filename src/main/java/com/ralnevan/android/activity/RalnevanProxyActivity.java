/*
 * Short-lived activity that either launches an intent on the app's behalf or receives URLs sent in
 * by other apps, choosing by whether the "OriginalIntent" extra is present. Its static starters
 * wrap the real intent in an explicit, single-top dispatcher intent and set the static
 * pendingCallback. For-result launches copy pendingCallback into the instance field, and
 * onActivityResult clears it. waitingForReturn links dispatch, onPause and onResume: after a
 * successful launch the proxy survives one pause, and on any other resume it finishes itself.
 * Incoming URLs are either broadcast locally or handed to the app's launch intent, depending on
 * whether the proxy is its task's root.
 */
package com.ralnevan.android.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageItemInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.Text;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>RalnevanProxyActivity</p>
 *
 * <p>Launches external activities on behalf of the SDK and forwards
 *  url commands received from external apps.</p>
 *
 */
public class RalnevanProxyActivity extends Activity
{
    /** url_command of request */
    public static final String  EXTRA_URL_COMMAND               = "url_command";

    /** url_command of request: sdk_out */
    public static final String  SDK_OUT_COMMAND                 = "sdk_out";

    /** url_command is sso_response  */
    public static final String  URL_COMMAND_SSO_RESPONSE        = "/sso_response";

    /** url_command is login_complete  */
    public static final String  URL_COMMAND_LOGIN_COMPLETE      = "/login_complete";

    /**
     * A magic-number for FileUploading.
     * @see com.ralnevan.android.activity.RalnevanProxyActivity#startActivityForResultViaProxy
     */
    public static final int     REQUEST_CODE_FILE_UPLOADING     = 1;

    /** Call back when onActivityResult is called */
    public interface ResultCallback
    {
        /**
         * Receives the request code, result code and data exactly as onActivityResult got them.
         */
        void onResult(int requestCode, int resultCode, Intent data);
    };

    /** KEY of notificationId */
    public static final String KEY_FROM_NOTIFICATION = "FromNotification";

    /**
     * Path of an incoming URL that is broadcast locally when the proxy is not its task's root.
     */
    public static final String URL_BACK_FROM_AFF_APP_LAUNCH = "/from_aff_app_launch";

    /**
     * Receivers must register for exactly this string, the dashboard's canonical class name plus
     * ".Command". Every local broadcast sent by dispatch uses it.
     */
    public static String getBroadcastAction()
    {
        return RalnevanDashboardActivity.class.getCanonicalName() + ".Command";
    }

    /**
     * Set true whenever dispatch tries to start a wrapped intent, and set back to false in
     * onResume once the proxy decides to finish.
     */
    private boolean launching = false;
    /**
     * True only between a successful start in dispatch and the next onPause. While it is true,
     * onResume keeps the proxy alive.
     */
    private boolean waitingForReturn = false;

    /**
     * Static so the value survives from the static starter into the new instance and across
     * recreation. Only one request is tracked: each start overwrites it, and a plain start nulls
     * it.
     */
    private static ResultCallback pendingCallback;
    private ResultCallback resultCallback;

    /**
     * Lifecycle Method: onCreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Logger.info("RalnevanProxyActivity", "onCreate()");
        super.onCreate(savedInstanceState);
        // On recreation dispatch is skipped, so the wrapped intent is not launched a second time.
        if (savedInstanceState == null) {
            dispatch(getIntent());
        } else {
            // Recreated while the launched activity is open: keep waiting for its result
            resultCallback = pendingCallback;
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        Logger.info("RalnevanProxyActivity", "onNewIntent()");
        // Because the starters use single-top, a request made while the proxy is on top arrives
        // here and takes the same path as a fresh start.
        dispatch(intent);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume()
    {
        Logger.info("RalnevanProxyActivity", "onResume()");
        super.onResume();

        // For example, dispatch launches a browser and sets the flag, onPause clears it as the
        // browser covers the proxy, and the resume on return then finishes the proxy.
        if(this.waitingForReturn)
        {
            Logger.info("RalnevanProxyActivity", "I'm waiting you for come back...");
        }
        else
        {
            Logger.info("RalnevanProxyActivity", "I'm going down.");
            this.launching = false;
            if(this.isFinishing())
            {
                Logger.info("RalnevanProxyActivity", "This activity is finishing now.");
            }
            else
            {
                Logger.info("RalnevanProxyActivity", "This activity is not finishing now, We will kill this here.");
                this.finish();
            }
        }
    }

    @Override
    public void onPause() {
        Logger.info("RalnevanProxyActivity", "onPause()");
        super.onPause();
        // The first pause after a launch comes from the launched activity covering this one, so
        // the following resume means the user has come back.
        if (waitingForReturn) {
            waitingForReturn = false;
            Logger.info("RalnevanProxyActivity", "setting mWillSkipFinishOnNextResume false");
        }
    }

    /**
     * Dispatch the intent and start a new activity. <br />
     * If an intent resolves to an activity of this package,
     * then that activity will not be started.
     *
     * @param intent
     */
    protected void dispatch(Intent intent)
    {
        final Intent realIntent = (Intent) intent.getParcelableExtra("OriginalIntent");
        if (realIntent != null)
        {
            Logger.info("RalnevanProxyActivity", "Starting Activity:" + realIntent);
            // The URI read and write grant flags are removed so the target receives no URI
            // permissions through this intent.
            realIntent.setFlags(realIntent.getFlags()
                    & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

            List<ResolveInfo> activityList = getPackageManager().queryIntentActivities(realIntent, 0);
            if ( activityList != null )
            {
                List<android.content.pm.ActivityInfo> activityInfoList = new ArrayList<android.content.pm.ActivityInfo>();
                for (ResolveInfo info : activityList) {
                    if (info.activityInfo != null) {
                        activityInfoList.add(info.activityInfo);
                    }
                }

                String ownPackageName = getPackageName();
                // If any resolving activity belongs to this package, nothing is started. With
                // waitingForReturn false, the next onResume finishes the proxy.
                for (PackageItemInfo packageItem : activityInfoList)
                {
                    if (packageItem.packageName.equals(ownPackageName))
                    {
                        Logger.error("RalnevanProxyActivity", "Cannot launch internal Activity:" + packageItem.packageName + "/" + packageItem.name);
                        this.launching = true;
                        this.waitingForReturn = false;
                        return;
                    }
                }
            }

            this.launching = true;
            this.waitingForReturn = true;
            // A missing extra or a request code of 0 takes the plain-start path, so a for-result
            // request made with code 0 never reaches its callback.
            int requestCodeForResult = intent.getIntExtra("RequestCodeForResult", 0);
            try {
                if(requestCodeForResult == 0) {
                    // Browsers that honor this extra can reuse one window for this app's URLs.
                    // NEW_TASK puts the target in its own task, so no result returns here.
                    realIntent.putExtra("com.android.browser.application_id", getPackageName());
                    realIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(realIntent);
                } else {
                    // Remember the pending callback for onActivityResult
                    resultCallback = pendingCallback;
                    if (resultCallback == null) {
                    } else {
                    }
                    // No NEW_TASK on this path, so the target's result is delivered to this
                    // activity's onActivityResult.
                    startActivityForResult(realIntent, requestCodeForResult);
                }
           } catch (ActivityNotFoundException ex) {
                Logger.info("RalnevanProxyActivity", "No available activity for" + realIntent);
                Toast.makeText(
                        this,
                        Text.translate("端末に該当アプリが設置されていません。"),
                        Toast.LENGTH_SHORT).show();
                // No activity was started, so the next onResume finishes the proxy after the toast
                // is shown.
                this.waitingForReturn = false;
            }
        }
        else
        {
            Logger.info("RalnevanProxyActivity", "received a intent: from external app" + intent);
            String dataString = intent.getDataString();
            // The local named scheme holds the URI's path. For example, a URI whose path is
            // "/sso_response" matches the first check below.
            String scheme = Uri.parse(dataString).getPath();
            if (intent.hasExtra(KEY_FROM_NOTIFICATION))
            {
                // The extra's value is used as the id of the notification to cancel, with 0 when
                // it has no int value.
                int nid = intent.getIntExtra(KEY_FROM_NOTIFICATION, 0);
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                nm.cancel(nid);
            }
            Logger.info("RalnevanProxyActivity", "isTaskRoot:" + this.isTaskRoot());
            // When the proxy is not the task root, the app's task already exists, so only the
            // three known paths are sent as local broadcasts carrying the full data string; any
            // other path is dropped.
            if( !this.isTaskRoot() )
            { // this is a branched task, which is not Main activity task
                if( scheme.equals(URL_COMMAND_SSO_RESPONSE) || scheme.equals(URL_COMMAND_LOGIN_COMPLETE))
                {
                    LocalBroadcastManager.getInstance(this.getApplicationContext())
                            .sendBroadcast(
                                    new Intent(
                                            RalnevanProxyActivity.getBroadcastAction())
                                            .putExtra(EXTRA_URL_COMMAND,
                                                    dataString));
                }
                else if (scheme.equals( URL_BACK_FROM_AFF_APP_LAUNCH )) {
                    LocalBroadcastManager.getInstance(this.getApplicationContext())
                            .sendBroadcast(
                                    new Intent(
                                            RalnevanProxyActivity.getBroadcastAction())
                                            .putExtra(EXTRA_URL_COMMAND,
                                                    dataString));

                }
            }
            else
            { // Launch the main task first
                // When the proxy is the task root, it was opened alone, so the app's launch intent
                // is started instead.
                Intent launch = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
                if (intent.getData() != null) {
                    if (intent.getType() != null) {
                        // setData clears any type, so setDataAndType is needed to carry a type
                        // across when the incoming intent has one.
                        launch.setDataAndType(intent.getData(), intent.getType());
                    }
                    else {
                        launch.setData(intent.getData());
                    }
                }

                // All incoming extras are copied, including FromNotification, so the main activity
                // sees the same values.
                launch.putExtras(intent);

                Logger.debug("RalnevanProxyActivity", "booting main app: " + launch);
                startActivity(launch);
            }
            // The external path never waits, so the next onResume finishes the proxy.
            this.waitingForReturn = false;
        }
    }

    public static void out(String url, Context context)
    {
        // Wraps the URL in ACTION_VIEW and launches it through the proxy with no result expected.
        Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivityViaProxy(context, launchIntent);
    }

    public static void startActivityViaProxy(Context context, Intent realIntent)
    {

        Logger.info("RalnevanProxyActivity", "startActivity()");
        // Clears any callback left by an earlier for-result request so that a recreated proxy does
        // not pick it up.
        pendingCallback = null; // remember to clean up

        if (context == null)
        {
            // A null context falls back to the activity currently registered in ActivityStorage.
            context = ActivityStorage.getInstance().getCurrentActivity();
        }
        Intent dispatcher = new Intent();
        dispatcher.putExtra("OriginalIntent", realIntent);

        dispatcher.setClassName(context.getPackageName(), RalnevanProxyActivity.class.getName());
        // The explicit class name plus single-top makes a proxy already on top receive the request
        // in onNewIntent.
        dispatcher.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(dispatcher);
    }

    public static void startActivityForResultViaProxy(Context context, Intent realIntent, int requestCode, ResultCallback callback)
    {

        Logger.info("RalnevanProxyActivity", "startActivityForResult()");
        // Stored before the start, because dispatch reads it only when it reaches the for-result
        // branch.
        pendingCallback = callback;

        if (context == null)
        {
            context = ActivityStorage.getInstance().getCurrentActivity();
        }
        Intent dispatcher = new Intent();
        dispatcher.putExtra("OriginalIntent", realIntent);
        dispatcher.putExtra("RequestCodeForResult", requestCode);

        dispatcher.setClassName(context.getPackageName(), RalnevanProxyActivity.class.getName());
        dispatcher.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(dispatcher);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The instance field is cleared before the callback runs, so each stored callback fires at
        // most once. The static field is cleared only when it still holds the same object, so a
        // newer request's callback is kept.
        final ResultCallback callback = resultCallback;
        resultCallback = null;
        if (pendingCallback == callback) {
            pendingCallback = null;
        }
        if (callback != null) {
            callback.onResult(requestCode, resultCode, data);
        }
    }
}
