/*
 * Application singleton that builds the shared HTTP stack and app-wide helpers when the process
 * starts. onCreate sets mInstance and the preferences, then builds an OkHttp client with a disk
 * cache, a cookie jar that keeps the session cookie per host in those preferences, and an
 * interceptor that adds request headers and rewrites response caching; Retrofit on top of that
 * client backs getService. Screens get an API interface from getService and hand its Observable to
 * subscribe, often with waitDialog shown meanwhile. BaseActivity feeds activityStack through
 * addActivity and removeActivity, and finishActivity and finishAllActivity walk that list. dealUrl
 * turns prefixed link strings into screen launches.
 */
package com.norriro.rxjava;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.norriro.rxjava.activity.ConfirmActivity;
import com.norriro.rxjava.activity.GoodsActivity;
import com.norriro.rxjava.activity.GoodsListActivity;
import com.norriro.rxjava.activity.WebActivity;
import com.norriro.rxjava.factory.JsonConverterFactory;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.util.AndroidUtils;
import com.norriro.rxjava.util.StringUtils;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;
import com.tencent.bugly.beta.ui.UILifecycleListener;
import com.trello.rxlifecycle2.LifecycleProvider;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;

/**
 * 应用程序入口
 */
public class HpApi extends MultiDexApplication {

    /**
     * Server root for Retrofit and for the list URL templates below; it is read from the
     * hpapi.baseUrl system property and falls back to the default when that property is unset.
     */
    public static final String BASE_URL = System.getProperty("hpapi.baseUrl", "http://www.shop.example/");

    public static final String LOGIN_URL = "app/login.jhtml";

    /**
     * The %s placeholder is left unfilled here; dealUrl passes the whole template as the baseUrl
     * extra to GoodsListActivity.
     */
    private static final String GOODS_PAGE_URL = BASE_URL + "app/goods/list%s.jhtml";

    private static final String PROMOTION_GOODS_PAGE_URL = BASE_URL + "app/goods/promotion/list%s.jhtml";

    private static final String RECOMMEND_GOODS_PAGE_URL = BASE_URL + "app/goods/recommend/list%s.jhtml";

    private static final String SEARCH_LIST_URL = BASE_URL + "app/goods/search/list%s.jhtml";
    //运行的Activity列表
    private static List<Activity> activityStack = new ArrayList<>();

    /**
     * Set in onCreate, so getInstance returns null until the application has been created.
     */
    private static HpApi mInstance;

    private Retrofit mRetrofit;
    private SharedPreferences mPref;
    /**
     * Newest version code reported by the upgrade dialog listener; it stays 0 until that dialog
     * resumes, so hasUpdate is false before then.
     */
    private int mCurrentVersion;

    public static synchronized HpApi getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        mPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The response cache lives in a subdirectory named responses under the app's private files
        // directory and is created on first run.
        File httpCacheDirectory = new File(getApplicationContext().getFilesDir().getPath(), "responses");
        if (!httpCacheDirectory.exists()) {
            httpCacheDirectory.mkdirs();
        }

        // 10 * 1024 * 1024 = 10,485,760 bytes, a 10 MiB cap for cached responses.
        Cache cache = new Cache(httpCacheDirectory, (long) (10 * 1024 * 1024));

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .cache(cache)
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .cookieJar(new CookieJar() {
                    @Override
                    public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
                        // Only the JSESSIONID cookie is persisted; any other cookies in the
                        // response are dropped.
                        Cookie session = null;
                        for (Cookie cookie : list) {
                            if (cookie.name().equals("JSESSIONID")) {
                                session = cookie;
                                break;
                            }
                        }
                        if (session != null) {
                            // The new set replaces whatever was stored for this host, so each host
                            // keeps at most one serialized session cookie; a response without
                            // JSESSIONID leaves the stored one in place.
                            Set<String> cookieSet = new HashSet<>();
                            Gson gson = new Gson();
                            cookieSet.add(gson.toJson(session));
                            SharedPreferences.Editor editor = mPref.edit();
                            editor.putStringSet(httpUrl.host(), cookieSet);
                            // commit writes synchronously, so the cookie is on disk before the
                            // response is handed on.
                            editor.commit();
                        }
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl httpUrl) {
                        List<Cookie> list = new ArrayList<>();
                        Gson gson = new Gson();
                        // Cookies are looked up by host alone, so every path on that host receives
                        // the stored session; a host never seen before yields an empty list.
                        Set<String> cookieSet = mPref.getStringSet(httpUrl.host(), new HashSet<String>());
                        for (String cookie : cookieSet) {
                            list.add(gson.fromJson(cookie, Cookie.class));
                        }
                        return list;
                    }
                }).addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        // Every request carries the app version and an X-Requested-With header;
                        // the method and body are copied over unchanged.
                        request = request.newBuilder()
                                .header("version", AndroidUtils.getVersion(HpApi.this))
                                .header("X-Requested-With", "XMLHttpRequest")
                                .method(request.method(), request.body())
                                .build();
                        Response response = chain.proceed(request);

                        String tag = request.cacheControl().toString();
                        if (TextUtils.isEmpty(tag)) {
                            tag = "public, max-age=" + 60;
                        }
                        return response.newBuilder()
                                .header("Cache-Control", tag)
                                .removeHeader("Pragma")
                                .build();
                    }
                })
                .build();
        // Responses go through JsonConverterFactory, and calls are adapted to RxJava 2 types,
        // which is the form subscribe takes.
        mRetrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(JsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okHttpClient)
                .build();

        JPushInterface.init(this);
        //该监听可监听开发者自定义的弹窗，通过获取View实例对象进行修改
        Beta.upgradeDialogLifecycleListener = new UILifecycleListener<UpgradeInfo>() {
            @Override
            public void onCreate(Context context, View view, UpgradeInfo upgradeInfo) {
            }

            @Override
            public void onStart(Context context, View view, UpgradeInfo upgradeInfo) {
            }

            @Override
            public void onResume(Context context, View view, UpgradeInfo upgradeInfo) {
                // Records the offered version so hasUpdate can compare it with the installed one.
                mCurrentVersion = upgradeInfo.versionCode;
            }

            @Override
            public void onPause(Context context, View view, UpgradeInfo upgradeInfo) {
            }

            @Override
            public void onStop(Context context, View view, UpgradeInfo upgradeInfo) {
            }

            @Override
            public void onDestroy(Context context, View view, UpgradeInfo upgradeInfo) {
            }
        };
        // 设置定时检查更新的间隔
        Beta.upgradeCheckPeriod = 10 * 60 * 60 * 1000;
        // The Beta settings above, including the 10 * 60 * 60 * 1000 = 36,000,000 ms (10 hour)
        // check period, are assigned before this init call.
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate runs, so classes in secondary dex files can
        // be loaded; Tinker is installed right after it.
        MultiDex.install(this);
        Beta.installTinker();
    }

    public static void dealUrl(Context context, String url) {
        Intent intent = null;
        if (!StringUtils.isBlank(url)) {
            if (url.startsWith("goods:")) {
                intent = new Intent(context, GoodsActivity.class);
                intent.putExtra("goodsId", url.substring(6));
            } else if (url.startsWith("list:")) {
                intent = new Intent(context, GoodsListActivity.class);
                intent.putExtra("baseParam", url.substring(5));
                intent.putExtra("baseUrl", GOODS_PAGE_URL);
            } else if (url.startsWith("promotion:")) {
                intent = new Intent(context, GoodsListActivity.class);
                intent.putExtra("baseParam", url.substring(10));
                intent.putExtra("baseUrl", PROMOTION_GOODS_PAGE_URL);
            } else if (url.startsWith("search:")) {
                intent = new Intent(context, GoodsListActivity.class);
                // Search hands its text over as keyword rather than baseParam.
                intent.putExtra("keyword", url.substring(7));
                intent.putExtra("baseUrl", SEARCH_LIST_URL);
            } else if (url.startsWith("recommend:")) {
                intent = new Intent(context, GoodsListActivity.class);
                intent.putExtra("baseParam", url.substring(10));
                intent.putExtra("baseUrl", RECOMMEND_GOODS_PAGE_URL);
            } else if (url.startsWith("confirm:")) {
                intent = new Intent(context, ConfirmActivity.class);
                intent.putExtra("orderNo", url.substring(8));
            } else if (url.startsWith("http://")) {
                intent = new Intent(context, WebActivity.class);
                intent.putExtra("web", url);
            } else if (url.startsWith("detail:")) {
                intent = new Intent(context, GoodsActivity.class);
                intent.putExtra("code", url.substring(7));
            }
            if (intent != null) {
                intent.putExtra(Constants.NOTICE_URL_KEY, url);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Binds the stream to the provider's lifecycle so it is disposed along with that screen, runs
     * the request on the IO scheduler and delivers results on the main thread, where the observer
     * may touch views.
     */
    public static void subscribe(LifecycleProvider provider, Observable observable, BaseObserver observer) {
        observable.compose(provider.bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Created when the class is initialized, so it posts to the looper of the thread that first
     * loads HpApi.
     */
    private static Handler mHandler = new Handler();

    /**
     * 显示等待对话框
     *
     * @param msg String 显示信息
     */

    public static ProgressDialog waitDialog(Context context, String msg) {
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(msg);
        dialog.setCancelable(false);
        dialog.show();
        // The spinner starts out non-cancelable; after 10,000 ms it becomes cancelable so a
        // stalled request cannot pin the user on the screen.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.setCancelable(true);
            }
        }, 10000);
        // The caller owns the returned dialog and has to dismiss it when the work ends.
        return dialog;
    }

    public static void glide(Context context, String path, int width, int height, ImageView imageView) {
        if (StringUtils.isNotBlank(path)) {
            // Requests a size-specific variant by inserting _WIDTHxHEIGHT before the last
            // extension: img/a.jpg with 200 and 100 becomes img/a_200x100.jpg. A blank path is
            // passed to Glide unchanged.
            path = StringUtils.substringBeforeLast(path, ".") + "_" + width + "x" + height + "." + StringUtils.substringAfterLast(path, ".");
        }
        // A thumbnail at 10% of full size loads first, and both the original and the transformed
        // data are kept in the disk cache.
        Glide.with(context).load(path)
                .placeholder(R.mipmap.def_img)
                .thumbnail(0.1f)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView);
    }

    /**
     * Called from BaseActivity.onCreate; the static list keeps launch order, so index 0 is the
     * oldest registered activity still open.
     */
    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    /**
     * 关闭除第一个以外的指定类型的Activity
     *
     * @param clazz 需要关闭的Activity类型
     */
    public void finishActivity(Class<?> clazz) {
        // Index 0 is never finished. An entry matches when, per isAssignableFrom, its runtime
        // class is clazz itself or a supertype of clazz.
        if (activityStack.size() > 1) {
            for (int i = 1; i < activityStack.size(); i++) {
                Activity activity = activityStack.get(i);
                if (activity.getClass().isAssignableFrom(clazz)) {
                    activity = activityStack.remove(i);
                    activity.finish();
                    // Stepping back after a removal stops the loop from skipping the element that
                    // moved into slot i.
                    i--;
                }
            }
        }
    }

    /**
     * 结束所有 Activity
     */
    public void finishAllActivity() {
        // finish only schedules destruction, so each onDestroy, and its removeActivity, runs after
        // clear and finds nothing to remove.
        for (Activity activity : activityStack) {
            if (activity != null) {
                activity.finish();
            }
        }
        activityStack.clear();
    }

    public <T> T getService(Class<T> clazz) {
        // Builds a new Retrofit proxy on every call; it only works after onCreate has set
        // mRetrofit.
        return mRetrofit.create(clazz);
    }

    public SharedPreferences getPref() {
        return mPref;
    }

    public void setPref(String key, boolean value) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously, so the value is on disk when this method returns.
        editor.commit();
    }

    public void setPref(String key, String value) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public boolean hasUpdate() {
        // True only after Bugly has shown an upgrade dialog for a version code higher than the
        // installed one.
        return AndroidUtils.getVersionCode(this) < mCurrentVersion;
    }

}
