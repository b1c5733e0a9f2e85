/*
 * On the dialog button, places a fixed plain-text label on the clipboard, then launches another
 * app's launcher activity in a new task through an explicit component. If that app is not
 * installed, the launch throws ActivityNotFoundException and a toast says so; the clipboard text
 * is set either way.
 */
package app.netdisk.ui;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

public class OpenWeChatClickListener implements ConfirmDialog.DialogBooleanClickListener{
    public final SettingsFragment fragment;
    public OpenWeChatClickListener(SettingsFragment fragment){this.fragment=fragment;}
    @Override
    public boolean onClick(DialogInterface dialog, int which){
        // requireActivity throws if the fragment is detached, and that exception is not caught
        // here.
        try {
            ((ClipboardManager) fragment.requireActivity().getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("newPlainTextLabel", "加密网盘"));
            Intent intent = new Intent(Intent.ACTION_MAIN);
            ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // setComponent makes the intent explicit, so only that package's activity can receive
            // it.
            intent.setComponent(cmp);
            fragment.startActivity(intent);
        }catch(ActivityNotFoundException exp){
            Toast.makeText(fragment.requireActivity(),
                    "检查到您手机没有安装微信，请安装后使用该功能", Toast.LENGTH_SHORT).show();
        }
        return true;
    }
}
