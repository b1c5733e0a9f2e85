/*
 * Holds the update state: the installed version from the package manager, the remote version, APK
 * address, checksum and notes from an upgrade JSON, and a list of release notes. fetchRemoteInfo
 * does blocking network I/O and caches its answer after one success; hasNewVersion and
 * getUpdateMessage read the cached fields. downloadApk resumes a partial APK in the cache
 * directory with an HTTP Range request and checks a complete file by MD5. showDownloadDialog and
 * autoDownloadApk start downloads with or without a progress dialog.
 */
package app.netdisk.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.media.FileUtils;
import com.selmezo.core.NetworkState;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

//更新检测类
public class UpdateChecker {
	//单例
	public static UpdateChecker INSTANCE = new UpdateChecker();
	
	/**
	 * One release entry; the version code is accepted but not stored.
	 */
	public class HistoryItem {
		public String versionName;
		public String description;
		public HistoryItem(int versionCode, String versionName, String description) {
			super();
			this.versionName = versionName;
			this.description = description;
		}
	}
	
	/**
	 * The newest remote release first, followed by entries from the JSON history list.
	 */
	public ArrayList<HistoryItem> history = new ArrayList<HistoryItem>();
	
	/**
	 * Installed version, 0 until loadCurrentVersion runs; hasNewVersion and parseHistory compare
	 * against it.
	 */
	public int versionCode;
	public String versionName;
	
	public int remoteVersionCode = 0;
	public String remoteVersionName = null;
	public String apkUrl = null;
	public String releaseNotes = "";
	public String apkMd5 = null;

	public boolean checked = false;

	/**
	 * Boxed flags set in the constructor; downloading is true while autoDownloadApk is fetching.
	 */
	public Boolean downloading;
	public Boolean downloadFinished;
	public Boolean autoDownload;
	
	public String loadCurrentVersion(Activity activity)
	throws PackageManager.NameNotFoundException
	{
		PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(),0);
		versionCode = info.versionCode;
		versionName = info.versionName;
		return versionName;
	}
	
	public UpdateChecker(){
		downloading = false;
		downloadFinished = false;
		autoDownload = true;
	}
	
	public final void parseHistory(JSONObject json) {

		try {
			// Adds entries in order until the first one older than the installed version; with
			// versionCode 20 and codes 22, 21, 19, 23 only 22 and 21 are added. A missing key
			// stops parsing and keeps what was added.
			JSONArray historyJson = json.getJSONArray("history");
			int size = historyJson.length();
			
			for(int i = 0; i < size; i ++) {
				JSONObject jsonObj = historyJson.getJSONObject(i);
				int code = jsonObj.getInt("version_code");
				String name = jsonObj.getString("version_name");
				String desc = jsonObj.getString("desc");
				if(code < versionCode) break; 
				
				history.add(new HistoryItem(code, name, desc));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public Thread manualCheckThread = null;
	
	public Thread checkThread = null;
	
	/**
	 * Returns 0 on a non-200 reply, an I/O error or malformed JSON; on success returns the remote
	 * version code.
	 */
	public final int fetchRemoteInfo()
	{
		if(checked) return remoteVersionCode;
				
		HttpURLConnection conn = null;
		int ret = 0;
		try {
			
			// The server address comes from HttpUtils.server, with the fixed upgrade JSON path
			// appended.
			String urlStr = base.util.HttpUtils.server("https://www.upgrade-server.example") + "/upgrade/selmezo/selmezo_upgrade.json";
			conn = base.util.HttpUtils.openConnection(urlStr, "");
			
			int code = conn.getResponseCode();
			if(code != 200) {
				return 0;
			}
			InputStream is = conn.getInputStream();
			StringBuilder sb = base.util.HttpUtils.readStream(is);
			
			JSONObject json = new JSONObject(sb.toString());
			
			// All five keys are required; a missing one throws JSONException, leaving checked
			// false while fields read before it keep their new values.
			remoteVersionCode = json.getInt("version_code");
			remoteVersionName = json.getString("version_name");
			releaseNotes = json.getString("desc");
			apkMd5 = json.getString("apk_md5");
			apkUrl = json.getString("apk_url");
			ret = remoteVersionCode;
			history.add(new HistoryItem(remoteVersionCode, remoteVersionName, releaseNotes));
			
			parseHistory(json);
			// Only a check that got its answer is kept; a failed one is tried again next time.
			checked = true;
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Empty before a successful check or when the remote code is 0; otherwise a downloading,
	 * update-available or up-to-date message.
	 */
	public String getUpdateMessage() {
		
		if(!checked) {
			return "";
		}
		if(remoteVersionCode == 0) {
			return "";
		}
		if(hasNewVersion()) {

			if(downloading) {
				StringBuilder sb = (new StringBuilder()).append("正在下载新版本").append(remoteVersionName);
				return sb.toString();
			}else {
				StringBuilder sb = (new StringBuilder()).append("检查到新版本").append(remoteVersionName);
				sb.append("，点我开始升级");
				return sb.toString();
			}
		}else {
			return "已经是最新版本了";
		}
	}
	
	public final boolean hasNewVersion()
	{
		// A newer code counts only if an APK address came with it; remote 25 over installed 24
		// with an empty apk_url gives false.
		if(remoteVersionCode > versionCode) {
			if(apkUrl == null || apkUrl.isEmpty()) {
				return false;
			}
			return true;
		}
		return false;
	}
	
	public boolean isApkValid(File file) {
        try {
			// Compares with apk_md5 ignoring case; read or digest errors count as invalid.
			String filemd5 = FileUtils.getFileMd5(file.getAbsolutePath());
			
			if(filemd5.equalsIgnoreCase(apkMd5)) return true;
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
        return false;
	}
	
	// 支持断点续传：先获取文件总长度，再从已下载的位置继续下载
	public File downloadApk(Activity activity, String url, ProgressDialog progressDialog)
	throws IOException
	{
		// The first request is only used to learn the full length from the response body size,
		// with 50 second timeouts.
		OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
		clientBuilder.connectTimeout(50000L, TimeUnit.MILLISECONDS);
		clientBuilder.readTimeout(50000L, TimeUnit.MILLISECONDS);
		OkHttpClient client = clientBuilder.build();

		Request.Builder lengthRequest = new Request.Builder();
		lengthRequest.url(url);
		Call lengthCall = client.newCall(lengthRequest.build());

		// Stays -1 if the request fails or returns another code; contentLength itself can be -1
		// when unknown.
		int length = -1;
		try {
			Response response = lengthCall.execute();
			int code = response.code();
			if(code == 200 || code == 206){
				length = (int) response.body().contentLength();
			}
			response.close();
		}catch (IOException e){
			e.printStackTrace();
		}

		if(progressDialog != null){
		    progressDialog.setMax(length);
        }

		File cacheDir = activity.getCacheDir();
        // The cache name includes the remote version code, so a partial file is resumed only for
        // the same release.
        File file = new File((new StringBuilder(String.valueOf(cacheDir.getAbsolutePath()))).append("/selmezo_").append(remoteVersionCode).append(".apk").toString());

		// A local file longer than the reported length is discarded and the download starts again
		// from 0.
		int current = (int)file.length();
        if(current>length){
            file.delete();
            current = 0;
        }
        // A file of exactly the full length is returned at once if its MD5 matches, otherwise it
        // is deleted and fetched again.
        if(file.length()==length){
            if(isApkValid(file)){
                if(progressDialog != null){
                    progressDialog.setProgress(length);
                }
                return file;
            }
            file.delete();
            current = 0;
        }

		OkHttpClient.Builder rangeClientBuilder = new OkHttpClient.Builder();
		rangeClientBuilder.connectTimeout(50000L, TimeUnit.MILLISECONDS);
		rangeClientBuilder.readTimeout(50000L, TimeUnit.MILLISECONDS);
		client = rangeClientBuilder.build();

		Request.Builder request = new Request.Builder();
		// Requests from current to the end; with 300 bytes on disk and a 1000-byte APK the header
		// is bytes=300-999.
		request.addHeader("RANGE", "bytes="+current+"-"+(length-1));
		request.url(url);
		Response response = client.newCall(request.build()).execute();

		int code = response.code();
		// Any code other than 200 or 206 returns null and keeps the partial file for a later
		// attempt.
		if(code != 200 && code != 206){
			response.close();
			return null;
		}
		// A 200 answer ignored the range and sends the whole file, so it starts from the beginning.
		if(code == 200){
			file.delete();
			current = 0;
		}

		InputStream inputStream = response.body().byteStream();
		BufferedInputStream bufIs = new BufferedInputStream(inputStream);
		RandomAccessFile raf = new RandomAccessFile(file, "rws");
		try {
		// Seeking to the file's end appends after the kept bytes, or starts at 0 after a delete.
		raf.seek(file.length());
        byte[] buffer = new byte[102400];
        int len = 102400;
        int totalRead = 0;
        int read = 0;
		for(;;){
		    totalRead = 0;
		    read = 0;
		    // Fills the 100 KB buffer as far as the stream allows before each write; a partial
		    // buffer is written too, and the next pass finds the end.
		    while((totalRead < len) && ((read = bufIs.read(buffer, totalRead, len-totalRead)) > 0)){
		        totalRead+=read;
            }
            if(totalRead <= 0){
                if(read == -1 && totalRead == 0){
                    totalRead = -1;
                }
                break;
            }
            raf.write(buffer, 0, totalRead);

            // current counts all bytes on disk, so progress and the final check include resumed
            // bytes.
            current +=totalRead;
            if(progressDialog != null){
                progressDialog.setProgress(current);
            }
        }
		} finally {
		// Runs even when a read or write throws, so file and streams are closed in every case.
		raf.close();
        bufIs.close();
        inputStream.close();
		}
        // Only a download that reaches exactly the expected length returns the file; no MD5 check
        // happens at this point.
        if(current == length){
            return file;
        }
	
		return null;
	}
	
	/**
	 * Shows a progress dialog that touches outside do not dismiss, then hands the checker's APK
	 * address to a DownloadThread.
	 */
	public static void showDownloadDialog(final UpdateChecker checker, final Activity activity)
	{
		String url = checker.apkUrl;
		ProgressDialog progressDialog = null;
	
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("正在下载新版本");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

		DownloadThread thread = new DownloadThread(checker, activity, url, progressDialog);
		thread.start();

	}

	/**
	 * Downloads on the calling thread without a dialog when need_wifi is false or the device is on
	 * WiFi; a complete file leads to an install prompt on the UI thread. Errors are only logged,
	 * and downloading is reset whatever happens.
	 */
	public static void autoDownloadApk(UpdateChecker checker, Activity activity, boolean need_wifi) {
		try {
			boolean netOk = false;
			if(need_wifi){
				if(NetworkState.instance.state == NetworkState.Type.WIFI) netOk = true;
			}else{
				netOk = true;
			}

			if(netOk){
				checker.downloading = true;
				File apkFile = checker.downloadApk(activity, checker.apkUrl, null);
				if(apkFile != null){
					activity.runOnUiThread(new InstallPromptRunnable(checker, apkFile, activity));
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			checker.downloading = false;
		}
	}

	public static String buildHistoryText(UpdateChecker checker) {

		StringBuilder sb = new StringBuilder();
		for(HistoryItem item : checker.history) {
			// Each entry adds a newline, the version name with the new-features label, a newline,
			// the description and a final newline.
			sb.append("\n").append(item.versionName).append("版本新特性:\n").append(item.description).append("\n");
		}
		return sb.toString();
	}
}
