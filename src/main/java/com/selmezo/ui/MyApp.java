/*
 * Application class that records its context in a static field at creation and lazily builds one
 * shared ProxyServer for video caching. getProxy creates the proxy on its first call and returns
 * the same instance afterwards. The base cache directory is chosen in order: the app folder under
 * external storage when it is mounted, then the internal cache directory, then a fixed path. The
 * proxy caches into a video-cache folder under that base, or under getExternalCacheDir when that
 * is non-null, with usage capped at 512 MB.
 */
package com.selmezo.ui;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import app.netdisk.proxy.ProxyConfig;
import app.netdisk.proxy.ProxyServer;
import proxy.cache.StorageLog;
import app.netdisk.proxy.callbacks.SourceInfoStorage;
import proxy.cache.disk.LimitedDiskUsage;
import proxy.cache.disk.Md5FileNameGenerator;
import app.net.headers.EmptyHeaders;

import java.io.File;

public class MyApp extends Application {
    public static Context appContext;

    public ProxyServer proxy;

    public static ProxyServer getProxy(Context context) {
        // The cast requires this class to be the app's Application.
        MyApp app = (MyApp) context.getApplicationContext();
        if (app.proxy == null) {
            SourceInfoStorage sourceInfoStorage = new SourceInfoStorage(app);
            File cacheDir = null;
            String state = "";
            try {
                // A NullPointerException here is swallowed, and the empty state makes the
                // external-storage branch be skipped.
                state = Environment.getExternalStorageState();
            } catch (NullPointerException exception) {
            }

            if (Environment.MEDIA_MOUNTED.equals(state)) {
                File appCacheDir = new File(new File(new File(new File(Environment.getExternalStorageDirectory(),
                        "Android"), "data"), context.getPackageName()),
                        "cache");

                // An existing directory is used as is. A failed mkdirs logs a warning and falls
                // through to the internal cache.
                if (!appCacheDir.exists()) {
                    if (appCacheDir.mkdirs()) {
                        cacheDir = appCacheDir;
                    } else {
                        StorageLog.logger.warn("Unable to create external cache directory");
                    }
                } else {
                    cacheDir = appCacheDir;
                }
            }

            if (cacheDir == null) {
                cacheDir = context.getCacheDir();
            }

            // This is the last fallback, used when getCacheDir returns null, with a path built
            // from the package name.
            if (cacheDir == null) {
                String cacheDirPath = "/data/data/" + context.getPackageName() + "/cache/";
                StorageLog.logger.warn("Can't define system cache directory! '" + cacheDirPath + "%s' will be used.");
                cacheDir = new File(cacheDirPath);
            }

            File videoCacheDir = new File(cacheDir, "video-cache");
            // 512 * 1024 * 1024 = 536,870,912 bytes, which still fits in an int before it is
            // widened to long.
            long DEFAULT_MAX_SIZE = (512 * 1024 * 1024);
            LimitedDiskUsage diskUsage = new LimitedDiskUsage(DEFAULT_MAX_SIZE);
            Md5FileNameGenerator fileNameGenerator = new Md5FileNameGenerator();
            EmptyHeaders headers = new EmptyHeaders();
            // Without mounted external storage the external cache dir is null, and the dir chosen
            // above stays.
            if (context.getExternalCacheDir() != null) {
                videoCacheDir = new File(context.getExternalCacheDir(), "video-cache");
            }
            ProxyConfig proxyConfig = new ProxyConfig(videoCacheDir, fileNameGenerator, diskUsage, sourceInfoStorage, headers);
            app.proxy = new ProxyServer(proxyConfig, null);
        }
        return app.proxy;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
