/*
 * Hosts the web front end in a WebView, serves some images and audio from packaged assets instead
 * of the network, sends game links to GameActivity, and runs a one-time update check at launch.
 * The update flow goes like this: onCreate calls getNewAppInfo, which starts an HttpThread that
 * posts its reply to handler. handler compares version codes and calls updateDialog, which
 * registers Receiver and shows a CueDialog. The dialog button installs a cached APK, downloads
 * one, or first asks for storage permission, and onRequestPermissionsResult finishes that request.
 * newVersionInfo, updateDialog and isExit are shared across these callbacks, and Receiver updates
 * the dialog text and DownloadApkUtil.isDownload from download broadcasts.
 */
package com.belnovex.happyfarmweb.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.belnovex.happyfarmweb.R;
import com.belnovex.happyfarmweb.dialog.CueDialog;
import com.belnovex.happyfarmweb.entity.Content;
import com.belnovex.happyfarmweb.entity.NewVersionInfo;
import com.belnovex.happyfarmweb.thread.HttpThread;
import com.belnovex.happyfarmweb.util.DownloadApkUtil;
import com.belnovex.happyfarmweb.util.FilePathUtil;
import com.belnovex.happyfarmweb.util.JsonUtil;
import com.belnovex.happyfarmweb.util.SharedPreferencesUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * <pre>
 * 1. 类描述   : 主界面 
 * <pre/>
 */
public class MainActivity extends Activity {
    // 主界面WebView
    private WebView wv;
    // 进度条
    private ProgressBar bar;
    // 需要更新的版本信息类
    private NewVersionInfo newVersionInfo;
    // 提示更新框
    private CueDialog updateDialog;
    // 连续点击退出标示
    private boolean isExit = false;
    // 接收下载 apk 的 后台任务发送的广播
    private Receiver mReceiver;

    // 主界面地址
    private static final String url = "http://www.farm-portal.example/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 如果没保存过屏幕尺寸，那么保存屏幕尺寸
        if (SharedPreferencesUtil.getPhoneWidth(MainActivity.this) == 0) {
            // 获取屏幕尺寸
            DisplayMetrics metric = new DisplayMetrics();
            // The display size is read only while the stored width is still 0, so the metrics are
            // taken on the first launch and skipped after that.
            getWindowManager().getDefaultDisplay().getMetrics(metric);
            int width = metric.widthPixels; // 宽度（PX）
            int height = metric.heightPixels; // 高度（PX）

            // A zero reading is not stored, so the stored width stays 0 and the check runs again
            // on the next launch.
            if (width != 0 && height != 0) {
                SharedPreferencesUtil.saveScreenSize(MainActivity.this, width, height);
            }
        }

        // The layout must be set before init, because init looks up the WebView and ProgressBar in
        // it.
        setContentView(R.layout.main_layout);

        init();

        // The version check runs on a background thread, and its result comes back later through
        // handler's GET_NEW_VERSION_INFO case.
        getNewAppInfo();
    }

    // 初始化
    private void init() {
        wv = findViewById(R.id.main_wv);
        bar = findViewById(R.id.main_pb);

        // The login page and the update endpoint in getNewAppInfo are both built from the same url
        // constant, so changing it moves both.
        wv.loadUrl(url + "mobile/login.html");
        wv.setWebViewClient(webViewClient);
        WebSettings settings = wv.getSettings();
        // 设置 JS 可用
        settings.setJavaScriptEnabled(true);
        // 设置按比例显示内容
        settings.setLoadWithOverviewMode(true);
        // Together with overview mode, a wide viewport scales the page to fit the screen width
        // instead of showing it at device width.
        settings.setUseWideViewPort(true);
        // DOM storage gives the page's scripts localStorage and sessionStorage, which they would
        // not have without this setting.
        settings.setDomStorageEnabled(true);
        // 允许 WebView 支持 Debug
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // This is a static setting, so it turns on remote debugging for every WebView in the
            // process, not just this one.
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // 使 JS 中的信息能在控制台显示
        wv.setWebChromeClient(new WebChromeClient());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 界面从后台切到前台后，播放背景音乐
        wv.loadUrl("javascript:musicPlay()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 界面切到后台时，停止播放背景音乐
        wv.loadUrl("javascript:musicPause()");
    }

    /**
     * 返回键退出程序
     *
     * @param keyCode 按键值
     * @param event   事件值
     * @return boolean
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first Back press sets isExit and posts message 100 after 2000 ms, which handler uses
        // to clear the flag. A second press within that time falls through to the default
        // handling. For example, presses at 0 s and 1.5 s leave the screen, but presses at 0 s and
        // 2.5 s only show the toast twice.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isExit) {
                isExit = true;
                Toast.makeText(this, R.string.exit_cue, Toast.LENGTH_SHORT).show();
                handler.sendEmptyMessageDelayed(100, 2000);
                return true;
            } else {
                // Blanking the page before the default Back handling stops its scripts and audio
                // as the activity closes.
                wv.loadUrl("about:blank");
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // 自定义 WebViewClient，每次进入网页调转到 OverrideUrl
    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The bar is shown for every navigation, including redirects and links inside the
            // page, and onPageFinished hides it again.
            super.onPageStarted(view, url, favicon);
            // onPageStarted() 在页面每次加载时都会执行,所以进度条也只接在这会好
            bar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // musicPlay is called again after each page loads, so music resumes when the user
            // moves to a new page, not only in onResume.
            wv.loadUrl("javascript:musicPlay()");
            bar.setVisibility(View.GONE);
        }

        // 网页加载错误时
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
        }



        // 进入网页调转到 OverrideUrl
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 拦截URL
            if (url.startsWith("http://game.farm-portal.example/")) {
                // 做自己的逻辑
                Intent intent = new Intent(MainActivity.this, GameActivity.class);
                // GameActivity has to read the address from the extra key "Url", so the two
                // classes must agree on that key.
                intent.putExtra("Url", url);
                startActivity(intent);
                // Returning true means the WebView does not load the game address itself; only the
                // new activity handles it.
                return true;
            } else {
                // Any other address goes to the default handling, so it loads inside this WebView.
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        // API 11-20
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Returning null lets the WebView fetch the resource from the network as usual.
            // Matching is done on the suffix of the full URL, so "a.png?v=2" does not count as a
            // png and is not replaced. All four types use getImageFilePath, so even mp3 files are
            // replaced only when their URL contains "statics/images/".
            WebResourceResponse response = null;
            try {
                if (url.endsWith(".png")) {
                    String png = getImageFilePath(url);
                    if (png != null) {
                        // If the asset does not exist, open throws before response is assigned.
                        // The catch below then leaves response null, and the file loads from the
                        // network instead.
                        response = new WebResourceResponse("image/png", "UTF-8", getAssets().open(png));
                        Log.d("happyfarm_tag", "替换：" + png);
                    }
                } else if (url.endsWith(".ico")) {
                    String ico = getImageFilePath(url);
                    if (ico != null) {
                        response = new WebResourceResponse("image/ico", "UTF-8", getAssets().open(ico));
                        Log.d("happyfarm_tag", "替换：" + ico);
                    }
                } else if (url.endsWith(".gif")) {
                    String gif = getImageFilePath(url);
                    if (gif != null) {
                        response = new WebResourceResponse("image/gif", "UTF-8", getAssets().open(gif));
                        Log.d("happyfarm_tag", "替换：" + gif);
                    }
                } else if (url.endsWith(".mp3")) {
                    String mp3 = getImageFilePath(url);
                    if (mp3 != null) {
                        response = new WebResourceResponse("audio/mpeg", "UTF-8", getAssets().open(mp3));
                        Log.d("happyfarm_tag", "替换：" + mp3);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("happyfarm_tag", "失败：" + url);
            }
            return response;
        }

        // API 21
        @SuppressLint("NewApi")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // This overload handles API 21 and later, and the String overload handles older
            // devices. Both hold the same extension checks, so a change to one must also be made
            // in the other.
            String url = request.getUrl().toString();
            WebResourceResponse response = null;
            try {
                if (url.endsWith(".png")) {
                    String png = getImageFilePath(url);
                    if (png != null) {
                        response = new WebResourceResponse("image/png", "UTF-8", getAssets().open(png));
                        Log.d("happyfarm_tag", "替换：" + png);
                    }
                } else if (url.endsWith(".ico")) {
                    String ico = getImageFilePath(url);
                    if (ico != null) {
                        response = new WebResourceResponse("image/ico", "UTF-8", getAssets().open(ico));
                        Log.d("happyfarm_tag", "替换：" + ico);
                    }
                } else if (url.endsWith(".gif")) {
                    String gif = getImageFilePath(url);
                    if (gif != null) {
                        response = new WebResourceResponse("image/gif", "UTF-8", getAssets().open(gif));
                        Log.d("happyfarm_tag", "替换：" + gif);
                    }
                } else if (url.endsWith(".mp3")) {
                    String mp3 = getImageFilePath(url);
                    if (mp3 != null) {
                        response = new WebResourceResponse("audio/mpeg", "UTF-8", getAssets().open(mp3));
                        Log.d("happyfarm_tag", "替换：" + mp3);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("happyfarm_tag", "失败：" + url);
            }
            return response;
        }
    };

    // 获取 assets 目录下的图片地址
    private String getImageFilePath(String url) {
        String filePath = null;
        if (url.contains("statics/images/")) {
            filePath = url.substring(url.indexOf("statics/images/"));
        }
        return filePath;
    }

    // 去除"?v"后的url
    private String getNotEndUrl(String url) {
        // The url must contain "?v". Otherwise indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        return url.substring(0, url.indexOf("?v"));
    }

    // 返回CSS地址
    private String getCssFilePath(String url) {
        String filePath = null;
        // The markers are checked in order, and the first match sets the cut point. null is
        // returned when none match.
        if (url.contains("statics/css/")) {
            filePath = url.substring(url.indexOf("statics/css/"));
        } else if (url.contains("vendor/bootstrap/css/")) {
            filePath = url.substring(url.indexOf("vendor/bootstrap/css/"));
        }
        return filePath;
    }

    // 返回JS地址
    private String getJsFilePath(String url) {
        String filePath = null;
        if (url.contains("statics/js/")) {
            // As with CSS, the first matching marker wins. For example,
            // ".../vendor/jquery/jquery.min.js" becomes "vendor/jquery/jquery.min.js".
            filePath = url.substring(url.indexOf("statics/js/"));
        } else if (url.contains("vendor/bootstrap/js/")) {
            filePath = url.substring(url.indexOf("vendor/bootstrap/js/"));
        } else if (url.contains("vendor/jquery/")) {
            filePath = url.substring(url.indexOf("vendor/jquery/"));
        }
        return filePath;
    }


    /**
     * 主界面线程
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null) {
                return;
            }
            // Message 100 is the delayed reset from onKeyDown. It is handled before the cast
            // below, because that message carries no obj.
            if (msg.what == 100) {
                isExit = false;
                return;
            }

            // For every other code, obj must be the String reply that HttpThread posts.
            String responseGson = (String) msg.obj;

            switch (msg.what) {
                case Content.GET_NEW_VERSION_INFO:
                    // 获取新版应用 json，判断是否更新
                    if ("0".equals(JsonUtil.onlyOneField(responseGson))) {
                        newVersionInfo = JsonUtil.VersionInfoAnalysis(responseGson);

                        if (newVersionInfo != null) {
                            // 获取当前应用版本信息
                            int versionCode = 0;
                            try {
                                // If the package lookup fails, versionCode stays 0, so any
                                // positive remote version code would then offer an update.
                                versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // 对比版本信息，判断是否更新
                            if (versionCode < newVersionInfo.getVersion_code()) {
                                try {
                                    // An update is offered only when the remote code is strictly
                                    // greater. For example, local 3 and remote 4 shows the dialog,
                                    // while 4 and 4 does not. A malformed download address shows a
                                    // toast and closes the activity.
                                    updateDialog(newVersionInfo.getVersion_name(), new URL(newVersionInfo.getDownload_path()));
                                } catch (MalformedURLException e) {
                                    e.printStackTrace();
                                    Toast.makeText(MainActivity.this, R.string.update_version_cue_3, Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * <pre>
     *      1. 方法描述 ：获取新版应用信息
     *      2. 参数说明 ：无
     *      3. 返回类型 ：无
     * </pre>
     */
    private void getNewAppInfo() {
        // The endpoint shares the base address with the login page.
        String url = MainActivity.url + "api/app/android";
        // The code passed here is the one handler switches on, so the two must stay the same.
        HttpThread httpThread = new HttpThread(this, url, handler, Content.GET_NEW_VERSION_INFO);
        httpThread.start();
    }

    /**
     * <pre>
     *      1. 方法描述 ：更新弹框
     *      2. 参数说明 ：versionName Apk 版本号，url Apk下载地址
     *      3. 返回类型 ：无
     * </pre>
     */
    private void updateDialog(final String versionName, final URL url) {
        // The receiver is registered before the dialog appears, so progress broadcasts from a
        // download started in the dialog reach it.
        setReceiver();
        updateDialog = new CueDialog(this);
        updateDialog.setMessageText(getResources().getString(R.string.update_version_cue_1) + versionName
                + getResources().getString(R.string.update_version_cue_2));
        updateDialog.setOnBtnOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 检查 SD 卡是否存在
                if (FilePathUtil.getApkPath() != null) {
                    // The file is named by version name, so an APK already downloaded for the same
                    // version is found and reused.
                    File file = FilePathUtil.getApkFile(versionName);
                    // tab 当本地存在此 apk 时，直接安装；否则下载 Apk
                    if (file.exists() && file.length() != 0) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                        startActivity(intent);
                    } else {
                        // A runtime permission check is needed only from Android 6.0 on. Older
                        // versions download straight away.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    // Both branches make the same request, so no rationale is
                                    // shown. The download then continues in
                                    // onRequestPermissionsResult, not here.
                                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Content.WRITE_EXTERNAL_STORAGE);
                                } else {
                                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Content.WRITE_EXTERNAL_STORAGE);
                                }
                            } else {
                                DownloadApkUtil.fileDownload(MainActivity.this, url, file);
                            }
                        } else {
                            DownloadApkUtil.fileDownload(MainActivity.this, url, file);
                        }
                    }
                } else {
                    Toast.makeText(MainActivity.this, R.string.no_read_sd_card, Toast.LENGTH_LONG).show();
                }
            }
        });
        // The dialog cannot be cancelled, so the user has to act through its button.
        updateDialog.setCancelable(false);
        updateDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == Content.WRITE_EXTERNAL_STORAGE) {
            // 权限请求被中断时 grantResults 为空
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission Granted
                if (newVersionInfo != null) {
                    try {
                        // The click handler's file and URL are not available here, so both are
                        // rebuilt from newVersionInfo. A malformed address, or any other failure,
                        // ends in the error toast.
                        File file = FilePathUtil.getApkFile(newVersionInfo.getVersion_name());
                        DownloadApkUtil.fileDownload(MainActivity.this, new URL(newVersionInfo.getDownload_path()), file);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(MainActivity.this, R.string.update_version_error_cue, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(MainActivity.this, R.string.update_version_error_cue, Toast.LENGTH_LONG).show();
                }

            } else {
                // Permission Denied
                Toast.makeText(MainActivity.this, R.string.no_sd_card_read_and_write_permissions_1, Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * <pre>
     *      1. 方法描述 ：设置接收后台任务下载 apk 的广播
     *      2. 参数说明 ：无
     *      3. 返回类型 ：无
     * </pre>
     */
    private void setReceiver() {
        // The receiver listens only for the DOWNLOAD_APK action, and the dialog text it changes is
        // the one created in updateDialog.
        mReceiver = new Receiver();
        // 创建IntentFilter
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Content.DOWNLOAD_APK);
        // 注册Receiver
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        // mReceiver is set only when an update dialog was shown, so unregistering happens only if
        // setReceiver ran.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    /**
     * <pre>
     * 1. 类描述   : 用以接收下载 apk 的广播，内部类，不能设为静态。
     * <pre/>
     */
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are told apart by their "what" extra: "isDownload" carries a state code,
            // and "DownloadSize" carries progress.
            if (intent != null && Content.DOWNLOAD_APK.equals(intent.getAction())) {
                if ("isDownload".equals(intent.getStringExtra("what"))) {

                    // States 0 and 1 set the download flag directly. State 2 means the download
                    // was cancelled and puts back the original prompt, and state 3 means it
                    // failed. A missing extra counts as 0, which clears the flag.
                    switch (intent.getIntExtra("isDownload", 0)) {
                        case 0:
                            DownloadApkUtil.isDownload = false;
                            break;
                        case 1:
                            DownloadApkUtil.isDownload = true;
                            break;
                        // 结束，下载取消
                        case 2:
                            DownloadApkUtil.isDownload = false;
                            if (newVersionInfo != null) {
                                // This rebuilds the same prompt text that updateDialog first
                                // shows, so after a cancel the dialog looks as it did before the
                                // download began.
                                updateDialog.setMessageText(MainActivity.this.getResources().getString(R.string.update_version_cue_1)
                                        + newVersionInfo.getVersion_name()
                                        + MainActivity.this.getResources().getString(R.string.update_version_cue_2));
                            } else {
                                updateDialog.setMessageText(MainActivity.this.getString(R.string.update_version_cue_10));
                            }
                            break;
                        // 结束，下载失败
                        case 3:
                            DownloadApkUtil.isDownload = false;
                            updateDialog.setMessageText(MainActivity.this.getString(R.string.update_version_error_cue));
                            break;
                        default:
                            break;
                    }

                } else if ("DownloadSize".equals(intent.getStringExtra("what"))) {
                    if (updateDialog != null) {
                        // Progress is shown as the float value followed by "%". For example, 42.5
                        // shows as "…42.5%", and a missing extra shows "0.0%".
                        updateDialog.setMessageText(MainActivity.this.getString(R.string.update_version_cue_9)
                                + intent.getFloatExtra("downloadSize", 0f) + "%");
                    }
                }
            }
        }
    }
}
