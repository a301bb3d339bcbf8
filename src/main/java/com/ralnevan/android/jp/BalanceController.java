/*
 * Keeps one shared registry of balance buttons that other code creates explicitly, fills through
 * addButton and refreshes together through updateButtons.
 */
package com.ralnevan.android.jp;

import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;

public final class BalanceController
{
    private static BalanceController            instance       = null;
    
    private ArrayList<BalanceButton>                             balanceButtons = new ArrayList<BalanceButton>();
    
    private BalanceController()
    {
        
    }
    
    /**
     * Each call replaces the shared instance with a new, empty one, so buttons registered on the
     * old instance drop out.
     */
    public static BalanceController createInstance()
    {
        instance = new BalanceController();
        return instance;
    }
    
    public static BalanceController getInstance()
    {
        // Before createInstance has run, this logs a warning and returns null rather than
        // throwing.
        if (instance == null)
        {
             Logger.warn("BalanceController", "BalanceControlller's instance is not created yet.", new IllegalStateException());
        }
        return instance;
    }
    
    public final void addButton(BalanceButton button)
    {
        // Duplicates are judged by equals, so a button is updated at most once per pass.
        if (!balanceButtons.contains(button))
        {
            balanceButtons.add(button);
        }
    }
    
    public final void removeButton(BalanceButton button)
    {
        balanceButtons.remove(button);
    }
    
    public final void updateButtons()
    {
        Logger.debug("BalanceController", "Updating balance buttons.");
        // Iterating the button list to update all buttons.
        for (BalanceButton button : balanceButtons)
        {
            // Buttons that are not shown stay registered but are skipped.
            if (button.isShown())
            {
                button.update();
            }
        }
    }
}
