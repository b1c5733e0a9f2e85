package app.netdisk.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import app.media.FileUtils;
import com.selmezo.R;
import com.selmezo.ui.IndexActivity;

/**
 * Settings screen inflated from R.xml.root_preferences. It then wires the privacy, agreement,
 * support, version, upgrade, background and storage items.
 */
public class SettingsFragment extends b.q.f_2
{
  public static final int DEFAULT_FLAGS = 0;
  
  @Override
  public void F0(Bundle paramBundle, String paramString)
  {
    b.q.j localj = Z;
    if (localj == null) {
      // As the message says, this must run after super.onCreate.
      throw new RuntimeException("This should be called after super.onCreate.");
    }
    Context localContext = s();
    localj.e = true;
    b.q.i_2 locali_2 = new b.q.i_2(localContext, localj);
    XmlResourceParser localXmlResourceParser = localContext.getResources().getXml(R.xml.root_preferences);
    Preference localPreference;
    try
    {
      localPreference = locali_2.c(localXmlResourceParser, null);
    }
    finally
    {
      // The parser is closed in finally, so it is closed even when inflation throws.
      localXmlResourceParser.close();
    }
    PreferenceScreen localPreferenceScreen = (PreferenceScreen)localPreference;
    Preference localRoot = localPreferenceScreen;
    localRoot.p(localj);
    SharedPreferences.Editor localEditor = localj.d;
    if (localEditor != null) {
      localEditor.apply();
    }
    localj.e = false;
    // With a key given, that nested preference becomes the root. It must be a PreferenceScreen,
    // otherwise IllegalArgumentException is thrown.
    if (paramString != null)
    {
      localRoot = localPreferenceScreen.I(paramString);
      if (!(localRoot instanceof PreferenceScreen))
      {
        throw new IllegalArgumentException("Preference object with key " + paramString + " is not a PreferenceScreen");
      }
    }
    PreferenceScreen localTarget = (PreferenceScreen)localRoot;
    boolean bool = false;
    b.q.j localManager = Z;
    PreferenceGroup localPreferenceGroup = localManager.g;
    // Only a different screen replaces the current one, and t() is called on the previous group
    // first.
    if (localTarget != localPreferenceGroup)
    {
      if (localPreferenceGroup != null) {
        localPreferenceGroup.t();
      }
      localManager.g = localTarget;
      bool = true;
    }
    if ((bool) && (localTarget != null))
    {
      b0 = true;
      // hasMessages keeps at most one message 1 queued, however often the screen changes.
      if ((c0) && (!e0.hasMessages(1))) {
        e0.obtainMessage(1).sendToTarget();
      }
    }

    i("yinsizhengce").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
      @Override
      public boolean onPreferenceClick(Preference param1Preference) {
        IndexActivity.showPrivacyDetail(SettingsFragment.this.p(), "yinsi.html");
        return true;
      }
    });
    i("yonghuxieyi").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
      @Override
      public boolean onPreferenceClick(Preference param1Preference) {
        IndexActivity.showPrivacyDetail(SettingsFragment.this.p(), "yonghu_xieyi.html");
        return true;
      }
    });

    i("weixin_erweima").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        SettingsFragment settingsFragment = SettingsFragment.this;
        ConfirmDialog confirmDialog = new ConfirmDialog(settingsFragment.p(), "联系官方客服", "在微信搜索公众号\"加密网盘\"联系官方客服，是否跳转到微信？", R.style.MyDialog);
        OpenWeixinListener openWeixinListener = new OpenWeixinListener(settingsFragment);
        confirmDialog.positiveText = "是";
        confirmDialog.positiveListener = openWeixinListener;
        confirmDialog.negativeText = "否";
        // The "no" button has no listener.
        confirmDialog.negativeListener = null;
        confirmDialog.show();
        return true;
      }
    });

    // A failure to read the current version is only logged; the rest of the setup still runs.
    try {
      Preference pre = i("current_ver");
      pre.F(UpdateChecker.INSTANCE.loadCurrentVersion(p()));
    } catch(Exception ex) {
      ex.printStackTrace();
    }

    final Preference checkPreference = i("check_upgrade");
    checkPreference.F(UpdateChecker.INSTANCE.getUpdateMessage());
    checkPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
      @Override
      public boolean onPreferenceClick(Preference param1Preference) {
        UpdateChecker updateChecker = UpdateChecker.INSTANCE;
        FragmentActivity p = SettingsFragment.this.p();
        // While a download is running, a tap only shows a toast and no new check starts.
        if(updateChecker.downloading) {
          Toast.makeText(p, "新版本已正在下载，下载完成后会提示您进行安装", 0).show();
        } else {
          try {
            // The current version is reloaded first. If that fails, the tap shows a toast,
            // refreshes the summary and stops.
            updateChecker.loadCurrentVersion(p);
          } catch(Exception ex) {
            ex.printStackTrace();
            Toast.makeText(p, "获取当前版本信息失败", 0).show();
            checkPreference.F(UpdateChecker.INSTANCE.getUpdateMessage());
            return true;
          }
          // Holding the autoDownload lock means two taps cannot both start a thread. A check
          // starts only when neither checkThread nor downloadThread exists.
          synchronized(updateChecker.autoDownload) {
            if(updateChecker.checkThread == null && updateChecker.downloadThread == null) {
              updateChecker.downloadThread = new Thread(new UpgradeCheckTask(updateChecker, p));
              updateChecker.downloadThread.start();
            } else {
              Toast.makeText(p, "版本升级检测已开始执行，完成后会提示您", 0).show();
            }
          }
        }
        // The summary is refreshed after every tap, so it shows the latest update message.
        checkPreference.F(UpdateChecker.INSTANCE.getUpdateMessage());
        return true;
      }
    });

    i("run_background").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        SettingsFragment settingsFragment = SettingsFragment.this;
        FragmentActivity p = settingsFragment.p();
        View inflate = LayoutInflater.from(p).inflate(R.layout.diag_run_background, null);
        Button setRunBackground = (Button) inflate.findViewById(R.id.textSetRunBackground);
        Button setDianchiYouhua = (Button) inflate.findViewById(R.id.textSetDianchiYouhua);
        setRunBackground.setOnClickListener(new OpenBackgroundSettingsListener(settingsFragment));
        setDianchiYouhua.setOnClickListener(new OpenBatterySettingsListener(settingsFragment));
        ConfirmDialog confirmDialog = new ConfirmDialog(p, inflate, R.style.MyDialog);
        confirmDialog.message = "设置app进入后台后继续运行未完成的备份任务";
        RunBackgroundConfirmListener runBackgroundConfirmListener = new RunBackgroundConfirmListener(settingsFragment);
        confirmDialog.positiveText = "设置好了";
        confirmDialog.positiveListener = runBackgroundConfirmListener;
        confirmDialog.negativeText = "下次再设置";
        confirmDialog.negativeListener = null;
        confirmDialog.show();
        return true;
      }
    });

    i("agree_storage").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
      @Override
      public boolean onPreferenceClick(Preference param1Preference) {
        if(!FileUtils.hasStoragePermission(SettingsFragment.this.p())) {
          // Read and write storage are requested only when not yet granted. Request code 2
          // identifies this request in the permission result callback.
          SettingsFragment.this.p().requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
        } else {
          Toast.makeText(SettingsFragment.this.p(), "您已经打开了访问存储卡权限了", 0).show();
        }
        return true;
      }
    });
    
  }
}
