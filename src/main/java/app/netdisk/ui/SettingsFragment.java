/*
 * Preference screen built from the root preferences XML, with one click listener wired to each
 * handled key. Two keys open HTML pages through IndexActivity. One asks in a confirm dialog before
 * handing off to another listener, one shows background-run settings in a custom dialog, and one
 * requests storage permissions. The version entry shows the current version from the UpdateChecker
 * singleton. The upgrade entry starts a manual update-check thread and keeps its summary in step
 * with the checker's message.
 */
package app.netdisk.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.media.FileUtils;
import com.selmezo.R;
import com.selmezo.ui.IndexActivity;

public class SettingsFragment extends PreferenceFragmentCompat
{
  public static final int DEFAULT_FLAGS = 0;
  
  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
  {
    // setPreferencesFromResource must run before the findPreference calls. Each key below must
    // exist in that XML, because the results are used without a null check.
    setPreferencesFromResource(R.xml.root_preferences, rootKey);

    findPreference("yinsizhengce").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // requireActivity is called at click time, so the fragment must still be attached when the
        // preference is tapped.
        IndexActivity.showPrivacyDetail(SettingsFragment.this.requireActivity(), "yinsi.html");
        return true;
      }
    });
    findPreference("yonghuxieyi").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
      @Override
      public boolean onPreferenceClick(Preference preference) {
        IndexActivity.showPrivacyDetail(SettingsFragment.this.requireActivity(), "yonghu_xieyi.html");
        return true;
      }
    });

    findPreference("weixin_erweima").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        SettingsFragment settingsFragment = SettingsFragment.this;
        ConfirmDialog confirmDialog = new ConfirmDialog(settingsFragment.requireActivity(), "联系官方客服", "在微信搜索公众号\"加密网盘\"联系官方客服，是否跳转到微信？", R.style.MyDialog);
        OpenWeChatClickListener openWeixinListener = new OpenWeChatClickListener(settingsFragment);
        confirmDialog.yesLabel = "是";
        confirmDialog.yesListener = openWeixinListener;
        confirmDialog.noLabel = "否";
        // The no button is given no listener of its own here.
        confirmDialog.noListener = null;
        confirmDialog.show();
        return true;
      }
    });

    // Loading the version can throw; the error is only printed, and the summary stays as the XML
    // sets it.
    try {
      Preference versionPreference = findPreference("current_ver");
      versionPreference.setSummary(UpdateChecker.INSTANCE.loadCurrentVersion(requireActivity()));
    } catch(Exception ex) {
      ex.printStackTrace();
    }

    final Preference checkPreference = findPreference("check_upgrade");
    checkPreference.setSummary(UpdateChecker.INSTANCE.getUpdateMessage());
    checkPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
      @Override
      public boolean onPreferenceClick(Preference preference) {
        UpdateChecker updateChecker = UpdateChecker.INSTANCE;
        FragmentActivity activity = SettingsFragment.this.requireActivity();
        // While downloading is set, a tap only shows a toast and starts no check.
        if(updateChecker.downloading) {
          Toast.makeText(activity, "新版本已正在下载，下载完成后会提示您进行安装", Toast.LENGTH_SHORT).show();
        } else {
          try {
            // The version is reloaded before any check. If that fails, a toast is shown, the
            // summary is refreshed and no thread is started.
            updateChecker.loadCurrentVersion(activity);
          } catch(Exception ex) {
            ex.printStackTrace();
            Toast.makeText(activity, "获取当前版本信息失败", Toast.LENGTH_SHORT).show();
            checkPreference.setSummary(UpdateChecker.INSTANCE.getUpdateMessage());
            return true;
          }
          // Holding the autoDownload lock means two taps cannot both start a thread. A check
          // starts only when neither checkThread nor manualCheckThread exists.
          synchronized(updateChecker.autoDownload) {
            if(updateChecker.checkThread == null && updateChecker.manualCheckThread == null) {
              updateChecker.manualCheckThread = new Thread(new UpdateCheckRunnable(updateChecker, activity));
              updateChecker.manualCheckThread.start();
            } else {
              Toast.makeText(activity, "版本升级检测已开始执行，完成后会提示您", Toast.LENGTH_SHORT).show();
            }
          }
        }
        // The summary is refreshed after every branch, so it shows the checker's current message.
        checkPreference.setSummary(UpdateChecker.INSTANCE.getUpdateMessage());
        return true;
      }
    });

    findPreference("run_background").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        SettingsFragment settingsFragment = SettingsFragment.this;
        FragmentActivity activity = settingsFragment.requireActivity();
        // The layout is inflated with a null parent because the view is passed to the
        // ConfirmDialog rather than added to this fragment.
        View view = LayoutInflater.from(activity).inflate(R.layout.diag_run_background, null);
        Button setRunBackground = (Button) view.findViewById(R.id.textSetRunBackground);
        Button setDianchiYouhua = (Button) view.findViewById(R.id.textSetDianchiYouhua);
        // Both inner buttons get listeners built from this fragment. The dialog's yes button goes
        // to DismissConfirmListener, and its no button gets no listener.
        setRunBackground.setOnClickListener(new AutoStartClickListener(settingsFragment));
        setDianchiYouhua.setOnClickListener(new BatteryOptimizeClickListener(settingsFragment));
        ConfirmDialog confirmDialog = new ConfirmDialog(activity, view, R.style.MyDialog);
        confirmDialog.messageValue = "设置app进入后台后继续运行未完成的备份任务";
        DismissConfirmListener runBackgroundConfirmListener = new DismissConfirmListener(settingsFragment);
        confirmDialog.yesLabel = "设置好了";
        confirmDialog.yesListener = runBackgroundConfirmListener;
        confirmDialog.noLabel = "下次再设置";
        confirmDialog.noListener = null;
        confirmDialog.show();
        return true;
      }
    });

    findPreference("agree_storage").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // Request code 2 is passed to the activity's requestPermissions, so the permission result
        // callback goes to the activity, not to this fragment.
        if(!FileUtils.hasStoragePermission(SettingsFragment.this.requireActivity())) {
          SettingsFragment.this.requireActivity().requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
        } else {
          Toast.makeText(SettingsFragment.this.requireActivity(), "您已经打开了访问存储卡权限了", Toast.LENGTH_SHORT).show();
        }
        return true;
      }
    });
    
  }
}
