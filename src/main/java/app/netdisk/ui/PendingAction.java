package app.netdisk.ui;

import android.app.Activity;

import app.cymevio.listing.KeyImportTask;

/**
 * Holds the popup, activity, key callback and cancel listener for a key import. It only stores
 * them and adds no behaviour of its own.
 */
public class PendingAction implements KeyImportTask.Callback{
    public final WaitPopup popup;
    public final Activity activity;
    public final EncryptionKeyHelper.KeyItemCallback callback;
    public final ConfirmDialog.DialogClickListener cancel;
    public PendingAction(WaitPopup popup, Activity activity, EncryptionKeyHelper.KeyItemCallback callback,
                  ConfirmDialog.DialogClickListener cancel){
        this.popup=popup;
        this.activity=activity;
        this.callback=callback;
        this.cancel=cancel;
    }
}
