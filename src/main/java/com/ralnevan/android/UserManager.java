/*
 * Holds the signed-in user of the SDK: the OAuth consumer key and secret the app was initialised
 * with, the access token and secret the login hands over, the user id (and its hash) and whether
 * the user has a nickname. RpcClient, the login controller and the request signers read the
 * credentials from here.
 */
package com.ralnevan.android;

import com.ralnevan.android.utils.Credentials;
import com.ralnevan.android.utils.Logger;

public final class UserManager {

    private static UserManager instance = null;

    private final Credentials credentials = new Credentials();
    private String userId = null;
    private String userIdHash = null;
    private boolean hasNickname = false;

    private UserManager() {
    }

    /**
     * Creates the one UserManager, replacing an earlier one.
     */
    public static synchronized UserManager create() {
        instance = new UserManager();
        return instance;
    }

    /**
     * @return the UserManager, or null (logged) before {@link #create()}.
     */
    public static synchronized UserManager getInstance() {
        if (instance == null) {
            Logger.warn("UserManager", "UserManager's instance is not created yet.", new IllegalStateException());
        }
        return instance;
    }

    public synchronized void setConsumerInfo(String consumerKey, String consumerSecret) {
        credentials.setConsumerKey(consumerKey);
        credentials.setConsumerSecret(consumerSecret);
    }

    /**
     * Sets the OAuth access token and its secret; empty strings drop them.
     */
    public synchronized void setAuthToken(String token, String tokenSecret) {
        credentials.setToken(token);
        credentials.setTokenSecret(tokenSecret);
    }

    /**
     * @return a copy of the current credentials.
     */
    public synchronized Credentials getCredentials() {
        return new Credentials(credentials);
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized void setUserId(String userId) {
        this.userId = userId;
    }

    public synchronized void setUserIdHash(String userIdHash) {
        this.userIdHash = userIdHash;
    }

    public synchronized boolean hasNickname() {
        return hasNickname;
    }

    /**
     * Set from the login's "has_nickname".
     */
    public synchronized void setHasNickname(boolean hasNickname) {
        this.hasNickname = hasNickname;
    }

    /**
     * Set once the nickname registration page reports completion.
     */
    public synchronized void setNicknameRegistered(boolean registered) {
        this.hasNickname = registered;
    }

    /**
     * Forgets the signed-in user (id, hash, nickname flag and access token); the consumer key and
     * secret stay.
     */
    public synchronized void clearSession() {
        userId = null;
        userIdHash = null;
        hasNickname = false;
        credentials.setToken("");
        credentials.setTokenSecret("");
    }

    /**
     * Forgets everything, the consumer key and secret too.
     */
    public synchronized void clear() {
        clearSession();
        credentials.setConsumerKey("");
        credentials.setConsumerSecret("");
    }
}
