/*
 * Produces the cuid string, keeps the chosen record in a static cache for the process, and stores
 * it on a background thread. getCuid fills the cache on first use by calling obtainInfo under a
 * lock on br.class, which is the same lock getInstance uses to build the single manager.
 * obtainInfo starts from a record in cuidProvider or in a libcuid.so file in the app's files
 * directory. It replaces or creates the record through findInfo or cuidProvider.b, then queues a
 * CuidPersistTask on the one-thread executor. When a listener is set, getCuid also queues a
 * CuidSyncTask that reports the record to it.
 */
package app.cuid.sync;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.baidu.mobstat.bl;
import com.baidu.mobstat.bq;
import com.baidu.mobstat.br;
import com.baidu.mobstat.bu;
import com.baidu.mobstat.bv;
import com.baidu.mobstat.bw;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 完成cuid的获取与持久化
 *
 * 单例模式
 */
public final class CuidManager {

    /**
     * getCuid sets this once under the br.class lock and later reads it without the lock; its k()
     * is the string every caller gets.
     */
    public static bw.a cachedInfo;
    public final Context context;
    public bw cuidProvider;
    public bv sysProvider;
    public static volatile CuidManager instance;
    public bl statConfig;
    /**
     * Zero core threads, at most one worker and an unbounded queue mean tasks run one at a time in
     * the order queued. A CuidSyncTask therefore runs after the CuidPersistTask queued before it.
     */
    public Executor executor = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue());

    public CuidManager(Context context) {
        // The application context is kept because the instance lives on in a static field.
        this.context = context.getApplicationContext();
        this.statConfig = new bl();
        bq cuidStore = new bq(this.context);
        this.cuidProvider = new bw(this.context, cuidStore, this.statConfig);
        this.sysProvider = new bv(this.context, this.statConfig);
    }

    public static CuidManager getInstance(Context context) {
        synchronized (br.class) {
            // Only the first call builds the manager; later calls ignore their context argument.
            if (instance == null) {
                instance = new CuidManager(context);
            }
            return instance;
        }
    }

    /**
     * getCuid and CuidSyncTask set this to null when the record is null, when f() is true or when
     * g() is empty.
     */
    public static CuidListener listener;

    public static String getCuid(Context context) {
        if (cachedInfo == null) {
            synchronized (br.class) {
                if (cachedInfo == null) {
                    //在最初没有得到时候则进行同步
                    SystemClock.uptimeMillis();
                    cachedInfo = getInstance(context).obtainInfo();
                    SystemClock.uptimeMillis();
                }
            }
        }
        CuidManager manager = CuidManager.getInstance(context);
        Objects.requireNonNull(manager);
        bw.a info = CuidManager.cachedInfo;
        if (listener != null) {
            if (info == null || info.f() || TextUtils.isEmpty(info.g())) {
                listener = null;// 释放引用
            } else {
                manager.executor.execute(new CuidSyncTask(manager, info));
            }
        }

        return cachedInfo.k();
    }

    /**
     * 先从cuidProvider查找, 找不到时用sysProvider的信息生成
     */
    public final bw.a findInfo(String key, String oldKey) {
        // A record from cuidProvider.c(oldKey) is returned at once; sysProvider is asked only when
        // that gives null.
        bw.a cuidV270Info = cuidProvider.c(oldKey);
        if (cuidV270Info != null){
            return cuidV270Info;
        }
            // Returns null when sysProvider has no record or its a equals oldKey.
            br sysInfo = sysProvider.a((String) null);
            // No record is built when sysInfo.a equals oldKey; with oldKey null, that happens only
            // when sysInfo.a is also null.
            if (sysInfo != null && !TextUtils.equals(oldKey, sysInfo.a)) {
                cuidV270Info = cuidProvider.a(sysInfo);
            }
        return cuidV270Info;
    }
    /**
     * 获取cuid信息, 为null则创建, 然后异步持久化
     *
     * 查找顺序
     * 1. cuidProvider已有的cuid
     * 2. libcuid.so文件中的cuid
     * 3. 新建
     *
     */
    public final bw.a obtainInfo() {
        // Each call to c() here is matched by a call to d(): CuidPersistTask makes it when it
        // finishes, and the catch below makes it if this method throws.
        cuidProvider.c();
        try {
            bw.a cuidV270Info = cuidProvider.a();
            if (cuidV270Info == null) {
                File file = new File(context.getFilesDir(), "libcuid.so");//从so库中获取cuid
                if (file.exists()) {
                    // A null from br.b leaves cuidV270Info null, so control falls through to the
                    // lookup and creation below.
                    br sysInfo = br.b(bu.a(file));
                    if (sysInfo != null) {
                        cuidV270Info = cuidProvider.a(sysInfo);
                    }
                }
            }
            // For example, a record whose e() equals bw.b() takes the else branch and is persisted
            // unchanged.
            boolean useCurrentCuid = cuidV270Info != null
                    && cuidV270Info.d()
                    && !TextUtils.isEmpty(cuidV270Info.e())
                    && !TextUtils.equals(cuidV270Info.e(), bw.b());

            if (useCurrentCuid) {
                bw.a newInfo = findInfo(null, cuidV270Info.a());
                if (newInfo == null) {
                    newInfo = cuidProvider.b(null);
                }
                newInfo.a(false);
                newInfo.a(cuidV270Info.k());//沿用旧数据的cuid
                synchronized (this) {
                    executor.execute(new CuidPersistTask(this, newInfo));
                }
                return newInfo;
            } else {
                // This is true only when neither source gave a record; an existing record that
                // failed the test above is kept as it is.
                boolean isNewApp = cuidV270Info == null;
                if (isNewApp) {
                    cuidV270Info = findInfo(null, null);
                }
                if (cuidV270Info == null) {
                    cuidV270Info = cuidProvider.b(null);
                }
                synchronized (this) {
                    executor.execute(new CuidPersistTask(this, cuidV270Info));
                }
                return cuidV270Info;
            }
        } catch (Throwable e) {
            // 正常情况下由CuidPersistTask负责调用d()
            cuidProvider.d();
            // The throwable is rethrown, so getCuid leaves cachedInfo null and the next call tries
            // again.
            throw e;
        }
    }

    /**
     * Has no members; CuidSyncTask passes a new empty instance on each call.
     */
    public interface CallbackToken {}

    public interface CuidListener {
        /**
         * cuid is the record's k() and data is its g(), as CuidSyncTask passes them.
         */
        void onUpdate(String cuid, String data, CallbackToken token);
    }
}
