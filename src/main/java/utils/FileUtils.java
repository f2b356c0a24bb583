package utils;

import java.io.File;

public final class FileUtils {

    /**
     * Makes the directory, with its parents, when it does not exist.
     */
    public static void ensureDirectory(File dir) {
        if (!dir.isDirectory())
            dir.mkdirs();
    }
}
