/*
 * Base for pages that list folders found by a media scanner. It starts and binds
 * NetDiskSyncService on create; once the service is connected it attaches to the scanner
 * registered for getScanerType, copies and sorts its folder names and calls onDataReady. Scanner
 * progress and completion callbacks are posted to uiHandler, which adds names or re-sorts and then
 * calls the subclass hooks on the handler's looper thread. The attached flag limits listener
 * registration to one time until onDestroyView clears it.
 */
package app.netdisk.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;

import com.baidu.mobstat.StatService;
import com.selmezo.core.ScanerType;
import com.selmezo.ui.NetDiskSyncService;
import com.selmezo.util.FileItem;

import app.media.ScannerBase;
import app.netdisk.ProgressCallback;
import app.netdisk.ScanerRegistry;
import app.netdisk.TaskCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Vector;

//同步进度回调或任务回调
public abstract class BaseSyncFragment extends BaseFragment implements ProgressCallback, TaskCallback{
	/**
	 * Folder keys from the scanner's itemsByFolder, in display order.
	 */
	public ArrayList<String> names = new ArrayList<String>();
	public int thumbSize = 400;
	public ScannerBase scanner = null;
	public ScannerBase sndScanner = null;
	public String pageTag = "";

	public NetDiskSyncService syncService = null;
	
	/**
	 * Stores the bound service and attaches to the scanner; a disconnect leaves syncService
	 * unchanged.
	 */
	public ServiceConnection syncConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			syncService = ((NetDiskSyncService.LocalBinder) service).getService();
			bindScanner();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// startService keeps the service running apart from this binding, and BIND_AUTO_CREATE
		// creates it if it is not running.
		Intent intent = new Intent(getActivity(), NetDiskSyncService.class);
		getActivity().startService(intent);
		Intent bindIntent = new Intent(getActivity(),
                NetDiskSyncService.class);
        getActivity().bindService(bindIntent, syncConnection, getActivity().BIND_AUTO_CREATE);
	}

	// Bound in onCreate, so unbound here.
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unbindService(syncConnection);
	}

	public Boolean attached = false;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Listeners are removed only if bindScanner completed, and resetting the flag lets a later
		// bind attach again.
		synchronized (attached) {
			if (attached) {
				if (scanner != null) {
					scanner.scanListeners.remove(this);
					scanner.finishListeners.remove(this);
					sndScanner.finishListeners.remove(this);
				}
				attached = false;
			}
		}
	}

	static final int LOAD_TASK = 0;
	static final int UPDATE_ITEM = 1;
	static final int DATA_CHANGED = 2;

	public void addName(String name) {
		synchronized (names) {
			names.add(name);
		}
	}

	@SuppressWarnings("unchecked")
	public void bindScanner() {
		synchronized (attached) {
			if (attached)
				return;

			// With no scanner registered for this type, attached stays false so a later call can
			// retry.
			if ((scanner = ScanerRegistry.instance.getScaner(getScanerType())) == null)
				return;

			// Besides its own scanner, the page also listens for completion of the SND scanner.
			sndScanner = ScanerRegistry.instance.getScaner(ScanerType.SND);

			scanner.scanListeners.add(this);
			scanner.finishListeners.add(this);
			sndScanner.finishListeners.add(this);

			names.clear();
			
			// The list is seeded with every folder key the scanner already holds before the
			// subclass is told data is ready.
			names.addAll(scanner.itemsByFolder.keySet());

			sortNames();
			
			onDataReady();

			attached = true;
		}
	}

	// 按文件夹内文件数量从多到少排序
	public void sortNames() {
		synchronized (names) {
			// Subtracting counts gives largest first; folders with 12, 3 and 7 items end as 12, 7,
			// 3. Each name needs an entry in itemsByFolder.
			Collections.sort(names, new Comparator() {
				public int compare(Object o1, Object o2) {
					String name1 = (String) o1;
					String name2 = (String) o2;

					Map<String, Vector<FileItem>> itemsByFolder = scanner.itemsByFolder;
					return itemsByFolder.get(name2).size() - itemsByFolder.get(name1).size();
				}
			});
		}
	}

	/**
	 * LOAD_TASK appends one folder without sorting, DATA_CHANGED re-sorts all names, and
	 * UPDATE_ITEM passes arg1 to onItemUpdated as the position.
	 */
	public Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case LOAD_TASK:
				String path = (String) msg.obj;
				addName(path);
				onDataChanged();
				break;
				
			case UPDATE_ITEM:
				int pos = msg.arg1;
				onItemUpdated(pos);
				break;
				
			case DATA_CHANGED: 
			{
				sortNames();
				onDataChanged();
			}
			break;
			}
		}
	};

	@Override
	public void onTaskDone(ScannerBase finishedScanner) {
	
		// Any finished scanner, SND included, triggers a full re-sort and refresh.
		Message msg = new Message();
		msg.what = DATA_CHANGED;
		uiHandler.sendMessage(msg);
	}

	@Override
	public void onProgress(String path, int previousSize, int added) {

		Message msg = new Message();
		// Only a folder's first batch, with previousSize 0, adds a name; later batches for the
		// same path post nothing.
		if(previousSize > 0) return;
		
		msg.what = LOAD_TASK;
		msg.arg1 = names.size();
		msg.obj = path;
		uiHandler.sendMessage(msg);
		
	}
	
	public abstract void onDataReady();
	public abstract void onItemUpdated(int pos);
	public abstract void onDataChanged();
	public abstract ScanerType getScanerType();

	/**
	 * The key names this page in the StatService start and end events.
	 */
	public BaseSyncFragment(String key) {
		pageTag = key;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		// Attaches now if the service is already connected; bindScanner returns early once
		// attached, so the service callback's call does no harm.
		if(syncService != null){
			bindScanner();
		}
	}
	
	@Override
	public void onPageVisibility(boolean visible) {
		
		// Visibility changes open and close a StatService page session named by pageTag.
		if(visible) {
			StatService.onPageStart(getActivity(), pageTag);
		}else {
			StatService.onPageEnd(getActivity(), pageTag);
		}
	}
}
