/*
 * A MediaController that notifies an optional listener every time it is shown or hidden, always
 * after the base class has acted. It also stores a full-screen flag that nothing in this class
 * reads. VideoFrameViewTest reads that flag directly and relies on these callbacks to toggle
 * VideoActivity's status bar.
 */
package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.widget.MediaController;

/**
 * MediaController that tells a listener when it is shown or hidden, and keeps a full-screen flag.
 */
public class VideoFrameMediaController extends MediaController
{
    public interface OnVideoFrameMediaControllerListener
    {
        void onShow( );
        void onHide( );
    }

    /**
     * Stays null until setOnvideoFrameMediaControllerListener is called; while it is null, show
     * and hide notify no one.
     */
    private OnVideoFrameMediaControllerListener onVideoFrameMediaControllerListener;
    /**
     * Protected and never read here; only setFullScreen changes it.
     */
    protected boolean mFullScreen = false;

    public VideoFrameMediaController( Context context )
    { super( context ); }

    public void setOnvideoFrameMediaControllerListener( OnVideoFrameMediaControllerListener listener )
    { onVideoFrameMediaControllerListener = listener; }

    public void setFullScreen( boolean fullScreen )
    { mFullScreen = fullScreen; }

    @Override
    public void show( int timeout )
    {
        // Calls the base class first, so the listener runs once the controller is already on
        // screen.
        super.show( timeout );

        if( onVideoFrameMediaControllerListener != null )
        { onVideoFrameMediaControllerListener.onShow( ); }
    }

    @Override
    public void hide( )
    {
        // Hides first, so onHide runs after the controller is gone.
        super.hide( );

        if( onVideoFrameMediaControllerListener != null )
        { onVideoFrameMediaControllerListener.onHide( ); }
    }
}
