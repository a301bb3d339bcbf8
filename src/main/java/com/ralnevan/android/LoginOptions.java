/*
 * How a login or web dialog loads a page. Every flag starts false; callers set the ones they need.
 */
package com.ralnevan.android;

public class LoginOptions {
    /** Show the dialog while the page loads; otherwise the page loads out of sight. */
    public boolean show;
    /** Alert the user and stop when the page does not load in time. */
    public boolean timeoutEnabled;
    public boolean fullscreen;
    public boolean hideMenu;
    public boolean animated;
    public boolean showCloseButton;
    public boolean showLoading;
    public boolean showProgress;
    public boolean clearCookies;
    public boolean clearHistory;
    public boolean useCredentials;
}
