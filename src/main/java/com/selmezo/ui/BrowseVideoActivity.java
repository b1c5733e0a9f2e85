/*
 * Shows the files of one album folder, named by the ALBUM_DIR extra, in a grid and keeps the grid
 * in step with the sync service and the album scanner. onCreate wires the share, select-all and
 * delete buttons, then starts and binds NetDiskSyncService. Only when the binding arrives does the
 * connection callback look up the folder's item list, build the grid and register this activity as
 * a listener. Scan results and progress reports become handler messages that notify the adapter,
 * while removal callbacks notify it directly. Opening an item hands a decrypted URI to an external
 * viewer, and for encrypted items the file of that name in the cache directory is deleted when the
 * viewer returns.
 */
package com.selmezo.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.media.ScannerBase;
import app.netdisk.ProgressCallback;
import app.netdisk.ScanerListener;
import app.netdisk.ScanerRegistry;
import app.netdisk.SyncTask;
import app.netdisk.RemoveListener;
import app.netdisk.ui.DeleteClickListener;
import app.netdisk.ui.AlbumFileListAdapter;
import app.netdisk.ui.EncryptionKeyHelper;
import app.netdisk.ui.SelectAllClickListener;
import app.netdisk.ui.ShareClickListener;

import com.baidu.mobstat.StatService;
import com.selmezo.R;
import com.selmezo.core.KeyItem;
import com.selmezo.core.MyException;
import com.selmezo.core.ScanerType;
import com.selmezo.util.FileItem;

import java.io.File;
import java.util.Vector;

public class BrowseVideoActivity extends Activity implements ScanerListener, ProgressCallback, RemoveListener {
    /**
     * Folder key from the ALBUM_DIR intent extra. It picks the item list from the scanner and
     * filters out callbacks that name another folder.
     */
    public String albumDir = null;

    /**
     * The list object the scanner holds for albumDir, also handed to the adapter, so every index
     * sent to the adapter is an index into this list. It is null until the service connects.
     */
    public Vector<FileItem> fileItems;
    public NetDiskSyncService syncService = null;
    public ScannerBase albumScanner = null;

    public ImageButton shareButton;
    public TextView shareText;

    public ImageButton selectButton;
    public TextView selectText;

    public ImageButton deleteButton;
    public TextView deleteText;

    public RecyclerView recyclerView;
    public AlbumFileListAdapter adapter;

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName serviceName, IBinder binder) {
            syncService = ((NetDiskSyncService.LocalBinder)binder).getService();
            // The scanner and its list are fetched only after binding, so the members that use
            // fileItems, adapter or albumScanner expect the connection to have arrived already.
            albumScanner = ScanerRegistry.instance.getScaner(ScanerType.ALBUM);
            fileItems = albumScanner.itemsByFolder.get(albumDir);
            // With no list for the folder, the grid gets no adapter and no listener is registered.
            if(fileItems != null) {
                recyclerView = findViewById(R.id.recycler_view);
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                // Columns are about 300 pixels wide. A 1080-pixel screen gives 1080/300 = 3
                // columns and tiles of 1080/3 - 10 = 350 pixels. A screen narrower than 300 pixels
                // would give 0 columns, so that case is raised to 1.
                int columns = dm.widthPixels/300;
                if(columns == 0) columns = 1;
                int imgWidth = dm.widthPixels/columns - 10;
                GridLayoutManager manager = new GridLayoutManager(BrowseVideoActivity.this, columns);
                recyclerView.setLayoutManager(manager);
                adapter = new AlbumFileListAdapter(syncService, BrowseVideoActivity.this, fileItems, imgWidth);
                recyclerView.setAdapter(adapter);

                // Registering after the adapter is set means callbacks only arrive once it exists;
                // onDestroy removes these same three registrations.
                syncService.scanListeners.add(BrowseVideoActivity.this);
                albumScanner.scanListeners.add(BrowseVideoActivity.this);
                albumScanner.removeListeners.add(BrowseVideoActivity.this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Built during construction, so messages are handled on the main thread. The "what" codes must
     * match the senders: 0 refreshes the item at list index arg1, and 1 carries an index in arg1
     * and an item count in arg2.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    int position = msg.arg1;
                    adapter.notifyItemChanged(position);
                } break;

                case 1: {
                    int index = msg.arg1;
                    int count = msg.arg2;
                    adapter.notifyItemRangeInserted(index, count);
                } break;
            }
        }
    };

    /**
     * Passed to EncryptionKeyHelper.handleDecryptError when decryption fails. It retries openFile with the key the
     * user gives and redraws the whole list if the retry succeeds.
     */
    public class OpenFileCallback implements EncryptionKeyHelper.KeyItemCallback {
        public BrowseVideoActivity activity = null;
        public FileItem fileItem = null;

        public OpenFileCallback(BrowseVideoActivity activity, FileItem fileItem) {
            this.activity = activity;
            this.fileItem = fileItem;
        }

        @Override
        public void onKeyChosen(KeyItem keyItem) {
            if(activity.openFile(keyItem, fileItem)) {
                adapter.notifyItemRangeChanged(0, fileItems.size());
            }
        }
    }

    /**
     * updateSelectAllView compares this count with the list size to decide whether everything is
     * selected.
     */
    public int countSelected() {
        int count = 0;
        for(FileItem fileItem : fileItems) {
            if (fileItem.checked)
                ++count;
        }
        return count;
    }

    /**
     * The adapter is reached through the handler's code 0 rather than directly. Only the first
     * item whose path matches is refreshed, and an unknown path sends nothing.
     */
    public void onScanResult(String path, SyncTask task) {
        for(int i = 0; i < fileItems.size(); ++i) {
            FileItem fileItem = fileItems.get(i);
            if(fileItem.path.equals(path)) {
                Message msg = new Message();
                msg.what = 0;
                msg.arg1 = i;
                handler.sendMessage(msg);
                break;
            }
        }
    }

    /**
     * Folder removals are ignored; only item removals inside this album are acted on.
     */
    public void onFolderRemoved(ScannerBase scanner, String folderName) {
    }

    /**
     * position is the removed item's index in the scanner's list. After that single removal, every
     * position up to the list's current size is redrawn so that later items show their new places.
     */
    public void onItemRemoved(ScannerBase scanner, String parentDir, int position, FileItem fileItem) {
        if(parentDir.equals(albumDir)) {
            adapter.notifyItemRangeRemoved(position, 1);
            adapter.notifyItemRangeChanged(0, fileItems.size());
        }
    }

    /**
     * Progress for other folders is dropped. For this album, index and count travel as arg1 and
     * arg2 of a code 1 message, which the handler turns into an insertion of count items starting
     * at index.
     */
    public void onProgress(String parentDir, final int index, final int count) {
        if(!parentDir.equals(albumDir))
            return;

        Message msg = new Message();
        msg.what = 1;
        msg.arg1 = index;
        msg.arg2 = count;
        handler.sendMessage(msg);
    }

    /**
     * Passing true switches the label and icon to the all-selected state only when countSelected
     * equals the list size. Passing false always resets them. With an empty list, true counts 0 of
     * 0 and so switches.
     */
    public void updateSelectAllView(boolean isAllSelect) {
        if (isAllSelect) {
            if(countSelected() == fileItems.size()) {
                selectText.setText("取消全选");
                selectButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_sel_true_72));
            }
        } else {
            selectText.setText("全选");
            selectButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_sel_false_72));
        }
    }

    /**
     * position is advanced for every item, including unchanged ones, so it stays equal to the list
     * position. Only items whose state actually flips are redrawn.
     */
    public void setAllSelected(boolean selected) {
        int position = 0;
        for(FileItem fileItem : fileItems) {
            if(fileItem.checked != selected) {
                fileItem.checked = selected;
                adapter.notifyItemChanged(position);
            }
            ++position;
        }
    }

    /**
     * Returns true once the viewer has been started. On MyException it returns false and hands the
     * error, the key and an OpenFileCallback to EncryptionKeyHelper; that callback's onKeyChosen
     * calls openFile again with the chosen key.
     */
    public boolean openFile(KeyItem keyItem, FileItem fileItem) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            Uri uri = fileItem.getDecryptedUri(keyItem, this);
            intent.setDataAndType(uri, "image/*");
            // Only encrypted items remember their URI, so only their decrypted copy is deleted when
            // the viewer returns with request code 3.
            if(fileItem.encrypted) {
                tempUri = uri;
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            this.startActivityForResult(intent, 3);
            return true;
        } catch (MyException e) {
            e.printStackTrace();
            EncryptionKeyHelper.handleDecryptError(BrowseVideoActivity.this, keyItem, e, new OpenFileCallback(BrowseVideoActivity.this, fileItem));
            return false;
        }
    }

    /**
     * Decrypted URI awaiting cleanup. openFile sets it for encrypted items, and onActivityResult
     * clears it for request code 3. A second open before the viewer returns replaces it.
     */
    public Uri tempUri = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from a screen started outside this class; code 3 is the viewer
        // started by openFile.
        switch(requestCode) {
            // A result of 2 carries the old path and newPath extras, and the item with the old
            // path takes the new path and a new name.
            case 1: {
                if(resultCode == 2) {
                    String path = data.getStringExtra("path");
                    String newPath = data.getStringExtra("newPath");
                    for(int i = 0; i < fileItems.size(); ++i) {
                        FileItem fileItem = fileItems.get(i);
                        if(fileItem.path.equals(path)) {
                            String fileName = "";
                            // The name is the text after the last slash, so "/a/b/c.mp4" gives
                            // "c.mp4". If the only slash is at index 0, or there is none, the name
                            // stays empty.
                            int index = newPath.lastIndexOf('/');
                            if (index > 0) {
                                fileName = newPath.substring(index + 1);
                            }

                            fileItem.path = newPath;
                            fileItem.name = fileName;

                            adapter.notifyItemRangeChanged(i, 1);
                            // Stops at the first match; if no path matches, the list is left
                            // unchanged.
                            return;
                        }
                    }
                }

            } break;

            case 3: {
                if(tempUri != null) {
                    // Only the URI's last segment is used, so the file deleted is the one of that
                    // name directly inside the cache directory.
                    String path = new File(getCacheDir(), tempUri.getLastPathSegment()).getPath();
                    File file = new File(path);
                    if(file.exists()) {
                        file.delete();
                    }

                    tempUri = null;
                }
            } break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browse_video);

        // Read before the service is bound, because the connection callback uses it to pick the
        // item list.
        albumDir = getIntent().getStringExtra("ALBUM_DIR");

        shareButton = findViewById(R.id.browse_bt_share);
        shareText = findViewById(R.id.browse_text_share);
        selectButton = findViewById(R.id.browse_bt_select);
        selectText = findViewById(R.id.browse_text_select);
        deleteButton = findViewById(R.id.browse_bt_delete);
        deleteText = findViewById(R.id.browse_text_delete);

        // Each listener is attached to both the icon and its label, so a tap on either acts the
        // same; each listener receives this activity.
        SelectAllClickListener selectAllClickListener = new SelectAllClickListener(this);
        selectButton.setOnClickListener(selectAllClickListener);
        selectText.setOnClickListener(selectAllClickListener);

        ShareClickListener shareClickListener = new ShareClickListener(this);
        shareButton.setOnClickListener(shareClickListener);
        shareText.setOnClickListener(shareClickListener);

        DeleteClickListener deleteClickListener = new DeleteClickListener(this);
        deleteButton.setOnClickListener(deleteClickListener);
        deleteText.setOnClickListener(deleteClickListener);

        // Started as well as bound, so the service can keep running after unbindService in
        // onDestroy.
        startService(new Intent(BrowseVideoActivity.this, NetDiskSyncService.class));

        Intent bindIntent = new Intent(BrowseVideoActivity.this, NetDiskSyncService.class);
        bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The null checks cover a destroy that happens before the connection arrived;
        // unbindService runs in either case.
        if(syncService != null) {
            syncService.scanListeners.remove(BrowseVideoActivity.this);
        }

        if(albumScanner != null) {
            albumScanner.scanListeners.remove(BrowseVideoActivity.this);
            albumScanner.removeListeners.remove(BrowseVideoActivity.this);
        }
        unbindService(serviceConnection);

        super.onDestroy();
    }

    /**
     * StatService time tracking follows the activity's pause and resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
}
