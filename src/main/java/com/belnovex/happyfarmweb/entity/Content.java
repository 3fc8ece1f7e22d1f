package com.belnovex.happyfarmweb.entity;

/**
 * Description: 用于存放程序中使用的常量
 */
public class Content {

    //获取最新的版本信息
    public static final int GET_NEW_VERSION_INFO = 0x00000011;
    //网络错误
    public static final int HTTP_ERROR = 0x00000010;
    //版本更新用到的广播标识及内容
    public static final String DOWNLOAD_APK = "download_apk";
    //SharedPreferences用的常量
    public static final String SCREEN_SIZE = "ScreenSize";
    //WRITE_EXTERNAL_STORAGE
    public static final int WRITE_EXTERNAL_STORAGE = 0x00000101;
    //退出常量
    public static final int EXIT = 0x00000110;

}
