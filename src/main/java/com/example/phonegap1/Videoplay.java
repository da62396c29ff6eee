/*
 * Plays a video file from external storage on a SurfaceView, with a MediaController for the
 * controls. onCreate opens the player with the path from the moviepath extra and prepares it
 * asynchronously. Playback begins only once both onPrepared and a nonzero size from
 * onVideoSizeChanged have arrived, and whichever comes last does the start. The activity itself
 * serves as the controller's MediaPlayerControl, forwarding calls to the one MediaPlayer. The
 * surface is refit from the video's size on later size changes and on configuration changes.
 */
package com.example.phonegap1;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;
import android.widget.MediaController;

import com.priviVio.sj.R;

import java.io.IOException;

public class Videoplay extends Activity implements OnVideoSizeChangedListener,
		OnPreparedListener, MediaController.MediaPlayerControl{
	SurfaceHolder sh;
	SurfaceView video;
	MediaPlayer mp;
	MediaController mc;
	LinearLayout ly;
	/**
	 * Movie paths are taken relative to this external storage root.
	 */
	String sdRoot = Environment.getExternalStorageDirectory().getPath();
	/**
	 * Created during construction on the main thread, so delayed work posted here runs on that
	 * thread.
	 */
	private Handler handler = new Handler();
	private int mVideoWidth;
	private int mVideoHeight;
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;
	private boolean isPadfone = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ASUS devices other than "flo" are forced to landscape instead of resizing the surface
		isPadfone = Build.MANUFACTURER.indexOf("asus")>-1 && Build.DEVICE.indexOf("flo") <0;
		Log.i("DDD","isPadfone:" + isPadfone);
		setContentView(R.layout.videoplay);
		Bundle params = getIntent().getExtras();
		// Without extras no player or controller is created, which is why later calls check mp and
		// mc for null.
		if (params != null) {
			ly = (LinearLayout) findViewById(R.id.LinearLayout01);
			video = (SurfaceView) findViewById(R.id.VideoView01);
			sh = video.getHolder();
			mp = new MediaPlayer();
			String movieName = params.getCharSequence("moviepath").toString();
			try {
				// For example, moviepath "a/b.mp4" gives the storage root followed by /a/b.mp4.
				String path = sdRoot + "/" + movieName;
				mp.setDataSource(path);
				mp.setOnVideoSizeChangedListener(this);
				mp.setOnPreparedListener(this);
				mp.prepareAsync();
				mc = new MediaController(this);
			} catch (IOException e) {
				 e.printStackTrace();
				 finish();
			}
		}
	}

	// Leaving pauses the video, and the controller plays it on again on return; the player is
	// released when the screen closes, after the controller, which would still ask it its position.
	@Override
	protected void onPause() {
		super.onPause();
		if (mp != null && mp.isPlaying())
			mp.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mc != null)
			mc.hide();
		if (mp != null)
			mp.release();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// no controller without a movie that could be set
		if (mc != null)
			mc.show();
	    return false;
	}

	public void onPrepared(MediaPlayer mediaPlayer) {
		// Ready is set first so that a later onVideoSizeChanged can see preparation has already
		// finished.
		mIsVideoReadyToBePlayed = true;
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown ){
			if( sh != null ){
				if( isPadfone ) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				else updateSize();
				// Playback starts right away below, while the display is attached 5 ms later on
				// the main thread.
				handler.postDelayed(new Runnable() {
					 @Override
					 public void run() {
				    	mp.setDisplay(sh);
					 }
				},5);

				// The controller is wired only here, so its buttons never act on an unprepared
				// player.
				mc.setMediaPlayer(this);
				mc.setAnchorView(video);
				mc.setEnabled(true);
				mp.start();
			}
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
		if (width == 0 || height == 0) {
			Log.i("DDD", "invalid video width(" + width + ") or height("
					+ height + ")");
			return;
		}
		// the first size, when it comes after onPrepared, starts the video as onPrepared would
		boolean waiting = mIsVideoReadyToBePlayed && !mIsVideoSizeKnown;
		mIsVideoSizeKnown = true;
		mVideoWidth = width;
		mVideoHeight = height;
		if (waiting){
			onPrepared(mp);
		}else if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown ){
			updateSize();
		}
	}

	// Fit the surface to the screen width, keeping the video's aspect ratio
	@SuppressWarnings("deprecation")
	private void updateSize() {
			Display currentDisplay = getWindowManager().getDefaultDisplay();
			int dw = currentDisplay.getWidth();
			// For example, a screen 1080 wide and a 640x360 video give a ratio of 1.6875 and a
			// height of 607 after truncation.
			double realRatio = ((double) dw) / mVideoWidth;
			int dh = (int) (mVideoHeight * realRatio);
			sh.setFixedSize(dw, dh);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rotation changes the screen width, so the surface is refit to the new width.
		updateSize();
	}

	@Override
	public void start() {
		mp.start(); 
	}

	@Override
	public void pause() {
		mp.pause(); 
	}

	@Override
	public int getDuration() {
	    return mp.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return mp.getCurrentPosition();
	}

	@Override
	public void seekTo(int pos) {
		mp.seekTo(pos);
	}

	@Override
	public boolean isPlaying() {
		return mp.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		// No buffering is reported, so the controller's secondary progress stays empty.
		return 0;
	}

	/**
	 * Pause and both seek directions are always allowed, so the controller shows all three
	 * buttons.
	 */
	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}
}
