/*
 * Shows one chat file attachment and lets the user download or open it. The file's URL, name and
 * byte size arrive as intent extras. initData picks an icon from the extension, formats the size
 * and builds a local path under the app's cache folder. It then compares any file already there
 * with the expected size to choose the button label. The button's label text is the state the
 * click handler branches on. FileDownloader reports progress, success or failure back through the
 * DownloadListener callbacks, which reset that label.
 */
package com.example.weblibrary.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import java.io.File;
import java.math.BigDecimal;

import base.view.activity.common.BaseActivity;
import config.SdkConfig;
import download.listener.DownloadListener;
import util.CommonUtils;
import util.FileDownloader;
import util.FileUtils;
import util.LogUtils;

public class KFFileDownloadActivity extends BaseActivity implements DownloadListener {

    public String fileUrl = "";
    public String fileName = "";
    public long fileSize;
    public String localPath = ""; //文件存储路径（完整路径包括文件名）

    public ImageView iconView;
    public TextView fileNameView;
    public TextView stateView;
    public TextView fileSizeView;
    public ProgressBar progressBar;
    public Button actionButton;

    @Override
    public int getNavigationIcon() {
        return 0;
    }

    @Override
    public int getDarkLayoutId() {
        // Layouts and view ids are looked up by name at runtime in the host package's resources,
        // so getIdentifier yields 0 if the name is absent.
        return getResources().getIdentifier("activity_kf_file_download_black", "layout", getPackageName());
    }

    @Override
    public int getLightLayoutId() {
        return getResources().getIdentifier("activity_kf_file_download_white", "layout", getPackageName());
    }

    @Override
    public String getTitleText() {
        return "文件";
    }

    @Override
    public void initData() {
        LogUtils.debug("path: " + fileName);
        // Lower-casing makes the extension match case-insensitive, so "Report.PDF" gets the pdf
        // icon; an extension not listed keeps the "fileunknown" drawable.
        String lowerName = fileName.toLowerCase();
        int iconId = CommonUtils.getDrawableId(SdkConfig.context, "fileunknown");
        if (lowerName.endsWith(".txt")) {
            iconId = CommonUtils.getDrawableId(SdkConfig.context, "type_txt");
        } else if (lowerName.endsWith(".doc") || lowerName.endsWith(".docx")) {
            iconId = CommonUtils.getDrawableId(SdkConfig.context, "type_doc");
        } else if (lowerName.endsWith(".xls") || lowerName.endsWith(".xlsx")) {
            iconId = CommonUtils.getDrawableId(SdkConfig.context, "type_xls");
        } else if (lowerName.endsWith(".ppt") || lowerName.endsWith(".pptx")) {
            iconId = CommonUtils.getDrawableId(SdkConfig.context, "type_ppt");
        } else if (lowerName.endsWith(".pdf") || lowerName.endsWith(".pdfx")) {
            iconId = CommonUtils.getDrawableId(SdkConfig.context, "type_pdf");
        } else if (lowerName.endsWith(".zip") || lowerName.endsWith(".zipx")) {
            iconId = CommonUtils.getDrawableId(SdkConfig.context, "compressed");
        } else if (lowerName.endsWith(".amr") || lowerName.endsWith(".mp3") || lowerName.endsWith(".wav")) {
            iconId = CommonUtils.getDrawableId(SdkConfig.context, "type_voice");
        } else if (lowerName.endsWith(".mp4") || lowerName.endsWith(".avi") || lowerName.endsWith(".rmvb")
                || lowerName.endsWith(".asf") || lowerName.endsWith(".wmv")) {
            iconId = CommonUtils.getDrawableId(SdkConfig.context, "type_video");
        }
        LogUtils.debug("iconId: " + iconId);
        iconView.setImageResource(iconId);
        fileNameView.setText(fileName);

        // Divides by 1024 per step and keeps the first unit below 1. For example, 500 bytes gives
        // "500.0B", since size is a double, and 1536 bytes gives 1.5 KB, shown as "1.50K" after
        // half-up rounding to two places.
        double size = fileSize;
        double kiloByte = size / 1024;
        String sizeText;
        if (kiloByte < 1) {
            sizeText = size + "B";
        } else {
            double megaByte = kiloByte / 1024;
            if (megaByte < 1) {
                sizeText = new BigDecimal(Double.toString(kiloByte)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "K";
            } else {
                double gigaByte = megaByte / 1024;
                if (gigaByte < 1) {
                    sizeText = new BigDecimal(Double.toString(megaByte)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "M";
                } else {
                    double teraByte = gigaByte / 1024;
                    if (teraByte < 1) {
                        sizeText = new BigDecimal(Double.toString(gigaByte)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "G";
                    } else {
                        sizeText = new BigDecimal(teraByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "T";
                    }
                }
            }
        }
        fileSizeView.setText(sizeText);

        // Uses the external cache folder only when external storage is mounted and the folder
        // exists, and otherwise falls back to internal cache.
        String path;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File file = getApplicationContext().getExternalCacheDir();
            path = file != null ? file.getPath() : getApplicationContext().getCacheDir().getPath();
        } else {
            path = getApplicationContext().getCacheDir().getPath();
        }

        // Only the base name of fileName is appended, so the file always sits directly in the
        // FileReceive folder.
        localPath = path + "/53KF_SDK" +
                "/" + "FileReceive" +
                File.separator + localFileName(fileName);
        LogUtils.debug("localPath: "+localPath);
        File file = new File(localPath);
        if (file.exists()) {
            LogUtils.debug("文件存在: "+localPath);
            long downloadFileSize = file.length();
            LogUtils.debug("download file_size: "+downloadFileSize);
            // With fileSize 1000, a local file of 1000 or 1002 bytes counts as downloaded. A
            // smaller file counts as in progress only while FileDownloader still holds a task for
            // this URL, and anything else shows the download option.
            if (fileSize == downloadFileSize || fileSize == downloadFileSize - 2) { //本地文件允许比记录大小多2个字节
                actionButton.setText("打开");
                stateView.setText("已下载");
            } else if (fileSize > downloadFileSize) {
                if (FileDownloader.Holder.INSTANCE.downloadTasks.containsKey(fileUrl)) {
                    actionButton.setEnabled(false);
                    actionButton.setText("打开");
                    stateView.setText("下载中");
                } else {
                    actionButton.setText("下载");
                    stateView.setText("未下载");
                }
            } else {
                actionButton.setText("下载");
                stateView.setText("未下载");
            }
        } else {
            LogUtils.debug("文件不存在: "+localPath);
            actionButton.setText("下载");
            stateView.setText("未下载");
        }
    }

    /**
     * Reduces a name to its last path segment after treating backslashes as separators. For
     * example, "a\\b/c.txt" becomes "c.txt", and "." or ".." becomes "_" or "__".
     */
    private static String localFileName(String name) {
        String baseName = new File(name.replace('\\', '/')).getName();
        if (".".equals(baseName) || "..".equals(baseName)) {
            baseName = baseName.replace('.', '_');
        }
        return baseName;
    }

    @Override
    public void initIntentData() {
        Intent intent = getIntent();
        fileUrl = intent.getStringExtra("file_url");
        LogUtils.debug("intent file_url: "+fileUrl);
        fileName = intent.getStringExtra("file_name");
        LogUtils.debug("intent file_name: "+fileName);
        // A missing file_size extra defaults to 0.
        fileSize = intent.getLongExtra("file_size", 0);
        LogUtils.debug("intent file_size: "+fileSize);
    }

    @Override
    public void initListener() {
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label text doubles as state. "打开" opens the file, "下载" and "重新下载" start a
                // download, and "正在下载" does nothing because the button is also disabled then.
                if ("打开".equals(actionButton.getText().toString())) {
                    openFile();
                } else if ("下载".equals(actionButton.getText().toString()) || "重新下载".equals(actionButton.getText().toString())) {
                    // From KitKat on the app's own cache folders, where localPath lies, need no
                    // storage permission.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                            || CommonUtils.hasPermission(KFFileDownloadActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // The button stays disabled until onSuccess or onFailure re-enables it,
                        // which blocks a second concurrent download of the same URL.
                        actionButton.setEnabled(false);
                        FileDownloader.Holder.INSTANCE.download(fileUrl, localPath, KFFileDownloadActivity.this);
                        progressBar.setVisibility(View.VISIBLE);
                        stateView.setText("正在下载");
                        actionButton.setText("正在下载");
                    } else {
                        // Request code 0x101 must match the check in onRequestPermissionsResult,
                        // which repeats this download start once the permission is granted.
                        CommonUtils.requestPermission(KFFileDownloadActivity.this, 0x101, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                }
            }
        });
    }

    @Override
    public void initView() {
        iconView = findViewById(getResources().getIdentifier("iv_icon", "id", getPackageName()));
        fileNameView = findViewById(getResources().getIdentifier("tv_file_name", "id", getPackageName()));
        stateView = findViewById(getResources().getIdentifier("tv_state", "id", getPackageName()));
        fileSizeView = findViewById(getResources().getIdentifier("tv_file_size", "id", getPackageName()));
        progressBar = findViewById(getResources().getIdentifier("progress_bar", "id", getPackageName()));
        actionButton = findViewById(getResources().getIdentifier("btn", "id", getPackageName()));
    }

    /**
     * Opens the downloaded file in whatever app handles its MIME type.
     */
    public final void openFile() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri fileUri = FileProvider.getUriForFile(KFFileDownloadActivity.this, SdkConfig.fileProviderAuthority, new File(localPath));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(fileUri, FileUtils.getMimeType(FileUtils.getFileType(localPath)));
        } else {
            intent.setDataAndType(Uri.fromFile(new File(localPath)), FileUtils.getMimeType(FileUtils.getFileType(localPath)));
        }
        startActivity(intent);
    }

    @Override
    public void onSuccess(String path) {
        // Replaces the computed path with the one the downloader reports, so openFile uses the
        // file actually written.
        localPath = path;
        // The listener may be called off the main thread, so view changes are posted with
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                stateView.setText("已下载");
                actionButton.setEnabled(true);
                actionButton.setText("打开");
            }
        });
    }

    @Override
    public void onProgress(final int progress, long max) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(progress);
            }
        });
    }

    @Override
    public void onFailure() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                stateView.setText("文件下载失败，请检查网络");
                actionButton.setEnabled(true);
                // The "重新下载" label makes the next click retry through the same download branch.
                actionButton.setText("重新下载");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean allGranted = true;
        if (0x101 == requestCode) { //WRITE_EXTERNAL_STORAGE
            // An empty grantResults array leaves allGranted true, so the download starts in that
            // case too.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                actionButton.setEnabled(false);
                FileDownloader.Holder.INSTANCE.download(fileUrl, localPath, this);
                progressBar.setVisibility(View.VISIBLE);
                stateView.setText("正在下载");
                actionButton.setText("正在下载");
            } else {
                Toast.makeText(KFFileDownloadActivity.this, "请去\"设置\"中开启本应用的媒体文件读写权限", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
