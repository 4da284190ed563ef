/*
 * Wraps an Android MediaPlayer in a FrameLayout that draws video into a child TextureView and
 * shows a centred ProgressBar while a clip loads. A caller hands a URL to play();
 * preparePlayback() resets or creates the player, sets the data source and prepares
 * asynchronously, and the onPrepared() callback then attaches the surface and starts playback. The
 * player, the Surface, the busy indicator and the integer state in mState are shared by all
 * methods, and most public controls check mState before touching the player. suspend() saves the
 * position and releases the player; a later resume() builds a new one and replays the stored URL,
 * seeking back to the saved spot once prepared. Playback events are reported to a single optional
 * OnVideoPlayerListener.
 */
package com.brisanor.android.cmn.video;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VideoPlayer is a MediaPlayer wrapper designed to ease playing a video in an application.
 * The user of this class should not have to worry about the MediaView UI.
 */
public class VideoPlayer extends FrameLayout
								implements TextureView.SurfaceTextureListener,
								MediaPlayer.OnPreparedListener, 
								MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, 
								MediaPlayer.OnVideoSizeChangedListener,
								MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener {

	/**
	 * Interface to provide callbacks from VideoPlayer to other classes which may be interested.
	 */
	public interface OnVideoPlayerListener {
		public void onPausePlayback();
		public void onStartPlayback();
		public void onStopPlayback();
		public void onFullScreen(boolean visible);
		/**
		 * This class passes the MediaPlayer "what" code as errorCode and always a null
		 * errorMessage.
		 */
		public void onError(int errorCode, String errorMessage);
		public void onCompletion();
		public void onRequestedOrientation(int orientation);
	}
		
		protected static final int ORIENTATION_DELAY = 2000;
		
	    /** Constants to define video player device type */
	    public static final int DEVICE_UNKNOWN = -1;
	    public static final int DEVICE_PHONE = 0;
	    public static final int DEVICE_TABLET = 1;
	
	    /** Constants to represent VideoPlayer states */
	    public static final int IDLE_STATE = 0;
	    public static final int INITIALIZED_STATE = 1;
	    public static final int PREPARED_STATE = 2;
	    public static final int STARTED_STATE = 3;
	    public static final int PAUSED_STATE = 4;
	    public static final int STOPED_STATE = 5;
	    public static final int RELEASED_STATE = 6; 
	    public static final int ERROR_STATE = 7; 
	    
	    /** Bundle keys used to save and restore the view state */
	    public final static String BUNDLE_SAVE_STATE = "save_state";
	    public final static String BUNDLE_STATE = "state";
	
	    public final static int META_DATA_ERROR = 55;
	
	    /**
	     * Null until the first play() or resume() creates it, and set back to null by release(),
	     * so every public method checks it before use.
	     */
	    protected MediaPlayer mMediaPlayer;
	    protected TextureView mTextureView = null;
	    protected Surface mVideoSurface = null;
	    /**
	     * Set and cleared by the TextureView callbacks; it tracks whether the view currently has a
	     * drawable SurfaceTexture.
	     */
	    protected boolean mIsSurfaceCreated = false;
	    /**
	     * Kept so that createMediaPlayer() can apply the looping choice to each new MediaPlayer.
	     */
	    protected boolean mLooping = Boolean.FALSE;
	    
	    protected ProgressBar mBusyIndicator;
	    protected OnVideoPlayerListener onVideoPlayerListener;
	    private static final Logger logger = LoggerFactory.getLogger(VideoPlayer.class);
	    /**
	     * Holds one of the *_STATE constants; it starts at 0, which is IDLE_STATE.
	     */
	    private int mState;
	    /**
	     * The URL survives release(), so resume() can play the same clip again; resetPlayback()
	     * clears it.
	     */
	    private String mVideoUrl;
	    /** Variable used to keep position of video when suspended */
		private int mCurrentPosition = 0;
	    protected boolean mFullScreen = false;
	
	    /**
	     * Set by suspend() only when the player was started or paused, and cleared by onPrepared()
	     * after it has sought back to mCurrentPosition.
	     */
	    protected boolean isSuspended = false;
	
	    protected DisplayMetrics mDisplayMetrics;
	    
	    
//==========================================
	// Constructor
//==========================================
	
	    public VideoPlayer(Context context) {
	        super(context);
	        // No MediaPlayer is created here; only the TextureView exists until play() or resume()
	        // runs.
	        init(context, null, 0);
	    }
	
	    public VideoPlayer(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        init(context, attrs, 0);
	    }

//==========================================
	// Accessor methods
//==========================================
	   
	    public TextureView getTextureView() {
	        return mTextureView;
	    }
	
	    public void setOnVideoPlayerListener(OnVideoPlayerListener listener) {
	        onVideoPlayerListener = listener;
	    }
	
	    public int getState() {
	        return mState;
	    }
	
	    /**
	     * Every state change goes through here so that it is logged by name.
	     */
	    public void setState(int state) {
	        mState = state;
	        logState();
	    }

	    public int getTargetDevice() {
	        // Compares the screen size bucket, so LARGE and XLARGE screens count as tablets; this
	        // method returns only DEVICE_PHONE or DEVICE_TABLET.
	        if ((getContext().getResources().getConfiguration().screenLayout
	                & Configuration.SCREENLAYOUT_SIZE_MASK)
	                >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
	            return DEVICE_TABLET;
	        }
	
	        return DEVICE_PHONE;
	    }
	
	    public boolean isPlaying() {
	        if (mMediaPlayer == null) {
	            return false;
	        }
	        return mMediaPlayer.isPlaying();
	    }

	    public boolean getLooping() {
	        return mLooping;
	    }

	    /**
	     * Applies the flag to a live player at once, and the stored value covers players created
	     * later.
	     */
	    public void setLooping(boolean loop) {
	        if (mMediaPlayer != null) {
	            mMediaPlayer.setLooping(loop);
	        }
	        mLooping = loop;
	    }

	    protected void logState() {
	        String stateName;
	
	        switch (getState()) {
	            case IDLE_STATE:
	                stateName = "IDLE_STATE";
	                break;
	            case INITIALIZED_STATE:
	                stateName = "INITIALIZED_STATE";
	                break;
	            case PREPARED_STATE:
	                stateName = "PREPARED_STATE";
	                break;
	            case STARTED_STATE:
	                stateName = "STARTED_STATE";
	                break;
	            case PAUSED_STATE:
	                stateName = "PAUSED_STATE";
	                break;
	            case STOPED_STATE:
	                stateName = "STOPED_STATE";
	                break;
	            case RELEASED_STATE:
	                stateName = "RELEASED_STATE";
	                break;
	            case ERROR_STATE:
	                stateName = "ERROR_STATE";
	                break;
	            default:
	                stateName = "UNKNOWN_STATE";
	                break;
	        }
	        logger.info("Change state to " + stateName);
	    }

	    public DisplayMetrics getDisplayMetrics() {
	        return mDisplayMetrics;
	    }
	
	    public boolean getFullScreen() {
	        return mFullScreen;
	    }
	    
	    /**
	     * Only records the flag and notifies the listener; the layout itself is not changed here.
	     */
	    public void setFullSreen(boolean value) {
	        mFullScreen = value;
	        if (onVideoPlayerListener != null) {
	        	onVideoPlayerListener.onFullScreen(value);
	        }
	    }
	
	    /**
	     * provide a way to determine total duration of media clip
	     */
	    public int getDuration() {
	        int duration;
			if (mMediaPlayer == null) {
				duration = 0;
			} else {
				// The duration is read only once the clip is prepared or later; before that, or
				// after an error or release, 0 is returned rather than calling into the player.
				switch (mState) {
					case PREPARED_STATE:
					case STARTED_STATE:
					case PAUSED_STATE:
					case STOPED_STATE:
						duration = mMediaPlayer.getDuration();
						break;

					default:
						duration = 0;
						break;
				}
			}
	        return duration;
	    }

	    /**
	     * returns the current position in the media stream
	     */
	    public int getCurrentPosition() {
	        int position;
			if (mMediaPlayer == null) {
				position = 0;
			} else {
				// Uses the same state filter as getDuration(), so an unprepared or failed player
				// reports position 0.
				switch (mState) {
					case PREPARED_STATE:
					case STARTED_STATE:
					case PAUSED_STATE:
					case STOPED_STATE:
						position = mMediaPlayer.getCurrentPosition();
						break;

					default:
						position = 0;
						break;
				}
			}
	        return position;
	    }

//==========================================
	// initialization methods
//==========================================

	    protected void init(Context context, AttributeSet attrs, int defStyle) {
	        setBackgroundColor(Color.BLACK);
	        // Uses the system display metrics, not the metrics of this view's context.
	        mDisplayMetrics = Resources.getSystem().getDisplayMetrics();
	        createSurfaceView();
	    }

//==========================================
	// state management methods
//==========================================
	    protected Parcelable onSaveInstanceState() {
	        Bundle bundle = new Bundle();
	        // Only the state number is saved; the URL and position are not part of this bundle.
	        bundle.putInt(BUNDLE_STATE, getState());
	        bundle.putParcelable(BUNDLE_SAVE_STATE, super.onSaveInstanceState());
	        return bundle;
	    }

	    protected void onRestoreInstanceState(Parcelable state) {
	        Bundle bundle = (Bundle) state;
	        if (bundle == null) {
	            super.onRestoreInstanceState(state);
	        } else {
	            // A bundle without the key yields 0, which restores IDLE_STATE.
	            setState(bundle.getInt(BUNDLE_STATE));
	            super.onRestoreInstanceState(bundle.getParcelable(BUNDLE_SAVE_STATE));
	        }
	    }

	    public void suspend() {
	    	if (mMediaPlayer != null) {
		        switch (mState) {
		            // Only a playing or paused clip has a meaningful position, so other states
		            // leave isSuspended false and resume() starts the clip from the beginning.
		            case STARTED_STATE:
		            case PAUSED_STATE:
		                isSuspended = true;
		                mCurrentPosition = mMediaPlayer.getCurrentPosition();
		                break;
		        }
	    	}
	        // Releases in every case, including when no player exists, so the state is always
	        // RELEASED afterwards.
	        release();
	    }
	
	    public boolean resume() {
	        // A live player means nothing was suspended, so the call is ignored and reports false.
	        if (mMediaPlayer != null) {
	            return false;
	        }
	        createMediaPlayer();
	        // Leaving RELEASED here matters: preparePlayback() returns early while the state is
	        // still RELEASED.
	        setState(IDLE_STATE);
	        // Play video again if one was set before suspending
	        if (mVideoUrl != null) {
	            play(mVideoUrl);
	        }
	        // Tells the caller whether a saved position will be restored once onPrepared() runs.
	        return isSuspended;
	    }
	 
//==========================================
	// Video Playing methods
//==========================================
	    public void play(String url) {
	    	if (url == null) {
	    		return;
	    	}
	        // Lifts the RELEASED guard in preparePlayback(); without this, a released view would
	        // only store the URL and never load it.
	        if (mState == RELEASED_STATE) {
	            setState(INITIALIZED_STATE);
	        }
	        preparePlayback(url);
	    }

	    public void resetPlayback() {
	    	if (mMediaPlayer == null) {
	    		return;
	    	}

	    	mVideoUrl = null;
	        // MediaPlayer.reset() puts the player back into its idle state, so a new data source
	        // can be set without building a new player.
	        mMediaPlayer.reset();
	        setState(VideoPlayer.IDLE_STATE);
	    }
	    
	    public void pausePlayback() {
	    	if (mMediaPlayer == null) {
	    		return;
	    	}
	        // Pausing a player that is not playing is skipped, so neither the state nor the
	        // listener changes.
	        if (!mMediaPlayer.isPlaying()) {
	            return;
	        }
	
	        try {
	            mMediaPlayer.pause();
		        setState(PAUSED_STATE);
	            if (onVideoPlayerListener != null) {
	            	onVideoPlayerListener.onPausePlayback();
	            }
	        } catch (IllegalStateException e) {
		        setState(ERROR_STATE);
	        }
	    }

	    public void stopPlayback() {
	    	if (mMediaPlayer == null) {
	    		return;
	    	}
	    	// Stopping is skipped before preparation and after an error; a stopped clip must go
	    	// through play() again before it can restart.
	    	if (getState() == IDLE_STATE || getState() == INITIALIZED_STATE || getState() == ERROR_STATE) {
	    		return;
	    	}
    	    try {
                mMediaPlayer.stop();
		        setState(STOPED_STATE);
	            if (onVideoPlayerListener != null) {
	            	onVideoPlayerListener.onStopPlayback();
	            }
	        } catch (IllegalStateException e) {
		        setState(ERROR_STATE);
	        }
	    }

	    public void seekTo(int position) {
	    	if (mMediaPlayer == null) {
	    		return;
	    	}
	    	// Seeking is allowed only from PREPARED, STARTED or PAUSED.
	    	if (getState() == IDLE_STATE || getState() == INITIALIZED_STATE || getState() == STOPED_STATE || getState() == ERROR_STATE) {
	    		return;
	    	}
	        mMediaPlayer.seekTo(position);
	    	// Re-issues start or pause after the seek so the player keeps the mode the view's
	    	// state reports.
	    	if (mState == STARTED_STATE) {
	    		mMediaPlayer.start();
	    	}
	    	else if (mState == PAUSED_STATE) {
	    		mMediaPlayer.pause();
	    	}
	    }

	    public void startPlayback() {
	    	if (mMediaPlayer == null) {
	    		return;
	    	}
	        // Starting is skipped before preparation, after stop and after an error, so
	        // onPrepared() is what normally moves PREPARED to STARTED.
	        if (getState() == INITIALIZED_STATE || getState() == STOPED_STATE || getState() == IDLE_STATE || getState() == ERROR_STATE) {
	            return;
	        }
    	    try {
                mMediaPlayer.start();
		        setState(STARTED_STATE);
		        // Removing the indicator here ends the loading period that createMediaPlayer() and
		        // preparePlayback() began.
		        hideBusyIndicator();
	            if (onVideoPlayerListener != null) {
	            	onVideoPlayerListener.onStartPlayback();
	            }
            } catch (IllegalStateException e) {
	    	    setState(ERROR_STATE);
            }
	    }

	    public void release() {
	        // The state is set first, so an onPrepared() that arrives after this call returns
	        // without touching the freed player.
	        setState(RELEASED_STATE);
	
	        if (mMediaPlayer != null) {
	            mMediaPlayer.release();
	            mMediaPlayer = null;
	        }
	    }
	
	    @Override
	    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
	        mIsSurfaceCreated = true;
	        // The Surface is built once per SurfaceTexture; if no player exists yet, onPrepared()
	        // attaches it later.
	        if (mVideoSurface == null) {
	            mVideoSurface = new Surface(surface);
		        if (mMediaPlayer != null) {
		            mMediaPlayer.setSurface(mVideoSurface);
		        }
	        }
	    }

	    @Override
	    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	    }

	    @Override
	    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
	        mIsSurfaceCreated = false;
	        if (mVideoSurface != null) {
    	        if (mMediaPlayer != null) {
    	            // The player is detached before the Surface is released, so it never renders
    	            // into a released Surface.
    	            mMediaPlayer.setSurface(null);
    	        }
	        	mVideoSurface.release();
	        	mVideoSurface = null;
	        }
	        // Returning true lets the TextureView release its SurfaceTexture; a new one arrives
	        // later through onSurfaceTextureAvailable().
	        return true;
	    }

	    @Override
	    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	    }

	    protected void createMediaPlayer() {
	        mMediaPlayer = new MediaPlayer();
	        // All listeners point at this view, so every MediaPlayer event is routed through the
	        // callbacks below.
	        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	        mMediaPlayer.setScreenOnWhilePlaying(true);
	        mMediaPlayer.setOnPreparedListener(this);
	        mMediaPlayer.setOnErrorListener(this);
	        mMediaPlayer.setOnInfoListener(this);
	        mMediaPlayer.setOnVideoSizeChangedListener(this);
	        mMediaPlayer.setOnSeekCompleteListener(this);
	        mMediaPlayer.setOnCompletionListener(this);
	        mMediaPlayer.setLooping(mLooping);
			// The busy indicator stays until startPlayback() succeeds or onError() reports a failure.
			showBusyIndicator();
	    }

	    protected void createSurfaceView() {
	        mTextureView = new TextureView(getContext());
	        // This view receives the SurfaceTexture lifecycle, which feeds mVideoSurface.
	        mTextureView.setSurfaceTextureListener(this);
	        addView(mTextureView, new FrameLayout.LayoutParams(
	                FrameLayout.LayoutParams.MATCH_PARENT,
	                FrameLayout.LayoutParams.MATCH_PARENT));
	    }

	    protected void clearSurfaceView() {
	        if (mTextureView != null) {
	            mTextureView.setSurfaceTextureListener(this);
	            removeView(mTextureView);
	            mTextureView = null;
	        }
	    }

	    protected void preparePlayback(String url) {
	        // Stored before the RELEASED check so that a released view still remembers the URL for
	        // resume().
	        mVideoUrl = url;
			if (mState == RELEASED_STATE) {
				return;
			}
	        try {
				showBusyIndicator();
	            // resetPlayback() clears mVideoUrl, so the URL is stored again right after it.
	            resetPlayback();
	            mVideoUrl = url;
	            if (mTextureView == null) {
					createSurfaceView();
				}
				if (mMediaPlayer == null) {
					createMediaPlayer();
				}
	            mMediaPlayer.setDataSource(getContext(), Uri.parse(mVideoUrl));
		        // prepareAsync() returns at once; the result arrives later through onPrepared() or
		        // onError().
		        setState(INITIALIZED_STATE);
				mMediaPlayer.prepareAsync();
	        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
		        // Failures are reported through the same path as player errors, so the listener
		        // sees MEDIA_ERROR_UNKNOWN and the indicator is hidden.
		        onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
	        }
	    }
      
		protected void showBusyIndicator() {
            if (mBusyIndicator == null) {
            	mBusyIndicator = new ProgressBar(this.getContext());
            	LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            	params.gravity = Gravity.CENTER;
                addView(mBusyIndicator, params);
            } else {
        		// An existing indicator is raised above the TextureView rather than added again.
        		mBusyIndicator.bringToFront();
            }
            requestLayout();
		}
		
		protected void hideBusyIndicator() {
        	if (mBusyIndicator == null) {
        		return;
        	}
            removeView(mBusyIndicator);
            mBusyIndicator = null;
		}
	 
//==========================================
	// View Overridden methods
//==========================================
	    @Override
	    protected void onLayout(boolean changed, int l, int t, int r, int b) {
	        // FrameLayout lays out every child first (the busy indicator centred at its own size);
	        // the TextureView is then fitted to the video.
	        super.onLayout(changed, l, t, r, b);
	        // With no player there is no video size, so the TextureView keeps the size FrameLayout
	        // gave it.
	        if (mMediaPlayer == null) {
	            return;
	        }
	        int videoWidth = mMediaPlayer.getVideoWidth();
	        int videoHeight = mMediaPlayer.getVideoHeight();
	        int w = r - l;
	        int h = b - t;
	        int width;
	        int height;
	        // Before the video size is known, the TextureView fills the whole view.
	        if ((videoWidth == 0) || (videoHeight == 0)) {
	        	width = w;
	        	height = h;
	        } else {
		        float widthScale = (float)w / videoWidth;
		        float heightScale = (float)h / videoHeight;
		        // The smaller scale fits the video inside the view while keeping its aspect ratio;
		        // for a 1080x1920 view and a 1920x1080 video, widthScale 0.5625 beats heightScale
		        // 1.78, giving 1080x607.
		        float scale = widthScale > heightScale ? heightScale : widthScale;
		        width = (int) (videoWidth * scale);
		        height = (int) (videoHeight * scale);
	        }
	        // Centres the fitted rectangle; in the 1080x1920 example, x = 0 and y = (1920 - 607) /
	        // 2 = 656, which letterboxes the video.
	        int x = (w - width) / 2;
	        int y = (h - height) / 2;
	        if (mTextureView != null) {
	        	mTextureView.layout(x, y, x + width, y + height);
	        }
	    }// onLayout()
 
//==========================================
	// MediaPlayer Callback methods
//==========================================
	    @Override
	    public void onPrepared(MediaPlayer mp) {
			// A preparation that finishes after release() is ignored.
			if (mState == RELEASED_STATE) {
				return;
			}
	        try {
	        	if (mTextureView != null && mVideoSurface != null) {
		            // Attaches the surface in case it became available before the player existed.
		            mMediaPlayer.setSurface(mVideoSurface);
	        	}
		        setState(PREPARED_STATE);
		        // Check if video is suspended and was playing, if yes start it again
		        if (isSuspended) {
		        	// While the state is PREPARED, seekTo() only seeks, and startPlayback() then
		        	// resumes from the saved position.
		        	seekTo(mCurrentPosition);
		            startPlayback();
		        	isSuspended = false;
			    } else {
			        startPlayback();
		        }
	        } catch (IllegalStateException e) {
		        setState(ERROR_STATE);
	        }

	    }

	    @Override
	    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
	        logger.info("Video change to size w = " + width + "h = " + height);
	        // A new video size changes the fitted rectangle, so layout is requested and onLayout()
	        // recomputes it.
	        requestLayout();
	    }

	    @Override
	    public boolean onInfo(MediaPlayer mp, int what, int extra) {
	        logger.info("Video onInfo what = " + what + " extra = " + extra);
	        // Returning false marks the info event as not handled; it is only logged.
	        return false;
	    }

	    @Override
	    public boolean onError(MediaPlayer mp, int what, int extra) {
	
	        logger.info("Video onError what = " + what + " extra = " + extra);
	
	        setState(ERROR_STATE);
	        hideBusyIndicator();
	        
            if (onVideoPlayerListener != null) {
            	onVideoPlayerListener.onError(what, null);
	        }

	        // Returning true marks the error as handled, so MediaPlayer does not go on to call
	        // onCompletion().
	        return true;
	    }

	    @Override
	    public void onSeekComplete(MediaPlayer mp) {
	    }
	
	    @Override
	    public void onCompletion(MediaPlayer mp) {
	        // The state is logged but left unchanged at completion.
	        logger.debug(Integer.toString(mState));
            if (onVideoPlayerListener != null) {
            	onVideoPlayerListener.onCompletion();
	        }
	    }
	    
	    public void redraw() {
	    }
}
