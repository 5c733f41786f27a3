/*
 * Declares the Retrofit endpoints for goods: lookup by id or code, scanning, category, activity,
 * promotion and tagged goods lists, search tips, favorites, pending purchase requests and
 * stock-arrival notices. Each method only describes a request. Retrofit turns the interface into
 * calls and resolves the relative paths against its base URL, and the JSON reply is typed as
 * JSONObject or JSONArray. Methods marked FormUrlEncoded send their Field values as a form body;
 * the others put Query or Path values in the URL.
 */
package com.norriro.rxjava.service;

import io.reactivex.Observable;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Retrofit leaves out a Query or Field whose argument is null, so the Boolean, Integer and Long
 * filters here are optional, but a null Path argument makes Retrofit throw. Long[] ids fields are
 * sent as one ids pair per element; for example {3, 7} gives ids=3&ids=7. list takes its whole
 * endpoint through Url, so the caller chooses the listing path and this interface adds only
 * pageNumber, keyword and noFilters. addRequirements sends every field, prices and quantity
 * included, as text.
 */
public interface GoodsService {

    /*****************/
    /*****商品信息******/
    /****************/

    /**
     * 添加待采购预约
     */
    @FormUrlEncoded
    @POST("app/goodsRegister/save.jhtml")
    Observable<JSONObject> addRequirements(
            @Field("name") String name,
            @Field("spec") String spec,
            @Field("manufacturer") String manufacturer,
            @Field("num") String num,
            @Field("marketPrice") String marketPrice,
            @Field("price") String price,
            @Field("expectPrice") String expectPrice
    );

    /**
     * 获取活动专区列表
     */
    @GET("app/goods/activityList.jhtml")
    Observable<JSONArray> getActivityList(
            @Query("count") Integer count
    );


    /**
     * 获取显示商品种类
     */
    @GET("app/goods/cate/list.jhtml")
    Observable<JSONArray> getCateList(
            @Query("isTop") Boolean isTop,
            @Query("parentId") Long parentId
    );

    /**
     * 根据编号获取商品详情
     */
    @GET("app/goods/detail/{code}.jhtml")
    Observable<JSONObject> getGoodsByCode(
            @Path("code") String code
    );

    /**
     * 获取商品详情
     */
    @GET("app/goods/{id}.jhtml")
    Observable<JSONObject> getGoodsById(
            @Path("id") Long id
    );

    /*****************/
    /******商品列表****/
    /*****************/

    /**
     * 获取显示商品列表
     */
    @GET("app/goods/goodsList.jhtml")
    Observable<JSONArray> getGoodsList(
            @Query("count") Integer count,
            @Query("tagId") Long tagId,
            @Query("isProxy") Boolean isProxy
    );

    /**
     * 获取促销商品列表
     */
    @GET("app/goods/promotion.jhtml")
    Observable<JSONObject> getPromotions(@Query("pageNumber") Integer pageNumber);

    /*****************/
    /*****我的关注*****/
    /****************/

    /**
     * 获取收藏商品列表
     */
    @GET("app/favorite/list.jhtml")
    Observable<JSONObject> favoriteList(
            @Query("tagId") Long tagId,
            @Query("pageNumber") Integer pageNumber,
            @Query("noFilters") Boolean noFilters
    );

    /**
     * 获取商品列表(通用)
     */
    @GET
    Observable<JSONObject> list(
            @Url String url,
            @Query("pageNumber") Integer pageNumber,
            @Query("keyword") String keyword,
            @Query("noFilters") Boolean noFilters
    );

    /**
     * 登记到货提醒
     */
    @FormUrlEncoded
    @POST("app/stockNotice/register.jhtml")
    Observable<JSONObject> registerStockNotices(
            @Field("id") Long id
    );

    /**
     * 获取待采购预约列表
     */
    @GET("app/goodsRegister/list.jhtml")
    Observable<JSONObject> requirements(
            @Query("isReady") Boolean isReady,
            @Query("pageNumber") Integer pageNumber
    );

    /**
     * 扫描商品编号
     */
    @GET("app/goods/scan/{code}.jhtml")
    Observable<JSONObject> scan(
            @Path("code") String code
    );

    /**
     * 获取到货提醒列表
     */
    @GET("app/stockNotice/list.jhtml")
    Observable<JSONObject> stockNotices(
            @Query("hasStock") Boolean hasStock,
            @Query("pageNumber") Integer pageNumber
    );

    /**
     * 获取商品搜索提示
     */
    @GET("app/goods/search/tip.jhtml")
    Observable<JSONArray> tips(
            @Query("keyword") String keyword
    );

    /**
     * 删除待采购预约列表
     */
    @FormUrlEncoded
    @POST("app/goodsRegister/delete.jhtml")
    Observable<JSONObject> deleteRequirements(
            @Field("ids") Long[] ids
    );

    /**
     * 删除到货提醒
     */
    @FormUrlEncoded
    @POST("app/stockNotice/delete.jhtml")
    Observable<JSONObject> deleteStockNotices(
            @Field("ids") Long[] ids
    );
}
