/*
 * Opens one remote image passed in as a FileInfo extra. It shows a cached thumbnail, downloads the
 * file through NetDiskSyncService's download manager when the button is tapped, and follows
 * progress through DownloadListener callbacks relayed to a Handler. When the download finishes, a
 * plain file goes straight to an external viewer. A .snd file is opened from its existing link
 * copy, or else decrypted first with a key found for it. A failed decryption is handed to
 * EncryptionKeyHelper along with keyListener, which retries decryptAndOpen with any key chosen.
 */
package com.selmezo.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.netdisk.DownloadManager;
import app.netdisk.NetDiskDatabase;
import app.netdisk.ui.EncryptionKeyHelper;
import app.media.FileUtils;

import com.baidu.mobstat.StatService;
import com.selmezo.R;
import com.selmezo.cymevio.Downloader;
import com.selmezo.cymevio.FileInfo;
import com.selmezo.core.KeyItem;
import com.selmezo.core.MyException;

public class BaiduOpenImageActivity extends AppCompatActivity implements DownloadManager.DownloadListener
{
	public FileInfo fileInfo;
	public ImageView imageView;
	public Button downloadButton;
	public NetDiskSyncService syncService;
	public ProgressBar progressBar;

	//下载任务
	public Downloader downloader = null;

	public ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			NetDiskSyncService.LocalBinder localBinder = (NetDiskSyncService.LocalBinder) binder;
			syncService = localBinder.getService();
			syncService.downloadManager.listeners.add(BaiduOpenImageActivity.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
		}
	};

	@Override
	public void onUpdated(Downloader updatedDownloader)
	{
		// Posting moves progress and open work onto the handler's thread; the handler reads this
		// activity's own downloader, not updatedDownloader.
		Message message = new Message();
		message.what = 1;
		handler.sendMessage(message);
	}

	public EncryptionKeyHelper.KeyItemCallback keyListener = new EncryptionKeyHelper.KeyItemCallback()
	{
		@Override
		public void onKeyChosen(KeyItem keyItem)
		{
			decryptAndOpen(keyItem);
		}
	};
	/**
	 * Built without a Looper, so it is tied to the thread that constructs the activity, which is
	 * the main thread.
	 */
	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(msg.what == 1)
			{
				// Updates can arrive before any download starts here, because the listener is
				// registered on connection, not on tap.
				if(downloader == null)
					return;

				//更新进度条
				progressBar.setProgress(downloader.getProgress());
				if(downloader.isFinish())
				{
					//解密并打开文件
					if(!downloader.savePath.endsWith(".snd")){
						openImage(downloader.savePath);
					}
					else {
						// If a decrypted copy already exists at the link path, it is opened
						// instead of decrypting again.
						String linkPath = FileUtils.getLinkPath(downloader.savePath);
						if(FileUtils.exists(linkPath)) {
							openImage(linkPath);
						}
						else
							decryptAndOpen(EncryptionKeyHelper.findKey(downloader.savePath));
					}
				}
			}
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidu_open_image);

		Intent intent = new Intent(this, NetDiskSyncService.class);
		startService(intent);
		Intent bindIntent = new Intent(this, NetDiskSyncService.class);
		bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        downloadButton = this.findViewById(R.id.buttonDownload);
        downloadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// Binding is asynchronous, so a tap right after launch can come before
            	// onServiceConnected.
            	if(syncService == null)
				{
					Toast.makeText(BaiduOpenImageActivity.this, "下载服务正在启动，请稍后重试", Toast.LENGTH_SHORT).show();
					return;
				}

            	String savePath = Downloader.getLocalSavePath(fileInfo);
                downloader = syncService.downloadManager.startDownload(fileInfo, savePath, true);

				// An invisible button takes no taps, so a second download cannot be started from
				// this screen.
				progressBar.setVisibility(View.VISIBLE);
				downloadButton.setVisibility(View.INVISIBLE);
            }
        });

        progressBar = this.findViewById(R.id.progressDownloadOpenImage);
        progressBar.setVisibility(View.INVISIBLE);

        Intent dataIntent = this.getIntent();
        fileInfo = (FileInfo) dataIntent.getSerializableExtra("FileInfo");

        // Both thumbnail branches look up by md5; the second covers encrypted images whose
        // category is not picture.
        imageView = this.findViewById(R.id.imageView);
        //设置缩略图
        if (fileInfo.isPicture())
        {
        	NetDiskDatabase.Thumb thumb = NetDiskDatabase.instance.thumbsTable.getThumb(fileInfo.md5);
        	if (thumb != null)
        		imageView.setImageBitmap(thumb.bitmap);
        }
        else if (fileInfo.isEncryptPicture())
        {
			NetDiskDatabase.Thumb thumb = NetDiskDatabase.instance.thumbsTable.getThumb(fileInfo.md5);
	        if (thumb != null)
				imageView.setImageBitmap(thumb.bitmap);
        }
    }

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(syncService != null)
			syncService.downloadManager.listeners.remove(this);
		// Unbinds unconditionally because onCreate always binds, even if the connection never
		// completed.
		unbindService(serviceConnection);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		StatService.onResume(this);
	}

    public final void openImage(String savePath)
    {
		Intent openFile = new Intent(Intent.ACTION_VIEW);
		Uri uri = FileUtils.getUriForFile(this, savePath);
		openFile.setDataAndType(uri, "image/*");
		// The read grant lets the external viewer open the content URI; finish then closes this
		// screen so back does not return to it.
		openFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    	startActivity(openFile);
		finish();
    }

    public void decryptAndOpen(KeyItem key)
	{
		// Drops the last four characters, the .snd suffix: photo.jpg.snd (13 chars) becomes
		// photo.jpg, the decrypted output path. A download must already have been started.
		String savePath = downloader.savePath.substring(0, downloader.savePath.length() - 4);
		try
		{
			NetDiskSyncService.decryptFile(key, downloader.savePath, savePath);
			openImage(savePath);
		}
		catch (MyException e)
		{
			e.printStackTrace();
			// keyListener calls back into this method with the chosen key, so a wrong key can be
			// retried.
			EncryptionKeyHelper.handleDecryptError(this, key, e, keyListener);
		}
	}
}
