/*
 * Robolectric tests of VideoActivity, each launched as a caller would through launch. The intent
 * carries a VideoVOParcelable and a start position of 1500 ms. The tests check the action bar
 * title and up arrow, full-screen playback from 1500 ms, a frame sized to the display and a hidden
 * status bar. They also check that the caller's VideoVO stays unchanged, that the up arrow, a
 * pinch-in or OK on the media-error dialog finishes the activity, and that ApplicationManager and
 * the video frame follow the lifecycle. VideoFrameViewTest reuses launch and statusBarHidden.
 */
package com.brisanor.android.cmn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.models.interactivity.VideoVO;
import com.brisanor.android.cmn.ui.VideoFrameView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith( RobolectricTestRunner.class )
public class VideoActivityTest
{
    /**
     * Kept in a field so a test can check afterwards that the caller's own object was not
     * modified.
     */
    private VideoVO videoVO;

    /**
     * Launches VideoActivity as a caller would: a VideoVO under "VideoParcelable" and a position.
     */
    public ActivityController<VideoActivity> launch( boolean interactive )
    {
        // Each call replaces the stored VO, so it always refers to the most recent launch.
        videoVO = new VideoVO( );
        videoVO.title = "Harbour at dawn";
        videoVO.src = "/sdcard/Movies/harbour.mp4";
        videoVO.interactive = interactive;
        // The activity is expected to find its VO and start position under these two keys, spelled
        // exactly as here; 1500 is the position asserted in playsTheVideoFullScreenWithItsTitle.
        Intent intent = new Intent( RuntimeEnvironment.getApplication( ), VideoActivity.class )
            .putExtra( "VideoParcelable", new VideoVO.VideoVOParcelable( videoVO ) )
            .putExtra( "CurrentPossition", 1500 );
        // setup drives create, start, post-create, resume and visible, so every test receives a
        // resumed activity.
        return Robolectric.buildActivity( VideoActivity.class, intent ).setup( );
    }

    /**
     * Checks the same window flag that WindowAppearanceUtil adds and clears; it is static so
     * VideoFrameViewTest can reuse it.
     */
    public static boolean statusBarHidden( VideoActivity activity )
    { return ( activity.getWindow( ).getAttributes( ).flags & WindowManager.LayoutParams.FLAG_FULLSCREEN ) != 0; }

    @Test
    public void playsTheVideoFullScreenWithItsTitle( )
    {
        VideoActivity activity = launch( false ).get( );

        ActionBar actionBar = activity.getSupportActionBar( );
        assertEquals( "Harbour at dawn", actionBar.getTitle( ) );
        // The home-as-up bit shows the up arrow, which upArrowClosesTheActivity clicks.
        assertTrue( ( actionBar.getDisplayOptions( ) & ActionBar.DISPLAY_HOME_AS_UP ) != 0 );
        VideoView videoView = activity.mVideoFrameView.getVideoView( );
        assertEquals( "/sdcard/Movies/harbour.mp4", shadowOf( videoView ).getVideoPath( ) );
        // 1500 is the CurrentPossition extra passed by launch.
        assertEquals( 1500, videoView.getCurrentPosition( ) );
        assertTrue( videoView.isPlaying( ) );
        assertTrue( activity.mVideoFrameView.isFullScreen( ) );
        DisplayMetrics metrics = activity.getResources( ).getDisplayMetrics( );
        // In full screen the activity's own VO gets the display's pixel size as its frame.
        assertEquals( metrics.widthPixels, activity.mVideoVO.getFrameVO( ).width );
        assertEquals( metrics.heightPixels, activity.mVideoVO.getFrameVO( ).height );
        assertTrue( activity.mVideoVO.onStage );
        assertTrue( statusBarHidden( activity ) );
        // the VO in the intent is left as it was
        assertEquals( 0, videoVO.getFrameVO( ).width );
        assertFalse( videoVO.onStage );
    }

    @Test
    public void upArrowClosesTheActivity( )
    {
        VideoActivity activity = launch( false ).get( );
        // android.R.id.home is the item id the up arrow produces.
        shadowOf( activity ).clickMenuItem( android.R.id.home );
        assertTrue( activity.isFinishing( ) );
    }

    /**
     * Builds a touch event whose pointers sit on y 400. Pointer 0 is at 240 minus spread and every
     * other pointer at 240 plus spread, so with two pointers they are 2 times spread apart; a
     * spread of 200 gives x 40 and 440.
     */
    static MotionEvent pinch( int action, int pointers, float spread )
    {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ pointers ];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ pointers ];
        for( int i = 0; i < pointers; i++ )
        {
            properties[ i ] = new MotionEvent.PointerProperties( );
            properties[ i ].id = i;
            coords[ i ] = new MotionEvent.PointerCoords( );
            coords[ i ].x = 240 + ( i == 0 ? -spread : spread );
            coords[ i ].y = 400;
        }
        // Down and event times are 0, meta and button state 0, precision 1 on both axes, and
        // device, edge flags, source and flags all 0.
        return MotionEvent.obtain( 0, 0, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0 );
    }

    @Test
    public void pinchInClosesTheActivity( )
    {
        VideoActivity activity = launch( false ).get( );
        activity.dispatchTouchEvent( pinch( MotionEvent.ACTION_DOWN, 1, 200 ) );
        // Putting pointer index 1 into the action's index bits marks the second finger landing.
        activity.dispatchTouchEvent( pinch( MotionEvent.ACTION_POINTER_DOWN | ( 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT ), 2, 200 ) );
        // The pinch narrows from 400 to 360 pixels apart, which is not enough to close.
        activity.dispatchTouchEvent( pinch( MotionEvent.ACTION_MOVE, 2, 180 ) );
        assertFalse( activity.isFinishing( ) );
        // At 200 pixels apart, half the starting distance, the activity finishes; the closing
        // threshold lies between these two steps.
        activity.dispatchTouchEvent( pinch( MotionEvent.ACTION_MOVE, 2, 100 ) );
        assertTrue( activity.isFinishing( ) );
    }

    @Test
    public void mediaErrorShowsADialogWhoseOkCloses( )
    {
        VideoActivity activity = launch( false ).get( );
        VideoView videoView = activity.mVideoFrameView.getVideoView( );

        // 1 and -1004 are MediaPlayer's unknown-error and I/O-error codes. True means the activity
        // handled the error itself; the player argument is null because it is not used.
        assertTrue( shadowOf( videoView ).getOnErrorListener( ).onError( null, 1, -1004 ) );

        AlertDialog dialog = ( AlertDialog )ShadowAlertDialog.getLatestAlertDialog( );
        assertTrue( dialog.isShowing( ) );
        assertEquals( activity.getString( R.string.Global_Alert_Error_Title ), shadowOf( dialog ).getTitle( ).toString( ) );
        assertEquals( activity.getString( R.string.Global_Alert_Error_VideoError_Body ), shadowOf( dialog ).getMessage( ).toString( ) );
        // The dialog's button handler runs through the main looper, so the looper is idled before
        // finishing can be seen.
        dialog.getButton( DialogInterface.BUTTON_POSITIVE ).performClick( );
        shadowOf( Looper.getMainLooper( ) ).idle( );
        assertTrue( activity.isFinishing( ) );
    }

    @Test
    public void tellsApplicationManagerAndClearsTheFrameOnDestroy( )
    {
        ActivityController<VideoActivity> controller = launch( false );
        VideoActivity activity = controller.get( );
        // The singleton outlives a single test, so assertSame checks that this activity is the one
        // that registered itself.
        ApplicationManager manager = ApplicationManager.getInstance( );
        assertSame( activity, manager.getCurrentActivity( ) );
        assertTrue( manager.isActivityVisible( ) );

        // Pausing alone clears the visibility flag; the activity is still alive.
        controller.pause( );
        assertFalse( manager.isActivityVisible( ) );

        // Kept before destruction so the frame can still be inspected afterwards.
        VideoFrameView frame = activity.mVideoFrameView;
        controller.stop( ).destroy( );
        // After destroy the frame no longer holds a VideoView and reports that it is not playing.
        assertNull( frame.getVideoView( ) );
        assertFalse( frame.isPlaying( ) );
    }
}
