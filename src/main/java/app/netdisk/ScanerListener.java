/*
 * Callback contract that reports one scan result: a path together with its sync task state.
 */
package app.netdisk;

public abstract interface ScanerListener {
    public abstract void onScanResult(String path, SyncTask uploadState);
}
