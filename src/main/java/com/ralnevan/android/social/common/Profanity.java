package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.leaderboard.ProfanityApi;

/**
 * The Profanity object provides a service for users to request whether a given string has profanity.
 * 
 * <pre class="prettyprint">
 * Profanity.checkProfanity(text, new Profanity.OnCheckProfanityComplete() {
 *   public void onSuccess(boolean isProfane) {
 *     //...
 *   }
 * 
 *   public void onError(Error error) {
 *     //...
 *   }
 * });
 * </pre>
 */
public final class Profanity
{
  /**
   * The callback interface for OnCheckProfanity callbacks
   */
  public interface OnCheckProfanityComplete
  {
    public void onSuccess(boolean isProfane);
    
    public void onError(Error error);
  }
  
  /**
   * Checks whether or not a string contains profanity.
   */
  public static void checkProfanity(String text, OnCheckProfanityComplete onComplete) 
  {
    if (Platform.isJapan()) 
    {
      ProfanityApi.checkProfanity(text, onComplete);      
    }
    else if (Platform.isKorea()) 
    {
      ProfanityApi.checkProfanity(text, onComplete);
    }
  }
}
