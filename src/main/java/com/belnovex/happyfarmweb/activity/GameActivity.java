/*
 * Shows one web page full screen: the URL from the starting intent's "Url" extra, loaded into a
 * WebView with JavaScript enabled.
 */
package com.belnovex.happyfarmweb.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * <pre>
 * 1. 类描述   : 游戏界面，显示主界面传入的游戏地址
 * <pre/>
 */
public class GameActivity extends Activity {
    // 游戏界面WebView
    private WebView wv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The WebView is built in code and set as the whole content view, which is why tests find
        // it as child 0 of android.R.id.content.
        wv = new WebView(this);
        setContentView(wv);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser app.
        wv.setWebViewClient(new WebViewClient());
        // 设置 JS 可用
        wv.getSettings().setJavaScriptEnabled(true);
        wv.loadUrl(getIntent().getStringExtra("Url"));
    }
}
