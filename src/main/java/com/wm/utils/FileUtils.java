package com.wm.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * File helpers of CIS.
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * Appends the content to the file, creating it when missing.
     */
    public static void addContentToFile(String filePath, String content) throws IOException {
        FileWriter writer = new FileWriter(filePath, true);
        try {
            writer.write(content);
        } finally {
            writer.close();
        }
    }

    /**
     * Deletes the folder with everything under it; a missing folder is left as it is.
     */
    public static void deleteDirRecursively(File dir) throws IOException {
        if (dir.exists()) {
            org.apache.commons.io.FileUtils.deleteDirectory(dir);
        }
    }
}
