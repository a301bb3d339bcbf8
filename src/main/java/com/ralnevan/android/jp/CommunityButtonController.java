/*
 * Places one community button, sized from the screen, in a full-screen container over the host
 * activity, and shows a badge on it when the server reports one for the current user. create
 * builds the shared controller from an activity. show attaches the container to a given activity
 * and then calls refreshBadge, which queries the server and toggles the badge from the reply.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.UserManager;
import com.ralnevan.android.jp.widget.CommunityButton;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.HttpConnector;
import com.ralnevan.android.network.HttpRequest;
import com.ralnevan.android.network.HttpResponseListener;
import com.ralnevan.android.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class CommunityButtonController
{
    private static String logTag = "CommunityButtonController";
    
    private static CommunityButtonController instance = null;
    
    /**
     * Example: on a 1080x1920 screen the shorter side is 1080, so the button is
     * (int)(1080*0.11875) = 128 pixels square.
     */
    private static double buttonSizeRatio = 0.11875;
    
    private CommunityButton communityButton;
    private RelativeLayout buttonContainer;
    private int buttonSize;
    
    private String packageName;
    
    public static CommunityButtonController create(Activity activity)
    {
        // Each call builds a new controller and button and replaces the shared instance.
        instance = new CommunityButtonController(activity);
        return instance;
    }
    
    public static CommunityButtonController getInstance()
    {
        // Throws a bare RuntimeException if create has not run yet.
        if (instance == null) throw new RuntimeException();
        return instance;
    }
    
    private CommunityButtonController(Activity activity)
    {
        packageName = activity.getPackageName();
        
        // Get screen size for calculating button size
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        // Calculate button size with device screen
        int height = dm.heightPixels;
        int width = dm.widthPixels;
        int screenMinSize = (width >= height ? height : width);
        buttonSize = (int)(screenMinSize * buttonSizeRatio);
        
        // Create button
        communityButton = new CommunityButton(activity);
        communityButton.setSize(buttonSize);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        communityButton.setLayoutParams(params);
        
        // Create button container
        buttonContainer = new RelativeLayout(activity);
        // The container is what gets attached to the activity; the button's place within it is set
        // later by applyGravity.
        buttonContainer.addView(communityButton);
    }
    
    public final void show(Activity activity, CommunityButton.Gravity gravity, String theme)
    {
        communityButton.setVisibility(CommunityButton.VISIBLE);
        communityButton.applyGravity(gravity);
    	communityButton.setTheme(theme);
        // A view can have only one parent, so the container is detached from any earlier parent
        // before it is added again; otherwise addContentView would throw.
        ViewGroup parentLayout = (ViewGroup)buttonContainer.getParent();
        if(parentLayout != null)
        {
        	parentLayout.removeView(buttonContainer);
        }
        activity.addContentView(buttonContainer, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        refreshBadge();
    }
    
    public final void hide()
    {
        communityButton.setVisibility(CommunityButton.INVISIBLE);
    }
    
    public final int getVisibility()
    {
        // Reports the badge's visibility rather than the button's own.
        return communityButton != null ? communityButton.getBadgeVisibility() : CommunityButton.INVISIBLE;
    }
    
    public final void refreshBadge()
    {
        try
        {
            HttpConnector client = new HttpConnector();
            final String server_host   = ServerConfig.getInstance().getServerHost();

            final String uid = UserManager.getInstance().getUserId();
            // With no user id, no request is sent and the badge is hidden.
            if( uid == null || uid.length() == 0 )
            {
                communityButton.hideBadge();
                return;
            }

            String url = "http://" + server_host + "/_get_community_button_badge?";
            url += "uid=" + uid;
            // Only the package name is URL-encoded; the user id is appended as it is.
            url += "&pkg=" + URLEncoder.encode(packageName, "UTF-8");

            client.setUrl(url);
            Logger.debug(logTag, "loading url: " + url);
            
            HttpRequest req = new HttpRequest();
            client.setUserAgent("NativeSDK-" + Platform.getInstance().getSdkVersion() + " Android HttpClient");


            client.execute(req, new HttpResponseListener() {

            	@Override
            	public void onSuccess(String response)
            	{
                    Logger.debug(logTag, "response: " + response);
                    
                    try
                    {
                        JSONObject json = new JSONObject(response);
                        JSONObject result = json.getJSONObject("result");
                        int badge = result.getInt("badge");
                        // The badge is shown for any count above zero and hidden for zero or less.
                        if (badge > 0)
                        {
                        	communityButton.showBadge();
                        }
                        else
                        {
                        	communityButton.hideBadge();
                        }
                    } 
                    catch (JSONException e1)
                    {
                        // A reply that is not JSON, or that lacks result or badge, only prints a
                        // stack trace and leaves the badge as it was.
                        e1.printStackTrace();
                    }
                    
            	}
            	
            	@Override
            	public void onFailure(Throwable error)
            	{
                    // A failed request is only logged; the badge keeps its current state.
                    Logger.warn(logTag, "error" + error.toString());
            	}
            });
            
        } catch (SDKException e)
        {
            // An SDKException raised anywhere in the try ends the refresh with only a printed
            // stack trace.
            e.printStackTrace();
        } catch (UnsupportedEncodingException e1)
        {
            e1.printStackTrace();
        }
    }
}
