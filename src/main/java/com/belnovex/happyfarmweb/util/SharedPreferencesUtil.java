/*
 * Stores the screen width and height in one preferences file named by Content.SCREEN_SIZE and
 * reads them back. A value that was never saved reads as 0, so saveScreenSize must run before the
 * getters return real sizes. CueDialog uses the width to size its window.
 */
package com.belnovex.happyfarmweb.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnovex.happyfarmweb.entity.Content;

/**
 * Description: SharedPreferences的工具类
 */
public class SharedPreferencesUtil {

    //存提屏幕的尺寸
    public static void  saveScreenSize(Context context, int width, int height){
        SharedPreferences sharedPreferences = context.getSharedPreferences(Content.SCREEN_SIZE, Context.MODE_APPEND);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("screen_width", width);
        editor.putInt("screen_height", height);
        // commit writes to disk before returning, unlike apply.
        editor.commit();
    }

    //获取手机的屏幕尺寸
    public static int []getPhoneSize(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(Content.SCREEN_SIZE, Context.MODE_PRIVATE);
        // Returns {width, height}, each 0 if not yet saved.
        return new int[]{sharedPreferences.getInt("screen_width", 0), sharedPreferences.getInt("screen_height", 0)};
    }

    //获取屏幕宽度
    public static int getPhoneWidth(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(Content.SCREEN_SIZE, Context.MODE_PRIVATE);
        return sharedPreferences.getInt("screen_width", 0);
    }

    //获取屏幕高度
    public static int getPhoneHeight(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(Content.SCREEN_SIZE, Context.MODE_PRIVATE);
        return sharedPreferences.getInt("screen_height", 0);
    }
}
