/*
 * Performs one GET request on a background thread and hands the outcome to a Handler as a Message
 * whose obj is a String. A 200 response posts the body under the caller's mWhat code. No network,
 * any other status or an exception posts an error text under Content.HTTP_ERROR instead.
 */
package com.belnovex.happyfarmweb.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.belnovex.happyfarmweb.R;
import com.belnovex.happyfarmweb.entity.Content;
import com.belnovex.happyfarmweb.util.NetWorkUtil;
import com.belnovex.happyfarmweb.util.StringUtil;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Description: 网络请求线程类
 */
public class HttpThread extends Thread{

    //上下文
    private Context context;
    //网络地址
    private String url_str;
    //主要线程的Handler
    private Handler handler;
    //标识
    private int mWhat;

    /**
     * mWhat lets one Handler tell apart the results of several requests.
     */
    public HttpThread(Context context, String url_str, Handler handler, int mWhat){
        this.context = context;
        this.url_str = url_str;
        this.handler = handler;
        this.mWhat = mWhat;
    }

    //开始线程
    @Override
    public void run() {
        /*检查网络是否链接*/
        if(NetWorkUtil.isNetworkConnected(context)){
            // Without a connection no request is attempted, and the error text comes from the
            // string resources.
            httpURLConnection_WeiXin();
        }else {
            sendMessageData(Content.HTTP_ERROR,context.getResources().getString(R.string.intent_error));
        }
    }

    /**
     * 原生型，通过HttpURLConnection发送GET请求
     */
    private void httpURLConnection_WeiXin() { //通过HttpURLConnection发送请求
        HttpURLConnection urlConn = null;
        try {
            URL url = new URL(url_str);
            urlConn = (HttpURLConnection) url.openConnection();
            //设置连接超时
            urlConn.setConnectTimeout(5000);
            //查询超时
            urlConn.setReadTimeout(5000);
            //get() or post()
            urlConn.setRequestMethod("GET");
            //设置请求参数
            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConn.setRequestProperty("Content-Language", "zh-cn");
            urlConn.setRequestProperty("Connection","keep-alive");
            urlConn.setUseCaches(false);
            urlConn.connect();
            /*判断请求结果*/
            if(urlConn.getResponseCode() == HttpURLConnection.HTTP_OK){
                String resultStr = StringUtil.readInputStream(urlConn.getInputStream());
                sendMessageData(mWhat,resultStr);

            }else {
                // The status code is appended to the resource text, so a 404 reply posts that text
                // followed by 404.
                String resultStr = context.getString(R.string.response_error) + urlConn.getResponseCode();
                sendMessageData(Content.HTTP_ERROR,resultStr);

            }
        } catch (Exception e) {
            // Malformed URLs, timeouts and read errors all end here with the same connect-error
            // text.
            String resultStr = context.getString(R.string.connect_error);
            sendMessageData(Content.HTTP_ERROR,resultStr);
            e.printStackTrace();
        }finally{
            if(urlConn != null){
                urlConn.disconnect();
            }
        }
    }

    /**
     * 给主线程传递消息
     */
    private void sendMessageData(int what, String resultStr){
        // The Handler processes the message on its own thread, so a Handler made on the main
        // thread can update views directly.
        Message mg = new Message();
        mg.what = what;
        mg.obj = resultStr;
        handler.sendMessage(mg);
    }

}
