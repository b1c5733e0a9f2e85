/*
 * Receives every result callback and ignores it, with no side effects.
 */
package app.net.callbacks;

import proxy.cache.SourceInfo;

/**
 * 空实现，不处理任何结果
 */

public class ResultListener implements ResultCallback {

    @Override
    public void onResult(String url, SourceInfo sourceInfo) {
    }

}
