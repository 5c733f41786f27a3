/*
 * Exercises the chat library's chat, web and file-download screens inside the app under
 * Robolectric, against the stub HTTP server at HpApi.BASE_URL. The chat tests prepare the shared
 * KfConfig.webView through ChatManager.load and then play the page's part themselves.
 * pageSendsServiceName fetches the loaded page, extracts the name its script would pass, and calls
 * the JavaScript bridge with it. The web test feeds links to the WebViewClient and walks back
 * through history recorded on the shadow. The download helper presses the button and polls the
 * main looper until the download ends.
 */
package com.norriro.rxjava;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.weblibrary.Activity.KFChatActivity;
import com.example.weblibrary.Activity.KFFileDownloadActivity;
import com.example.weblibrary.Activity.KFWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.core.content.FileProvider;

import config.KfConfig;
import manager.ChatManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat library's three screens, opened as a host app opens them (README), against the stub server. */
@RunWith(ShopTestRunner.class)
public class ChatLibraryTest {

    /**
     * The application is the Context for every Intent and for ChatManager.load.
     */
    private static final Application APP = RuntimeEnvironment.getApplication();

    /** The chat page's script runs in a browser only: do what it does, hand the name it names to the bridge. */
    private static void pageSendsServiceName() throws Exception {
        String page;
        // Fetches the page over real HTTP from the URL the WebView shadow recorded as last loaded.
        try (InputStream in = new URL(shadowOf(KfConfig.webView).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The non-greedy group captures the quoted argument of the first KF.serviceName("...")
        // call. assertTrue fails when the page has none.
        Matcher m = Pattern.compile("KF\\.serviceName\\(\"(.*?)\"\\)").matcher(page);
        assertTrue(m.find());
        ((ChatManager.Bridge) shadowOf(KfConfig.webView).getJavascriptInterface("KF")).serviceName(m.group(1));
        // Settles so that UI work scheduled by the bridge call, such as the title change, is done
        // before the title is read.
        Screens.settle();
    }

    /** Each test has its own app folders, but FileProvider keeps the folders of the first test that used it. */
    @Before
    public void forgetFileProviderFolders() throws ReflectiveOperationException {
        // FileProvider's private static sCache maps each authority to its path strategy. Clearing
        // it makes the next use read the current test's folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static String title(Activity activity) {
        return activity.getTitle().toString();
    }

    @Test
    public void chatTitleFromIntentElseServiceNameElseDefault() throws Exception {
        ChatManager.getInstance().load(APP, HpApi.BASE_URL + "kf/chat.html?agent=3", "customer");
        Intent intent = new Intent(APP, KFChatActivity.class).putExtra("arg", "kf_service_name");
        ActivityController<KFChatActivity> first = Robolectric.buildActivity(KFChatActivity.class, intent).setup();
        // The activity hosts the very WebView that ChatManager.load prepared, not a new one.
        assertSame(KfConfig.webView, ((ViewGroup) first.get().findViewById(R.id.ll_wv)).getChildAt(0));
        // With neither an intent title nor a name from the page, the default title is shown.
        assertEquals("客服", title(first.get()));
        pageSendsServiceName();
        assertEquals("客服小李", title(first.get()));
        first.get().onBackPressed();
        // Destroys the first screen completely, so the next one shows that the name outlives a
        // single activity instance.
        first.pause().stop().destroy();

        // the name the chat sent last time is kept; a title from the intent wins over it
        KFChatActivity again = Robolectric.buildActivity(KFChatActivity.class, intent).setup().get();
        assertEquals("客服小李", title(again));
        KFChatActivity titled = Robolectric.buildActivity(KFChatActivity.class,
                new Intent(intent).putExtra("title", "售前咨询")).setup().get();
        pageSendsServiceName();
        assertEquals("售前咨询", title(titled));
        // The shared WebView has moved into the newest chat screen.
        assertSame(KfConfig.webView, ((ViewGroup) titled.findViewById(R.id.ll_wv)).getChildAt(0));
    }

    @Test
    public void cameraPhotoGoesToThePageWhenTheCameraAnswersAnEmptyIntent() {
        ChatManager.getInstance().load(APP, HpApi.BASE_URL + "kf/chat.html", "customer");
        KFChatActivity chat = Robolectric.buildActivity(KFChatActivity.class,
                new Intent(APP, KFChatActivity.class).putExtra("arg", "kf_service_name")).setup().get();
        // Grants both permissions up front, so choosing the camera goes straight to the capture
        // Intent.
        shadowOf(APP).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // A one-element array holds the answer, because the anonymous callback can only capture
        // effectively final locals; chosen[0] receives the Uri[] given to the callback.
        final Uri[][] chosen = new Uri[1][];
        // the page's file input asks the WebView for one file; the user picks the camera (拍照)
        shadowOf(KfConfig.webView).getWebChromeClient().onShowFileChooser(KfConfig.webView, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen[0] = value;
            }
        }, new WebChromeClient.FileChooserParams() {
            // Minimal chooser parameters: one file, images only, no capture flag and no Intent of
            // its own.
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
        // Item 1 of the chooser dialog is the camera option.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera app wrote the photo to the Uri it was given and answers OK with an empty Intent
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // The empty result Intent carries no data, so the Uri the page receives must be the one
        // handed to the camera in EXTRA_OUTPUT.
        assertArrayEquals(new Uri[]{camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)}, chosen[0]);
    }

    @Test
    public void webBackWalksHistoryToTheFirstPage() {
        String host = HpApi.BASE_URL.substring("http://".length());
        KFWebViewActivity web = Robolectric.buildActivity(KFWebViewActivity.class,
                new Intent(APP, KFWebViewActivity.class).putExtra("url", host + "kf/chat.html")).setup().get();
        WebView view = web.findViewById(R.id.webView);
        assertEquals(HpApi.BASE_URL + "kf/chat.html", shadowOf(view).getLastLoadedUrl());
        // an http link stays in the page (the history the WebView keeps is recorded on its shadow), another
        // scheme goes to the app that handles it
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, HpApi.BASE_URL + "kf/file/readme.txt"));
        shadowOf(view).pushEntryToHistory(HpApi.BASE_URL + "kf/chat.html");
        // The shadow does not record history from loads, so the two entries are pushed by hand.
        shadowOf(view).pushEntryToHistory(HpApi.BASE_URL + "kf/file/readme.txt");
        // A tel: link is taken over by the client and started as an activity carrying that data.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "tel:10086"));
        assertEquals("tel:10086", shadowOf(web).getNextStartedActivity().getDataString());

        web.onBackPressed();
        assertEquals(HpApi.BASE_URL + "kf/chat.html", view.copyBackForwardList().getCurrentItem().getOriginalUrl());
        // The first back press steps to the previous history entry, and the screen stays open.
        assertFalse(web.isFinishing());
        web.onBackPressed();
        // At the first entry there is no history left, so the second back press finishes the
        // screen.
        assertTrue(web.isFinishing());
    }

    /** Opens the download screen on a file of the stub server and presses its button; waits until it is done. */
    private static KFFileDownloadActivity download(String name, long size) throws Exception {
        // no storage permission: SDK 35 denies the legacy one always, and the app's cache needs none
        KFFileDownloadActivity screen = Robolectric.buildActivity(KFFileDownloadActivity.class,
                new Intent(APP, KFFileDownloadActivity.class).putExtra("file_url", HpApi.BASE_URL + "kf/file/" + name)
                        .putExtra("file_name", name).putExtra("file_size", size)).setup().get();
        // Deletes any file left at localPath, so the screen starts in the not-downloaded state.
        new File(screen.localPath).delete();
        assertEquals("未下载", screen.stateView.getText().toString());
        screen.actionButton.performClick();
        // The state changes as soon as the button is clicked, before any bytes arrive.
        assertEquals("正在下载", screen.stateView.getText().toString());
        // Polls for at most 250 × 20 ms, five seconds in all. Each pass idles the main looper so
        // callbacks from the download run, and polling stops when the action button is enabled
        // again.
        for (int i = 0; i < 250 && !screen.actionButton.isEnabled(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        return screen;
    }

    @Test
    public void downloadCompletesAndOpens() throws Exception {
        KFFileDownloadActivity screen = download("price-list.pdf", 50000);
        // 50000 bytes / 1024 = 48.828…, shown rounded as 48.83K.
        assertEquals("48.83K", ((TextView) screen.findViewById(R.id.tv_file_size)).getText().toString());
        assertEquals("已下载", screen.stateView.getText().toString());
        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.progress_bar)).getProgress());
        byte[] served;
        try (InputStream in = new URL(HpApi.BASE_URL + "kf/file/price-list.pdf").openStream()) {
            served = in.readAllBytes();
        }
        // The file on disk must match the stub server's bytes exactly.
        assertArrayEquals(served, java.nio.file.Files.readAllBytes(new File(screen.localPath).toPath()));

        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf"); // the device's table
        Button open = screen.findViewById(R.id.btn);
        assertEquals("打开", open.getText().toString());
        open.performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content://com.norriro.rxjava.fileprovider", view.getDataString().substring(0, 41));
    }

    @Test
    public void downloadOfAMissingFileFails() throws Exception {
        KFFileDownloadActivity screen = download("missing.pdf", 1024);
        assertEquals("文件下载失败，请检查网络", screen.stateView.getText().toString());
        assertEquals("重新下载", screen.actionButton.getText().toString());
        // The failed download leaves no file at localPath, and the button offers to download
        // again.
        assertFalse(new File(screen.localPath).exists());
    }
}
