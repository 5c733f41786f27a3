/*
 * Declares three Retrofit GET endpoints: adverts, the server public key and version information.
 * The advert position and count are placed in the path, so position home with count 5 gives
 * getAdvertList/home/5.jhtml.
 */
package com.norriro.rxjava.service;

import io.reactivex.Observable;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.http.GET;
import retrofit2.http.Path;

public interface SystemService {

    /**
     * 获取广告
     */
    @GET("app/content/getAdvertList/{position}/{count}.jhtml")
    Observable<JSONArray> getAdvert(
        @Path("position") String position,
        @Path("count") Integer count
    );

    /**
     * 公钥
     */
    @GET("app/system/publicKey.jhtml")
    Observable<JSONObject> publicKey();

    /**
     * 版本更新
     */
    @GET("app/version.jhtml")
    Observable<JSONObject> version();
}
