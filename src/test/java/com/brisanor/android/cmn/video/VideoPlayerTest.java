/*
 * Robolectric tests of VideoPlayer, a view that runs its own MediaPlayer through explicit states.
 * Play moves it to INITIALIZED while preparing, with a centred busy indicator, and then to
 * STARTED. The tests cover how pause, seek, start, stop, reset and release move the state, which
 * calls each state ignores, how failures reach ERROR and how suspend and resume keep the position.
 * They also cover looping, duration and position before and after preparation, full-screen reports
 * and device class, texture fitting with its surface, and saving and restoring state. The listener
 * records each callback in heard.
 */
package com.brisanor.android.cmn.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ProgressBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith( RobolectricTestRunner.class )
public class VideoPlayerTest
{
    /**
     * Never fetched: the shadow media player answers with the info registered for this source in
     * setUp.
     */
    static final String URL = "https://media.example.org/harbour.mp4";

    private final List<String> heard = new ArrayList<>( );
    private Activity activity;
    private VideoPlayer player;

    private final VideoPlayer.OnVideoPlayerListener listener = new VideoPlayer.OnVideoPlayerListener( )
    {
        public void onPausePlayback( ) { heard.add( "pause" ); }
        public void onStartPlayback( ) { heard.add( "start" ); }
        public void onStopPlayback( ) { heard.add( "stop" ); }
        public void onFullScreen( boolean visible ) { heard.add( "fullScreen " + visible ); }
        public void onError( int errorCode, String errorMessage ) { heard.add( "error " + errorCode + " " + errorMessage ); }
        public void onCompletion( ) { heard.add( "completion" ); }
        public void onRequestedOrientation( int orientation ) { heard.add( "orientation " + orientation ); }
    };

    @Before
    public void setUp( )
    {
        // the media engine's answer for URL: 6 s long, prepared after 300 ms
        ShadowMediaPlayer.addMediaInfo( DataSource.toDataSource( URL ), new ShadowMediaPlayer.MediaInfo( 6000, 300 ) );
        activity = Robolectric.buildActivity( Activity.class ).setup( ).get( );
        player = new VideoPlayer( activity );
        player.setOnVideoPlayerListener( listener );
        activity.setContentView( player );
    }

    static void idle( long millis )
    { shadowOf( Looper.getMainLooper( ) ).idleFor( Duration.ofMillis( millis ) ); }

    /**
     * 300 ms matches the preparation delay registered for URL.
     */
    void playStarted( )
    {
        player.play( URL );
        idle( 300 );

        assertEquals( VideoPlayer.STARTED_STATE, player.getState( ) );
    }

    @Test
    public void playPreparesWithACentredBusyIndicatorThenStarts( )
    {
        player.play( URL );
        // 10 ms in, preparation is still under way.
        idle( 10 );
        ProgressBar busy = player.mBusyIndicator;
        assertEquals( VideoPlayer.INITIALIZED_STATE, player.getState( ) );
        assertTrue( busy.getWidth( ) > 0 && busy.getHeight( ) > 0 );
        // The indicator is centred: its left edge is half the space the player leaves around it.
        assertEquals( ( player.getWidth( ) - busy.getWidth( ) ) / 2, busy.getLeft( ) );
        assertEquals( ( player.getHeight( ) - busy.getHeight( ) ) / 2, busy.getTop( ) );

        // At 300 ms in total the player is prepared; the indicator is removed, its field is
        // cleared and only a start is reported.
        idle( 290 );
        assertEquals( VideoPlayer.STARTED_STATE, player.getState( ) );
        assertTrue( player.isPlaying( ) );
        assertNull( player.mBusyIndicator );
        assertEquals( -1, player.indexOfChild( busy ) );
        assertEquals( List.of( "start" ), heard );
    }

    @Test
    public void playbackCallsMoveTheStateAndReport( )
    {
        playStarted( );
        player.pausePlayback( );
        assertEquals( VideoPlayer.PAUSED_STATE, player.getState( ) );
        // Seeking while paused moves the position, reports nothing and does not resume playback.
        player.seekTo( 2000 );
        idle( 0 );
        assertEquals( 2000, player.getCurrentPosition( ) );
        assertFalse( player.isPlaying( ) );
        player.startPlayback( );
        assertTrue( player.isPlaying( ) );
        player.stopPlayback( );
        assertEquals( VideoPlayer.STOPED_STATE, player.getState( ) );
        assertEquals( List.of( "start", "pause", "start", "stop" ), heard );

        // Reset returns to IDLE, and release goes to RELEASED and drops the MediaPlayer.
        player.resetPlayback( );
        assertEquals( VideoPlayer.IDLE_STATE, player.getState( ) );
        player.release( );
        assertEquals( VideoPlayer.RELEASED_STATE, player.getState( ) );
        assertNull( player.mMediaPlayer );
    }

    @Test
    public void stateGuardsIgnoreWhatTheStateForbids( )
    {
        // no player yet
        player.pausePlayback( );
        player.stopPlayback( );
        player.startPlayback( );
        player.seekTo( 100 );
        player.resetPlayback( );
        assertEquals( VideoPlayer.IDLE_STATE, player.getState( ) );

        // preparing
        player.play( URL );
        // While preparing, start, stop and seek are ignored and nothing is reported.
        player.startPlayback( );
        player.stopPlayback( );
        player.seekTo( 100 );
        assertEquals( VideoPlayer.INITIALIZED_STATE, player.getState( ) );
        assertEquals( List.of( ), heard );

        // stopped
        idle( 300 );
        player.stopPlayback( );
        player.startPlayback( );
        player.pausePlayback( );
        player.seekTo( 100 );
        assertEquals( VideoPlayer.STOPED_STATE, player.getState( ) );
        assertEquals( List.of( "start", "stop" ), heard );
    }

    @Test
    public void failuresSetErrorState( )
    {
        // A source with no registered info fails at once: ERROR, no busy indicator, and an error
        // with code 1 and a null message.
        player.play( "https://media.example.org/missing.mp4" );
        assertEquals( VideoPlayer.ERROR_STATE, player.getState( ) );
        assertNull( player.mBusyIndicator );
        assertEquals( List.of( "error 1 null" ), heard );

        playStarted( );
        // the engine's player is released behind the view's back
        shadowOf( player.mMediaPlayer ).setInvalidStateBehavior( ShadowMediaPlayer.InvalidStateBehavior.EMULATE );
        shadowOf( player.mMediaPlayer ).setState( ShadowMediaPlayer.State.END );
        player.stopPlayback( );
        assertEquals( VideoPlayer.ERROR_STATE, player.getState( ) );
        assertEquals( List.of( "error 1 null", "start" ), heard );
    }

    @Test
    public void resumeContinuesFromWhereSuspendLeft( )
    {
        playStarted( );
        idle( 2000 );
        int position = player.getCurrentPosition( );
        // After 2 s of playback, suspend releases the player and ends in RELEASED.
        player.suspend( );
        assertEquals( VideoPlayer.RELEASED_STATE, player.getState( ) );
        assertNull( player.mMediaPlayer );

        // Resume builds a new player and continues from the saved position. A second resume while
        // playing returns false.
        assertTrue( player.resume( ) );
        // prepared after 300 ms, then 100 ms of playback
        idle( 400 );
        assertEquals( VideoPlayer.STARTED_STATE, player.getState( ) );
        int now = player.getCurrentPosition( );
        assertTrue( now >= position && now <= position + 100 );
        assertFalse( player.resume( ) );
    }

    @Test
    public void loopingIsKeptForLaterPlayersAndEndsAndErrorsAreReported( )
    {
        // The flag is applied to the player that play creates.
        player.setLooping( true );
        player.play( URL );
        assertTrue( player.mMediaPlayer.isLooping( ) );

        // Turning looping off applies to the current player as well, so the media ends at 6000 ms.
        player.setLooping( false );
        idle( 300 + 6000 );
        // Runs whatever the completion posted to the main looper.
        shadowOf( Looper.getMainLooper( ) ).idle( );
        assertEquals( List.of( "start", "completion" ), heard );

        // The error code is passed through, but the message arrives as null.
        shadowOf( player.mMediaPlayer ).invokeErrorListener( 1, -1004 );
        assertEquals( VideoPlayer.ERROR_STATE, player.getState( ) );
        assertEquals( "error 1 null", heard.get( 2 ) );
    }

    @Test
    public void durationAndPositionAreRealOnlyOncePrepared( )
    {
        // Before any player exists, and again during preparation, duration and position read 0.
        assertEquals( 0, player.getDuration( ) );
        player.play( URL );
        assertEquals( 0, player.getDuration( ) );
        assertEquals( 0, player.getCurrentPosition( ) );
        idle( 300 + 1000 );
        // Once prepared, they report the media's 6000 ms and 1000 ms of playback.
        assertEquals( 6000, player.getDuration( ) );
        assertEquals( 1000, player.getCurrentPosition( ) );

        shadowOf( player.mMediaPlayer ).invokeErrorListener( 1, 0 );
        // After an error both fall back to 0.
        assertEquals( 0, player.getDuration( ) );
        assertEquals( 0, player.getCurrentPosition( ) );
    }

    @Test
    public void fullScreenIsReportedAndLargeScreensAreTablets( )
    {
        // setFullSreen, named as it stands, reports the new value; the default test screen counts
        // as a phone.
        player.setFullSreen( true );
        assertEquals( List.of( "fullScreen true" ), heard );
        assertEquals( VideoPlayer.DEVICE_PHONE, player.getTargetDevice( ) );

        // The check uses a new player created after the qualifier is set to a large screen.
        RuntimeEnvironment.setQualifiers( "large" );
        assertEquals( VideoPlayer.DEVICE_TABLET, new VideoPlayer( RuntimeEnvironment.getApplication( ) ).getTargetDevice( ) );
    }

    @Test
    public void textureIsFittedAndCentredAndItsSurfaceFollowsTheTexture( )
    {
        playStarted( );
        MediaPlayer mp = player.mMediaPlayer;
        // the engine reports a 1920x1080 video
        ReflectionHelpers.setField( shadowOf( mp ), "videoWidth", 1920 );
        ReflectionHelpers.setField( shadowOf( mp ), "videoHeight", 1080 );
        // The shadow's fields are set so the player reports 1920x1080, then the size change is
        // fired.
        player.onVideoSizeChanged( mp, 1920, 1080 );
        // 1920x1080 fitted into 1080x1920 uses a scale of 1080/1920 = 0.5625, so the height is
        // 607.5, kept as 607, and the top is (1920 − 607) / 2 = 656.
        player.measure( View.MeasureSpec.makeMeasureSpec( 1080, View.MeasureSpec.EXACTLY ),
            View.MeasureSpec.makeMeasureSpec( 1920, View.MeasureSpec.EXACTLY ) );
        player.layout( 0, 0, 1080, 1920 );
        TextureView textureView = player.getTextureView( );
        assertEquals( 656, textureView.getTop( ) );
        assertEquals( 1080, textureView.getWidth( ) );
        assertEquals( 607, textureView.getHeight( ) );

        SurfaceTexture texture = new SurfaceTexture( 1 );
        // A texture becoming available makes the player create a valid Surface.
        textureView.getSurfaceTextureListener( ).onSurfaceTextureAvailable( texture, 1080, 607 );
        Surface surface = player.mVideoSurface;
        assertTrue( surface.isValid( ) );
        // Destroying the texture returns true, releases that surface and clears the field.
        assertTrue( textureView.getSurfaceTextureListener( ).onSurfaceTextureDestroyed( texture ) );
        assertNull( player.mVideoSurface );
        assertFalse( surface.isValid( ) );
    }

    @Test
    public void stateIsSavedAndRestored( )
    {
        // Both players get id 7, because hierarchy state is saved and restored by view id.
        player.setId( 7 );
        playStarted( );
        SparseArray<Parcelable> container = new SparseArray<>( );
        player.saveHierarchyState( container );

        VideoPlayer restored = new VideoPlayer( activity );
        restored.setId( 7 );
        restored.restoreHierarchyState( container );
        // The restored player reports the STARTED state the first one had when saved.
        assertEquals( VideoPlayer.STARTED_STATE, restored.getState( ) );
    }
}
