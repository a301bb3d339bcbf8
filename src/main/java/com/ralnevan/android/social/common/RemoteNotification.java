package com.ralnevan.android.social.common;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.leaderboard.RemoteNotificationApi;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.Logger;

/**
 * Sends remote notifications to users and handles remote notifications received on the device.
 */
public class RemoteNotification
{
    /**
     * The RemoteNotificationClient allows a game to perform custom actions when registration or messages happen.
     */
    static public class RemoteNotificationClient
    {
        /**
         * Allows the client to handle a registration message from C2DM in some way.
         * 
         * @param context
         *            The current Android context
         * @param intent
         *            The intent associated with the incoming message
         * @return true if the client handled the registration
         */
        public boolean handleRegistration(Context context, Intent intent)
        {
            return false;
        }

        /**
         * Gives the client a chance to perform custom actions when receiving a message.
         * @param context The current Android context
         * @param intent The intent associated with the incoming message
         * @return true if the client handled the message
         */
        public boolean handleMessage(Context context, Intent intent)
        {
            return false;
        }

        /**
         * Allows the client to tweak the status bar notification in some way.
         * @param notification The notification object for the status bar.
         * @param context The current Android context
         * @param intent The intent associated with the incoming message
         */
        public void tweakNotification(Notification notification, Context context, Intent intent)
        {

        }
    }


    /** 
     * Listener for broadcast intents sent to Android for registration and messaging from the C2DM service. 
     */
    static public interface RemoteNotificationListener
    {
        /**
         * Receive and process a broadcast intent.
         * 
         * @param context
         *            The context of calling activity.
         * @param intent
         *            The broadcast intent to be processed.
         */
        void handleReceive(Context context, Intent intent);
    };

    /**
     * Callback interface that receives the result of calling getRemoteNotificationsEnabled.
     */
    public interface OnGetRemoteNotificationsEnabledComplete
    {
        /**
         * Callback invoked on successful retrieval of enabled/disabled status of remote notifications.
         * 
         * @param isEnabled
         *            Whether remote notifications are enabled.
         */
        void onSuccess(boolean isEnabled);

        /**
         * Callback invoked on failure to get enabled/disabled status of remote notifications.
         * 
         * @param error
         *            The error that occurred.
         */
        void onError(Error error);
    }

    /**
     * Callback interface that receives the result of calling setRemoteNotificationsEnabled.
     */
    public interface OnSetRemoteNotificationsEnabledComplete
    {
        /**
         * Callback invoked on successful set of enabled/disabled status of remote notifications.
         */
        void onSuccess();

        /**
         * Callback invoked on failure to set enabled/disabled status of remote notifications.
         * 
         * @param error
         *            The error that occurred.
         */
        void onError(Error error);
    }

    /**
     * Callback interface that receives the result of calling send.
     */
    public interface OnSendComplete
    {
        /**
         * Callback invoked on successful sending of a remote notification.
         * @param response Information about the sent remote notification.
         */
        void onSuccess(RemoteNotificationResponse response);

        /**
         * Callback invoked on failure to send a remote notification.
         * 
         * @param error
         *            The error that occurred.
         */
        void onError(Error error);
    }

    private RemoteNotification()
    {

    }


    /**
     * Set RemoteNotificationClient
     * 
     * @param remoteNotificationClient The RemoteNotificationClient to use.
     */
    public static void setRemoteNotificationClient(RemoteNotificationClient remoteNotificationClient)
    {
    	if(!Ralnevan.isInitialized() || Platform.isJapan() || Platform.isKorea())
        C2DMBaseReceiver.setClient(remoteNotificationClient);
    }
    
    /**
     * Set RemoteNotificationListener
     * 
     * @param remoteNotificationListener
     *            The listener to be used for intents from C2DM service.
     */
    public static void setListener(RemoteNotificationListener remoteNotificationListener)
    {
    	if(!Ralnevan.isInitialized() || Platform.isJapan() || Platform.isKorea())
    		C2DMBaseReceiver.setListener(remoteNotificationListener);
    }

    /**
     * Extract the payload from the intent that a push notification came in on.
     * 
     * @param i
     *            The Intent object that triggered this Activity.
     * @return The RemoteNotificationPayload object representing the details of the remote notification.
     */
    public static RemoteNotificationPayload extractPayloadFromIntent(Intent i)
    {
    	if(!Ralnevan.isInitialized() || Platform.isJapan() || Platform.isKorea())
    		return C2DMBaseReceiver.parsePayload(i);
    	return null;
    }

    /**
     * Display status bar notifications
     */
    public static void displayStatusBarNotification(Context context, Intent intent)
    {
    	if(!Ralnevan.isInitialized() || Platform.isJapan() || Platform.isKorea())
    		C2DMBaseReceiver.showNotification(context, intent);
    }

    /**
     * Sends a remote notification to the user indicated by id.
     * 
     * @param id
     *            The identifier of the receiver of the remote notification.
     * @param payload
     *            Object specifying details of remote notification contents
     * @param onSendComplete
     *            Callback interface that receives the result of sending.
     */
    public static void send(String id, RemoteNotificationPayload payload, RemoteNotification.OnSendComplete onSendComplete)
    {
      if (Ralnevan.isInitialized())
      {
        if(Platform.isJapan()) 
        {
          RemoteNotificationApi.sendRemoteNotification(id, payload, onSendComplete);        
        }
        else if (Platform.isKorea()) 
        {
          RemoteNotificationApi.sendRemoteNotification(id, payload, onSendComplete);
        }
      }
      else
      {
        Logger.error("RemoteNotification", "Ralnevan system is not initialized.  Please call Ralnevan.initialize() before RemoteNotification.send().");
        if(onSendComplete != null)
        	onSendComplete.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
      }
    }
	
    /**
	 * Get the current status of remote notifications.
	 * 
	 * @param onGetRemoteNotificationsEnabledComplete Callback interface that receives the result of checking whether remote notifications are enabled.
	 */
    public static void getRemoteNotificationsEnabled(RemoteNotification.OnGetRemoteNotificationsEnabledComplete onGetRemoteNotificationsEnabledComplete)
    {
        if (Ralnevan.isInitialized())
        {
          if(Platform.isJapan()) 
          {
            RemoteNotificationApi.getRemoteNotificationsEnabled(onGetRemoteNotificationsEnabledComplete);        
          }
          else if (Platform.isKorea()) 
          {
            RemoteNotificationApi.getRemoteNotificationsEnabled(onGetRemoteNotificationsEnabledComplete);
          }
        }
        else
        {
            Logger.error("RemoteNotification", "Ralnevan system is not initialized.  Please call Ralnevan.initialize() before RemoteNotification.getRemoteNotificationsEnabled().");
            if(onGetRemoteNotificationsEnabledComplete != null)
                onGetRemoteNotificationsEnabledComplete.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }
    
    /**
	 * Enable or disable remote notifications.
	 * 
	 * @param enabled Set to true if you would like to enable remote notifications. Set to false if you would like to disable remote notifications.
	 * @param onSetRemoteNotificationsEnabledComplete Callback interface that receives the result of setting the status.
	 */
    public static void setRemoteNotificationsEnabled(boolean enabled, RemoteNotification.OnSetRemoteNotificationsEnabledComplete onSetRemoteNotificationsEnabledComplete)
    {
        if (Ralnevan.isInitialized())
        {
          if(Platform.isJapan()) 
          {
            RemoteNotificationApi.setRemoteNotificationsEnabled(enabled, onSetRemoteNotificationsEnabledComplete);        
          }
          else if (Platform.isKorea()) 
          {
            RemoteNotificationApi.setRemoteNotificationsEnabled(enabled, onSetRemoteNotificationsEnabledComplete);
          }
        }
        else
        {
            Logger.error("RemoteNotification", "Ralnevan system is not initialized.  Please call Ralnevan.initialize() before RemoteNotification.setRemoteNotificationsEnabled().");
            if(onSetRemoteNotificationsEnabledComplete != null)
            	onSetRemoteNotificationsEnabledComplete.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }
}
