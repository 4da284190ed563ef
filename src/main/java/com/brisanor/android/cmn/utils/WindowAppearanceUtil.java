package com.brisanor.android.cmn.utils;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Shows and hides the status bar of an activity's window.
 */
public class WindowAppearanceUtil
{
    public static void showStatusBar( Activity activity )
    { activity.getWindow( ).clearFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN ); }

    public static void hideStatusBar( Activity activity )
    { activity.getWindow( ).addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN ); }
}
