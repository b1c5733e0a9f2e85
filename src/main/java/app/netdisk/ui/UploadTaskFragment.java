/*
 * Shows the upload task list and a network status line. onViewCreated creates the TaskAdapter,
 * starts and binds NetDiskSyncService, and joins the NetworkState listeners. When the binding
 * connects, the adapter is given the upload manager's active and stopped lists and registered as
 * its observer. refreshUploadStatus rewrites the status line from the network state and the upload
 * preference when the service connects, the page becomes visible or the network changes.
 * onDestroyView leaves the network listeners, drops the observer and unbinds.
 */
package app.netdisk.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mobstat.StatService;
import com.selmezo.R;
import com.selmezo.core.NetworkState;
import com.selmezo.ui.NetDiskSyncService;

public class UploadTaskFragment extends BaseFragment implements NetworkState.Listener {
    public TextView networkText;
    public static final int defaultFlag = 0;
    public RecyclerView taskList;
    public NetDiskSyncService syncService = null;
    public TaskAdapter taskAdapter = null;
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast to LocalBinder relies on the service running in this process and returning
            // its local binder.
            syncService = ((NetDiskSyncService.LocalBinder) service).getService();

            // The adapter is created before bindService is called in onViewCreated, so it exists
            // by the time this runs. The adapter receives the manager's own list objects, assigned
            // by reference.
            if (taskAdapter != null) {
                taskAdapter.syncService = syncService;
                taskAdapter.activeTasks = syncService.uploadManager.activeTasks;
                taskAdapter.stoppedTasks = syncService.uploadManager.stoppedTasks;

                syncService.uploadManager.observers.add(taskAdapter);
                taskAdapter.notifyDataSetChanged();
                refreshUploadStatus();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };


    @Override
    public void onPageVisibility(boolean visible) {
        // Re-reads the manager's lists and redraws when the page comes into view. Before the
        // service connects, only the status line is refreshed.
        if (visible && taskAdapter != null) {
            if (taskAdapter.syncService != null) {
                taskAdapter.activeTasks = taskAdapter.syncService.uploadManager.activeTasks;
                taskAdapter.stoppedTasks = taskAdapter.syncService.uploadManager.stoppedTasks;
                taskAdapter.notifyDataSetChanged();
            }
            refreshUploadStatus();
        }
        // Reports page start and end to StatService under one fixed page name.
        if(visible) {
            StatService.onPageStart(requireActivity(),"备份任务");
        } else {
            StatService.onPageEnd(requireActivity(),"备份任务");
        }
    }

    public final void setNetworkStatus(String text, boolean error) {
        networkText.setText(text);
        // Error states are shown in red, all others in black.
        if(error) {
            networkText.setTextColor(requireContext().getColor(R.color.red));
        } else {
            networkText.setTextColor(requireContext().getColor(R.color.black));
        }
    }

    public final void refreshUploadStatus() {
        if(taskAdapter == null) return;
        boolean hasTasks = false;
        // Both lists must be set and at least one must be non-empty. Otherwise the status line
        // keeps its previous text.
        if(taskAdapter.activeTasks != null && taskAdapter.stoppedTasks != null) {
            hasTasks = !taskAdapter.activeTasks.isEmpty() || !taskAdapter.stoppedTasks.isEmpty();
        }
        if(!hasTasks) {
            return;
        }
        NetworkState.Type state = NetworkState.instance.state;
        // NONE shows the paused message, and MOBILE and WIFI each get their own text. Any other
        // type leaves the text unchanged.
        if(state == NetworkState.Type.NONE) {
            setNetworkStatus("当前无网络连接，暂停上传", true);
        } else {
            if (state == NetworkState.Type.MOBILE) {
                // The network_upload preference falls back to wifi when unset, so mobile data then
                // shows the wifi-only paused message. Any other value shows the mobile-upload
                // notice, also in red.
                String setting = androidx.preference.PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("network_upload", "wifi");
                if(setting.equalsIgnoreCase("wifi")) {
                    setNetworkStatus("您选择在连接wifi时才允许备份，当前使用的是移动网络，暂停上传", true);
                } else {
                    setNetworkStatus("当前使用移动网络流量上传", true);
                }
            } else if (state == NetworkState.Type.WIFI) {
                setNetworkStatus("当前使用WIFI网络上传", false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_task_upload, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        networkText = (TextView)v.findViewById(R.id.uplodaTaskNetwork);
        taskList = (RecyclerView) v.findViewById(R.id.task_list_upload);
        taskAdapter = new TaskAdapter(requireActivity());
        GridLayoutManager manager = new GridLayoutManager(requireActivity(), 1);
        taskList.setLayoutManager(manager);
        taskList.setAdapter(taskAdapter);

        Intent intent = new Intent(requireActivity(), NetDiskSyncService.class);
        // The service is started as well as bound, so it keeps running after unbindService in
        // onDestroyView until it is stopped.
        requireActivity().startService(intent);

        intent = new Intent(requireActivity(), NetDiskSyncService.class);
        requireActivity().bindService(intent, serviceConnection, requireActivity().BIND_AUTO_CREATE);

        NetworkState ns = NetworkState.instance;
        // Both adding and removing this listener lock the listeners list.
        synchronized (ns.listeners) {
            ns.listeners.add(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Leaves the network listeners before unbinding, so a later state change does not refresh
        // this view.
        NetworkState ns = NetworkState.instance;
        synchronized (ns.listeners) {
            ns.listeners.remove(this);
        }
        // Undoes the binding and the observer of onViewCreated and onServiceConnected.
        if (syncService != null) {
            syncService.uploadManager.observers.remove(taskAdapter);
        }
        requireActivity().unbindService(serviceConnection);
    }

    @Override
    public void onStateChanged(NetworkState.Type newState) {
        // The state change may be reported on another thread, so the status refresh is posted to
        // the UI thread.
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshUploadStatus();
            }
        });
    }
}
