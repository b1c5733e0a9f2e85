/*
 * Supplies no request headers: each call returns a new, empty, mutable map.
 */
package app.net.headers;

import java.util.HashMap;
import java.util.Map;

/**
 * 空的Header,不提供任何Header
 */

public class EmptyHeaders implements HeaderSource {

    @Override
    public Map<String, String> getHeaders(String url) {
        return new HashMap<>();
    }

}
