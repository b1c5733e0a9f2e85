/*
 * Makes a directory with its parents, failing with IOException if a file holds the path.
 */
package proxy.cache.disk;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    /**
     * 创建目录（含父目录）
     */
    public static void makeDir(File directory) throws IOException {
        if (directory.exists()) {
            if (!directory.isDirectory()) {
                throw new IOException("File " + directory + " is not directory!");
            }
        } else if (!directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Error creating directory " + directory);
        }
    }
}
