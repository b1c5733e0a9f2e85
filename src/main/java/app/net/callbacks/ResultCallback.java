/*
 * Delivers the outcome for a URL together with its SourceInfo.
 */
package app.net.callbacks;

import proxy.cache.SourceInfo;

public interface ResultCallback {

    void onResult(String url, SourceInfo sourceInfo);

}
