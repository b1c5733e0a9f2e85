package com.selmezo.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import app.media.FileUtils;
import proxy.cache.Cache;
import app.netdisk.proxy.CacheListener;
import app.netdisk.proxy.ProxyClient;
import app.netdisk.proxy.ProxyServer;

import com.baidu.mobstat.StatService;
import com.selmezo.videocache.ProxyCacheException;

public class ThirdPlayerActivity extends Activity implements CacheListener {
    public ProxyServer proxy = null;

    public String pendingPath = null;
    public String statTitle = null;

    @Override
    public void onCacheAvailable(Cache cache, String url, int percentsAvailable) {
    }

    @Override
    public void onError(ProxyCacheException e) {
    }

    /**
     * Local files get a content URI with read permission granted; anything else is parsed as a URI
     * as given.
     */
    public final void openPlayer(Activity activity, String path) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Uri uri;
        if(FileUtils.isLocalFile(path)) {
            uri = FileUtils.getUriForFile(activity, path);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.parse(path);
        }

        intent.setDataAndType(uri, "video/*");
        // PlayVideoActivity, the in-app player, reads "path", "videoId" and "isPlayNow"
        intent.putExtras(activity.getIntent());
        activity.startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case 1: {
                // The result is forwarded to this activity's caller before the proxy cleanup.
                setResult(resultCode, data);
                finish();
                if(proxy != null) {
                    // stop listening to every client of the proxy
                    synchronized (proxy.clientsLock) {
                        for (ProxyClient client : proxy.clients.values()) {
                            client.listeners.remove(this);
                        }
                    }

                    // Release uses the original path, not the proxy URL, matching what subscribe
                    // and startCaching received.
                    if(pendingPath != null) {
                        try {
                            proxy.release(pendingPath);
                        } catch (ProxyCacheException e) {
                            e.printStackTrace();
                        }

                        pendingPath = null;
                    }
                }
            } break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        StatService.onResume(this);

        String path = getIntent().getStringExtra("path");

        // useProxy stays true for every kind of path except a plain local file.
        boolean useProxy = true;
        // With no path extra, no player is opened and nothing here finishes the activity.
        if(path != null) {
            pendingPath = path;
            if(path.startsWith("http")) {
                statTitle = "播放网盘非加密视频";
            } else if(path.startsWith("snd://")) {
                statTitle = "播放网盘加密视频";
            } else if(path.endsWith(".snd")) {
                statTitle = "播放本地加密视频";
            } else {
                statTitle = "播放本地非加密视频";
                useProxy = false;
            }
            StatService.onPageStart(this, statTitle);

            if(useProxy) {
                try {
                    proxy = MyApp.getProxy(this);
                    // Subscribes and starts caching before the proxy URL is fetched. If a
                    // ProxyCacheException is thrown, no player is opened and this activity closes.
                    proxy.subscribe(this, path);
                    proxy.startCaching(path);
                    String proxyUrl = proxy.getProxyUrl(path);
                    openPlayer(this, proxyUrl);
                } catch (ProxyCacheException e) {
                    e.printStackTrace();
                    finish();
                }
            } else {
                openPlayer(this, pendingPath);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // statTitle is null only when no path came in, so only then is the page end skipped.
        // StatService.onPause pairs with the onResume call made in onCreate.
        if(statTitle != null)
            StatService.onPageEnd(this, statTitle);
        StatService.onPause(this);
        super.onDestroy();
    }
}
