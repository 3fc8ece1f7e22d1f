/*
 * Reports whether the device has a connected active network; a missing ConnectivityManager or no
 * active network both count as offline.
 */
package com.belnovex.happyfarmweb.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Description: 网络状态工具类
 */
public class NetWorkUtil {

    /**
     * 判断当前网络是否已连接
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
