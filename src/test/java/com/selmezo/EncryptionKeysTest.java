package com.selmezo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.media.FileTypeResolver;
import app.netdisk.KeyBackupManager;
import app.netdisk.ui.AlbumAdapter;
import app.netdisk.ui.LoginHelper;

import com.selmezo.core.KeyItem;
import com.selmezo.core.MyException;
import com.selmezo.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import mediastore.stub.MediaStoreStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 16: keys made from a password, backed up to the cloud, imported back and re-entered. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EncryptionKeysTest {
    static final String BACKUP = "apps/加密网盘/com.safedisk.config";

    static void poll(String what, Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; !done.call(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The dialog on top, after its title shows {@code title}. */
    static Dialog dialog(String title) throws Exception {
        poll("dialog " + title, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing()
                    && ((TextView) d.findViewById(R.id.title)).getText().toString().contains(title);
        });
        return ShadowDialog.getLatestDialog();
    }

    static void type(Dialog d, int index, String text) {
        ViewGroup inputs = (ViewGroup) d.findViewById(R.id.editTextInDiag).getParent();
        ((EditText) inputs.getChildAt(index)).setText(text);
    }

    static void tap(Dialog d, int id) {
        d.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A folder with one picture, registered with the MediaStore (before the service scans). */
    static File pictureFolder(Context context, String name) throws Exception {
        File folder = new File(StandIns.storage, name);
        folder.mkdirs();
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(folder, "a.jpg"))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MediaStoreStub.addFiles(context, folder);
        return folder;
    }

    /** Starts the app on its local page and opens the album menu of a folder. */
    static MainActivity openFolderMenu(File folder) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView albums = main.findViewById(R.id.album_list);
        poll("album " + folder, () -> albums.getAdapter() != null
                && ((AlbumAdapter) albums.getAdapter()).albumNames.contains(folder.getPath()));
        int row = ((AlbumAdapter) albums.getAdapter()).albumNames.indexOf(folder.getPath());
        albums.scrollToPosition(row);
        poll("album row", () -> albums.findViewHolderForAdapterPosition(row) != null);
        albums.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.imageAlbumMenu).performClick();
        return main;
    }

    static void backUpEncrypted(MainActivity main) {
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_upload_jiami, 0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void createBackUpImportAndReenter() throws Exception {
        Context context = StandIns.install();
        StandIns.signIn(context);
        File folder = pictureFolder(context, "DCIM/KeyJob"), second = pictureFolder(context, "DCIM/KeyJob2");
        StandIns.startService();
        new File(StandIns.drive, BACKUP).delete();
        MainActivity main = openFolderMenu(folder);

        // no key yet and no backup in the cloud: the app asks for a new key
        backUpEncrypted(main);
        Dialog entry = dialog("新建加密口令");
        assertEquals("网盘上没有可用的口令备份，请新建口令", ShadowToast.getTextOfLatestToast());
        type(entry, 0, "job16-tip");
        type(entry, 1, " secret pw ");
        tap(entry, R.id.yes);
        assertFalse(entry.isShowing());
        KeyItem created = KeyBackupManager.instance.keyStore.getKeyItem("job16-tip");
        assertTrue(created.verify());
        assertEquals("job16-tip", StandIns.service.getFolderKey(folder.getPath()));

        // the key list is backed up (without the wrapped key) and the state recorded
        poll("backup", () -> context.getSharedPreferences("com.safedisk.enc.key.backup.state", 0)
                .getBoolean("isBackuped", false));
        String backup = new String(Files.readAllBytes(new File(StandIns.drive, BACKUP).toPath()), StandardCharsets.UTF_8);
        assertTrue(backup, backup.startsWith("{\"keys\":[{\"keyTip\":\"job16-tip\",\"keyType\":2,\"verifyData\":\""));
        File doc = new File(StandIns.storage, "keyjob.txt");
        Files.write(doc.toPath(), "kept by job16".getBytes(StandardCharsets.UTF_8));
        FileTypeResolver.encryptFile(created, doc.getPath(), doc.getPath() + ".snd");

        // the local keys are gone (a new install): the next encrypted backup imports them first
        context.getSharedPreferences("com.safedisk.enc.key.list", 0).edit().clear().commit();
        KeyBackupManager.instance.keyStore = KeyBackupManager.instance.new SharedPrefsKeyStore(context);
        main.finish();
        main = openFolderMenu(second);
        backUpEncrypted(main);
        Dialog chooser = dialog("请选择加密口令");
        assertEquals("已从网盘导入口令备份", ShadowToast.getTextOfLatestToast());
        Spinner spinner = (Spinner) ((ViewGroup) chooser.findViewById(R.id.diag_view)).getChildAt(0);
        assertEquals("job16-tip", spinner.getItemAtPosition(0));
        assertEquals("新建口令", spinner.getItemAtPosition(1));
        KeyItem imported = KeyBackupManager.instance.keyStore.getKeyItem("job16-tip");
        assertNull(imported.encKey);
        tap(chooser, R.id.yes);

        // an imported key has no raw key here: its password is asked for again
        Dialog invalid = dialog("口令无效");
        tap(invalid, R.id.yes);
        Dialog password = dialog("请输入口令（提示：job16-tip）");
        type(password, 0, "secret pw");
        tap(password, R.id.yes);
        assertTrue(imported.verify());
        assertEquals("job16-tip", StandIns.service.getFolderKey(second.getPath()));
        FileTypeResolver.decryptFile(imported, doc.getPath() + ".snd", doc.getPath() + ".out");
        assertEquals("kept by job16", new String(Files.readAllBytes(new File(doc.getPath() + ".out").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void keyDialogRules() throws Exception {
        Context context = StandIns.install();
        StandIns.signIn(context);
        StandIns.startService();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        KeyItem[] chosen = new KeyItem[1];
        LoginHelper.KeyItemCallback callback = item -> chosen[0] = item;

        // a new key: a tip the backup can't hold, or one already used, is refused in the dialog
        LoginHelper.showKeyEntry(host, callback, null);
        Dialog entry = dialog("新建加密口令");
        TextView error = entry.findViewById(R.id.errorInfoInDiag);
        for (String[] tip : new String[][]{{"a\"b", "口令提示不能含引号或反斜杠"}, {"c\\d", "口令提示不能含引号或反斜杠"}, {"rules-tip", null}}) {
            type(entry, 0, tip[0]);
            type(entry, 1, "pw");
            tap(entry, R.id.yes);
            assertEquals(tip[1] == null, !entry.isShowing());
            if (tip[1] != null) assertEquals(tip[1], error.getText().toString());
        }
        assertEquals("rules-tip", chosen[0].keyTip);
        assertNull(KeyBackupManager.instance.keyStore.getKeyItem("a\"b"));
        LoginHelper.showKeyEntry(host, callback, null);
        entry = dialog("新建加密口令");
        type(entry, 0, "rules-tip");
        type(entry, 1, "other");
        tap(entry, R.id.yes);
        assertEquals("该口令提示已存在", ((TextView) entry.findViewById(R.id.errorInfoInDiag)).getText().toString());
        entry.dismiss();

        // a stored key that verifies is handed on at once; the last entry makes a new key
        chosen[0] = null;
        LoginHelper.requestBackupKey(host, callback, null);
        tap(dialog("请选择加密口令"), R.id.yes);
        assertEquals("rules-tip", chosen[0].keyTip);
        LoginHelper.requestBackupKey(host, callback, null);
        Dialog chooser = dialog("请选择加密口令");
        ((Spinner) ((ViewGroup) chooser.findViewById(R.id.diag_view)).getChildAt(0)).setSelection(1);
        tap(chooser, R.id.yes);
        dialog("新建加密口令").dismiss();

        // decrypt errors: no key -> choose one; a key that fails -> re-enter it; damaged data -> say so
        LoginHelper.handleDecryptError(host, null, new MyException(MyException.KEY_NOT_FOUND, "未找到对应的密钥"), callback);
        dialog("请选择加密口令").dismiss();
        LoginHelper.handleDecryptError(host, chosen[0], new MyException(MyException.KEY_HEAD_FAIL, "密钥与文件不匹配"), callback);
        dialog("口令无效").dismiss();
        LoginHelper.handleDecryptError(host, chosen[0], new MyException(MyException.DECRYPT_FILE_FAIL, "文件数据已损坏"), callback);
        assertEquals("解密文件失败：文件数据已损坏", ShadowToast.getTextOfLatestToast());
        poll("backup", () -> context.getSharedPreferences("com.safedisk.enc.key.backup.state", 0).getBoolean("isBackuped", false));
    }
}
