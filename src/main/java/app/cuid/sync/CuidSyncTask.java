/*
 * Reports a record to CuidManager.listener on the executor thread, passing k(), g() and a new
 * CallbackToken. It checks the listener again because the listener may have changed since the task
 * was queued; a null record, f() true or an empty g() clears the listener without calling it.
 */
package app.cuid.sync;

import android.text.TextUtils;

import com.baidu.mobstat.bw;

/**
 * cuid的同步线程。
 *
 * 通知listener cuid已经生成
 */
public class CuidSyncTask implements Runnable {

    public final bw.a info;

    public CuidSyncTask(CuidManager manager, bw.a info) {
        this.info = info;
    }

    @Override
    public void run() {
        if (CuidManager.listener == null) {
            return;
        }
        if (info == null || info.f()
                || TextUtils.isEmpty(this.info.g())) {
            CuidManager.listener = null;
            return;
        }
        CuidManager.listener.onUpdate(
                this.info.k(),
                this.info.g(),
                new CuidManager.CallbackToken() {
                }
        );
    }
}
