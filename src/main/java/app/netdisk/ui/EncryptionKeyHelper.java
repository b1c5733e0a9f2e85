/*
 * Runs the dialogs and key handling for encrypted files. requestBackupKey offers stored keys in a
 * spinner with a last entry for a new key, or, when the store is empty, downloads the cloud backup
 * on a background thread behind a wait popup; importSucceeded returns to the list and importFailed
 * to new-key entry. A new key's raw bytes come from the password through PBKDF2, are wrapped by a
 * local keystore key, saved, and all keys are uploaded as the backup; verifyKey re-derives a key
 * and checks it against the stored verifyData. handleDecryptError picks one of these flows from a
 * decryption failure's reason.
 */
package app.netdisk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.cymevio.listing.DeleteCmd;
import app.cymevio.listing.DownloadRunnable;
import app.cymevio.listing.KeyImportTask;
import app.cymevio.listing.UploadTaskImpl;
import app.media.FileTypeResolver;
import app.net.api.AuthSession;
import app.netdisk.KeyBackupManager;
import app.netdisk.KeyStoreCipher;
import app.netdisk.TransferStateListener;

import com.selmezo.R;
import com.selmezo.core.KeyItem;
import com.selmezo.core.MyException;
import com.selmezo.core.NetDiskCmd;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Choosing, creating and re-entering encryption keys. The raw key comes from the password alone,
 * so a key imported from the cloud backup (which has no encKey) is restored by its password.
 */
public class EncryptionKeyHelper {
    /**
     * Receives the key chosen, created or re-verified by these flows.
     */
    public interface KeyItemCallback {
        void onKeyChosen(KeyItem item);
    }

    // 网盘上的口令备份文件
    private static final String BACKUP_PATH = "/apps/加密网盘/com.safedisk.config";

    /**
     * Lets the user pick a stored key or enter a new one. With no stored key, the cloud backup is
     * imported first.
     */
    public static void requestBackupKey(Activity activity, KeyItemCallback callback, ConfirmDialog.DialogClickListener cancel) {
        Map<String, KeyItem> keyMap = KeyBackupManager.instance.keyStore.getAllKeyItems();
        // With no stored key the method returns at once; the choice resumes only after the
        // download finishes.
        if (keyMap.isEmpty()) {
            WaitPopup popup = new WaitPopup();
            popup.show(activity.getWindow().getDecorView(), "正在从网盘导入口令备份...");
            String localPath = new File(activity.getCacheDir(), "com.safedisk.config").getPath();
            KeyImportTask task = new KeyImportTask(BACKUP_PATH, localPath, new PendingAction(popup, activity, callback, cancel));
            new Thread(new DownloadRunnable(task, AuthSession.instance.getAccessToken())).start();
            return;
        }
        // the last entry stands for entering a new key
        String[] keys = keyMap.keySet().toArray(new String[keyMap.size() + 1]);
        keys[keys.length - 1] = "新建口令";
        Spinner spinner = new Spinner(activity);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, keys);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        ConfirmDialog dialog = new ConfirmDialog(activity, spinner, R.style.MyDialog);
        dialog.titleValue = "请选择加密口令";
        dialog.yesLabel = "确定";
        dialog.yesListener = new KeySelectListener(spinner, keys, keyMap, callback, activity, cancel);
        dialog.noLabel = "取消";
        dialog.noListener = cancel;
        dialog.show();
    }

    /**
     * Yes opens a masked password dialog titled with the key's tip, and its confirm goes to
     * InputConfirmListener; no sets no listener.
     */
    public static void promptInvalidKey(final Activity activity, String title, String msg, final KeyItem key, final KeyItemCallback callback) {
        ConfirmDialog dialog = new ConfirmDialog(activity, title, msg, R.style.MyDialog);
        dialog.yesLabel = "是";
        dialog.yesListener = new ConfirmDialog.DialogBooleanClickListener() {
            @Override
            public boolean onClick(DialogInterface dialogInterface, int which) {
                View view = LayoutInflater.from(activity).inflate(R.layout.diag_text_edit, null);
                EditText input = (EditText) view.findViewById(R.id.editTextInDiag);
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                ConfirmDialog passwordDialog = new ConfirmDialog(activity, view, R.style.MyDialog);
                passwordDialog.titleValue = "请输入口令（提示：" + key.keyTip + "）";
                passwordDialog.yesLabel = "确定";
                passwordDialog.yesListener = new InputConfirmListener(input, activity, key, callback);
                passwordDialog.noLabel = "取消";
                passwordDialog.show();
                return true;
            }
        };
        dialog.noLabel = "否";
        dialog.show();
    }

    // 新建口令：口令提示 + 口令，生成密钥后保存并备份到网盘
    public static void showKeyEntry(final Activity activity, final KeyItemCallback callback, ConfirmDialog.DialogClickListener cancel) {
        final View view = LayoutInflater.from(activity).inflate(R.layout.diag_text_edit, null);
        final EditText tipInput = new EditText(activity);
        tipInput.setHint("口令提示");
        ((LinearLayout) view).addView(tipInput, 0);
        final EditText passwordInput = (EditText) view.findViewById(R.id.editTextInDiag);
        passwordInput.setHint("口令");
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        ConfirmDialog dialog = new ConfirmDialog(activity, view, R.style.MyDialog);
        dialog.titleValue = "新建加密口令";
        dialog.yesLabel = "确定";
        dialog.yesListener = new ConfirmDialog.DialogBooleanClickListener() {
            @Override
            public boolean onClick(DialogInterface dialogInterface, int which) {
                TextView error = (TextView) view.findViewById(R.id.errorInfoInDiag);
                String tip = tipInput.getText().toString().trim();
                String password = passwordInput.getText().toString().trim();
                // The listener returns false after showing an error and true only once the key is
                // saved and handed on.
                KeyBackupManager.KeyItemStore store = KeyBackupManager.instance.keyStore;
                // the backup writes keyTip verbatim (KeyItem.getBackupString), so quotes and backslashes are refused;
                // a tip names one key (store, keystore alias, file header), so it is not reused
                if (tip.contains("\"") || tip.contains("\\")) {
                    error.setText("口令提示不能含引号或反斜杠");
                } else if (store.getKeyItem(tip) != null) {
                    error.setText("该口令提示已存在");
                } else {
                    try {
                        // The raw key is imported into the keystore under the tip as alias, and
                        // verifyData is the tip encrypted with that key, which opensVerifyData
                        // later decrypts to check a password.
                        byte[] raw = deriveKey(password);
                        KeyStoreCipher tipKey = new KeyStoreCipher(tip);
                        tipKey.importKey(raw);
                        // encKey keeps the raw key wrapped by the local key.
                        KeyItem item = new KeyItem(tip, 2, localKey().encrypt(raw).array(),
                                tipKey.encrypt(tip.getBytes(StandardCharsets.UTF_8)).array());
                        // Saving comes before uploadBackup, so the exported backup already holds
                        // the new key.
                        store.saveKeyItem(activity, item);
                        uploadBackup(activity);
                        callback.onKeyChosen(item);
                        return true;
                    } catch (GeneralSecurityException | IOException e) {
                        e.printStackTrace();
                        error.setText("生成密钥失败：" + e.getMessage());
                    }
                }
                error.setVisibility(View.VISIBLE);
                return false;
            }
        };
        dialog.noLabel = "取消";
        dialog.noListener = cancel;
        dialog.show();
    }

    /**
     * The password's key must open the stored verifyData; the key is then wrapped by the local
     * key, saved and handed on.
     */
    public static void verifyKey(Context context, String keyTip, String password, KeyItemCallback callback) {
        KeyBackupManager.KeyItemStore store = KeyBackupManager.instance.keyStore;
        // A null item, like a password whose key cannot open verifyData, ends in the
        // wrong-password toast.
        KeyItem item = store.getKeyItem(keyTip);
        try {
            byte[] raw = deriveKey(password);
            if (item != null && opensVerifyData(raw, item.verifyData)) {
                // On success the wrapped key is replaced and the raw key imported under the tip
                // again, so a key restored from the backup without encKey becomes usable.
                item.encKey = localKey().encrypt(raw).array();
                new KeyStoreCipher(keyTip).importKey(raw);
                store.saveKeyItem(context, item);
                callback.onKeyChosen(item);
                return;
            }
            Toast.makeText(context, "口令错误", Toast.LENGTH_LONG).show();
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
            Toast.makeText(context, "验证口令失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // 根据文件头里的口令提示找到密钥，不是加密文件或没有该密钥时返回 null
    public static KeyItem findKey(String path) {
        // SndSource uses the same lookup for local files.
        FileTypeResolver resolver = FileTypeResolver.resolve(path);
        if (!resolver.isEncrypted())
            return null;
        return KeyBackupManager.instance.keyStore.getKeyItem(resolver.keyTip);
    }

    public static void handleDecryptError(Activity activity, KeyItem key, MyException e, KeyItemCallback callback) {
        // A missing key leads to backup import or selection with no cancel listener, a bad key or
        // key header asks for the password again for the given key, and any other reason only
        // shows a toast.
        switch (e.getFailReason()) {
            case MyException.KEY_NOT_FOUND:
                requestBackupKey(activity, callback, null);
                break;
            case MyException.DECRYPT_KEY_FAIL:
            case MyException.KEY_HEAD_FAIL:
                promptInvalidKey(activity, "口令无效", "该口令信息已无效，是否重新输入口令并继续？", key, callback);
                break;
            default:
                Toast.makeText(activity, "解密文件失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public static void importSucceeded(Activity activity, KeyItemCallback callback, ConfirmDialog.DialogClickListener cancel) {
        Toast.makeText(activity, "已从网盘导入口令备份", Toast.LENGTH_SHORT).show();
        requestBackupKey(activity, callback, cancel);
    }

    public static void importFailed(Activity activity, KeyItemCallback callback, ConfirmDialog.DialogClickListener cancel) {
        Toast.makeText(activity, "网盘上没有可用的口令备份，请新建口令", Toast.LENGTH_LONG).show();
        showKeyEntry(activity, callback, cancel);
    }

    // 口令经 PBKDF2 生成原始密钥，同一口令总得到同一密钥
    private static byte[] deriveKey(String password) throws GeneralSecurityException {
        // The fixed salt is what gives the same key on any install, so a backed-up key can be
        // restored from its password; 10000 iterations at 256 bits give a 32-byte AES key.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), "com.safedisk.enc.key".getBytes(StandardCharsets.UTF_8), 10000, 256);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
    }

    // the local key that wraps raw keys, made on first use
    private static KeyStoreCipher localKey() throws GeneralSecurityException {
        KeyStoreCipher local = new KeyStoreCipher("com.safedisk.local.kkey");
        // The first call generates the key under this alias, and later calls reuse it.
        if (local.getSecretKey() == null)
            local.generateKey();
        return local;
    }

    // verifyData layout as KeyStoreCipher writes it: int IV length, IV bytes, ciphertext
    private static boolean opensVerifyData(byte[] raw, byte[] data) {
        try {
            ByteBuffer buf = ByteBuffer.wrap(data);
            // A leading int of 12 gives a 12-byte IV, and the rest of the array is ciphertext with
            // its 128-bit tag.
            byte[] iv = new byte[buf.getInt()];
            buf.get(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(raw, "AES"), new GCMParameterSpec(128, iv));
            // With the wrong key the tag check fails and throws, which becomes false.
            cipher.doFinal(data, buf.position(), buf.remaining());
            return true;
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    // 备份全部口令到网盘，替换原来的备份文件（create 遇到同名文件会改名，所以先删除旧备份，导入时才读到新的）
    private static void uploadBackup(Context context) throws IOException {
        // The export runs on the caller's thread before the upload thread starts, so an
        // IOException here reaches the caller and nothing is uploaded.
        final String localPath = KeyBackupManager.instance.keyStore.exportBackup(context);
        final String token = AuthSession.instance.getAccessToken();
        final UploadTaskImpl task = new UploadTaskImpl(localPath, BACKUP_PATH, null,
                new TransferStateListener(KeyBackupManager.instance, context.getApplicationContext()));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failed delete is only printed, and the upload still runs.
                    new DeleteCmd(token, BACKUP_PATH).execute();
                } catch (NetDiskCmd.CmdExcp e) {
                    e.printStackTrace();
                }
                task.run();
            }
        }).start();
    }
}
