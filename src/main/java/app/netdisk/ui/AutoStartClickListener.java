/*
 * Opens the device's auto-start or background-run settings screen, chosen by the build brand, then
 * shows a hint on which switch to change. Each brand branch uses AutoStartSettings to open either
 * an explicit component or a whole package, and some branches fall back through other targets when
 * one throws. An unrecognised brand, or any exception that escapes the branches, ends in the same
 * short toast asking the user to open the permission page by hand.
 */
package app.netdisk.ui;

import android.os.Build;
import android.view.View;
import android.widget.Toast;

import app.media.AutoStartSettings;

public class AutoStartClickListener implements View.OnClickListener{
    public final SettingsFragment fragment;
    public AutoStartClickListener(SettingsFragment fragment){this.fragment=fragment;}
    @Override
    public void onClick(View v){
        // A new helper is built on each click from the fragment's activity; requireActivity throws
        // if the fragment is not attached.
        AutoStartSettings settings=new AutoStartSettings(fragment.requireActivity());
        try {
            String manufacturer = Build.BRAND;
            // The brand is lower-cased before each comparison, so matching ignores case; a null
            // brand skips every branch and reaches the final toast.
            if (manufacturer != null && (manufacturer.toLowerCase().equals("huawei") ||
                    manufacturer.toLowerCase().equals("honor"))) {
                // If opening the first component throws, the second is tried; an exception from
                // that second attempt goes to the outer catch and skips the hint.
                try {
                    settings.openComponent("com.huawei.systemmanager",
                            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
                }catch(Exception excp){
                    settings.openComponent("com.huawei.systemmanager","com.huawei.systemmanager.optimize.bootstart.BootStartActivity");
                }
                // A hint is reached only when the open call before it returned without throwing.
                settings.showHint("关闭\"加密网盘\"应用的自动管理开关，允许自启动和后台活动");
            } else if (manufacturer != null && manufacturer.toLowerCase().equals("letv")) {
                settings.openComponent( "com.letv.android.letvsafe",
                        "com.letv.android.letvsafe.AutobootManageActivity");
                settings.showHint("自启动管理 -> 允许\"加密网盘\"应用自启动");
            } else if (manufacturer != null && manufacturer.toLowerCase().equals("meizu")) {
                settings.openPackage("com.meizu.safe");
                settings.showHint("自启动管理 -> 允许\"加密网盘\"应用后台运行");
            } else if (manufacturer != null && manufacturer.toLowerCase().equals("oppo")) {
                // Four packages are tried in turn, each only after the previous one threw; only a
                // failure of the last reaches the outer catch.
                try {
                    settings.openPackage("com.coloros.phonemanager");
                }catch(Exception excp1){
                    try{
                        settings.openPackage("com.oppo.safe");
                    }catch(Exception excp2){
                        try {
                            settings.openPackage("com.coloros.oppoguardelf");
                        }catch(Exception excp3){
                            settings.openPackage("com.coloros.safecenter");
                        }
                    }
                }
                settings.showHint("自启动管理 -> 允许\"加密网盘\"应用自启动");
            }else if (manufacturer != null && manufacturer.toLowerCase().equals("samsung")) {
                try {
                    settings.openPackage("com.samsung.android.sm_cn");
                }catch(Exception excp1){
                    settings.openPackage("com.samsung.android.sm");
                }
                settings.showHint("自动运行应用程序 -> 打开应用开关 -> 电池管理 -> 未监视的应用程序 -> " +
                        "添加\"加密网盘\"应用");
            } else if (manufacturer != null && manufacturer.toLowerCase().equals("smartisan")) {
                // This branch opens its package but shows no hint.
                settings.openPackage("com.smartisanos.security");
            } else if (manufacturer != null && manufacturer.toLowerCase().equals("vivo")) {
                settings.openPackage("com.iqoo.secure");
                settings.showHint("自启动管理 -> 允许\"加密网盘\"应用自启动");
            } else if (manufacturer != null && manufacturer.toLowerCase().equals("xiaomi")) {
                settings.openComponent("com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity");
                settings.showHint("自启动管理 -> 允许\"加密网盘\"应用自启动");
            } else {
                Toast.makeText(settings.activity, "尝试打开运行权限页面失败，请手动打开应用程序权限设置页面设置允许加密网盘"
                        +"后台运行", Toast.LENGTH_SHORT).show();
            }
        }catch(Exception excp){
            Toast.makeText(settings.activity, "尝试打开运行权限页面失败，请手动打开应用程序权限设置页面设置允许加密网盘"
                    +"后台运行", Toast.LENGTH_SHORT).show();
        }
    }
}
