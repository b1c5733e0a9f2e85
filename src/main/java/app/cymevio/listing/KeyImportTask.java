/*
 * Carries the remote and local paths of a key-backup download and turns its outcome into UI
 * actions. The handler receives message 1 after a successful download and message 2 from setResult
 * on any failure. Both cases cast callback to PendingAction, dismiss its wait popup and report
 * through EncryptionKeyHelper. For message 1, the downloaded file is read as JSON and each listed
 * key is saved into KeyBackupManager's key store.
 */
package app.cymevio.listing;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import app.media.Base64Codec;
import app.media.FileUtils;
import app.netdisk.KeyBackupManager;
import app.netdisk.ui.EncryptionKeyHelper;
import app.netdisk.ui.PendingAction;

import com.selmezo.core.KeyItem;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyImportTask {
    public interface Callback {
    }

    public String remotePath = null;
    public String localPath = null;
    public String result = "";
    public Callback callback = null;
    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs the task; messages posted from the download thread are handled there.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // download finished: import the keys listed in the local file
                    PendingAction action = (PendingAction) callback;
                    // callback must be a PendingAction; any other Callback implementation makes
                    // the cast above throw.
                    action.popup.dismissWait();
                    KeyBackupManager manager = KeyBackupManager.instance;
                    Activity activity = action.activity;
                    boolean imported = true;
                    try {
                        String content = FileUtils.readText(new File(localPath));
                        // Expected shape: an object whose keys array holds entries with keyTip,
                        // keyType and a Base64 verifyData. Each entry becomes a KeyItem whose
                        // third argument is null.
                        JSONArray keys = new JSONObject(content).getJSONArray("keys");
                        int count = 0;
                        for (int i = 0; i < keys.length(); i++) {
                            JSONObject obj = keys.getJSONObject(i);
                            String keyTip = obj.getString("keyTip");
                            int keyType = obj.getInt("keyType");
                            byte[] verifyData = Base64Codec.decode(obj.getString("verifyData"));
                            KeyItem item = new KeyItem(keyTip, keyType, null, verifyData);
                            manager.keyStore.saveKeyItem(activity, item);
                            count++;
                        }
                        // An empty keys array counts as failure. A parse error midway also fails,
                        // though items saved before it stay in the store.
                        if (count <= 0)
                            imported = false;
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                        imported = false;
                    }
                    if (imported)
                        EncryptionKeyHelper.importSucceeded(action.activity, action.callback, action.cancel);
                    else
                        EncryptionKeyHelper.importFailed(action.activity, action.callback, action.cancel);
                    break;
                }
                case 2: {
                    PendingAction action = (PendingAction) callback;
                    action.popup.dismissWait();
                    EncryptionKeyHelper.importFailed(action.activity, action.callback, action.cancel);
                    break;
                }
            }
        }
    };

    public KeyImportTask(final String remotePath, final String localPath, final Callback callback) {
        this.remotePath = remotePath;
        this.localPath = localPath;
        this.callback = callback;
    }

    /**
     * Stores the text and posts message 2, so the handler treats every call as a failed import.
     */
    public final void setResult(final String text) {
        result = text;
        Message message = handler.obtainMessage(2);
        handler.sendMessage(message);
    }
}
