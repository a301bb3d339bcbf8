package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.leaderboard.PeopleApi;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;

import java.util.ArrayList;

/**
 * <p>
 * The People object provides access to information about users and their friends.
 * </p>
 * 
 * <pre class="prettyprint">
 * //Obtain a list of Users who are friends with the given user.
 * People.getFriends(userId, fields, null, new OnGetUsersComplete()
 * {
 *   public void onSuccess(ArrayList<User> users, PagingResult paging)
 *   {
 *     //...
 *   }
 *   
 *   public void onError(Error error) 
 *   {
 *     //...
 *   }
 * });
 * </pre>
 */
public class People {
	/**
	 * Specifies an interface for function callback.
	 */
	public interface OnGetUserComplete {
		public void onSuccess(User user);

		public void onError(Error error);
	}

	/**
	 * Specifies an interface for function callback.
	 */
	public interface OnGetUsersComplete {
		public void onSuccess(ArrayList<User> users, PagingResult paging);

		public void onError(Error error);
	}

	/**
	 * Obtain the data of the current logged-in user.
	 * 
	 * @param fields
	 *            An array of fields values specifying the data that needs to be returned in the response.
	 * @param onGetUserComplete
	 *            Callback function to receive the requested information.
	 */
	public static void getCurrentUser(User.Field[] fields, OnGetUserComplete onGetUserComplete) 
  {
    if (Platform.isJapan()) 
    {
      PeopleApi.getCurrentUser(fields, onGetUserComplete);      
    }
    else if (Platform.isKorea()) 
    {
      PeopleApi.getCurrentUser(fields, onGetUserComplete);      
    }
	}

	/**
	 * Obtain the data of a specified user.
	 * 
	 * @param userId
	 *            The identifier of the user to fetch.
	 * @param fields
	 *            An array of fields values specifying the data about the user that needs to be returned in the response.
	 * @param onGetUserComplete
	 *            Callback function to receive the requested information.
	 */
	public static void getUser(String userId, User.Field[] fields, OnGetUserComplete onGetUserComplete) 
  {
    if (Platform.isJapan()) 
    {
      PeopleApi.getUser(userId, fields, onGetUserComplete);      
    }
    else if (Platform.isKorea()) 
    {
      PeopleApi.getUser(userId, fields, onGetUserComplete);      
    }
	}

	/**
	 * Obtain the data for several users in a single call.
	 * 
	 * @param userIds
	 *            A list of the user identifiers of the users to fetch.
	 * @param fields
	 *            An array of fields values specifying the data about the user that needs to be returned in the response.
	 * @param onGetUsersComplete
	 *            Callback function to receive the requested information.
	 */
	public static void getUsers(ArrayList<String> userIds, User.Field[] fields, OnGetUsersComplete onGetUsersComplete) 
  {
    if (Platform.isJapan()) 
    {
      PeopleApi.getUsers(userIds, fields, onGetUsersComplete);      
    }
    else if (Platform.isKorea()) 
    {
      PeopleApi.getUsers(userIds, fields, onGetUsersComplete);      
    }
	}

	/**
	 * Obtain the data for the friends of the specified user.
	 * 
	 * @param userId
	 *            The identifier of the user whose friends are being requested.
	 * @param fields
	 *            An array of fields values specifying the data about the user that needs to be returned in the response.
	 * @param pagingOption
	 *            Paging options for the results.
	 * @param onGetUsersComplete
	 *            Callback function to receive the requested information.
	 */
	public static void getFriends(String userId, User.Field[] fields, PagingOption pagingOption, OnGetUsersComplete onGetUsersComplete) 
  {
    if (Platform.isJapan()) 
    {
      PeopleApi.getFriends(userId, fields, pagingOption, onGetUsersComplete);      
    }
    else if (Platform.isKorea()) 
    {
      PeopleApi.getFriends(userId, fields, pagingOption, onGetUsersComplete); 
    }
	}

	/**
	 * Obtain the data for the friends of the specified user who play the game.
	 * 
	 * @param userId
	 *            The identifier of the user whose friends are being requested.
	 * @param fields
	 *            An array of fields values specifying the data about the user that needs to be returned in the response.
	 * @param pagingOption
	 *            Paging options for the results.
	 * @param onGetUsersComplete
	 *            Callback function to receive the requested information.
	 */
	public static void getFriendsWithGame(String userId, User.Field[] fields, PagingOption pagingOption, OnGetUsersComplete onGetUsersComplete) 
  {
    if (Platform.isJapan()) 
    {
      PeopleApi.getFriendsWithApp(userId, fields, pagingOption, onGetUsersComplete);      
    }
    else if (Platform.isKorea()) {
      PeopleApi.getFriendsWithApp(userId, fields, pagingOption, onGetUsersComplete); 
    }
	}
}
