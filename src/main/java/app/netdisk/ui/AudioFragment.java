/*
 * Lists the audio scanner's folders in an expandable list through LocalFileListAdapter. Scan
 * progress arrives in onProgress, which posts a LOAD_TASK message. The handler then adds the
 * folder name and refreshes the list on its own thread. The adapter joins three listener lists in
 * onDataReady and leaves the same three in onDestroyView.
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

public class AudioFragment extends BaseSyncFragment {
    public LocalFileListAdapter audioAdapter;
    public ExpandableListView audioList;

    /**
     * Created with no looper argument, so it handles messages on the looper of the thread that
     * constructs the fragment.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOAD_TASK: {
                    // The name is added through the inherited addName before the refresh, so the
                    // new group appears in the same pass.
                    addName((String)msg.obj);
                    audioAdapter.notifyDataSetChanged();
                } break;
            }
        }
    };

    public AudioFragment(String fragTag) {
        super(fragTag);
    }

    @Override
    public ScanerType getScanerType() {
        return ScanerType.AUDIO;
    }

    @Override
    public void onDataReady() {
        audioList = (ExpandableListView)getView().findViewById(R.id.audio_list);
        if(scanner == null) {
            return;
        }
        audioAdapter = new LocalFileListAdapter(requireActivity(), names, scanner.itemsByFolder, ScanerType.AUDIO);
        audioAdapter.syncService = syncService;
        // The adapter is registered for sync changes, scanner removals and scan events. Each list
        // joined here is left again in onDestroyView.
        syncService.listeners.add(audioAdapter);
        scanner.removeListeners.add(audioAdapter);
        syncService.scanListeners.add(audioAdapter);
        audioList.setAdapter(audioAdapter);
    }

    @Override
    public void onDataChanged() {
        audioAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null adapter means onDataReady stopped before registering, so no list holds it.
        if(audioAdapter != null) {
            if(scanner != null) {
                scanner.removeListeners.remove(audioAdapter);
            }
            syncService.listeners.remove(audioAdapter);
            syncService.scanListeners.remove(audioAdapter);
        }
    }

    /**
     * Only a previousSize of zero or below queues a folder name, and positive sizes are dropped. The
     * message defers addName and the refresh to the handler's thread, whichever thread reports
     * progress.
     */
    @Override
    public void onProgress(String folderPath, int previousSize, int added) {
        Message msg = new Message();
        if(previousSize > 0) {
            return;
        }
        msg.what = LOAD_TASK;
        msg.arg1 = names.size();
        msg.obj = folderPath;
        handler.sendMessage(msg);
    }

    @Override
    public void onItemUpdated(int position) {

    }
}
