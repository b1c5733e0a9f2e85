package app.netdisk;

public abstract interface ScanerListener {
    public abstract void onScanResult(String paramString, SyncTask paramSyncTask);
}
