/*
 * Holds the app-wide key backup state: a singleton with a flag saved in its own preferences file,
 * a semaphore that upload listeners release on error, and a pluggable KeyItemStore. The
 * SharedPrefsKeyStore implementation mirrors one preferences file of JSON strings, keyed by
 * keyTip, into an in-memory map. It writes new items to both places and can dump every item into a
 * temporary JSON file for backup.
 */
package app.netdisk;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import app.cymevio.listing.PrefsHelper;

import com.selmezo.core.KeyItem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.json.JSONException;

public class KeyBackupManager {
    public interface KeyItemStore {
        KeyItem getKeyItem(String keyTip);
        String exportBackup(Context context) throws IOException;
        boolean saveKeyItem( Context context,KeyItem item);

        Map<String, KeyItem> getAllKeyItems();
    }


    /**
     * Non-static inner class, so it can only be created through a KeyBackupManager instance. The
     * map is filled once in the constructor, so later changes made to the preferences file by
     * other code are not seen.
     */
    public class SharedPrefsKeyStore implements KeyItemStore {
        public Map<String, KeyItem> keyItems = new HashMap<String, KeyItem>();

        public SharedPrefsKeyStore(Context context) {
            SharedPreferences sp = context.getSharedPreferences("com.safedisk.enc.key.list", Context.MODE_PRIVATE);
            Map<String, ?> keyItemsStr = sp.getAll();
            if (keyItemsStr == null) {
                return;
            }
            Set<? extends Map.Entry<String, ?>> entrySet = keyItemsStr.entrySet();
            // Each stored value is cast to String and parsed into a KeyItem. An entry that fails
            // JSON parsing is logged and skipped, while a value stored as another type would throw
            // ClassCastException out of the constructor.
            for (Map.Entry<String, ?> entry : entrySet) {
                try {
                    KeyItem item = new KeyItem(entry.getKey(), (String) entry.getValue());
                    entry.getKey().getBytes();
                    this.keyItems.put(entry.getKey(), item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public KeyItem getKeyItem(String keyTip) {
            return this.keyItems.get(keyTip);
        }

        @Override
        public String exportBackup(Context context) throws IOException {
            // With no keys, no file is created and null is returned, so callers must treat null as
            // nothing to back up.
            if (this.keyItems.isEmpty()) {
                return null;
            }
            File tempfile = File.createTempFile("com.safedisk.config", null, context.getCacheDir());
            BufferedWriter bw = new BufferedWriter(new FileWriter(tempfile));
            Iterator<Map.Entry<String, KeyItem>> iter = this.keyItems.entrySet().iterator();
            // Commas go only between items: two items A and B give {"keys":[A,B]}, one gives
            // {"keys":[A]}. The order follows HashMap iteration, not insertion.
            bw.write("{\"keys\":[");
            while (iter.hasNext()) {
                String content = iter.next().getValue().getBackupString();
                bw.write(content);
                if (iter.hasNext()) {
                    bw.write(",");
                }

            }
            bw.write("]}");
            bw.close();
            return tempfile.getPath();
        }

        @Override
        public boolean saveKeyItem(Context context,KeyItem item) {
            SharedPreferences sp = context.getSharedPreferences("com.safedisk.enc.key.list", Context.MODE_PRIVATE);
            String keyTip = item.keyTip;
            String json = item.toJsonString();
            SharedPreferences.Editor edit = sp.edit();
            // json is a String, so only the putString branch of this chain runs. The item is saved
            // under its keyTip and replaces any earlier item with the same tip.
            if ((Object) json instanceof Integer) {
                edit.putInt(keyTip, (Integer) (Object) json);
            } else if (json instanceof String) {
                edit.putString(keyTip, json);
            } else if ((Object) json instanceof Float) {
                edit.putFloat(keyTip, (Float) (Object) json);
            } else if ((Object) json instanceof Long) {
                edit.putLong(keyTip, (Long) (Object) json);
            } else if ((Object) json instanceof Boolean) {
                edit.putBoolean(keyTip, (Boolean) (Object) json);
            }
            // The in-memory map is updated after the write is queued, and true is returned
            // whatever applyOrCommit does.
            PrefsHelper.CommitCompat.applyOrCommit(edit);
            this.keyItems.put(item.keyTip, item);
            return true;
        }

        @Override
        public Map<String, KeyItem> getAllKeyItems() {
            return this.keyItems;
        }

        public int keyCount() {
            return keyItems.size();
        }
    }


    public static KeyBackupManager instance = new KeyBackupManager();
    public boolean backedUp = false;
    /**
     * Null until assigned. It must be set before any TransferStateListener callback fires, because
     * those callbacks read and release its permits.
     */
    public Semaphore semaphore = null;
    public KeyItemStore keyStore = null;
    public SQLiteDatabase database = null;

    public void  saveBackupState(Context context,boolean backedUp){
        SharedPreferences sp=context.getSharedPreferences("com.safedisk.enc.key.backup.state",Context.MODE_PRIVATE);
        Boolean value= backedUp;
        SharedPreferences.Editor edit=sp.edit();
        // value is a Boolean, so only the putBoolean branch runs, and it stores the flag under
        // isBackuped.
        if ((Object) value instanceof Integer){
            edit.putInt("isBackuped", (Integer) (Object) value);

        } else if ((Object) value instanceof  String){
            edit.putString("isBackuped", (String) (Object) value);

        } else if ((Object) value instanceof Float){
            edit.putFloat("isBackuped", (Float) (Object) value);

        } else if ((Object) value instanceof Long){
            edit.putLong("isBackuped", (Long) (Object) value);

        } else if (value instanceof  Boolean){
            edit.putBoolean("isBackuped", value);
        }
        PrefsHelper.CommitCompat.applyOrCommit(edit);
        // The field copy lets callers read the state without opening the preferences file.
        this.backedUp=backedUp;
    }
}
