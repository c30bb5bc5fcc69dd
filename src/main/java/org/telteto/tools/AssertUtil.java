/*
 * Reads files from the app's assets through a shared static Context. Lookups list a folder and
 * pick the first entry whose name contains the requested name, returning its size, an open stream,
 * or a trimmed base name. AndroidHttpServer calls it with names that still start with a slash.
 */
package org.telteto.tools;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * 封装assets的方法
 */

public class AssertUtil {
    private final String TAG = getClass().getSimpleName();

    private static Context sContext = null;
    public static AssertUtil sUtils = null;

    /**
     * Every call replaces the shared static context and returns a new instance, so all instances
     * read assets through the context passed most recently.
     */
    public static synchronized AssertUtil getInstance(Context context) {
        synchronized (AssertUtil.class) {
            sContext = context;

            sUtils = new AssertUtil();
            return sUtils;
        }
    }

    /**
     * Example: with "fw_v2_1.bin" in the folder, suffix ".bin" and name_similar "fw", the suffix
     * is cut to "fw_v2_1", the trailing "_1" sits at length - 2, so "fw_v2" is returned.
     */
    public String findTargetFiles(String name_similar, String filenameSuffix, String path) {
        AssetManager assetManager = sContext.getAssets();

        try {
            String[] files_name_list = assetManager.list(path);
            if (files_name_list.length > 0) {
                Log.e(TAG, "assert file list = " + Arrays.toString(files_name_list));
            }
            for (String file_name : files_name_list) {
                // 获取文件名称，去掉文件的类型后缀名
                if (file_name.contains(filenameSuffix)) {
                    file_name = file_name.substring(0, file_name.lastIndexOf(filenameSuffix));
                }
                if (file_name.contains(name_similar)) {
                    int position_front = 0;
                    int position_back = file_name.length();
                    if (file_name.lastIndexOf("_1") == file_name.length() - 2
                            || file_name.lastIndexOf("_2") == file_name.length() - 2)
                        position_back -= 2;
                    return file_name.substring(position_front, position_back);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // "0" is returned when no entry matches or listing the folder fails.
        return "0";
    }

    /**
     * The first character of the name is dropped before matching, and matching uses contains, so
     * "a.bin" also matches "xa.bin"; the size comes from available() on a newly opened stream,
     * closed again, and 0 means no match or an I/O error.
     */
    public int getFileLengthFromAssets(String path, String fileNameIncludeSlash) {
        AssetManager assetManager = sContext.getAssets();

        try {
            String[] files_name_list = assetManager.list(path);
            for (String mFileName : files_name_list) {
                if (mFileName.contains(fileNameIncludeSlash.substring(1))) {
                    InputStream inputStream = assetManager.open(path + "/" + mFileName);
                    int size = inputStream.available();
                    inputStream.close();
                    return size;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Uses the same slash stripping and contains matching as getFileLengthFromAssets, and returns
     * null when nothing matches or opening fails.
     */
    public InputStream getFileFromAssets(String path, String fileNameIncludeSlash) {
        AssetManager assetManager = sContext.getAssets();

        try {
            String[] files_name_list = assetManager.list(path);
            for (String mFileName : files_name_list) {
                if (mFileName.contains(fileNameIncludeSlash.substring(1))) {
                    return assetManager.open(path + "/" + mFileName);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
