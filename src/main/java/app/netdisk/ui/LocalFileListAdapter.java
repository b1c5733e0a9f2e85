/*
 * Expandable list adapter that shows local folders as groups and their files as children, taking
 * group names from folderNames and files from fileMap keyed by folder name. Scanner and string
 * callbacks either refresh the list directly or post an empty message to a Handler whose only job
 * is notifyDataSetChanged. Rows show encryption and upload state from the sync service and open a
 * per-file or per-folder menu. Tapping a file opens it, or, if it is encrypted, first decrypts it
 * to a sibling file on a background thread behind a wait popup.
 */
package app.netdisk.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.netdisk.ScanerListener;
import app.netdisk.StringCallback;
import app.netdisk.SyncTask;
import app.netdisk.RemoveListener;
import app.media.FileUtils;
import app.media.ScannerBase;

import com.baidu.mobstat.StatService;
import com.selmezo.R;
import com.selmezo.core.KeyItem;
import com.selmezo.core.MyException;
import com.selmezo.core.ScanerType;
import com.selmezo.ui.NetDiskSyncService;
import com.selmezo.util.FileItem;

import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

public class LocalFileListAdapter extends BaseExpandableListAdapter implements StringCallback,
        ScanerListener, MenuHost, RemoveListener{

    public Activity activity;
    public ArrayList<String> folderNames;
    public Map<String, Vector<FileItem>> fileMap;
    public final ScanerType scanerType;
    /**
     * Null until assigned from outside; both row builders call it, so it must be set before the
     * list draws any row.
     */
    public NetDiskSyncService syncService=null;

    public LocalFileListAdapter(Activity activity, ArrayList<String> folderNames,
                                    Map<String, Vector<FileItem>> fileMap,
                                    final ScanerType scanerType){
        this.activity = activity;
        this.fileMap = fileMap;
        this.scanerType=scanerType;
        this.folderNames=folderNames;
    }

    /**
     * Built with no Looper argument, the Handler binds to the looper of the thread that constructs
     * the adapter, and every posted refresh runs there.
     */
    public Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            notifyDataSetChanged();
        }
    };

    @Override
    public void onValue(String val){
        // Only a value that matches a folder already shown triggers a refresh; any other value is
        // ignored.
        if(this.folderNames.indexOf(val)>=0)
            handler.sendMessage(new Message());
    }

    @Override
    public void onFolderRemoved(ScannerBase scanner, String key) {
        // The folder leaves both the map and the name list so group count and children stay in
        // step; this refresh runs directly on the caller's thread, not through the handler.
        fileMap.remove(key);
        this.folderNames.remove(key);
        notifyDataSetChanged();
    }

    @Override
    public void onScanResult(String path, SyncTask uploadState) {
        // Every scan result triggers a refresh, whatever the path.
        handler.sendMessage(new Message());
    }

    /**
     * Serves as the retry callback: a key picked after a decrypt error starts decryptAndOpen again
     * on the same file.
     */
    public class DecryptCallback implements EncryptionKeyHelper.KeyItemCallback{
        public String fileName;
        public DecryptCallback(String fileName){this.fileName=fileName;}
        @Override
        public void onKeyChosen(KeyItem key) {
            decryptAndOpen(key, fileName);
        }
    };

    /**
     * Shows a wait popup and decrypts on a new thread, then dismisses the popup and opens the output
     * on the handler's thread. On MyException it passes the error to handleDecryptError along with a
     * retry callback.
     */
    public void decryptAndOpen(final KeyItem key, final String fileName){
        // Output path is the input minus its last four characters, e.g. "notes.txt.abc"
        // becomes "notes.txt". A name shorter than four characters throws
        // StringIndexOutOfBoundsException.
        final String outFile=fileName.substring(0, fileName.length()-4);
        View mainView = activity.getWindow().getDecorView();
        // The popup is not focusable and ignores outside touches, so it stays up until the
        // background task posts its dismissal.
        final PopupWindow popup = new PopupWindow();
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setFocusable(false);
        popup.setOutsideTouchable(false);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        LayoutInflater inflater = LayoutInflater.from(mainView.getContext());
        View view = inflater.inflate(R.layout.diag_wait, null);
        TextView tview = (TextView) view.findViewById(R.id.textWaitTitle);
        tview.setText("正在解密文件...");
        popup.setContentView(view);
        popup.showAtLocation(mainView, Gravity.CENTER, 0, 0);
        // decryptAndOpen returns as soon as this thread starts; the decryption itself runs off the
        // handler's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MyException excp=null;
                try{
                    NetDiskSyncService.decryptFile(key, fileName, outFile);
                }catch(MyException _excp){excp=_excp;}
                // Only MyException is caught; it is copied into a final local so the posted
                // runnable can read it.
                final MyException error=excp;
                // The popup is dismissed before the output is opened or the error is shown.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        popup.dismiss();
                        if(error==null) {
                            FileUtils.openFile(activity, outFile);
                            return;
                        }
                        error.printStackTrace();
                        EncryptionKeyHelper.handleDecryptError(activity, key, error, new DecryptCallback(fileName));
                    }
                });
            }
        }).start();
    }

    @Override
    public void onItemRemoved(ScannerBase scanner, String folder, int position, FileItem item) {
        // The position and item are not used; any removal redraws the whole list.
        notifyDataSetChanged();
    }

    public class FileItemClickListener implements View.OnClickListener {
        public FileItem item;
        public FileItemClickListener(FileItem item){this.item=item;}

        @Override
        public void onClick(View v) {
            if(item.encrypted){
                // The key is looked up from the file path, and whatever findKey returns goes to
                // decryptAndOpen.
                KeyItem key=EncryptionKeyHelper.findKey(item.path);
                StatService.onPageStart(activity, "打开本地加密文件");
                // Because decryptAndOpen only starts a thread, the page-end mark right after it is
                // recorded before decryption finishes.
                decryptAndOpen(key, item.path);
                StatService.onPageEnd(activity, "打开本地加密文件");
            }else{
                if(item.type==FileItem.Type.AUDIO){
                    StatService.onPageStart(activity, "打开本地非加密音频");
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(item.getUri(v.getContext()), "audio/*");
                    // the viewer reads the FileProvider uri only with this grant
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(intent);
                     StatService.onPageEnd(activity, "打开本地非加密音频");
                }else{
                    StatService.onPageStart(activity, "打开本地非加密文档");
                    FileUtils.openFile(activity, item.path);
                    StatService.onPageEnd(activity, "打开本地非加密文档");
                }
            }
        }
    };

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        String key=folderNames.get(groupPosition);
        return this.fileMap.get(key).get(childPosition);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View item = convertView;
        // A recycled row is reused; only a null convertView inflates a new one.
        if (item== null) {
            item = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_item, parent, false);
        }
        if(groupPosition>=folderNames.size()){
            return null;
        }
        final String key=folderNames.get(groupPosition);
        final Vector<FileItem> items=this.fileMap.get(key);
        // A folder with no file vector, or a child index past its end, gets the row back without
        // binding its content.
        if(items==null)
            return item;
        if(childPosition>=items.size())
            return item;
        final FileItem fileItem = items.get(childPosition);
        ImageView imageGroupIcon = (ImageView) item.findViewById(R.id.item_group_icon_iv);
        if(fileItem.encrypted) {
            imageGroupIcon.setImageResource(R.drawable.encrypt_file);
        }else{
            imageGroupIcon.setImageResource(R.drawable.file);
        }
        TextView fileTv = (TextView) item.findViewById(R.id.textAudioFolder);
        ImageButton btnUploadStatus = (ImageButton) item.findViewById(R.id.imageAudioUploadStatus);
        fileTv.setText(fileItem.name);
        fileTv.setOnClickListener(new FileItemClickListener(fileItem));
        // Upload state for this path is read under a fixed service name: null hides the status
        // icon but keeps its space, true shows the completed cloud, false the uploading cloud.
        Boolean completed=syncService.getUploadState("baidu", fileItem.path);
        if(completed!=null) {
            btnUploadStatus.setVisibility(View.VISIBLE);
            if(completed)
                btnUploadStatus.setBackgroundResource(R.drawable.cloud_comp);
            else
                btnUploadStatus.setBackgroundResource(R.drawable.cloud_upload);
        }else{
            btnUploadStatus.setVisibility(View.INVISIBLE);
        }
        ImageButton btnSettings = (ImageButton) item.findViewById(R.id.imageAudioMenu);
        // The menu receives the adapter itself plus the group and child positions captured for
        // this row.
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocalFileItemMenu menu=new LocalFileItemMenu(scanerType, syncService, key, fileItem, activity, view,
                        LocalFileListAdapter.this, groupPosition, childPosition);
                menu.show();
            }
        });
        return item;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        String key=folderNames.get(groupPosition);
        Vector<FileItem> items=this.fileMap.get(key);
        // A folder name with no file vector counts as zero children.
        if(items==null)
            return 0;
        return items.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return folderNames.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return folderNames.size();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groupPosition+childPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View item = convertView;
        if (item== null) {
            item = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_folder, parent, false);
        }
        final ImageView imageGroupIcon = (ImageView) item.findViewById(R.id.item_group_expand_state);
        TextView fileTv = (TextView) item.findViewById(R.id.textAudioFolder);
        ImageButton btn = (ImageButton) item.findViewById(R.id.imageAudioUploadSettings);
        final String key=folderNames.get(groupPosition);
        final Vector<FileItem> files=this.fileMap.get(key);
        // The header shows the folder name followed by its file count in parentheses with a unit
        // suffix, e.g. 3 files gives the name then (3…); a missing vector shows 0.
        if(files==null)
            fileTv.setText(key+"(0项)");
        else{
            fileTv.setText(new StringBuilder().append(key).append("(").append(files.size()).append("项)").toString());
        }
        if(isExpanded)
            imageGroupIcon.setImageResource(R.drawable.expand_false);
        else
            imageGroupIcon.setImageResource(R.drawable.expand_true);
        ImageButton btnSettings = (ImageButton) item.findViewById(R.id.imageAudioMenu);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The folder menu is given -1 as its child position.
                FolderItemMenu menu=new FolderItemMenu(scanerType, syncService, key, activity,
                        view, LocalFileListAdapter.this, groupPosition, -1);
                menu.show();
            }
        });
        // A null folder key hides the upload-settings button entirely; an empty name shows the
        // plain cloud icon and any other name the key icon.
        String keyName=syncService.getFolderKey(key);
        if(keyName!=null){
            btn.setVisibility(ImageView.VISIBLE);
            if(keyName.isEmpty())
                btn.setBackgroundResource(R.drawable.cloud);
            else
                btn.setBackgroundResource(R.drawable.cloud_key);
        }else{
            btn.setVisibility(ImageView.GONE);
        }
        return item;
    }
}
