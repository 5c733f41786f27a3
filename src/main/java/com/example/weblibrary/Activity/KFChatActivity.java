/*
 * Hosts a single shared chat WebView inside a themed screen and answers the page's file-upload
 * requests with a gallery image, a camera photo or any chosen file. KfChromeClient calls
 * onShowFileChooser, which stores the WebView's callback. The picker dialog or a permission
 * request then starts another activity, and onActivityResult or onRequestPermissionsResult later
 * hands the stored callback Uris or null. Request codes tie these steps together: 1 for gallery, 2
 * for camera and 3 for file, with 257, 258 and 259 for the matching permission requests. The
 * service name reported through ChatManager is cached in SharedPreferences and used as the title
 * when no title is given.
 */
package com.example.weblibrary.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

import base.view.theme.activity.ThemedActivity;
import client.KfChromeClient;
import config.KfConfig;
import helper.FileUriUtil;
import helper.KfLog;
import helper.MediaHelper;
import listener.ServiceNameListener;
import manager.ChatManager;
import manager.ChatNavigator;
import service.login.LoginClient;

public class KFChatActivity extends ThemedActivity implements KfChromeClient.FileChooserCallback {

    /**
     * Key under which the service name is cached, read from the launching Intent's "arg" extra.
     */
    public String prefKey;
    /**
     * Explicit title from the Intent; when it is null or empty, the service name is used as the
     * title instead.
     */
    public String title;
    public SharedPreferences prefs;

    /**
     * Single-Uri upload callback; onActivityResult hands it one Uri or null, and
     * resetUploadCallbacks cancels it.
     */
    public ValueCallback<Uri> uploadCallback;
    /**
     * Multi-Uri upload callback stored by onShowFileChooser; the WebView waits for this callback
     * to receive a value, so each branch below either passes it Uris or passes null.
     */
    public ValueCallback<Uri[]> uploadCallbackArray;
    /**
     * Gallery Intent that was launched, kept so MediaHelper.resolveImagePath can read it together
     * with the returned data.
     */
    public Intent imageIntent;
    /**
     * Target of the camera photo; it is sent to the page when the camera returns no data of its
     * own.
     */
    public Uri cameraUri;

    @Override
    public int getBlackLayoutId() {
        // The layout is looked up by name at runtime, so this returns 0 if no resource with that
        // name exists in the app package.
        return getResources().getIdentifier("activity_kf_chat_black", "layout", getPackageName());
    }

    @Override
    public int getWhiteLayoutId() {
        return getResources().getIdentifier("activity_kf_chat_white", "layout", getPackageName());
    }

    @Override
    public void readIntentExtras() {
        Intent intent = getIntent();
        prefKey = intent.getStringExtra("arg");
        title = intent.getStringExtra("title");
        // Private preferences file shared by bindChatListener (which writes the name) and
        // getServiceTitle (which reads it).
        prefs = getSharedPreferences("KF_WebLibrary", MODE_PRIVATE);//获取存储对象
    }

    @Override
    public void bindChatListener() {
        // The listener is stored on the ChatManager singleton and cleared in onDestroy, so the
        // manager does not keep a reference to a finished activity.
        ChatManager.getInstance().serviceNameListener = new ServiceNameListener() {
            @Override
            public void onServiceName(String s) {
                SharedPreferences.Editor editor = prefs.edit();
                // Caches the name so a later launch can show it through getServiceTitle before the
                // service reports it again.
                editor.putString(prefKey, s);//存储获取的客服名称
                editor.apply();
                String titleText = title;
                // A title passed in the Intent takes priority over the reported service name.
                if (titleText == null || titleText.isEmpty()) { //设置标题
                    titleText = s;
                }
                setTitleText(titleText);
            }
        };
    }

    @Override
    public String getServiceTitle() {
        if (title == null || title.isEmpty()) {
            // Falls back to the cached service name, or to the default "客服" if nothing is cached
            // yet. For example, with a null title and "Alice" stored under prefKey, this returns
            // "Alice".
            return prefs.getString(prefKey, "客服");
        } else {
            return title;
        }
    }

    @Override
    public void attachWebView() {
        LinearLayout linearLayout = findViewById(getResources().getIdentifier("ll_wv", "id", getPackageName()));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        // The WebView is one instance held in KfConfig and reused across launches. It may still be
        // attached to an earlier container, and addView throws if the child already has a parent,
        // so it is detached first. The cast assumes that earlier parent is a LinearLayout.
        WebView webView = KfConfig.webView;
        // KfChromeClient gets this activity as its FileChooserCallback, which routes the page's
        // file requests to onShowFileChooser.
        webView.setWebChromeClient(new KfChromeClient(this));//此方法可让webview处理js的alert
        webView.setVisibility(View.VISIBLE);
        if (webView.getParent() != null) {
            ((LinearLayout) webView.getParent()).removeView(webView);
        }
        linearLayout.addView(webView, layoutParams);
    }

    /**
     * 清空webview的图片上传回调
     */
    public final void resetUploadCallbacks() {
        // Passing null tells the WebView the choice was cancelled, and the field is then dropped.
        // The array callback is only handled when the single callback is null.
        if (uploadCallback != null) {
            uploadCallback.onReceiveValue(null);
            uploadCallback = null;
        } else if (uploadCallbackArray != null) {
            uploadCallbackArray.onReceiveValue(null);
            uploadCallbackArray = null;
        }
    }

    /**
     * 显示图片选择dialog
     * 选择相册
     * 拍照
     */
    public void showPickerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Dismissing the dialog without a choice must still answer the page, so the stored
        // callback receives null.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                resetUploadCallbacks();
            }
        });
        builder.setTitle("请选择操作");
        final String[] items = new String[]{"相册", "拍照"};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int sdk = Build.VERSION.SDK_INT;
                // Item 0 is the gallery; any other item is the camera.
                if (which == 0) {
                    // From API 16 the gallery needs storage read permission. Without it, request
                    // code 257 is used and the flow resumes in onRequestPermissionsResult. The
                    // return skips the pre-16 path below.
                    if (sdk >= Build.VERSION_CODES.JELLY_BEAN) {//4.1及以上需要读取存储权限
                        if (MediaHelper.hasPermission(KFChatActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            try {
                                imageIntent = MediaHelper.createGalleryIntent();
                                startActivityForResult(imageIntent, 1);
                            } catch (Exception e) {
                                e.printStackTrace();
                                KfLog.error(e.getLocalizedMessage());
                                Toast.makeText(KFChatActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                resetUploadCallbacks();
                            }
                        } else {
                            MediaHelper.requestPermissions(KFChatActivity.this, 257, Manifest.permission.READ_EXTERNAL_STORAGE);
                        }
                        return;
                    }
                    // Below API 16 no read permission check exists, so the gallery starts
                    // directly.
                    try {
                        imageIntent = MediaHelper.createGalleryIntent();
                        startActivityForResult(imageIntent, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                        KfLog.error(e.getLocalizedMessage());
                        Toast.makeText(KFChatActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        resetUploadCallbacks();
                    }
                } else {
                    String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
                    boolean granted = true;
                    // Before API 23 permissions are granted at install, so granted stays true.
                    // From API 23 the loop stops at the first permission that is not granted, and
                    // an exception while checking also counts as not granted.
                    if (sdk >= Build.VERSION_CODES.M) {//6.0及以上需检查运行时权限
                        for (String permission : permissions) {
                            try {
                                if (ContextCompat.checkSelfPermission(KFChatActivity.this, permission) == PackageManager.PERMISSION_GRANTED) {
                                    continue;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                KfLog.error(e.getLocalizedMessage());
                            }
                            granted = false;
                            break;
                        }
                    }
                    if (granted) {
                        try {
                            // The photo file is placed at the root of external storage. It is
                            // named from SystemClock.currentThreadTimeMillis, which is the running
                            // time of the current thread in milliseconds.
                            File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + SystemClock.currentThreadTimeMillis() + ".jpg");//以线程时间命名照片文件
                            cameraUri = Uri.fromFile(file);
                            KfLog.debug("SDK_INT: " + sdk);
                            if (sdk >= Build.VERSION_CODES.N) { //处理7.0及以上版本使用FileProvider的问题
                                KfLog.debug("使用FileProvider: " + cameraUri);
                                cameraUri = FileProvider.getUriForFile(KFChatActivity.this, KfConfig.fileProviderAuthority, file);
                            }
                            MediaHelper.openCamera(KFChatActivity.this, cameraUri, 2);
                        } catch (Exception e) {
                            e.printStackTrace();
                            KfLog.error(e.getLocalizedMessage());
                            Toast.makeText(KFChatActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            resetUploadCallbacks();
                        }
                    } else {
                        MediaHelper.requestPermissions(KFChatActivity.this, 258, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
                    }
                }
            }
        }).show();
    }

    /**
     * KfChromeClient forwards the page's request here. MODE_OPEN offers the gallery or camera
     * dialog. MODE_OPEN_MULTIPLE opens a picker for any openable file, either directly with code 3
     * or after permission request 259. For any other mode nothing is started. Returning true
     * claims the request, so the WebView waits on the stored callback.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView,
                                     ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {
        KfLog.debug("openFileChooserCallBackAndroid5");
        uploadCallbackArray = filePathCallback;
        if (fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN) {
            showPickerDialog();
        } else if (fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            if (MediaHelper.hasPermission(KFChatActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, 3);
            } else {
                MediaHelper.requestPermissions(KFChatActivity.this, 259, Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logs the request code and result code joined by "x", for example "1x-1" for an OK
        // gallery result.
        KfLog.debug("onActivityResult: " + requestCode + "x" + resultCode);
        // On cancel or failure, each stored callback receives null so the page sees an empty
        // selection.
        if (resultCode != RESULT_OK) {
            if (uploadCallback != null) {
                uploadCallback.onReceiveValue(null);
            }
            if (uploadCallbackArray != null) {
                uploadCallbackArray.onReceiveValue(null);
            }
            return;
        }

        switch (requestCode) {
            case 1: //相册
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//处理5.0及以上版本图片获取
                        if (uploadCallbackArray == null) {
                            break;
                        }
                        // resolveImagePath turns the gallery result into a filesystem path, using
                        // both the launched Intent and the returned data.
                        String finalPath = MediaHelper.resolveImagePath(KFChatActivity.this, imageIntent, data);
                        KfLog.debug("图片地址4: " + finalPath);
                        if (!TextUtils.isEmpty(finalPath) && new File(finalPath).exists()) {
                            Uri uri = Uri.fromFile(new File(finalPath));
                            KfLog.debug("mUploadMsgForAndroid5.onReceiveValue");
                            uploadCallbackArray.onReceiveValue(new Uri[]{uri});
                        } else {
                            Toast.makeText(KFChatActivity.this, "获取图片失败", Toast.LENGTH_SHORT).show();
                            resetUploadCallbacks();
                        }
                    } else {
                        // Below API 21 the same path check applies, and the single callback
                        // receives the Uri directly.
                        if (uploadCallback == null) {
                            break;
                        }
                        String finalPath = MediaHelper.resolveImagePath(KFChatActivity.this, imageIntent, data);
                        KfLog.debug("图片地址2: " + finalPath);
                        if (!TextUtils.isEmpty(finalPath) && new File(finalPath).exists()) {
                            Uri uri = Uri.fromFile(new File(finalPath));
                            KfLog.debug("mUploadMsg.onReceiveValue");
                            uploadCallback.onReceiveValue(uri);
                        } else {
                            Toast.makeText(KFChatActivity.this, "获取图片失败", Toast.LENGTH_SHORT).show();
                            resetUploadCallbacks();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    KfLog.error(e.getLocalizedMessage());
                    Toast.makeText(KFChatActivity.this, "获取图片失败", Toast.LENGTH_SHORT).show();
                    resetUploadCallbacks();
                }
                break;
            // The file picker returns one Uri in data.getData(). FileUriUtil maps it to a
            // filesystem path, and a null path means it could not be mapped, so the page is told
            // nothing was chosen.
            case 3: //文件选择
                if (uploadCallbackArray == null) {
                    break;
                }
                try {
                    // A missing Uri in the result is treated as no selection.
                    if (data.getData() == null) {
                        resetUploadCallbacks();
                        break;
                    }
                    KfLog.debug("文件地址1: " + data.getData().getPath());
                    KfLog.debug("Scheme: " + data.getData().getScheme());
                    String path = FileUriUtil.getPath(KFChatActivity.this, data.getData());
                    if (path == null) {
                        Toast.makeText(KFChatActivity.this, "获取文件失败", Toast.LENGTH_SHORT).show();
                        resetUploadCallbacks();
                    } else {
                        KfLog.debug("文件地址2: " + path);
                        Uri uri = Uri.fromFile(new File(path));
                        KfLog.debug("mUploadMsgForAndroid5.onReceiveValue");
                        uploadCallbackArray.onReceiveValue(new Uri[]{uri});
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    KfLog.error(e.getLocalizedMessage());
                    Toast.makeText(KFChatActivity.this, "获取文件失败", Toast.LENGTH_SHORT).show();
                    resetUploadCallbacks();
                }
                break;
            case 2: //拍照
                // The array callback takes priority; the single callback is used only when no
                // array callback is stored.
                if (uploadCallbackArray != null || uploadCallback != null) {
                    if (uploadCallbackArray != null) {
                        if (requestCode != 2) {
                            return;
                        }
                        if (uploadCallbackArray != null) {
                            // The result stays null unless the result code is OK. With no returned
                            // Intent, the photo is taken to be at cameraUri. For example, a camera
                            // app that wrote to cameraUri and returned null yields [cameraUri].
                            // Clip data with two items yields a two-element array, unless a data
                            // string replaces it.
                            Uri[] results = null;
                            if (resultCode == Activity.RESULT_OK) {
                                if (data == null) {
                                    results = new Uri[]{cameraUri};
                                } else {
                                    String dataString = data.getDataString();
                                    ClipData clipData = data.getClipData();
                                    if (clipData != null) {
                                        results = new Uri[clipData.getItemCount()];
                                        for (int i = 0; i < clipData.getItemCount(); i++) {
                                            ClipData.Item item = clipData.getItemAt(i);
                                            results[i] = item.getUri();
                                        }
                                    }
                                    // A data string replaces any Uris taken from the clip data. If
                                    // both are null, the photo is at cameraUri, as with no returned
                                    // Intent.
                                    if (dataString != null)
                                        results = new Uri[]{Uri.parse(dataString)};
                                    if (results == null)
                                        results = new Uri[]{cameraUri};
                                }
                            }
                            KfLog.debug("mUploadMsgForAndroid5.onReceiveValue");
                            uploadCallbackArray.onReceiveValue(results);
                            // Cleared after delivery so a later result does not reach a callback
                            // that has already been answered.
                            uploadCallbackArray = null;
                        }
                    } else {
                        KfLog.debug("mUploadMsg.onReceiveValue");
                        // The single callback gets the returned Uri, or null when the camera sent
                        // back no Intent.
                        Uri result = data == null ? null : data.getData();
                        uploadCallback.onReceiveValue(result);
                        uploadCallback = null;
                    }
                }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull
    String[] permissions, @NonNull
    int[] grantResults) {
        // The three cases mirror the dialog and chooser paths. Each one starts the pending action
        // only if every requested permission was granted; an empty grantResults array leaves
        // allAllow true.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 257:
                KfLog.debug("requestPermissions REQUEST_PERMISSIONS_ALBUM");
                boolean allAllow = true;
                for (int grantResult : grantResults) {
                    KfLog.debug("requestPermissions grantResults: " + grantResult);
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allAllow = false;
                        break;
                    }
                }
                if (allAllow) {
                    // If no callback is pending, for example because it was already answered,
                    // there is nothing to deliver a result to, so nothing is started.
                    if (uploadCallbackArray == null && uploadCallback == null) {
                        KfLog.debug("requestPermissions null");
                        return;
                    }
                    try {
                        imageIntent = MediaHelper.createGalleryIntent();
                        startActivityForResult(imageIntent, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                        KfLog.error(e.getLocalizedMessage());
                        Toast.makeText(KFChatActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        resetUploadCallbacks();
                    }
                } else {
                    Toast.makeText(KFChatActivity.this, "请去\"设置\"中开启本应用的媒体文件读取权限", Toast.LENGTH_SHORT).show();
                    resetUploadCallbacks();
                }
                break;
            case 258:
                KfLog.debug("requestPermissions REQUEST_PERMISSIONS_CAMERA");
                // allAllow is declared in case 257, and case labels in one switch share a scope,
                // so it is reassigned here rather than redeclared.
                allAllow = true;
                for (int grantResult : grantResults) {
                    KfLog.debug("requestPermissions grantResults: " + grantResult);
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allAllow = false;
                        break;
                    }
                }
                if (allAllow) {
                    if (uploadCallbackArray == null && uploadCallback == null) {
                        KfLog.debug("requestPermissions null");
                        return;
                    }
                    try {
                        // Same photo file and FileProvider handling as the camera branch of
                        // showPickerDialog, with results arriving under request code 2.
                        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + SystemClock.currentThreadTimeMillis() + ".jpg");
                        cameraUri = Uri.fromFile(file);
                        KfLog.debug("SDK_INT: " + Build.VERSION.SDK_INT);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //处理7.0及以上版本使用FileProvider的问题
                            KfLog.debug("使用FileProvider: " + cameraUri);
                            cameraUri = FileProvider.getUriForFile(KFChatActivity.this, KfConfig.fileProviderAuthority, file);
                        }
                        MediaHelper.openCamera(KFChatActivity.this, cameraUri, 2);
                    } catch (Exception e) {
                        e.printStackTrace();
                        KfLog.error(e.getLocalizedMessage());
                        Toast.makeText(KFChatActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        resetUploadCallbacks();
                    }
                } else {
                    Toast.makeText(KFChatActivity.this, "请去\"设置\"中开启本应用的媒体文件读写权限和相机权限", Toast.LENGTH_SHORT).show();
                    resetUploadCallbacks();
                }
                break;
            case 259:
                KfLog.debug("requestPermissions REQUEST_PERMISSIONS_FILE");
                allAllow = true;
                for (int grantResult : grantResults) {
                    KfLog.debug("requestPermissions grantResults: " + grantResult);
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allAllow = false;
                        break;
                    }
                }
                if (allAllow) {
                    if (uploadCallbackArray == null && uploadCallback == null) {
                        KfLog.debug("requestPermissions null");
                        return;
                    }
                    // Same any-type openable picker as onShowFileChooser, with results arriving
                    // under request code 3.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(intent, 3);
                } else {
                    Toast.makeText(KFChatActivity.this, "请去\"设置\"中开启本应用的媒体文件读取权限", Toast.LENGTH_SHORT).show();
                    resetUploadCallbacks();
                }
                break;
        }
    }

    @Override
    public void onAfterViews() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // If the service session is not logged in when the screen returns to the foreground, a
        // login starts with the stored info from KfConfig and no callback.
        if (!KfConfig.isLoggedIn) {
            KfLog.debug("未登录服务");
            LoginClient.instance.login(KfConfig.loginInfo, null);
        }
    }

    @Override
    public void onBackPressed() {
        // ChatNavigator is notified before the default back handling finishes the activity.
        ChatNavigator.getInstance().onExit();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // ChatManager resources are released and its listener, which refers to this activity, is
        // cleared.
        ChatManager.getInstance().release();
        ChatManager.getInstance().serviceNameListener = null;
        super.onDestroy();
    }

    @Override
    public int getContentId() {
        return 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar home button behaves like back: it notifies ChatNavigator and finishes the
        // activity directly.
        if (itemId == android.R.id.home) {
            ChatNavigator.getInstance().onExit();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
