/*
 * Receives the result of a delete command for one network-disk file: on success it drops that file
 * from the list adapter and redraws, and in either case it shows a toast naming the file, with the
 * error message on failure.
 */
package app.netdisk.ui;

import android.widget.Toast;

import com.selmezo.cymevio.FileInfo;
import com.selmezo.core.NetDiskCmd;

public class DeleteCallback implements NetDiskCmd.Callback{
    public final NetDiskFileListAdapter adapter;
    public final FileInfo file;
    public final String fileName;
    public DeleteCallback(NetDiskFileListAdapter adapter, FileInfo file, String fileName){
        this.adapter=adapter;this.file=file;this.fileName=fileName;
    }
    @Override
    public void onSuccess(){
        // List.remove matches by equals; if the entry is no longer there the list is unchanged,
        // but the success toast still shows.
        adapter.files.remove(file);
        adapter.notifyDataSetChanged();
        Toast.makeText(adapter.activity, String.format("%s 删除成功", fileName), Toast.LENGTH_SHORT).show();
    }
    @Override
    public void onError(NetDiskCmd.CmdExcp error){
        Toast.makeText(adapter.activity, String.format("%s 删除失败：%s", fileName, error.getMessage()),
                Toast.LENGTH_SHORT).show();
    }
}
