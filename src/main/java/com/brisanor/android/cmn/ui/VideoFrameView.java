/*
 * Wraps a VideoView, with a VideoFrameMediaController when interactive, in a black frame that
 * plays one source and reports playback, control and gesture events to an OnVideoFrameListener.
 * Construction creates the handler and gesture detectors and adds the video view. configure then
 * stores the loop, autoplay and interactivity flags, attaches the controller if needed, sets the
 * source and may start playback. Start, stop and pause act on the player at once, but the listener
 * is told through the shared handler after HANDLER_DELAY ms. onLayout fits the video centred at
 * its aspect ratio. clear() releases the video view and controller once the owner is done with the
 * view.
 */
package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.core.view.GestureDetectorCompat;

public class VideoFrameView extends FrameLayout
{
    public interface OnVideoFrameListener
    {
        void onError( int what, int extra );
        void onPausePlayback( );
        void onStartPlayback( );
        void onStopPlayback( );
        void onShowControls( );
        void onHideControls( );
        void onDoubleTap( );
    }

    /**
     * Delay in milliseconds before each listener notification is posted.
     */
    protected static final int HANDLER_DELAY = 500;

    /**
     * Shared by every delayed notification. clear() nulls it, after which start, stop and pause
     * post nothing.
     */
    protected Handler mHandler;
    protected VideoView mVideoView;
    protected VideoFrameMediaController mMediaController;
    protected GestureDetectorCompat mGestureDetector;
    protected ScaleGestureDetector mScaleGestureDetector;
    protected boolean isLoop = false;
    protected boolean autoplay = false;
    protected boolean isUserInteractivityEnabled = false;
    /**
     * Forwarded to the controller. While set, a single tap no longer toggles playback.
     */
    private boolean mFullScreen = false;

    private OnVideoFrameListener onVideoFrameListener;
    private MediaPlayer.OnPreparedListener videoView_onPreparedListener = new MediaPlayer.OnPreparedListener( )
    {
        @Override
        public void onPrepared( MediaPlayer mp )
        {
            // The player keeps VideoView's own size listener, so a size that changes later, as a
            // stream's may, still resizes the video.
        }
    };

    /**
     * Returning true reports the error as handled, so VideoView neither shows its own dialog nor
     * goes on to the completion listener. Without a listener, false leaves those defaults in
     * place.
     */
    private MediaPlayer.OnErrorListener videoView_onErrorListener = new MediaPlayer.OnErrorListener( )
    {
        @Override
        public boolean onError( MediaPlayer mp, int what, int extra )
        {
            if( onVideoFrameListener != null )
            {
                onVideoFrameListener.onError( what, extra );
                return true;
            }

            return false;
        }
    };

    private MediaPlayer.OnCompletionListener videoView_onCompletionListener = new MediaPlayer.OnCompletionListener( )
    {
        @Override
        public void onCompletion( MediaPlayer mp )
        {
            // At end of media the player usually reports it is not playing, so this call tends to
            // return early without notifying. The seek rewinds, and a loop restarts from 0.
            pausePlayback( true );
            mp.seekTo( 0 );

            if( isLoop )
            { startPlayback( true ); }

            // When not looping, the pause notification is posted here instead, on the same delay
            // as the other notifications.
            if( mVideoView.isPlaying( ) == false && mHandler != null && onVideoFrameListener != null )
            {
                mHandler.postDelayed( new Runnable( )
                {
                    @Override
                    public void run( )
                    {
                        if( onVideoFrameListener != null )
                        { onVideoFrameListener.onPausePlayback( ); }
                    }
                }, HANDLER_DELAY );
            }
        }
    };


    /**
     * Passes the controller's visibility changes straight through to the frame listener.
     */
    private VideoFrameMediaController.OnVideoFrameMediaControllerListener onVideoFrameMediaControllerListener = new VideoFrameMediaController.OnVideoFrameMediaControllerListener( )
    {
        @Override
        public void onShow( )
        {
            if( onVideoFrameListener != null )
            { onVideoFrameListener.onShowControls( ); }
        }

        @Override
        public void onHide( )
        {
            if( onVideoFrameListener != null )
            { onVideoFrameListener.onHideControls( ); }
        }
    };

    public VideoView getVideoView()
    { return mVideoView; }

    /**
     * Every constructor funnels into init with the same setup.
     */
    public VideoFrameView(Context context)
    {
        super(context);
        init(null, 0);
    }

    public VideoFrameView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs, 0);
    }

    public VideoFrameView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    public boolean isFullScreen( )
    { return mFullScreen; }

    /**
     * The flag only reaches a controller that already exists. addMediaController does not apply
     * it, so call this after configure, as VideoActivity does.
     */
    public void setFullScreen( boolean fullScreen )
    {
        mFullScreen = fullScreen;
        if( mMediaController != null )
        { mMediaController.setFullScreen( mFullScreen ); }
    }

    /**
     * The handler and detectors must exist before any touch or playback call, and the video view
     * is added last, once the frame's own layout params are set.
     */
    protected void init(AttributeSet attrs, int defStyle)
    {
        mHandler = new Handler( );
        mGestureDetector = new GestureDetectorCompat( getContext( ), instantiateGestureListener( ) );
        mScaleGestureDetector = new ScaleGestureDetector( getContext( ), instantiateScaleGestureListener( ) );
        setBackgroundColor( Color.BLACK );
        initializeLayoutParams( );
        addVideoView( );
    }

    public void setOnVideoFrameListener( OnVideoFrameListener onVideoFrameListener )
    { this.onVideoFrameListener = onVideoFrameListener; }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom )
    {
        super.onLayout( changed, left, top, right, bottom );

        int parentWidth = right - left;
        int parentHeight = bottom - top;

        if( mVideoView != null )
        {
            int videoWidth = mVideoView.getMeasuredWidth( );
            int videoHeight = mVideoView.getMeasuredHeight( );

            // A 0x0 measured size means no video dimensions are known yet, so the view simply
            // fills the frame.
            if( videoWidth == 0 && videoHeight == 0 )
            { mVideoView.layout( 0, 0, parentWidth, parentHeight ); }
            else
            {
                // fit the video inside the frame, keeping its aspect ratio, and center it
                float scale = Math.min( ( float )parentWidth / videoWidth, ( float )parentHeight / videoHeight );

                // Example: a 1920x1080 frame with a 1440x1080 video gives scale min(1.333, 1) = 1.
                // That is 1440x1080 at left (1920-1440)/2 = 240, top 0.
                int scaledWidth = ( int ) ( videoWidth * scale );
                int scaledHeight = ( int ) ( videoHeight * scale );

                int videoLeft = ( parentWidth - scaledWidth ) / 2;
                int videoTop = ( parentHeight - scaledHeight ) / 2;

                mVideoView.layout( videoLeft, videoTop, videoLeft + scaledWidth, videoTop + scaledHeight );
            }
        }
    }

    public void clear( )
    {
        // Nulling the handler first means the stop inside removeVideoView posts no onStopPlayback.
        if( mHandler != null )
        { mHandler = null; }

        removeVideoView( );
        removeMediaController( );
    }

    public boolean isPlaying( )
    {
        if( mVideoView == null )
        { return false; }
        else
        { return mVideoView.isPlaying( ); }
    }

    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        // Every event is fed to the scale detector, and its result is ignored.
        mScaleGestureDetector.onTouchEvent( event );

        // On ACTION_DOWN this returns onDown's value, so a non-interactive view leaves touches to
        // its parents and the activity.
        return mGestureDetector.onTouchEvent( event );
    }

    public void configure( String source, boolean autoplay, boolean isLoop, boolean isUserInteractivityEnabled )
    {
        initialize( source, null, autoplay, isLoop, isUserInteractivityEnabled );
    }

    public void configure( Uri sourceUri, boolean autoplay, boolean isLoop, boolean isUserInteractivityEnabled )
    {
        initialize( null, sourceUri, autoplay, isLoop, isUserInteractivityEnabled );
    }

    /**
     * The controller is attached before the source is set. An empty path is ignored. Each
     * configure overload passes only one of path or URI.
     */
    protected void initialize( String source, Uri sourceUri, boolean autoplay, boolean isLoop, boolean isUserInteractivityEnabled )
    {
        this.isLoop = isLoop;
        this.autoplay = autoplay;

        this.isUserInteractivityEnabled = isUserInteractivityEnabled;

        if( this.isUserInteractivityEnabled )
        { addMediaController( ); }

        if( source != null && source.length( ) > 0 )
        { mVideoView.setVideoPath( source ); }

        if( sourceUri != null )
        { mVideoView.setVideoURI( sourceUri ); }

        if( this.autoplay )
        { startPlayback( true ); }
    }

    public void startPlayback( boolean notifyListener )
    {
        // Returning early when already playing keeps repeated calls from notifying twice.
        if( mVideoView.isPlaying( ) )
        { return; }

        mVideoView.start( );

        if( mHandler != null && onVideoFrameListener != null && notifyListener )
        {
            // The runnable checks the listener again at run time, since it may have been cleared
            // during the delay.
            mHandler.postDelayed( new Runnable( )
            {
                @Override
                public void run( )
                {
                    if( onVideoFrameListener != null )
                    { onVideoFrameListener.onStartPlayback( ); }
                }
            }, HANDLER_DELAY );
        }
    }

    public void stopPlayback( boolean notifyListener )
    {
        // Does nothing unless the player is playing, so a paused video is not stopped here.
        if( mVideoView.isPlaying( ) == false )
        { return; }

        mVideoView.stopPlayback( );

        if( mHandler != null && onVideoFrameListener != null && notifyListener )
        {
            mHandler.postDelayed( new Runnable( )
            {
                @Override
                public void run( )
                {
                    if( onVideoFrameListener != null )
                    { onVideoFrameListener.onStopPlayback( ); }
                }
            }, HANDLER_DELAY );
        }
    }

    public void pausePlayback( boolean notifyListener )
    {
        // Does nothing unless the player is playing, and so never notifies for an already paused
        // video.
        if( mVideoView.isPlaying( ) == false )
        { return; }

        mVideoView.pause( );

        if( mHandler != null && onVideoFrameListener != null && notifyListener )
        {
            mHandler.postDelayed( new Runnable( )
            {
                @Override
                public void run( )
                {
                    if( onVideoFrameListener != null )
                    { onVideoFrameListener.onPausePlayback( ); }
                }
            }, HANDLER_DELAY );
        }
    }

    /**
     * Protected factories, so subclasses can swap in their own gesture listeners.
     */
    protected VideoFrameViewGestureListener instantiateGestureListener( )
    { return new VideoFrameViewGestureListener( ); }

    protected VideoFrameViewScaleGestureListener instantiateScaleGestureListener( )
    { return new VideoFrameViewScaleGestureListener( ); }

    protected void initializeLayoutParams( )
    {
        LayoutParams layoutParams = new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
        setLayoutParams( layoutParams );
    }

    protected LayoutParams getVideoLayoutParams( )
    {
        // These params only fix how the video view is measured. onLayout then overrides its
        // bounds.
        return new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER );
    }

    protected void addVideoView( )
    {
        // Reuses an existing instance, so listeners and params are reapplied without creating a
        // second player view.
        if( mVideoView == null )
        { mVideoView = instantiateVideoView( ); }

        // Keeps the screen awake while the video view is shown. The 100-pixel minimums are set
        // before it is added.
        mVideoView.setKeepScreenOn( true );
        mVideoView.setOnPreparedListener( videoView_onPreparedListener );
        mVideoView.setOnErrorListener( videoView_onErrorListener );
        mVideoView.setOnCompletionListener( videoView_onCompletionListener );
        mVideoView.setLayoutParams( getVideoLayoutParams( ) );
        mVideoView.setMinimumHeight( 100 );
        mVideoView.setMinimumWidth( 100 );

        addView( mVideoView );
    }

    protected void addMediaController( )
    {
        // Reuses an existing controller, anchors it to the video view, and hands it to the video
        // view.
        if( mMediaController == null )
        { mMediaController = instantiateMediaController( ); }

        mMediaController.setOnvideoFrameMediaControllerListener( onVideoFrameMediaControllerListener );
        mMediaController.setAnchorView( mVideoView );

        mVideoView.setMediaController( mMediaController );
    }

    protected VideoFrameMediaController instantiateMediaController( )
    { return new VideoFrameMediaController( getContext( ) ); }

    protected VideoView instantiateVideoView( )
    { return new VideoView( getContext( ) ); }

    protected void removeVideoView( )
    {
        if( mVideoView == null )
        { return; }

        // Called with notify true, but when reached through clear() the handler is already null,
        // so no stop callback is posted.
        stopPlayback( true );

        // Player listeners are detached before removal so later player events no longer reach this
        // frame.
        mVideoView.setOnCompletionListener( null );
        mVideoView.setOnPreparedListener( null );
        mVideoView.setOnErrorListener( null );

        removeView( mVideoView );

        mVideoView = null;
    }

    protected void removeMediaController( )
    {
        if( mMediaController != null )
        {
            mMediaController.setOnvideoFrameMediaControllerListener( null );
            mMediaController = null;
        }
    }

    class VideoFrameViewGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * GestureDetector only goes on to deliver taps when the down event is consumed, so taps
         * and double taps need interactivity enabled.
         */
        @Override
        public boolean onDown( MotionEvent e )
        { return isUserInteractivityEnabled; }

        @Override
        public boolean onDoubleTap( MotionEvent e )
        {
            if( onVideoFrameListener != null )
            { onVideoFrameListener.onDoubleTap( ); }

            return true;
        }

        @Override
        public boolean onSingleTapConfirmed( MotionEvent e )
        {
            // In full screen, or once clear() has removed the video, a single tap does not toggle
            // play/pause; the touch is left unhandled.
            if( isFullScreen( ) || mVideoView == null )
            { return false; }

            // Toggles playback, and the listener is told after the usual delay.
            if( mVideoView.isPlaying( ) )
            { pausePlayback( true ); }
            else
            { startPlayback( true ); }

            return true;
        }
    }

    class VideoFrameViewScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            // A scale step beyond 5% either way is consumed without any action, which resets the
            // base span. Smaller steps return false and accumulate until the total crosses 5%.
            if( detector.getScaleFactor( ) > 1.05F )
            { return true; }
            else if( detector.getScaleFactor( ) < .95F )
            { return true; }

            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {
            super.onScaleEnd(detector);
        }
    }
}
