package com.selmezo;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.test.core.app.ApplicationProvider;

import app.net.api.AuthSession;
import app.netdisk.KeyBackupManager;
import app.netdisk.NetDiskDatabase;
import app.netdisk.ScanerRegistry;
import app.netdisk.ui.UpdateChecker;

import com.baidu.standin.CloudServer;
import com.selmezo.core.NetworkState;
import com.selmezo.ui.NetDiskSyncService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.Security;
import java.util.Map;

import keystore.stub.AndroidKeyStoreStub;
import mediastore.stub.MediaStoreStub;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Puts the stand-ins of stubs/ where a device would have the real things, for the start and the
 * tests: the cloud stand-in server on 127.0.0.1 (the app's server setting points at it), the
 * AndroidKeyStore provider, the MediaStore provider, a fresh external storage folder, and the sync
 * service, which Robolectric does not create on bindService, and the INTERNET permission. Each call starts as a new process
 * would: the app's singletons are new.
 */
public final class StandIns {
    public static CloudServer server;
    public static File drive, storage;
    public static NetDiskSyncService service;

    public static Application install() throws Exception {
        if (server == null) {
            drive = Files.createTempDirectory("drive").toFile();
            server = CloudServer.start(drive, Files.createTempDirectory("upgrades").toFile(), 0);
        }
        // one server per Robolectric sandbox, the setting one per JVM: point it at this sandbox's
        System.setProperty("selmezo.server", server.base());
        // one provider per JVM: another sandbox's stub is replaced by this sandbox's
        if (!(Security.getProvider("AndroidKeyStore") instanceof AndroidKeyStoreStub)) {
            Security.removeProvider("AndroidKeyStore");
            Security.addProvider(new AndroidKeyStoreStub());
        }
        storage = Files.createTempDirectory("sdcard").toFile();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // FileProvider keeps the roots it read in a static cache that would outlive this storage
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
        NetDiskDatabase.instance = new NetDiskDatabase();
        ScanerRegistry.instance = new ScanerRegistry();
        KeyBackupManager.instance = new KeyBackupManager();
        AuthSession.instance = new AuthSession();
        NetworkState.instance = new NetworkState();
        UpdateChecker.INSTANCE = new UpdateChecker();
        service = null;
        Application app = ApplicationProvider.getApplicationContext();
        // granted at install on a device (a normal permission); Robolectric starts without it
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        return app;
    }

    /**
     * Signs in as a browser would on the stand-in's authorize page and stores the token the
     * redirect carries, as AuthCallbackAdapter does. (The sign-in dialog itself has its own test.)
     */
    public static void signIn(Context context) throws IOException {
        AuthSession.instance.initTokenManager(context);
        HttpURLConnection c = (HttpURLConnection) new URL(server.base()
                + "/oauth/2.0/authorize?client_id=test&redirect_uri=oob&response_type=token").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.getOutputStream().write("user=tester&grant=allow".getBytes());
        String location = c.getHeaderField("Location");
        Bundle values = new Bundle();
        for (String pair : location.substring(location.indexOf('#') + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            values.putString(kv[0], kv[1]);
        }
        AuthSession.instance.tokenManager.storeToken(values);
    }

    /** Creates the sync service and hands its binder to every bindService, as the system would. */
    public static NetDiskSyncService startService() {
        Application app = ApplicationProvider.getApplicationContext();
        service = Robolectric.buildService(NetDiskSyncService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetDiskSyncService.class),
                service.onBind(new Intent(app, NetDiskSyncService.class)));
        return service;
    }
}
