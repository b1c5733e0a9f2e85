/*
 * Turns the key chosen in a spinner into a callback once the dialog is confirmed. Positions before
 * the last map to key ids in the keys array and then to KeyItems in keyMap; a key that passes
 * verify goes straight to the callback, one that fails leads to an invalid-key prompt, and the
 * last position opens key entry with the stored cancel listener.
 */
package app.netdisk.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Spinner;

import com.selmezo.core.KeyItem;

import java.util.Map;

public class KeySelectListener implements ConfirmDialog.DialogBooleanClickListener{
    public final Spinner spinner;
    public final String[] keys;
    public final Map keyMap;
    public final EncryptionKeyHelper.KeyItemCallback callback;
    public final Activity activity;
    public final ConfirmDialog.DialogClickListener cancel;
    public KeySelectListener(Spinner spinner, String[] keys, Map keyMap, EncryptionKeyHelper.KeyItemCallback callback,
                             Activity activity, ConfirmDialog.DialogClickListener cancel){
        this.spinner=spinner;
        this.keys=keys;
        this.keyMap=keyMap;
        this.callback=callback;
        this.activity=activity;
        this.cancel=cancel;
    }
    @Override
    public boolean onClick(DialogInterface dialog, int which){
        int idx=spinner.getSelectedItemPosition();
        // the last entry stands for entering a new key
        if(idx<keys.length-1) {
            // With a keys array of length 3, positions 0 and 1 read stored ids here and position 2
            // goes to key entry instead.
            String id=keys[idx];
            // keyMap is a raw Map, so the value is cast; the keys array and the map must agree on
            // ids.
            KeyItem key=(KeyItem)keyMap.get(id);
            if(key.verify()){
                callback.onKeyChosen(key);
            }else{
                // The rejected key and the same callback are handed to the invalid-key prompt.
                EncryptionKeyHelper.promptInvalidKey(activity, "口令无效", "该口令信息已无效，是否重新输入口令并继续？", key, callback);
            }
        }
        else
            EncryptionKeyHelper.showKeyEntry(activity, callback, this.cancel);
        return true;
    }
}
