/*
 * Coordinates one APK download at a time through static state. fileDownload starts a
 * DownloadApkThread plus a polling thread, and the poller broadcasts the percentage downloaded
 * each second until the download thread reports finished. destroyDownload cancels the download.
 * The isDownload flag makes a second start show a toast instead; here it is cleared only by
 * destroyDownload.
 */
package com.belnovex.happyfarmweb.util;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.belnovex.happyfarmweb.R;
import com.belnovex.happyfarmweb.entity.Content;
import com.belnovex.happyfarmweb.thread.DownloadApkThread;

import java.io.File;
import java.net.URL;

/**
 * Description: APK文件下载类
 */
public class DownloadApkUtil {

    private static Context context;
    //标识下载状态,false:代表未在下载，true:代表正在下载
    public static boolean isDownload = false;
    //文件大小
    private static long fileSize;
    private static DownloadApkThread dat;

    public static void fileDownload(Context cont, URL url, File file){
        context = cont;
        if(!isDownload){
            //删除文件
            FilePathUtil.deleteFile(FilePathUtil.getApkPath());
            dat = new DownloadApkThread(url, file, context);
            dat.start();
            //设置忙状态
            isDownload = true;
            //获取文件大小
            fileSize = dat.getFileSize();
            //发送下载广播
            new Thread(runnable).start();
        }else {
            /**提示正在更新中**/
            Toast.makeText(context, R.string.update_version_cue_8, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 销毁下载的线程
     */
    public static void destroyDownload(){
        if(dat != null){
            // Cancelling sets the thread's flag, so the thread broadcasts a cancel and deletes the
            // partial file. A thread that has already finished is left alone, and isDownload keeps
            // its value.
            if(!dat.isFinished()){
                /**停止线程**/
                dat.setFinished(true);
                //设置忙状态
                isDownload = false;
            }
        }
    }

    //下载进度的轮询
    private static Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if(dat != null){
                // The loop ends once the thread sets finished on success, failure or cancel, so
                // the last progress value before that may never be broadcast.
                while(!dat.isFinished()){
                    //文件大小在下载线程连接后才可得到
                    fileSize = dat.getFileSize();
                    //发送广播
                    sendDownloadSizeBroad(dat.getDownloadSize());
                    //延迟一秒
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * 发送下载进度的广播
     * 携带字段（downloadSize）为进度百分点，保留一位小数，范围（0-100）
     */
    private static void sendDownloadSizeBroad(int download_size){
        // Example: 512 bytes with a fileSize of 2047 gives 0.2501; times 1000 this truncates to
        // 250, and divided by 10 it gives 25.0. With a fileSize of 0, a positive count divides to
        // infinity and clamps to 100.0, while 0/0 is NaN and the int cast turns it into 0.0.
        float download_progress = ((float)download_size) / ((float)fileSize);
        if(download_progress < 0){
            download_progress = 0;
        }else if(download_progress > 1){
            download_progress = 1;
        }
        download_progress = ((int)(download_progress * 1000))/10f;
        Intent intent = new Intent();
        intent.setAction(Content.DOWNLOAD_APK);
        intent.putExtra("what", "DownloadSize");
        intent.putExtra("downloadSize", download_progress);
        context.sendBroadcast(intent);
    }
}
