package com.selmezo.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;

import common.share.ShareUtils;

import app.media.CloseClickListener;
import app.media.DeleteClickListener;
import app.media.IgnoreClickListener;
import app.media.RenameClickListener;
import app.media.ThumbnailSource;
import app.media.UriThumbnailSource;
import app.media.VideoThumbnailSource;

import app.netdisk.ui.ConfirmDialog;

import proxy.cache.Cache;
import app.netdisk.proxy.CacheListener;
import app.netdisk.proxy.ProxyServer;

import com.selmezo.R;
import com.selmezo.core.MyException;
import com.selmezo.ui.MyApp;
import com.selmezo.videocache.ProxyCacheException;

import java.io.File;
import java.io.IOException;

/**
 * Implements CacheListener to hear proxy progress and failures, and MediaPlayerControl so the
 * MediaController can drive the player.
 */
public class PlayVideoActivity extends Activity implements CacheListener, MediaController.MediaPlayerControl {
	/**
	 * Supplies the cover thumbnail and the path and URI used by share and rename; null until
	 * onCreate picks a source.
	 */
	public ThumbnailSource mediaSource = null;
	/**
	 * Created in onCreate and set back to null when it is released, after a decryption error or in
	 * onDestroy, so each use checks for null first.
	 */
	public MediaPlayer mediaPlayer = null;
	public SurfaceView surfaceView = null;
	public SurfaceHolder surfaceHolder = null;
	public MediaController mediaController = null;
	public ImageButton playButton = null;

	public LinearLayout controlLayout;
	public LinearLayout menuLayout;
	public TextView messageText;
	public ImageButton shareButton;
	public TextView shareText;
	public ImageButton renameButton;
	public TextView renameText;
	public ImageButton deleteButton;
	public TextView deleteText;


	/**
	 * prepared becomes true in onPrepared and is never cleared; preparing is set by prepareMedia
	 * after prepareAsync is issued, and an error before preparation clears it.
	 */
	public boolean prepared = false;
	public boolean preparing = false;

	/**
	 * Set only for proxied sources; onDestroy needs it together with sourcePath to unsubscribe.
	 */
	public ProxyServer proxy = null;
	public String sourcePath = null;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	public Handler handler = new Handler();
	/**
	 * Value handed to setDataSource: the proxy URL for proxied sources or the raw path otherwise;
	 * it stays null when a content URI is played.
	 */
	public String playUrl = null;

	/**
	 * Shows the cover, play button and menu when playback ends; this also runs after an error,
	 * because ErrorListener returns false.
	 */
	public class CompletionListener implements MediaPlayer.OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer mp) {
			updateCover(true);
			showControls(true);
		}
	}


	public class ErrorListener implements MediaPlayer.OnErrorListener {
		public int retryCount = 0;

		@Override
		public boolean onError(MediaPlayer player, int what, int extra) {
			// A failure before onPrepared clears preparing, so a later prepareMedia call can try
			// again.
			if (!prepared) {
				preparing = false;
			}

			if (retryCount < 3) {
				retryCount++;
			}
			// Returning false tells MediaPlayer the error was not handled, so it goes on to call
			// the completion listener.
			return false;
		}
	}

	@Override
	public void onCacheAvailable(Cache cache, String cacheUrl, int percentsAvailable) {
		// For example, 2,097,152 cached bytes of a 10 MB file trigger preparation, while a 1.5 MB
		// file waits until it reaches 100 percent.
		try {
			// start once 2 MB are cached or the whole file is available
			if ((cache.available() >= 2 * 1024 * 1024 || percentsAvailable == 100) && !prepared) {
				// Skipped while playing; prepareMedia also returns early while a preparation is
				// under way, so repeated progress events start at most one.
				if (!mediaPlayer.isPlaying()) {
					prepareMedia();
				}
			}
		} catch (ProxyCacheException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onError(ProxyCacheException error) {
		// Only a MyException cause, the decryption failure, is handled here; any other proxy error
		// is ignored.
		Throwable cause = error.getCause();
		if(cause instanceof MyException) {
			ConfirmDialog dialog = new ConfirmDialog(this, "文件解密失败", error.getCause().getMessage(), R.style.MyDialog);
			ConfirmDialog.DialogBooleanClickListener listener = new ConfirmDialog.DialogBooleanClickListener() {
				@Override
				public boolean onClick(DialogInterface dialog, int which) {
					// Confirming the dialog closes the player activity.
					finish();
					return true;
				}
			};

			dialog.yesLabel = "确定";
			dialog.yesListener = listener;

			dialog.show();

			// The player is released and nulled so the surface callbacks and control methods,
			// which check for null, stop touching it.
			if (mediaPlayer != null) {
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}

			try {
				// Drops whatever the proxy cached for this source path.
				this.proxy.clearCache(sourcePath);
			} catch (ProxyCacheException e) {
				e.printStackTrace();
			}
		}
	}

	public class PreparedListener implements MediaPlayer.OnPreparedListener {
		@Override
		public void onPrepared(MediaPlayer player) {
			// Set first, so onCacheAvailable, prepareMedia and surfaceCreated treat the player as
			// ready from here on.
			prepared = true;

			// The controller exists only from here on, so touches show nothing before preparation;
			// it calls back into this activity's start, pause and seekTo.
			mediaController = new MediaController(PlayVideoActivity.this);
			mediaController.setMediaPlayer(PlayVideoActivity.this);
			mediaController.setAnchorView(controlLayout);
			mediaController.setEnabled(true);

			// Posted so the view changes run on the UI thread; togglePlayback now sees prepared as
			// true and calls start.
			handler.post(new Runnable() {
				public void run() {
					togglePlayback();
					updateCover(false);
					showControls(false);

					messageText.setText("");

					mediaController.show();
				}
			});

			player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
				@Override
				public void onSeekComplete(MediaPlayer mp) {
					if (playUrl != null && playUrl.startsWith("http")) {
					}
				}
			});

		}
	}

	public class PlayClickListener implements View.OnClickListener {
		@Override
		@SuppressLint("NewApi")
		public void onClick(View v) {
			togglePlayback();
		}

	}

	/**
	 * Looks up the share, rename, delete and message views and gives each action one listener on
	 * both its icon and its text label; the play button starts hidden.
	 */
	public void bindViews() {
		shareButton = this.findViewById(R.id.play_bt_share);
		shareText = this.findViewById(R.id.play_text_share);
		playButton = this.findViewById(R.id.ic_btn_play);
		playButton.setVisibility(View.INVISIBLE);

		renameButton = this.findViewById(R.id.play_bt_rename);
		renameText = this.findViewById(R.id.play_text_rename);
		deleteButton = this.findViewById(R.id.play_bt_delete);
		deleteText = this.findViewById(R.id.play_text_delete);

		messageText = this.findViewById(R.id.play_text_msg);


		View.OnClickListener renameClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlayVideoActivity activity = PlayVideoActivity.this;
				EditText edit = new EditText(activity);
				File source = new File(mediaSource.getPath());
				String name = source.getName();

				// Strips the extension only when the dot is not the first character: "clip.mp4"
				// becomes "clip", while ".hidden" stays whole.
				int dot = name.lastIndexOf('.');
				if (dot > 0)
					name = name.substring(0, dot);

				edit.setText(name);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("请输入新的文件名：").setView(edit);
				// RenameClickListener gets the original File and the edit box holding the name
				// without its extension.
				builder.setPositiveButton("确定", new RenameClickListener(activity, source, edit));
				builder.setNegativeButton("取消", new CloseClickListener(activity));
				builder.show();
			}
		};

		renameButton.setOnClickListener(renameClick);
		renameText.setOnClickListener(renameClick);

		View.OnClickListener shareClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareUtils.shareFile(PlayVideoActivity.this, mediaSource.getUri(), "video/*");
			}
		};

		shareButton.setOnClickListener(shareClick);
		shareText.setOnClickListener(shareClick);

		View.OnClickListener deleteClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlayVideoActivity activity = PlayVideoActivity.this;
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("提示").setMessage("删除后就找不回来了，确定要删除吗？");
				// The file is deleted only through DeleteClickListener, after the user confirms.
				builder.setPositiveButton("确定", new DeleteClickListener(activity));
				builder.setNegativeButton("取消", new IgnoreClickListener(activity));
				builder.show();
			}
		};

		deleteButton.setOnClickListener(deleteClick);
		deleteText.setOnClickListener(deleteClick);
	}

	/**
	 * Never pauses: a prepared player is started and the overlay hidden; otherwise preparation is
	 * requested.
	 */
	public void togglePlayback() {
		if (this.mediaPlayer == null)
			return;

		if (prepared) {
			mediaPlayer.start();
			showControls(false);
			updateCover(false);
		} else {
			prepareMedia();
		}
	}

	public void prepareMedia() {
		// Returns early without a player, or when already prepared or preparing, so overlapping
		// calls from cache events and clicks start only one preparation.
		if (mediaPlayer == null || prepared || preparing) {
			return;
		}
		try {
			// reset puts the player back in the idle state so setDataSource is allowed again,
			// since onCreate already set a source for proxied paths.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(this.playUrl);
			mediaPlayer.prepareAsync();
			// Set only after prepareAsync returns; after an IOException the flag stays false and a
			// later call can retry.
			preparing = true;

			showControls(false);
			updateCover(false);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	public void updateCover(Boolean showCover) {
		// With showCover the thumbnail becomes the SurfaceView background, which hides the video;
		// clearing the background lets frames show. Without a mediaSource nothing changes.
		if (showCover) {
			if (this.mediaSource == null)
				return;

			Bitmap bitmap = this.mediaSource.getBitmap();
			BitmapDrawable background = new BitmapDrawable(bitmap);
			this.surfaceView.setBackground(background);
		} else {
			this.surfaceView.setBackground(null);
		}
	}

	public void showControls(Boolean show) {
		// The play button and the menu appear and hide together; the menu background is reset to
		// transparent on every call.
		this.playButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		this.menuLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		this.menuLayout.setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * This and the next two MediaPlayerControl queries report 0 or false once the player has been
	 * released.
	 */
	public int getCurrentPosition() {
		if (this.mediaPlayer != null)
			return this.mediaPlayer.getCurrentPosition();
		else
			return 0;
	}

	public int getDuration() {
		if (this.mediaPlayer != null)
			return this.mediaPlayer.getDuration();
		else
			return 0;
	}

	public boolean isPlaying() {
		if (this.mediaPlayer != null)
			return this.mediaPlayer.isPlaying();
		else
			return false;
	}

	/**
	 * The controller is always told the buffer is at 0 percent.
	 */
	public int getBufferPercentage() {
		return 0;
	}

	/**
	 * Pausing and seeking in both directions are always offered to the controller.
	 */
	public boolean canPause() {
		return true;
	}

	public boolean canSeekBackward() {
		return true;
	}

	public boolean canSeekForward() {
		return true;
	}

	public int getAudioSessionId() {
		return 0;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (this.mediaPlayer != null) {

			int videoWidth = this.mediaPlayer.getVideoWidth();
			int videoHeight = this.mediaPlayer.getVideoHeight();

			// Skipped while either dimension is 0, which means the video size is not known yet.
			if (videoWidth != 0 && videoHeight != 0) {
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int width = metrics.widthPixels;
				int height = metrics.heightPixels;

				// rate is the larger of the width and height ratios, so the scaled video fits the
				// screen with its aspect ratio kept. For a 1920x1080 video on a 1080x2340 screen,
				// rate = max(1.778, 0.462) = 1.778, which gives 1080x608; a rate below 1 enlarges
				// a smaller video.
				float rate = Math.max((float) videoWidth / width, (float) videoHeight / height);
				int w = (int) Math.ceil(videoWidth / rate);
				int h = (int) Math.ceil(videoHeight / rate);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);

				// Both rules center the surface within its RelativeLayout parent.
				params.addRule(RelativeLayout.CENTER_VERTICAL, R.id.ic_play_video);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL, R.id.ic_play_video);

				this.surfaceView.setLayoutParams(params);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Any exception below is only logged, which leaves the activity open without playback.
		try {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.setContentView(R.layout.play_video);

			this.controlLayout = this.findViewById(com.selmezo.R.id.play_video_control);

			// Listeners are attached before any data source is set, so no prepare, completion or
			// error callback is missed.
			this.mediaPlayer = new MediaPlayer();
			this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			this.mediaPlayer.setScreenOnWhilePlaying(true);
			this.mediaPlayer.setOnPreparedListener(new PreparedListener());
			this.mediaPlayer.setOnCompletionListener(new CompletionListener());
			this.mediaPlayer.setOnErrorListener(new ErrorListener());
			mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
				@Override
				@SuppressLint("NewApi")
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					// The first rendered frame removes the cover, so the thumbnail stays up until
					// video actually shows.
					if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
						updateCover(false);
					} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
						return true;
					} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
						return false;
					}

					return true;
				}
			});

			surfaceView = this.findViewById(com.selmezo.R.id.videoView);
			surfaceView.setKeepScreenOn(true);
			surfaceHolder = surfaceView.getHolder();
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); //3.0以下适用
			surfaceHolder.addCallback(new SurfaceHolder.Callback() {
				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					// The display is attached on every surface creation, and a prepared player
					// resumes on the new surface. The player is released after a decryption error.
					if (mediaPlayer == null)
						return;

					mediaPlayer.setDisplay(holder);

					if (prepared && !mediaPlayer.isPlaying()) {
						mediaPlayer.start();
					}
				}

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				}

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					// the player is released after a decryption error
					if (mediaPlayer != null && mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
					}
				}
			});

			this.menuLayout = this.findViewById(R.id.browse_video_menu);

			this.bindViews();

			this.updateCover(true);
			this.showControls(false);

			this.playButton.setOnClickListener(new PlayClickListener());

			// Without a path extra, the intent's data URI is played instead.
			String path = this.getIntent().getStringExtra("path");
			boolean autoPlay = this.getIntent().getBooleanExtra("isPlayNow", false);

			if (path != null && !path.isEmpty()) {
				// videoId defaults to -1 when the extra is absent.
				int fileId = this.getIntent().getIntExtra("videoId", -1);
				this.mediaSource = new VideoThumbnailSource(fileId, path);
				this.sourcePath = path;

				// remote and encrypted sources are played through the local caching proxy
				if (path.startsWith("http") || path.startsWith("snd://") || path.endsWith(".snd")) {
					String videoUrl = path;
					proxy = MyApp.getProxy(this);
					// Subscribing before caching starts lets onCacheAvailable receive the first
					// progress events.
					proxy.subscribe(this, videoUrl);

					proxy.startCaching(videoUrl);

					messageText.setText("正在缓冲中...");

					videoUrl = proxy.getProxyUrl(videoUrl);
					this.playUrl = videoUrl;

					// The proxy URL is set but not prepared here; onCacheAvailable calls
					// prepareMedia once enough is cached, which resets the player and sets the URL
					// again.
					this.mediaPlayer.setDataSource(videoUrl);
				} else {
					this.playUrl = path;

					mediaPlayer.setDataSource(path);
					// Local paths need no cache and are prepared at once.
					mediaPlayer.prepareAsync();
				}
			} else {
				Uri uri = this.getIntent().getData();
				this.mediaSource = new UriThumbnailSource(uri);

				// The URI from the intent is opened through the activity's ContentResolver.
				mediaPlayer.setDataSource(this, uri);
				mediaPlayer.prepareAsync();
			}

			// Loads the cover bitmap that updateCover later shows.
			this.mediaSource.loadThumbnail(this);

		} catch (Exception e) {
			e.printStackTrace();
			Log.d("play", "error", e);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Only proxy-played sources were registered, so only those are unregistered. The listener
		// list is changed under clientsLock.
		if (proxy != null && sourcePath != null) {
			ShareUtils.releaseSource(this, sourcePath);
			synchronized (proxy.clientsLock) {
				try {
					// Takes this activity off the proxy client's listener list for the source
					// path, so it receives no more cache events.
					proxy.getClient(sourcePath).listeners.remove(this);
				} catch (ProxyCacheException e) {
					ProxyServer.LOG.warn("Error registering cache listener", e);
				}
			}
		}

		if (this.mediaPlayer != null) {
			// Released and nulled so any later callback finds no player.
			mediaPlayer.reset();
			this.mediaPlayer.release();
			this.mediaPlayer = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches show the controller only after preparation has created it; returning false
		// leaves the event unconsumed.
		if (this.mediaController != null)
			this.mediaController.show();

		return false;
	}

	/**
	 * This, seekTo and start are called by the MediaController and do nothing once the player has
	 * been released.
	 */
	@Override
	public void pause() {
		if (this.mediaPlayer != null)
			this.mediaPlayer.pause();
	}


	@Override
	public void seekTo(int pos) {
		if (this.mediaPlayer != null)
			this.mediaPlayer.seekTo(pos);
	}


	@Override
	public void start() {
		if (this.mediaPlayer != null)
			this.mediaPlayer.start();
	}
}
