/*
 * Holds one shared logger, tagged "StorageUtils", for code in this package to write through.
 */
package proxy.cache;

import util.log.LoggerFactoryLite;
import util.log.LoggerLite;

public final class StorageLog {

    public static final LoggerLite logger = LoggerFactoryLite.getLogger("StorageUtils");
}
