/*
 * Test screen that fires one request per button through a shared AuthSession: a recursive folder
 * listing, a file download, a user-info query, an upload of a generated text file, and logout.
 * Each request goes through a handler object, and a Runnable copies that handler's result string
 * into asyncTextView. The session's token manager is initialized in onCreate before any listener
 * can run, and logout drops it.
 */
package com.selmezo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.net.api.AuthSession;
import app.net.api.DownloadHandler;
import app.net.api.DownloadTask;
import app.net.api.FileListHandler;
import app.net.api.FileOpHandler;
import app.net.api.RequestTask;
import app.net.api.UploadHandler;
import app.net.api.UploadTask;

import com.baidu.api.AccessTokenManager;
import com.selmezo.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ApiInvokeActivity extends Activity 
{
	public Button apiButton;	
	public Button downloadButton;	
	public Button asyncButton;
	public EditText asyncTextView;
	public Button logOutButton;
	
	public AuthSession apiClient = null;

	/**
	 * Uses the app's external files directory when external storage is mounted, otherwise a
	 * subdirectory of the internal files directory, and creates the directory if it is missing
	 * before returning it.
	 */
	public static String getAppDir(Context context, String extPath)
	{
		String appDir;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			appDir = context.getExternalFilesDir(null).getAbsolutePath();
		}
		else
		{
			appDir = context.getFilesDir() + File.separator + null;
		}
		File dir = new File(appDir);
		if (!dir.exists())
			dir.mkdirs();
		return appDir;
	}

	/**
	 * Overwrites test.txt in the app directory with ten ASCII digits and returns its path for the
	 * upload button.
	 */
	public String writeTestFile() throws IOException
	{
		String appDir = getAppDir(this, null);

		String path = appDir + File.separator + "test.txt";
		File outFile = new File(path);
		FileWriter fileWriter = new FileWriter(outFile);     //新建一个FileWriter
		fileWriter.write("1234567890"); 
		fileWriter.flush();
		fileWriter.close();

		return path;
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_main);
        
        apiButton = this.findViewById(R.id.apiButton);
        downloadButton = this.findViewById(R.id.btDownload);
        EditText apiText = this.findViewById(R.id.apiTextView);
        asyncButton = this.findViewById(R.id.apiAsyncButton);
        asyncTextView = this.findViewById(R.id.apiAsyncTextView);
        logOutButton = this.findViewById(R.id.logOutButton);
        Handler mHandler = new Handler();
        Intent intent = this.getIntent();
    	
		// Created and initialized before the listeners are attached, since every request handler
		// is built from apiClient.
		apiClient = new AuthSession();
    	apiClient.initTokenManager(this);
        
        apiButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				FileListHandler handler = new FileListHandler(apiClient);
				// The callback is attached before runAsync, so it is already in place when the
				// request finishes.
				handler.callback = new Runnable()
				{
					@Override
					public void run()
					{
						asyncTextView.setText(handler.result);
					}
				};
				
				// Paging and recursion values all go in as strings: a recursive listing of a fixed
				// remote folder, starting at entry 0 with at most 10000 entries.
				Bundle params = new Bundle();
				params.putString("path", "/一年级");
				params.putString("recursion", "1");
				params.putString("start", "0");
				params.putString("limit", "10000");

				handler.runAsync(new RequestTask(handler, base.util.HttpUtils.server("https://pan.baidu.com") + "/rest/2.0/xpan/multimedia?method=listall", params, handler));
			}
        });
        
        downloadButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				String dir = getAppDir(ApiInvokeActivity.this, null);
				DownloadHandler handler = new DownloadHandler(apiClient);
				Runnable callback = new Runnable()
				{
					public void run()
					{
						asyncTextView.setText(handler.result);
					}
				};
				// The download always lands in download_text.txt in the app directory, whatever
				// the remote file's name or type.
				String savePath = dir + "/download_text.txt";
				handler.callback = callback;
				Bundle params = new Bundle();
				
				params.putString("path", "/一年级/一天一过关拼音练习（全部）.doc");
				handler.runAsync(new DownloadTask(handler, params, savePath));
			}
        });
        
        asyncButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				FileOpHandler handler = new FileOpHandler(apiClient);
				handler.callback = new Runnable()
				{
					@Override
					public void run()
					{
						asyncTextView.setText(handler.result);
					}
				};
				
				Bundle params = new Bundle();
				handler.runAsync(new RequestTask(handler, base.util.HttpUtils.server("https://pan.baidu.com") + "/rest/2.0/xpan/nas?method=uinfo", params, handler));
			}
		});
        
        logOutButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				AccessTokenManager tokenManager = apiClient.tokenManager;
				// Nulling tokenManager after the call makes a second tap skip it; this activity is
				// not finished when MainActivity starts.
				if (tokenManager != null)
				{
					tokenManager.j();
					apiClient.tokenManager = null;
				}
				Intent intent = new Intent(ApiInvokeActivity.this, MainActivity.class);
				startActivity(intent);
			}
		});
        
        Button buttonUpload = this.findViewById(R.id.buttonUPLOAD);
        buttonUpload.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				try {
					// The file is written first so the upload has a local source; if writing
					// throws, no upload is started.
					String path = writeTestFile();

					UploadHandler handler = new UploadHandler(apiClient);
					Runnable callback = new Runnable()
					{
						@Override
						public void run()
						{
							asyncTextView.setText(handler.result);
						}
					};
					// Unlike the other buttons, this callback is handed to the task itself rather
					// than set on handler.callback.
					handler.runAsync(new UploadTask(handler, callback, "/apps/加密百度网盘/test.txt", path));

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
    }
}
