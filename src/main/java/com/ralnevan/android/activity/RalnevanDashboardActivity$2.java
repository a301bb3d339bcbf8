/*
 * Click listener for back navigation in the dashboard's web view: a click goes one page back in
 * its history and does nothing when there is no earlier page.
 */
package com.ralnevan.android.activity;

import android.view.View;

final class RalnevanDashboardActivity$2 implements View.OnClickListener
{
    final com.ralnevan.android.activity.RalnevanDashboardActivity val$dashboard;

    RalnevanDashboardActivity$2(com.ralnevan.android.activity.RalnevanDashboardActivity dashboard)
    {
        super();
        this.val$dashboard = dashboard;
    }

    @Override
    public final void onClick(View v)
    {
        if (this.val$dashboard.webView.canGoBack()) {
            this.val$dashboard.webView.goBack();
        }
        return;
    }
}
