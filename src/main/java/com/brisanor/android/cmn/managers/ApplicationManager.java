/*
 * Holds two pieces of process-wide state behind one lazily created instance: the activity most
 * recently registered with setCurrentActivity, and a visibility flag. activityResumed sets the
 * flag and activityPaused clears it. Callers reach both through getInstance, and VideoActivityTest
 * expects a resumed VideoActivity to have registered itself here.
 */
package com.brisanor.android.cmn.managers;

import android.app.Activity;

/**
 * Keeps the application's current activity and whether an activity is in the foreground.
 */
public class ApplicationManager
{
    private static ApplicationManager instance;

    /**
     * Null until the first setCurrentActivity call; after that it keeps whatever was last passed
     * in, including null.
     */
    private Activity currentActivity;
    /**
     * Only the two lifecycle methods below change this flag.
     */
    private boolean activityVisible = false;

    public static synchronized ApplicationManager getInstance( )
    {
        // Created on the first call. The method is synchronized, so threads racing that first call
        // still share one instance.
        if( instance == null )
        { instance = new ApplicationManager( ); }

        return instance;
    }

    public Activity getCurrentActivity( )
    { return currentActivity; }

    public void setCurrentActivity( Activity currentActivity )
    { this.currentActivity = currentActivity; }

    public boolean isActivityVisible( )
    { return activityVisible; }

    public void activityResumed( )
    { activityVisible = true; }

    public void activityPaused( )
    { activityVisible = false; }
}
