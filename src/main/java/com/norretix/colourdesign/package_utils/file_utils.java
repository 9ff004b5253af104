package com.norretix.colourdesign.package_utils;

import com.norretix.colourdesign.package_cache.cache_main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
    STATIC FILE HELPERS, READING AND WRITING THROUGH THE CACHE MANAGER'S OWN METHODS
 */

public class file_utils {

    private static final cache_main mFileHandler = new cache_main();

    public static String readFromFile(String path) throws Exception {
        return mFileHandler.readFromFile(path);
    }

    // same as readFromFile, returns "" when the file cannot be read
    public static String readFromFileAlt(String path) {
        try {
            return readFromFile(path);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void writeToFile(String path, String data) {
        mFileHandler.writeToFile(path, data);
    }

    // deletes a file, or a folder with everything in it
    public static void deleteDirectory(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        file.delete();
    }

    // copies a file, or a folder with everything in it
    public static void copy(File src, File dst) {
        try {
            if (src.isDirectory()) {
                dst.mkdirs();
                for (String child : src.list()) {
                    copy(new File(src, child), new File(dst, child));
                }
            } else {
                InputStream in = new FileInputStream(src);
                OutputStream out = new FileOutputStream(dst);
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                in.close();
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
