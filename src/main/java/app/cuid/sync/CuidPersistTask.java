/*
 * Runs on the manager's executor to store one record. It calls h() when d() is false or e() is
 * empty, then passes the record to cuidProvider twice and its i() value to sysProvider, and calls
 * cuidProvider.d() in every case.
 */
package app.cuid.sync;

import android.text.TextUtils;

import com.baidu.mobstat.br;
import com.baidu.mobstat.bw;

import java.util.Objects;

/**
 *
 * 进行cuid的持久存储
 */
public class CuidPersistTask implements Runnable {

    public final CuidManager manager;
    public final bw.a info;

    public CuidPersistTask(CuidManager manager, bw.a info) {
        this.manager = manager;
        this.info = info;
    }

    @Override
    public void run() {
        try {
            Objects.requireNonNull(manager);
            Objects.requireNonNull(info, "cuidV270Info should not be null");
            // i() is read before h() may run, so sysProvider gets the value from before that call.
            br sysInfo = info.i();
            if (!info.d() || TextUtils.isEmpty(info.e())) {
                info.h();
            }
            manager.cuidProvider.a(info, true, false);
            manager.sysProvider.a(sysInfo);
            manager.cuidProvider.a(info);
        } finally {
            manager.cuidProvider.d();
        }
    }
}
