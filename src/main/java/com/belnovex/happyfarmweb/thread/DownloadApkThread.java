/*
 * Downloads one file over HTTP into a local file on its own thread, then opens it as an Android
 * package. run opens the connection, takes the expected size from the Content-Length header and
 * copies the body in 1024-byte chunks. It reports its state through sendBroad with codes 0 to 3.
 * Another thread can stop the copy by calling setFinished(true), which the loop sees between
 * chunks through the volatile flag. isFinished, getFileSize and getDownloadSize let callers poll
 * progress.
 */
package com.belnovex.happyfarmweb.thread;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.belnovex.happyfarmweb.entity.Content;
import com.belnovex.happyfarmweb.util.FilePathUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Description: 文件下载处理类
 */
public class DownloadApkThread extends Thread {
    /**
     * 定义下载起始位置
     */
    private long curPosition;
    /**
     * Index of the last expected byte, set in run; it is Long.MAX_VALUE when the server gives no
     * length.
     */
    private long endPosition;
    /**
     * 定义URL对象
     */
    private URL url;
    //缓冲区
    private static final int BUFFER_SIZE = 1024;
    //已下载数据大小
    private int downloadSize = 0;
    //定义保存文件路径
    private File file;
    //文件是否下载完成标识
    private volatile boolean finished = false;
    /**
     * The context sends the state broadcasts and starts the install activity.
     */
    public DownloadApkThread(URL url, File file, Context context) {
        this.url = url;
        this.file = file;
        //设置文件下载起始位置
        curPosition = 0;
        this.context = context;
    }

    public void run() {
        HttpURLConnection urlConn = null;
        BufferedInputStream bis = null;
        RandomAccessFile bfw = null;
        byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        try {
            urlConn = (HttpURLConnection) url.openConnection();
            //设置连接超时5秒
            urlConn.setConnectTimeout(5 * 1000);
            //读取超时时间5秒
            urlConn.setReadTimeout(5*1000);
            urlConn.setRequestProperty("Content-Language", "zh-cn");
            urlConn.setRequestProperty("Connection","keep-alive");
            urlConn.setUseCaches(false);
            urlConn.setAllowUserInteraction(true);
            urlConn.setDoInput(true);
            //设置文件总大小，服务器未给出大小时读到流结束
            int contentLength = urlConn.getContentLength();
            // For a 2048-byte body this is 2047. A zero length gives -1, so the loop reads nothing
            // and the file is still treated as complete.
            endPosition = contentLength < 0 ? Long.MAX_VALUE : contentLength - 1;
            urlConn.connect();
            Log.d("tag","测试获取头信息Content-Type：" + urlConn.getHeaderFields());
            //创建本地文件对象,RandomAccessFile中"rw"表示读写模式
            bfw = new RandomAccessFile(file, "rw");
            //移动文件指针
            bfw.seek(curPosition);
            bis = new BufferedInputStream(urlConn.getInputStream());
            //发送下载广播
            sendBroad(1);
            // The loop ends on a cancel through setFinished, once curPosition passes endPosition,
            // or at end of stream; each read can block until the 5 second read timeout.
            while (!finished && (curPosition <= endPosition)
                    && ((len = bis.read(buffer, 0, BUFFER_SIZE)) != -1)) {
                bfw.write(buffer, 0, len);
                curPosition += len;
                if(curPosition > endPosition){
                    // Counts only bytes up to endPosition: with endPosition 2047, a 100-byte read
                    // from position 2000 moves curPosition to 2100 and adds 100 - 53 + 1 = 48.
                    downloadSize += (len - (curPosition - endPosition) + 1);
                }else{
                    downloadSize += len;
                }
            }
            // A false flag here means the loop ended without a cancel, so the file counts as
            // complete. A cancel sends code 0 and deletes the partial file instead.
            if(!finished){
                //文件以及下载完成
                finished = true;
                //发送下载广播
                sendBroad(2);
                //打开文件
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // The package MIME type makes the system offer its installer for the saved file.
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                context.startActivity(intent);
            }else{
                //发送下载广播
                sendBroad(0);
                //删除未下载完全的apk
                FilePathUtil.deleteFile(FilePathUtil.getApkPath());
            }
        } catch (Exception e) {
            //发送下载广播
            finished = true;
            // Any exception, including a timeout, marks the thread finished, sends code 3 and
            // deletes the file at FilePathUtil.getApkPath().
            sendBroad(3);
            FilePathUtil.deleteFile(FilePathUtil.getApkPath());
        }finally{
            // Each resource is closed in its own try, so a failing close does not skip the others.
            if(bis!=null){
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(bfw!=null){
                try {
                    bfw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(urlConn != null){
                urlConn.disconnect();
            }
        }
    }

    /**
     * 发送文件下载状态广播
     * isDownload=0:下载取消，1：下载中，2：下载成功，3：下载失败
     */
    private void sendBroad(int isDownload){
        // Receivers filter on Content.DOWNLOAD_APK and read the state code from the isDownload
        // extra; the what extra holds that key's name.
        Intent intent = new Intent();
        //设置广播标识符
        intent.setAction(Content.DOWNLOAD_APK);
        //设置广播携带内容
        intent.putExtra("what", "isDownload");
        intent.putExtra("isDownload", isDownload);
        context.sendBroadcast(intent);
    }

    private Context context;
    /**
     * 读取文件下载状态
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * 设置文件下载状态
     */
    public void setFinished(boolean finished) {
        // Setting true from another thread stops the copy loop at its next check.
        this.finished = finished;
    }

    /**
     * 取得文件大小
     */
    public long getFileSize() {
        // Returns the last byte index, one less than the length, or Long.MAX_VALUE when the length
        // is unknown; it is 0 until run has read the header.
        return endPosition;
    }

    /**
     * 已下载文件大小
     */
    public int getDownloadSize() {
        return downloadSize;
    }

}
