/*
 * Supplies the request headers to send for a given URL.
 */
package app.net.headers;

import java.util.Map;

public interface HeaderSource {

    Map<String, String> getHeaders(String url);

}
