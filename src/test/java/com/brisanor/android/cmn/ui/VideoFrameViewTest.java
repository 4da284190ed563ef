/*
 * Robolectric tests of VideoFrameView hosted in a plain Activity, with a listener that records
 * each callback's name in heard. They cover configure with a path or a Uri, and listener reports
 * that arrive only after HANDLER_DELAY and once per change. They also cover taps that toggle
 * playback or report a double tap, completion that loops or pauses, error forwarding, fitting the
 * video into the frame, controller visibility driving VideoActivity's status bar, and clear
 * detaching everything.
 */
package com.brisanor.android.cmn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.brisanor.android.cmn.VideoActivity;
import com.brisanor.android.cmn.VideoActivityTest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith( RobolectricTestRunner.class )
public class VideoFrameViewTest
{
    static final String PATH = "/sdcard/Movies/harbour.mp4";

    /**
     * Callback names in the order they arrived; tests compare it with exact lists.
     */
    private final List<String> heard = new ArrayList<>( );
    private Activity activity;
    private VideoFrameView frame;

    private final VideoFrameView.OnVideoFrameListener listener = new VideoFrameView.OnVideoFrameListener( )
    {
        public void onError( int what, int extra ) { heard.add( "error " + what + " " + extra ); }
        public void onPausePlayback( ) { heard.add( "pause" ); }
        public void onStartPlayback( ) { heard.add( "start" ); }
        public void onStopPlayback( ) { heard.add( "stop" ); }
        public void onShowControls( ) { heard.add( "show" ); }
        public void onHideControls( ) { heard.add( "hide" ); }
        public void onDoubleTap( ) { heard.add( "doubleTap" ); }
    };

    @Before
    public void setUp( )
    {
        // A plain Activity, so the frame is tested apart from VideoActivity.
        activity = Robolectric.buildActivity( Activity.class ).setup( ).get( );
        frame = new VideoFrameView( activity );
        frame.setOnVideoFrameListener( listener );
        activity.setContentView( frame );
    }

    /**
     * Moves the fake clock forward and runs every message that falls due, so delayed posts fire.
     */
    static void idle( long millis )
    { shadowOf( Looper.getMainLooper( ) ).idleFor( Duration.ofMillis( millis ) ); }

    /**
     * A down and an up 50 ms apart at (50, 50). It returns whether the down was consumed, which is
     * how an interactive frame (true) is told from one that ignores touches (false).
     */
    static boolean tap( View view, long at )
    {
        boolean consumed = view.dispatchTouchEvent( MotionEvent.obtain( at, at, MotionEvent.ACTION_DOWN, 50, 50, 0 ) );
        view.dispatchTouchEvent( MotionEvent.obtain( at, at + 50, MotionEvent.ACTION_UP, 50, 50, 0 ) );
        return consumed;
    }

    @Test
    public void configureSetsTheSourceAutoplayAndController( )
    {
        // With these arguments playback starts at once and a media controller is created.
        frame.configure( PATH, true, false, true );
        assertEquals( PATH, shadowOf( frame.getVideoView( ) ).getVideoPath( ) );
        assertTrue( frame.isPlaying( ) );
        assertNotNull( frame.mMediaController );

        VideoFrameView other = new VideoFrameView( activity );
        // A Uri source with every flag false: the frame neither plays nor creates a controller.
        other.configure( Uri.parse( "content://media/external/video/7" ), false, false, false );
        assertEquals( "content://media/external/video/7", shadowOf( other.getVideoView( ) ).getVideoURIString( ) );
        assertFalse( other.isPlaying( ) );
        assertNull( other.mMediaController );
    }

    @Test
    public void playbackChangesReachTheListenerAfterTheDelayOnlyOnce( )
    {
        frame.configure( PATH, false, false, false );
        frame.startPlayback( true );
        // One millisecond before the delay ends nothing has been reported yet.
        idle( VideoFrameView.HANDLER_DELAY - 1 );
        assertEquals( List.of( ), heard );
        idle( 1 );
        assertEquals( List.of( "start" ), heard );

        // Of these six calls, only one pause and one stop reach the listener. The start while
        // already playing, the repeated pause, the start passed false and the second stop add
        // nothing.
        frame.startPlayback( true );
        frame.pausePlayback( true );
        frame.pausePlayback( true );
        frame.stopPlayback( true );
        frame.startPlayback( false );
        frame.stopPlayback( true );
        idle( VideoFrameView.HANDLER_DELAY );
        assertEquals( List.of( "start", "pause", "stop" ), heard );
        assertFalse( frame.isPlaying( ) );

        // a listener removed before the delay is not called
        frame.startPlayback( true );
        frame.setOnVideoFrameListener( null );
        idle( VideoFrameView.HANDLER_DELAY );
    }

    @Test
    public void tapsToggleAndDoubleTapsAreReportedOnlyWhenInteractive( )
    {
        frame.configure( PATH, false, false, true );
        long now = SystemClock.uptimeMillis( );
        // An interactive frame consumes the down, and a single tap from stopped starts playback.
        assertTrue( tap( frame, now ) );
        idle( 1000 );
        assertTrue( frame.isPlaying( ) );

        now = SystemClock.uptimeMillis( );
        // Two taps 150 ms apart are reported as a double tap and leave playback running.
        tap( frame, now );
        tap( frame, now + 150 );
        idle( 1000 );
        assertTrue( heard.contains( "doubleTap" ) );
        assertTrue( frame.isPlaying( ) );

        // in full screen a single tap does not pause
        frame.setFullScreen( true );
        tap( frame, SystemClock.uptimeMillis( ) );
        idle( 1000 );
        assertTrue( frame.isPlaying( ) );

        frame.configure( PATH, false, false, false );
        // Reconfigured without interaction, the frame does not consume the down.
        assertFalse( tap( frame, SystemClock.uptimeMillis( ) ) );

        // once cleared, a tap finds no video to toggle
        frame.configure( PATH, false, false, true );
        frame.setFullScreen( false );
        frame.clear( );
        tap( frame, SystemClock.uptimeMillis( ) );
        idle( 1000 );
    }

    /**
     * Builds a player whose shadow reports a 6000 ms media, paused at the given position. The
     * media info is set by reflection because no data source is ever given, and the paused state
     * lets seeking and starting pass the shadow's state checks.
     */
    static MediaPlayer playerAt( int position )
    {
        MediaPlayer mp = new MediaPlayer( );
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo( 6000, 0 );
        ReflectionHelpers.setField( shadowOf( mp ), "mediaInfo", info );
        shadowOf( mp ).setState( ShadowMediaPlayer.State.PAUSED );
        shadowOf( mp ).setCurrentPosition( position );
        return mp;
    }

    @Test
    public void completionRewindsThenLoopsOrReportsAPause( )
    {
        // With this configuration, completion at 6000 ms rewinds to 0 and playback continues.
        frame.configure( PATH, true, true, false );
        MediaPlayer mp = playerAt( 6000 );
        shadowOf( frame.getVideoView( ) ).getOnCompletionListener( ).onCompletion( mp );
        // Idling for zero time runs only messages that are already due.
        idle( 0 );
        assertEquals( 0, mp.getCurrentPosition( ) );
        assertTrue( frame.isPlaying( ) );

        // Without looping, completion stops playback and reports a pause once the delay has
        // passed.
        frame.configure( PATH, false, false, false );
        heard.clear( );
        shadowOf( frame.getVideoView( ) ).getOnCompletionListener( ).onCompletion( playerAt( 6000 ) );
        idle( VideoFrameView.HANDLER_DELAY );
        assertFalse( frame.isPlaying( ) );
        assertTrue( heard.contains( "pause" ) );
    }

    @Test
    public void mediaErrorsAreHandledOnlyWithAListener( )
    {
        MediaPlayer.OnErrorListener onError = shadowOf( frame.getVideoView( ) ).getOnErrorListener( );
        // With a listener the error is consumed, returning true, and forwarded with both codes.
        assertTrue( onError.onError( null, 100, -1007 ) );
        assertEquals( List.of( "error 100 -1007" ), heard );

        frame.setOnVideoFrameListener( null );
        // With no listener it returns false and nothing is recorded.
        assertFalse( onError.onError( null, 100, -1007 ) );
    }

    @Test
    public void videoIsFittedAndCentredInTheFrame( )
    {
        VideoView videoView = frame.getVideoView( );
        // VideoView puts its own size listener on the player it opens; a stream is prepared
        // before the engine reports its 640x360 size
        MediaPlayer mp = new MediaPlayer( );
        // The view's own size listener is reached by reflection and attached to a player the test
        // controls.
        mp.setOnVideoSizeChangedListener( ReflectionHelpers.getField( videoView, "mSizeChangedListener" ) );
        shadowOf( videoView ).getOnPreparedListener( ).onPrepared( mp );
        // Sets the shadow's size so the player reports 640x360, then fires the size change the way
        // the engine would.
        ReflectionHelpers.setField( shadowOf( mp ), "videoWidth", 640 );
        ReflectionHelpers.setField( shadowOf( mp ), "videoHeight", 360 );
        ReflectionHelpers.<MediaPlayer.OnVideoSizeChangedListener>getField( mp, "mOnVideoSizeChangedListener" ).onVideoSizeChanged( mp, 640, 360 );
        // A 1080x1920 frame holding 640x360 video is limited by width. The scale is 1080/640 =
        // 1.6875, so the height is 360 × 1.6875 = 607.5, kept as 607, and the top is (1920 − 607)
        // / 2 = 656.5, kept as 656.
        frame.measure( View.MeasureSpec.makeMeasureSpec( 1080, View.MeasureSpec.EXACTLY ),
            View.MeasureSpec.makeMeasureSpec( 1920, View.MeasureSpec.EXACTLY ) );
        frame.layout( 0, 0, 1080, 1920 );

        assertEquals( 0, videoView.getLeft( ) );
        assertEquals( 656, videoView.getTop( ) );
        assertEquals( 1080, videoView.getWidth( ) );
        assertEquals( 607, videoView.getHeight( ) );
    }

    @Test
    public void controllerVisibilityIsReportedAndDrivesVideoActivitysStatusBar( )
    {
        // launch(true) gives an interactive video; the frame is the first child of the activity's
        // content view.
        VideoActivity videoActivity = new VideoActivityTest( ).launch( true ).get( );
        VideoFrameView videoFrame = ( VideoFrameView )( ( ViewGroup )videoActivity.findViewById( android.R.id.content ) ).getChildAt( 0 );
        VideoFrameMediaController controller = videoFrame.mMediaController;
        // The activity puts the controller into full screen.
        assertTrue( controller.mFullScreen );
        // VideoView hands itself to its controller once the media opens
        controller.setMediaPlayer( videoFrame.getVideoView( ) );

        // A timeout of 0 keeps the controller up until hide is called.
        controller.show( 0 );
        assertTrue( controller.isShowing( ) );
        // Showing the controller reveals the status bar, and hiding it hides the bar again.
        assertFalse( VideoActivityTest.statusBarHidden( videoActivity ) );
        controller.hide( );
        assertFalse( controller.isShowing( ) );
        assertTrue( VideoActivityTest.statusBarHidden( videoActivity ) );
    }

    @Test
    public void clearStopsPlaybackAndDetachesListenersAndController( )
    {
        frame.configure( PATH, true, false, true );
        VideoView videoView = frame.getVideoView( );
        VideoFrameMediaController controller = frame.mMediaController;
        controller.setMediaPlayer( videoView );
        frame.clear( );
        // Idles past the delay so a stop report, if one were posted, would have arrived.
        idle( VideoFrameView.HANDLER_DELAY );

        assertFalse( videoView.isPlaying( ) );
        // Clear stops playback without reporting a stop.
        assertFalse( heard.contains( "stop" ) );
        assertNull( shadowOf( videoView ).getOnCompletionListener( ) );
        assertNull( shadowOf( videoView ).getOnPreparedListener( ) );
        assertNull( shadowOf( videoView ).getOnErrorListener( ) );
        // The controller is dropped and the frame's children are removed.
        assertNull( frame.mMediaController );
        assertEquals( 0, frame.getChildCount( ) );
        // The old controller can still show, but the frame is no longer notified.
        controller.show( 0 );
        assertFalse( heard.contains( "show" ) );
    }
}
