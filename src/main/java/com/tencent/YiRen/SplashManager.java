/*
 * Plays a splash video over the Unity player and reports when it is over. ShowSplash, which needs
 * Init to have set the player and activity, schedules CreateMediaView once on the UI thread; it
 * sizes and adds a SurfaceView and loads a raw video into a MediaPlayer. surfaceCreated calls
 * prepareAsync and onPrepared starts playback. Completion or error tears everything down through
 * StopAndClearView and sets the flags that HideSplash and IsFailed report, while OnPause and
 * OnResume save and restore the position.
 */
package com.tencent.YiRen;

import android.app.Activity;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class SplashManager implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, SurfaceHolder.Callback {
	/**
	 * StopAndClearView removes the surface callback via GetInstance, so the object registered in
	 * CreateMediaView must be this shared instance.
	 */
	private static SplashManager _instance = null;

	public SurfaceView _surfaceView = null;
	public MediaPlayer _mediaPlayer = null;
	public UnityPlayer _mainPlayer = null;
	public Activity _mainActivity = null;

	private boolean isInited = false;
	private boolean isFailed = false;
	private boolean isCompleted = false;
	private boolean isPrepared = false;

	/**
	 * Position in milliseconds saved by OnPause; -1 means nothing to restore, and OnResume resets
	 * it to -1 after seeking.
	 */
	private int _stopPostion = -1;

	public static SplashManager GetInstance()
	{
		if (_instance == null)
		{
			_instance = new SplashManager();
		}
		return _instance;
	}

	public void Init(UnityPlayer player, Activity currentActivity)
	{
		_mainPlayer = player;
		_mainActivity = currentActivity;
	}

	public void CreateMediaView()
	{
		// Returns when a view or player already exists, so a second view is never stacked on the
		// first.
		if (_mediaPlayer != null || _surfaceView != null)
			return;

		if (_mainPlayer == null || _mainActivity == null)
			return;

		try
		{
			Resources r = _mainActivity.getResources();
			_surfaceView = new SurfaceView(_mainActivity);

			String videoName = "splash_phone";
			float videoProportion = 7.0f / 16.0f;
			// Uses the pad video when the player is narrower than 16:9. Example: 2048x1536 gives
			// 18432 < 24576, so splash_pad at 9/16; 1920x1080 gives 17280, equal and not less, so
			// splash_phone at 7/16.
			if (_mainPlayer.getWidth() * 9 < _mainPlayer.getHeight() * 16)
			{
				videoName = "splash_pad";
				videoProportion = 9.0f / 16.0f;
			}

			int screenWidth = 0;
			int screenHeight = 0;
			WindowManager wm = _mainActivity.getWindowManager();
			if (wm != null)
			{
				DisplayMetrics size = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(size);
				// Both sides are scaled to 102% with integer division, e.g. 1920 becomes 1958 and
				// 1080 becomes 1101.
				screenWidth = size.widthPixels * 102 / 100;
				screenHeight = size.heightPixels * 102 / 100;
			}
			else
			{
				screenWidth = r.getDisplayMetrics().widthPixels * 102 / 100;
				screenHeight = r.getDisplayMetrics().heightPixels * 102 / 100;
			}

			// Width is made the longer side, so the sizing treats the screen as landscape whatever
			// orientation the metrics report.
			if (screenHeight > screenWidth)
			{
				int temp = screenWidth;
				screenWidth = screenHeight;
				screenHeight = temp;
			}

			int centerWidth = screenWidth;
			int centerHeight = screenHeight;
			float screenProportion = (float)screenHeight / screenWidth;

			// Sizes the view to cover the screen: a video wider than the screen fills the height
			// and overflows sideways, centered by a negative X shift; otherwise it fills the width
			// and is centered vertically. Example: 7/16 (0.4375) on 1958x1101 (0.562) gives height
			// 1101, width 2516 and an X shift of -279.
			if (videoProportion < screenProportion)
			{
				centerHeight = screenHeight;
				centerWidth = (int)(centerHeight / videoProportion);
				_surfaceView.setTranslationX((screenWidth - centerWidth) / 2);
			}
			else
			{
				centerWidth = screenWidth;
				centerHeight = (int)(centerWidth * videoProportion);
				_surfaceView.setTranslationY((screenHeight - centerHeight) / 2);
			}
			
			// The callback is added before the view is attached, so surfaceCreated fires for this
			// view's first surface.
			_surfaceView.getHolder().addCallback(this);
			_mainPlayer.addView(_surfaceView, centerWidth, centerHeight);

			_mediaPlayer = new MediaPlayer();
			// A missing resource yields id 0. If setDataSource then throws, the view is cleared and isFailed is set below.
			int identiID = r.getIdentifier(videoName, "raw", _mainActivity.getPackageName());
			String uri = "android.resource://" + _mainActivity.getPackageName() + "/" + identiID;
			_mediaPlayer.setDataSource(_mainActivity, Uri.parse(uri));

			// prepareAsync is left to surfaceCreated, so the display holder is set before
			// preparation.
			_mediaPlayer.setOnPreparedListener(this);
			_mediaPlayer.setOnErrorListener(this);
			_mediaPlayer.setOnCompletionListener(this);
		}
		catch (IllegalArgumentException e)
		{
			StopAndClearView();
			isFailed = true;
			e.printStackTrace();
		}
		catch (IOException e)
		{
			StopAndClearView();
			isFailed = true;
			e.printStackTrace();
		}
		catch (Exception e)
		{
			// Any failure sets isFailed, so HideSplash then reports true.
			StopAndClearView();
			isFailed = true;
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.i("SplashManager", "SplashManager surfaceview created");
		if (_mediaPlayer != null)
		{
			try
			{
				if (_surfaceView != null)
				{
					// Keeps the video surface above the Unity surface each time it is created.
					_surfaceView.setZOrderOnTop(true);
					_surfaceView.setZOrderMediaOverlay(true);
					_surfaceView.bringToFront();
				}

				_mediaPlayer.setDisplay(holder);
				// The first surface starts preparation; a surface created again after preparation
				// restarts playback directly.
				if (!isPrepared)
				{
					_mediaPlayer.prepareAsync();
				}
				else
				{
					_mediaPlayer.start();
					_mediaPlayer.setOnSeekCompleteListener(this);
				}
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Log.i("SplashManager", "SplashManager surfaceview changed");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.i("SplashManager", "SplashManager surfaceview destroyed");
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		if(mp != null)
		{
			try
			{
				// Set before start so a later surfaceCreated starts playback instead of preparing
				// again.
				isPrepared = true;
				_mediaPlayer.start();
				// After this, the seekTo from OnResume ends in onSeekComplete, which restarts
				// playback.
				mp.setOnSeekCompleteListener(this);
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		if (mp != null)
		{
			mp.start();
			Log.i("SplashManager", "SplashManager start pos:" + _stopPostion);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		Log.i("SplashManager", "SplashManager: splash error");
		StopAndClearView();
		isFailed = true;
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		Log.i("SplashManager", "SplashManager: splash completed");
		StopAndClearView();
		isCompleted = true;
	}

	/**
	 * The teardown is posted to the UI thread, so both fields may still be set when this returns.
	 * Listeners are cleared before release so no callback reaches this object afterwards, and
	 * removing the surface callback keeps surfaceCreated from firing for a detached view.
	 */
	public void StopAndClearView()
	{
		if (_mainActivity != null)
		{
			_mainActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						if (_mediaPlayer != null)
						{
							_mediaPlayer.setOnPreparedListener(null);
							_mediaPlayer.setOnErrorListener(null);
							_mediaPlayer.setOnCompletionListener(null);
							_mediaPlayer.setOnSeekCompleteListener(null);
							_mediaPlayer.release();
							_mediaPlayer = null;
						}
						if(_surfaceView != null && _mainPlayer != null)
						{
							if(_surfaceView.getHolder() != null)
								_surfaceView.getHolder().removeCallback(SplashManager.GetInstance());
							_mainPlayer.removeView(_surfaceView);
							_surfaceView = null;
						}
					}
					catch (IllegalArgumentException e)
					{
						e.printStackTrace();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	public void ShowSplash()
	{
		// isInited makes later calls no-ops, so the splash is created at most once for the shared
		// instance, even after it has finished.
		if (_mainActivity != null && !isInited)
		{
			isInited = true;
			_mainActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					CreateMediaView();
				}
			});
		}
	}

	public boolean HideSplash()
	{
		// Neither flag is ever reset, so once true this stays true.
		return isFailed || isCompleted;
	}

	public boolean IsFailed()
	{
		return isFailed;
	}

	public void OnResume()
	{
		if (_mainActivity != null)
		{
			_mainActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (_surfaceView != null)
					{
						// Puts the surface back on top after resume.
						_surfaceView.setZOrderOnTop(true);
					}
				}
			});
		}

		// A saved position of 0 is not restored, since only values above 0 trigger the seek.
		if (_mediaPlayer != null && _stopPostion > 0)
		{
			_mediaPlayer.seekTo(_stopPostion);
			_stopPostion = -1;
		}
		Log.i("SplashManager", "SplashManager on resume pos:" + _stopPostion);
	}

	public void OnPause()
	{
		if (_mediaPlayer != null)
		{
			// The position is read before pausing so OnResume can seek back to it.
			_stopPostion = _mediaPlayer.getCurrentPosition();
			_mediaPlayer.pause();
		}
		Log.i("SplashManager", "SplashManager on pause pos:" + _stopPostion);
	}
}
