package app.netdisk;

import app.media.ScannerBase;

import com.selmezo.util.FileItem;

public interface TransferListener {
    void onError(ScannerBase scanner, String msg);
    void onFileProgress(ScannerBase scanner,String filepath,int progress,FileItem folder);
}
