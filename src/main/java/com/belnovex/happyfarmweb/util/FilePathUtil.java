/*
 * Manages where downloaded APKs live: a fixed folder under external storage, created on demand,
 * with one file per version name and a way to delete every .apk in a folder. getApkFile builds on
 * getApkPath, so with storage unmounted its parent is null and java.io.File treats the result as a
 * bare relative name.
 */
package com.belnovex.happyfarmweb.util;

import android.os.Environment;

import java.io.File;

/**
 * Description: 文件路径工具类，管理下载的 apk
 */
public class FilePathUtil {

    //apk 存放目录（SD 卡下）
    private static final String APK_DIR = "happyfarmweb/apk";

    /**
     * 获取 apk 存放目录，不存在时创建
     * @return SD 卡不存在时为null
     */
    public static String getApkPath() {
        // Any state other than MEDIA_MOUNTED, read-only media included, counts as no storage.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), APK_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * 获取该版本的 apk 文件
     */
    public static File getApkFile(String versionName) {
        // Example: version name 1.1 gives happyfarmweb_1.1.apk inside the apk folder.
        return new File(getApkPath(), "happyfarmweb_" + versionName + ".apk");
    }

    /**
     * 删除目录下的 apk 文件，保留目录
     */
    public static void deleteFile(String path) {
        if (path == null) {
            return;
        }
        // listFiles gives null when the path is not a readable directory, which ends the call
        // quietly.
        File[] files = new File(path).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Only regular files ending in .apk go; subfolders and other files stay.
            if (file.isFile() && file.getName().endsWith(".apk")) {
                file.delete();
            }
        }
    }
}
