/*
 * Click listener that reloads the page currently shown in the dashboard's web view each time the
 * attached view is clicked.
 */
package com.ralnevan.android.activity;

import android.view.View;

final class RalnevanDashboardActivity$3 implements View.OnClickListener
{
    final com.ralnevan.android.activity.RalnevanDashboardActivity val$dashboard;

    RalnevanDashboardActivity$3(com.ralnevan.android.activity.RalnevanDashboardActivity dashboard)
    {
        super();
        this.val$dashboard = dashboard;
    }

    @Override
    public final void onClick(View v)
    {
        this.val$dashboard.webView.reload();
        return;
    }
}
