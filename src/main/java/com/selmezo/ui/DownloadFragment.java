/*
 * Download task page. onViewCreated builds a one-column list backed by a DownloadTaskAdapter, then
 * starts and binds NetDiskSyncService. When the binding arrives, the adapter receives the
 * service's running and finished downloader lists and is registered as a download listener;
 * onDestroyView removes that registration and unbinds. Each time the page is shown again, the
 * adapter takes the lists anew and redraws, and page start and end events go to StatService under
 * one page name.
 */
package com.selmezo.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.netdisk.ui.BaseFragment;
import app.netdisk.ui.DownloadTaskAdapter;

import com.baidu.mobstat.StatService;
import com.selmezo.R;

public class DownloadFragment extends BaseFragment {

    public RecyclerView recyclerView;
    public NetDiskSyncService syncService = null;
    public DownloadTaskAdapter adapter = null;

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName serviceName, IBinder binder) {
            syncService = ((NetDiskSyncService.LocalBinder)binder).getService();
            // The adapter is built in onViewCreated before bindService is called.
            if(adapter != null) {
                adapter.syncService = syncService;
                // The adapter is given the manager's own list objects, so notifyDataSetChanged is
                // enough to show their current contents.
                adapter.runningTasks = syncService.downloadManager.downloaders;
                adapter.finishedTasks = syncService.downloadManager.finishedDownloaders;
                adapter.syncService.downloadManager.listeners.add(adapter);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onPageVisibility(boolean isShown) {
        if(isShown) {
            // Lists are re-read only once the service has connected; before that,
            // onServiceConnected assigns them.
            if(adapter != null && adapter.syncService != null) {
                adapter.runningTasks = adapter.syncService.downloadManager.downloaders;
                adapter.finishedTasks = adapter.syncService.downloadManager.finishedDownloaders;
                adapter.notifyDataSetChanged();
            }
        }

        if (isShown) {
            StatService.onPageStart(getActivity(), "下载任务");
        } else {
            StatService.onPageEnd(getActivity(), "下载任务");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_task_download, container, false);
    }

    public void onViewCreated(View view,  Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.task_list_download);
        adapter = new DownloadTaskAdapter(getActivity());
        // A one-column GridLayoutManager lays the tasks out as a plain vertical list.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        getActivity().startService(new Intent(getActivity(), NetDiskSyncService.class));
        Intent bindIntent = new Intent(getActivity(), NetDiskSyncService.class);
        getActivity().bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Undoes onViewCreated: the adapter stops listening and the binding ends. A recreated view
     * builds and binds them again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is registered only in onServiceConnected, so there is nothing to remove
        // before the service connects.
        if(syncService != null) {
            syncService.downloadManager.listeners.remove(adapter);
        }
        getActivity().unbindService(serviceConnection);
    }

    /**
     * These hooks report the same page name as onPageVisibility, so page time is counted across
     * both paging and the fragment's own pause and resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        StatService.onPageEnd(getActivity(), "下载任务");
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onPageStart(getActivity(), "下载任务");
    }
}
