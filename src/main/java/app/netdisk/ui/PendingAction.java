package app.netdisk.ui;

import android.app.Activity;

import app.cymevio.listing.KeyImportTask;

/**
 * Holds the popup, activity, key callback and dialog listener for a key import. It only stores
 * them and adds no behaviour of its own.
 */
public class PendingAction implements KeyImportTask.Callback{
    public final WaitPopup host;
    public final Activity activity;
    public final EncryptionKeyHelper.KeyItemCallback callback;
    public final ConfirmDialog.DialogClickListener dialog;
    public PendingAction(WaitPopup host, Activity activity, EncryptionKeyHelper.KeyItemCallback callback,
                  ConfirmDialog.DialogClickListener dialog){
        this.host=host;
        this.activity=activity;
        this.callback=callback;
        this.dialog=dialog;
    }
}
