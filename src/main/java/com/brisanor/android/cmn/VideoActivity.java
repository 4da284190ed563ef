/*
 * Shows one video full screen from a VideoVO passed in the launching intent, and closes on a
 * pinch-in, on the up button, or once a playback error dialog is dismissed. onCreate adapts its
 * own clone of the parcelled model to the display and merges the intent's autoplay flag with the
 * model's. It then builds a VideoFrameView, seeks to the passed position, starts playback, sets up
 * the action bar and installs a scale gesture detector. The view's listener callbacks mirror the
 * controls onto the status bar and raise the error dialog. Lifecycle hooks report to
 * ApplicationManager, and onDestroy clears the view so playback stops and its listeners are
 * detached.
 */
package com.brisanor.android.cmn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.models.interactivity.VideoVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.ui.VideoFrameView;
import com.brisanor.android.cmn.utils.WindowAppearanceUtil;

public class VideoActivity extends AppCompatActivity {
    protected VideoFrameView mVideoFrameView;
    protected ScaleGestureDetector mScaleGestureDetector;
    protected AppCompatActivity mActivity;
    protected VideoVO mVideoVO;

    /**
     * onScaleBegin returns true so the detector goes on to report onScale. The factor is the span
     * ratio against the last event onScale handled, and returning false lets small moves
     * accumulate: a span of 200 then 195 gives 0.975 and nothing happens, then 185 gives 185/200 =
     * 0.925 and the activity finishes.
     */
    public class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            // pinching in closes the video
            if( detector.getScaleFactor( ) < .95F )
            {
                finish( );
                return true;
            }
            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {
            super.onScaleEnd( detector );
        }
    }

    /**
     * Only the controls and error callbacks act. Showing and hiding the media controller shows and
     * hides the status bar with it.
     */
    private VideoFrameView.OnVideoFrameListener onVideoFrameListener = new VideoFrameView.OnVideoFrameListener( )
    {
        @Override
        public void onStartPlayback()
        {

        }

        @Override
        public void onStopPlayback()
        {

        }

        @Override
        public void onPausePlayback()
        {

        }

        @Override
        public void onShowControls( )
        {
            WindowAppearanceUtil.showStatusBar( mActivity );
        }

        @Override
        public void onHideControls( )
        {
            WindowAppearanceUtil.hideStatusBar( mActivity );
        }

        @Override
        public void onDoubleTap()
        {

        }

        // The player's what and extra codes are not shown to the user. Dismissing the dialog with
        // OK finishes the activity.
        @Override
        public void onError( int what, int extra )
        {
            AlertDialog.Builder builder = new AlertDialog.Builder( VideoActivity.this );
            builder.setTitle( getString( R.string.Global_Alert_Error_Title ) );
            builder.setMessage( getString( R.string.Global_Alert_Error_VideoError_Body ) );

            builder.setPositiveButton( R.string.Global_Alert_OKButton_Title,
                new DialogInterface.OnClickListener( )
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    { finish( ); }
                } );

            AlertDialog dialog = builder.create( );
            dialog.show( );
        }
    };

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        int id = item.getItemId();
        // The up arrow enabled on the action bar arrives as android.R.id.home and closes the
        // player. The item is still passed to super.
        if( id == android.R.id.home )
        { finish( ); }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy( )
    {
        // clear() stops playback and detaches the view's listeners before the reference is
        // dropped.
        if( mVideoFrameView != null )
        {
            mVideoFrameView.clear( );
            mVideoFrameView = null;
        }

        if( mScaleGestureDetector != null )
        { mScaleGestureDetector = null; }

        super.onDestroy();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        mActivity = this;
        ApplicationManager.getInstance( ).setCurrentActivity( this );
        WindowAppearanceUtil.hideStatusBar( VideoActivity.this );

        Parcelable parcelable = getIntent( ).getParcelableExtra( "VideoParcelable" );
        if( parcelable != null && parcelable instanceof VideoVO.VideoVOParcelable )
        {
            // The frame is resized to the full display in pixels, and the model is marked on stage
            // and not as an icon. These edits are made on the clone, not on the parcelled object.
            mVideoVO = ( ( VideoVO.VideoVOParcelable )parcelable ).getData( ).clone( );

            FrameVO frameVO = mVideoVO.getFrameVO( );
            frameVO.width = getResources( ).getDisplayMetrics( ).widthPixels;
            frameVO.height = getResources( ).getDisplayMetrics( ).heightPixels;

            mVideoVO.icon = false;
            mVideoVO.onStage = true;
        }

        // The key must match the sender's spelling exactly. A missing extra gives 0, which starts
        // from the beginning.
        int currentPosition = getIntent( ).getIntExtra( "CurrentPossition", 0 );
        // The extra defaults to the model's flag, and the OR makes the model win. For example,
        // model true with an extra of false still autoplays, and model false with no extra gives
        // false.
        boolean autoplay = getIntent( ).getBooleanExtra( "Autoplay", mVideoVO.autoplay );
        autoplay = ( mVideoVO.autoplay || autoplay );

        mVideoFrameView = new VideoFrameView( this );
        mVideoFrameView.setOnVideoFrameListener( onVideoFrameListener );
        mVideoFrameView.configure( mVideoVO.src, autoplay, mVideoVO.loop, mVideoVO.interactive );
        // VideoView.seekTo takes milliseconds and is applied before playback starts, so the video
        // resumes at the sender's position.
        mVideoFrameView.getVideoView( ).seekTo( currentPosition );
        mVideoFrameView.setFullScreen( true );
        // startPlayback only returns early when already playing, so this starts the video whatever
        // autoplay was.
        mVideoFrameView.startPlayback( true );

        ActionBar actionBar = getSupportActionBar( );
        actionBar.setTitle( mVideoVO.title );
        actionBar.setDisplayShowHomeEnabled( true );
        actionBar.setDisplayHomeAsUpEnabled( true );
        actionBar.setDisplayUseLogoEnabled( true );
        actionBar.setDisplayShowHomeEnabled( true );
        actionBar.setDisplayShowTitleEnabled( true );

        setContentView( mVideoFrameView );

        // The detector is created last. Until then onTouchEvent skips it through its null check.
        mScaleGestureDetector = instantiateScaleGestureDetector( );
    }

    /**
     * Protected factory, so a subclass can supply a different scale listener.
     */
    protected ScaleGestureDetector instantiateScaleGestureDetector( )
    { return new ScaleGestureDetector( this, new ScaleGestureListener( ) ); }

    @Override
    protected void onStart( )
    {
        super.onStart( );
        // Registered again on every start, so the manager points back at this activity when it
        // returns to the foreground.
        ApplicationManager.getInstance( ).setCurrentActivity( this );
    }

    @Override
    protected void onResume( )
    {
        super.onResume( );
        ApplicationManager.getInstance( ).activityResumed( );
    }

    @Override
    protected void onPause( )
    {
        super.onPause( );
        ApplicationManager.getInstance( ).activityPaused( );
    }

    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        // The activity only receives touches no view in the window consumed. When interactivity is
        // on, VideoFrameView's onDown returns true and that view takes the gesture.
        if( mScaleGestureDetector != null )
        { mScaleGestureDetector.onTouchEvent( event ); }

        return super.onTouchEvent( event );
    }
}
