/*
 * Handles C2DM broadcasts: a registration result stores the registration id in shared preferences
 * and announces it through a local broadcast. An incoming message either becomes a system
 * notification, when no current activity exists, or goes to a static listener. A static client may
 * claim either kind of intent first by returning true, which skips the default handling. The
 * context of the last received intent is kept statically; before a broadcast has arrived in this
 * process getStoredRegistrationId reads the preferences through the current activity.
 * showNotification builds the notification from the values parsePayload reads from the intent's
 * extras.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;

import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * C2DMBaseReceiver handles C2DM registration and message Intents,
 * which are received as broadcasts from Android OS.
 * This class is extended BroadcastReceiver from Android Framework.
 */
public class C2DMBaseReceiver extends BroadcastReceiver {
    /**
     * Overwritten on every onReceive; until the first one it stays null.
     */
    private static Context appContext = null;
    private static RemoteNotification.RemoteNotificationListener listener = null;
    private static RemoteNotification.RemoteNotificationClient client = null;
	
    /**
     * Built from this class's canonical name plus ".Result", so local receivers can filter for it
     * without a separate constant.
     */
    public static String getResultAction() {
        return C2DMBaseReceiver.class.getCanonicalName() + ".Result";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("C2DMBaseReceiver", "Received Intent: " + intent.toString());

        appContext = context; 

        boolean runDefaultHandler;

        if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
            // The default handler runs when no client is set or when the client's
            // handleRegistration returns false.
            runDefaultHandler = !(client != null && client.handleRegistration(context, intent));
            if (!runDefaultHandler) {
                Logger.verbose("C2DMBaseReceiver", "RemoteNotificationClient.handleRegistration is invoked and returns true:" + client + ":" + context + ":" + intent);
            }

            // Registration result handler
            if (runDefaultHandler) {
                // Checked in order: an error wins over unregistered, which wins over a
                // registration id. An intent that carries both an error and an id only logs the
                // error.
                String regId = intent.getStringExtra("registration_id");
                if (intent.getStringExtra("error") != null) {
                    Logger.error("C2DMBaseReceiver", "Error on registration:" + intent.getStringExtra("error"));
                } else if (intent.getStringExtra("unregistered") != null) {
                    Logger.verbose("C2DMBaseReceiver", "Unregistered.");
                } else if (regId != null) {
                    // This preferences file and the "dm_registration" key must match the ones read
                    // in getStoredRegistrationId.
                    SharedPreferences prefs = context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("dm_registration", regId);
                    editor.commit();

                    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
                    // The "event_type" extra lets receivers of the shared result action tell a
                    // registration event apart from others.
                    Intent newIntent = new Intent(getResultAction()).putExtra("event_type", "REGISTRATION");
                    manager.sendBroadcast(newIntent);

                    Logger.verbose("C2DMBaseReceiver", "C2DM registration key set");
                    Logger.debug("C2DMBaseReceiver", "Registration ID set: " + regId);
                }
            }
        }

        if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            // The same rule as for registration: a client returning true from handleMessage takes
            // over the message completely.
            runDefaultHandler = !(client != null && client.handleMessage(context, intent));
            if (!runDefaultHandler) {
                Logger.verbose("C2DMBaseReceiver", "RemoteNotificationClient.handleMessage is invoked and returns true:" + client + ":" + context + ":" + intent);
            }

            // Receive result handler
            if (runDefaultHandler) {
                String messageType = (String)intent.getExtras().get("message_type");
                // A "deleted_messages" notice is skipped and neither notified nor forwarded.
                if (messageType != null && messageType.equals("deleted_messages")) {
                    // Deleted-messages notices are ignored.
                } else {
                    // Which path is taken depends only on whether a current activity is reported
                    // at this moment.
                    Activity callee = (Activity) Ralnevan.getCurrentActivity();

                    if (callee == null) {
                        /* No activity is running: show a notification that launches the app. */
                        // Its icon may be downloaded, which the main thread may not do; the
                        // broadcast is kept open until the notification is shown.
                        final PendingResult pendingResult = goAsync();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    showNotification(context, intent);
                                } finally {
                                    pendingResult.finish();
                                }
                            }
                        }).start();
                    } else {
                        // When an activity is present but no listener is set, the message is
                        // neither shown nor forwarded.
                        if (listener != null) {
                            listener.handleReceive(context, intent);
                        }
                    }
                }
            }
        }
    }

    /*
     * RemoteNotification.RemoteNotificationListener & RemoteNotificationClient management
     */
    public static void setListener(RemoteNotification.RemoteNotificationListener l) {
        listener = l;
    }

    public static void setClient(RemoteNotification.RemoteNotificationClient c) {
        client = c;
    }

    /*
     * Registered registrationId management
     */
    public static String getStoredRegistrationId() {
        // The result is an empty string, never null, both when no context is known yet and when
        // nothing was stored.
        String regId = "";
        Context context = appContext != null ? appContext : Ralnevan.getCurrentActivity();
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
            regId = prefs.getString("dm_registration", "");
            if (regId.length() > 0) {
                Logger.verbose("C2DMBaseReceiver", "Got stored C2DM registration key.");
            } else {
                Logger.verbose("C2DMBaseReceiver", "No stored C2DM registration key to be recovered.");
            }
        } else {
            Logger.verbose("C2DMBaseReceiver", "Context == null");
        }
        return regId;
    }

    /**
     * Builds and posts a system notification from the intent's payload, with the application label
     * as title and the message as text. Nothing is posted when the app has neither an "icon" nor
     * an "app_icon" drawable.
     */
    public static void showNotification(Context context, Intent intent) {
        CharSequence title = "";
        try {
            // Any failure while reading the label is printed and the title stays empty.
            if (context.getPackageManager().getApplicationInfo(context.getPackageName(), 0) != null) {
                title = context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(context.getPackageName(), 0));
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        RemoteNotificationPayload payload = parsePayload(intent);
        String default_message = payload.getMessage();
        String ticker = payload.getMessage();

        // getIdentifier returns 0 when the resource does not exist, which triggers the "app_icon"
        // fallback.
        int icon = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
        if (icon == 0) {
            icon = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
        }
        if (icon > 0) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new Notification(icon, default_message, System.currentTimeMillis());

            // The launch intent carries the message and the extras, re-encoded as a JSON string,
            // so the activity opened by a tap can read them.
            Intent notificationIntent =  context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            notificationIntent.putExtra("message", payload.getMessage());
            Map<String, String> extras = payload.getExtras();
            try {
                JSONObject extrasJSON = new JSONObject();
                for(String key : extras.keySet()){
                    extrasJSON.put(key, extras.get(key));
                }
                notificationIntent.putExtra("extras", extrasJSON.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The current time, cast to int, is used as the request code so successive
            // notifications usually get distinct PendingIntents; FLAG_UPDATE_CURRENT refreshes the
            // extras if two codes collide.
            PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notification.defaults = 0;

            RemoteViews contentView;
            // All four view ids and the layout are looked up by name in the app's own resources; a
            // value of 0 means the resource is absent.
            int notification_image_Id = context.getResources().getIdentifier("notification_image", "id", context.getPackageName());
            int notification_title_Id = context.getResources().getIdentifier("notification_title", "id", context.getPackageName());
            int notification_text_Id = context.getResources().getIdentifier("notification_text", "id", context.getPackageName());
            int notification_time_Id = context.getResources().getIdentifier("notification_time", "id", context.getPackageName());
            int notification_layout_Id = 0;
            String now = "";
            // With the "largeIcon" style the time uses the default locale format; otherwise it
            // uses "h:mm a" in the US locale, for example "3:07 PM".
            if ("largeIcon".equals(payload.getStyle())) {
                notification_layout_Id = context.getResources().getIdentifier("notification_largeicon", "layout", context.getPackageName());
                now = DateFormat.getInstance().format(new Date());
            } else {
                notification_layout_Id = context.getResources().getIdentifier("notification_normal", "layout", context.getPackageName());
                now = new SimpleDateFormat("h:mm a", Locale.US).format(new Date(System.currentTimeMillis()));
            }
            // The custom layout is used only on API level 9 or higher, when the layout and all
            // four view ids exist, and when either an icon URL is given or the style is
            // "largeIcon". Any other case uses the standard layout through setLatestEventInfo.
            if (Build.VERSION.SDK_INT >= 9 && notification_layout_Id > 0 &&
                notification_image_Id > 0 && notification_title_Id > 0 && notification_text_Id > 0 && notification_time_Id > 0 &&
                ((payload.getIconUrl() != null && payload.getIconUrl().length() > 0) || "largeIcon".equals(payload.getStyle()))) {
                contentView = new RemoteViews(context.getPackageName(), notification_layout_Id);
                // Example: "largeIcon" style with an empty iconUrl shows the app icon in the image
                // view.
                if (payload.getIconUrl() == null || payload.getIconUrl().length() == 0) {
                    contentView.setImageViewResource(notification_image_Id, icon);
                } else {
                    // The download runs synchronously on the caller's thread; a null result
                    // falls back to the app icon.
                    Bitmap bmp = downloadBitmap(payload.getIconUrl());
                    if (bmp != null) {
                        contentView.setImageViewBitmap(notification_image_Id, bmp);
                    }
                    else {
                        Logger.error("C2DMBaseReceiver", "Invalid icon URL: " + payload.getIconUrl());
                        contentView.setImageViewResource(notification_image_Id, icon);
                    }
                }
                contentView.setTextViewText(notification_title_Id, title);
                contentView.setTextViewText(notification_text_Id, ticker);
                contentView.setTextViewText(notification_time_Id, now);
                notification.contentView = contentView;
            } else {
                notification.setLatestEventInfo(context, title, ticker, contentIntent);
            }
            // The notification is removed when the user taps it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            notification.contentIntent = contentIntent;

            // The client runs last, so its changes override everything set above.
            if (client != null) {
                client.tweakNotification(notification, context, intent);
                Logger.verbose("C2DMBaseReceiver","RemoteNotificationClient.tweakNotification is invoked:" + notification + ":" + client + ":" + context + ":" + intent);
            }

            // The collapse key is used as the tag with a fixed id, so a notification with the same
            // collapse key replaces the earlier one instead of adding another.
            int nid =1;
            mNotificationManager.notify(payload.getCollapseKey(), nid, notification);
        }
    }
	
    /**
     * A key that is missing, or mapped to null, yields defaultValue.
     */
    private static String getBundleString(Bundle bundle, String key, String defaultValue) {
        String value = bundle.getString(key);
        if (value == null) {
            value = defaultValue;
        }
		
        return value;
    }
	
    /**
     * Missing keys get defaults: "normal" for style and empty strings for the others. The "extras"
     * value is parsed as a JSON object; if parsing fails, the other fields are still set and the
     * extras map stays empty.
     */
    public static RemoteNotificationPayload parsePayload(Intent intent) {
        Bundle bundle = intent.getExtras();
        String message = getBundleString(bundle, "message", "");
        String style = getBundleString(bundle, "style", "normal");
        String sound = getBundleString(bundle, "sound", "");
        String collapseKey = getBundleString(bundle, "collapseKey", "");
        String iconUrl = getBundleString(bundle, "iconUrl", "");
		
        Map<String, String> extras = new HashMap<String, String>();
		
        RemoteNotificationPayload toReturn = new RemoteNotificationPayload(message);
        toReturn.setStyle(style);
        toReturn.setCollapseKey(collapseKey);
        toReturn.setIconUrl(iconUrl);
        toReturn.setSound(sound);
        try {
            String extraString = getBundleString(bundle, "extras", "{}");
            JSONObject extrasJSON = new JSONObject(extraString);

            Iterator<String> itr = extrasJSON.keys();
            while (itr.hasNext()) {
                String key = itr.next();
                // optString turns a non-string value, such as a number or a nested object, into
                // its string form, so every extra ends up as a String.
                String val = extrasJSON.optString(key);
                if (val != null) {
                    extras.put(key, val);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        toReturn.setExtras(extras);
        return toReturn;
    }

    /**
     * Returns null on any failure, whether the URL is malformed, the connection fails or the data
     * cannot be decoded as an image.
     */
    private static Bitmap downloadBitmap(String url) {

        Bitmap bm = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            URL aURL = new URL(url);
            conn = (HttpURLConnection)aURL.openConnection();
            conn.setDoInput(true);
            conn.connect();
            is = conn.getInputStream();
            bm = BitmapFactory.decodeStream(is);
        } catch (MalformedURLException e){
            Logger.error("C2DMBaseReceiver", "Image URL is malformed: " + url);
            e.printStackTrace();
        } catch (Exception e) {
            Logger.error("C2DMBaseReceiver", "Image not found at URL: " + url);
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return bm;
    }
}
