/*
 * Click listener built with two dashboard references; each click calls openMenu() on the one
 * passed as the activity argument, and takes no other action.
 */
package com.ralnevan.android.activity;

import android.view.View;

final class RalnevanDashboardActivity$1 implements View.OnClickListener
{
    final com.ralnevan.android.activity.RalnevanDashboardActivity val$dashboard;
    final com.ralnevan.android.activity.RalnevanDashboardActivity val$activity;

    RalnevanDashboardActivity$1(com.ralnevan.android.activity.RalnevanDashboardActivity dashboard, com.ralnevan.android.activity.RalnevanDashboardActivity activity)
    {
        super();
        this.val$dashboard = dashboard;
        this.val$activity = activity;
    }

    @Override
    public final void onClick(View v)
    {
        this.val$activity.openMenu();
        return;
    }
}
