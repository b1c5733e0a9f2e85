/*
 * Shows a grid of remote files for a path. onViewCreated sizes the grid and reads the access
 * token; only when a token exists does it wire the up button and start and bind
 * NetDiskSyncService. onServiceConnected then builds the MediaLoader from the service's thumbnail
 * store and the list adapter, attaches the adapter and registers it for download updates.
 * onDestroyView undoes these steps in reverse. homePath and currentPath both start at the
 * constructor's path.
 */
package com.selmezo.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.net.api.AuthSession;
import app.netdisk.ui.BaseFragment;
import app.netdisk.ui.NetDiskFileListAdapter;
import app.media.MediaLoader;

import com.baidu.mobstat.StatService;
import com.selmezo.R;

/**
 * mediaLoader and listAdapter stay null until NetDiskSyncService is bound. They also stay null
 * forever if no access token was found.
 */
public class BaiduFragment extends BaseFragment
{
	public String accessToken = null;
	public String currentPath = "/";
	public String homePath = "/";

	public TextView pathTextView;
	public RecyclerView recyclerView;
	public int columnWidth;
	//分段加载图片文件列表
	public MediaLoader mediaLoader;
	public NetDiskFileListAdapter listAdapter;

	public NetDiskSyncService syncService = null;
	/**
	 * The same instance is passed to bindService and unbindService, because Android matches an
	 * unbind to the connection object used to bind.
	 */
	public ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			NetDiskSyncService.LocalBinder localBinder = (NetDiskSyncService.LocalBinder) binder;
			syncService = localBinder.getService();

			mediaLoader = new MediaLoader(syncService.thumbStore);
			// columnWidth and currentPath are copied into the adapter at connection time, so it
			// gets the values set by the latest onViewCreated.
			listAdapter = new NetDiskFileListAdapter(recyclerView, columnWidth, pathTextView, accessToken, syncService, requireActivity(), currentPath, mediaLoader);
			recyclerView.setAdapter(listAdapter);

			// Registered here. onDestroyView removes it again when the fragment goes away.
			syncService.downloadManager.listeners.add(listAdapter);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
		}
	};

	public BaiduFragment(String path)
	{
		super();
		homePath = path;
		currentPath = path;
	}

	@Override
	public void onPageVisibility(boolean visible)
	{
		// Each page start is paired with an end under the same page name.
		if(visible) {
			StatService.onPageStart(requireActivity(), "百度网盘");
		}
		else
			StatService.onPageEnd(requireActivity(), "百度网盘");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle)
	{
		return inflater.inflate(R.layout.fragment_baidu, group, false);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Temporary files are removed before the adapter is unregistered and the service unbound.
		if(listAdapter != null) {
			listAdapter.deleteTempFile();
		}
		if(syncService != null) {
			syncService.downloadManager.listeners.remove(listAdapter);
		}
		// onViewCreated binds only with an access token, and binds again when the view is recreated.
		if(accessToken != null) {
			requireActivity().unbindService(serviceConnection);
		}
	}

	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState)
	{
		pathTextView = rootView.findViewById(R.id.textCurPath);
		recyclerView = rootView.findViewById(R.id.list1);
		//每列约300像素
		DisplayMetrics dm = new DisplayMetrics();
		requireActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		// Aims for about 300 pixels per column: a 1080-pixel screen gives 3 columns of 1080/3 - 10
		// = 350, while a 250-pixel screen gives 0 columns, forced to 1, of width 240.
		int columnCount = screenWidth / 300;
		if (columnCount == 0)
			columnCount = 1;
		columnWidth = screenWidth / columnCount - 10;
		GridLayoutManager mgr = new GridLayoutManager(requireActivity(), columnCount);
		recyclerView.setLayoutManager(mgr);

		accessToken = AuthSession.instance.getAccessToken();
		if(accessToken == null) {
			Toast.makeText(requireActivity(), "尚未成功登录百度网盘", Toast.LENGTH_SHORT).show();
			return;
		}

		Button buttonUp = rootView.findViewById(R.id.baidu_nav_back);
		buttonUp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// listAdapter is only set in onServiceConnected, so a tap before the service has
				// connected does nothing.
				if(listAdapter != null) {
					listAdapter.navigateUp(homePath);
				}
			}
		});

		Intent intent = new Intent(requireActivity(), NetDiskSyncService.class);
		// Starting the service before binding keeps it running after this fragment unbinds, since
		// a started service outlives its bound clients until it is stopped.
		requireActivity().startService(intent);

		Intent bindIntent = new Intent(requireActivity(), NetDiskSyncService.class);
		requireActivity().bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
}
