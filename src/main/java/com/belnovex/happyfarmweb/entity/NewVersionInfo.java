/*
 * Holds a newer release's version code, version name and APK download URL through plain getters
 * and setters, with no checks on the values.
 */
package com.belnovex.happyfarmweb.entity;

/**
 * Description: 新版应用的版本信息
 */
public class NewVersionInfo {

    //版本号
    private int version_code;
    //版本名称
    private String version_name;
    //Apk下载地址
    private String download_path;

    public int getVersion_code() {
        return version_code;
    }

    public void setVersion_code(int version_code) {
        this.version_code = version_code;
    }

    public String getVersion_name() {
        return version_name;
    }

    public void setVersion_name(String version_name) {
        this.version_name = version_name;
    }

    public String getDownload_path() {
        return download_path;
    }

    public void setDownload_path(String download_path) {
        this.download_path = download_path;
    }
}
