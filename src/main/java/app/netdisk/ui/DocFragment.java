/*
 * Shows scanned document files grouped by folder in an expandable list. Once the base class
 * reports data ready, it builds a LocalFileListAdapter over names and the scanner's itemsByFolder,
 * then registers that adapter with the sync service and scanner listener lists; onDestroyView
 * undoes those registrations. Folder progress reports arrive through onProgress and pass through
 * the handler, which adds the folder name and refreshes the list.
 */
package app.netdisk.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.selmezo.R;
import com.selmezo.core.ScanerType;

public class DocFragment extends BaseSyncFragment {
    public DocFragment(String name) {
        super(name);
    }

    @Override
    public ScanerType getScanerType() {
        return ScanerType.DOC;
    }

    @Override
    public void onDataReady() {
        // listView is looked up before the scanner check, so it is set even when no adapter can be
        // built. getView must be non-null at this point.
        this.listView = this.getView().findViewById(R.id.doc_list);

        if (this.scanner == null) return;

        this.adapter = new LocalFileListAdapter(requireActivity(), this.names, this.scanner.itemsByFolder, ScanerType.DOC);
        this.adapter.syncService = this.syncService;
        // The same adapter instance goes into three lists, and onDestroyView removes it from each,
        // so these registrations and those removals must stay in step.
        this.syncService.listeners.add(this.adapter);
        this.scanner.removeListeners.add(this.adapter);
        this.syncService.scanListeners.add(this.adapter);

        this.listView.setAdapter(this.adapter);
    }

    @Override
    public void onDataChanged() {
        // Assumes onDataReady has already created the adapter.
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_doc, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A null adapter means onDataReady returned early or never ran, so nothing was registered.
        // The scanner's list is only touched when a scanner is present.
        if (this.adapter != null) {
            if (this.scanner != null)
                this.scanner.removeListeners.remove(this.adapter);
            this.syncService.listeners.remove(this.adapter);
            this.syncService.scanListeners.remove(this.adapter);
        }
    }

    @Override
    public void onItemUpdated(int pos) {
    }

    /**
     * A Handler built with no Looper argument delivers on the looper of the thread that created
     * the fragment, so addName and the list refresh run there rather than on whatever thread
     * called onProgress. Messages other than LOAD_TASK are ignored.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOAD_TASK:
                    addName((String)msg.obj);
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    public void onProgress(String folder, int previousSize, int added) {
        Message msg = new Message();
        // Only reports with previousSize 0 or below post the folder name. arg1 records the name count
        // at that moment, but the handler never reads it.
        if (previousSize <= 0) {
            msg.what = LOAD_TASK;
            msg.arg1 = this.names.size();
            msg.obj = folder;
            this.handler.sendMessage(msg);
        }
    }

    public LocalFileListAdapter adapter; // 绑定listview容器和绑定用adapter连接.
    public ExpandableListView listView;
}
