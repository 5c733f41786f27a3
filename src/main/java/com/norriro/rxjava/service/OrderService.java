/*
 * Declares the Retrofit endpoints for the cart and orders. They cover adding, editing, listing and
 * deleting cart items, creating an order from ids, and confirming, cancelling, deleting and
 * confirming receipt of an order. They also cover reading order lists, details and logs.
 * OrderBtnListener uses cancel, confirmReceive and delete, each keyed by orderNo.
 */
package com.norriro.rxjava.service;

import io.reactivex.Observable;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * list has del=false fixed in its path, and Retrofit appends the orderNo, status and pageNumber
 * queries after it, leaving out any that are null. For example, status 2 and page 1 give
 * list.jhtml?del=false&status=2&pageNumber=1. info is keyed by tradeNo rather than orderNo. create
 * and delCartItem repeat their array field once per element.
 */
public interface OrderService {

    /**
     * 添加至购物车
     */
    @FormUrlEncoded
    @POST("app/cart/add.jhtml")
    Observable<JSONObject> addCart(
            @Field("goodsId") Long goodsId,
            @Field("quantity") Integer quantity
    );

    /**
     * 取消订单
     */
    @FormUrlEncoded
    @POST("app/order/cancelOrder.jhtml")
    Observable<JSONObject> cancel(
            @Field("orderNo") String orderNo
    );

    /**
     * 购物车列表
     */
    @GET("app/cart/list.jhtml")
    Observable<JSONObject> cart();

    /**
     * 确认订单
     */
    @FormUrlEncoded
    @POST("app/order/confirm.jhtml")
    Observable<JSONObject> confirm(
            @Field("orderNo") String orderNo,
            @Field("postscript") String postscript,
            @Field("payType") String payType
    );

    /**
     * 确认收货
     */
    @FormUrlEncoded
    @POST("app/order/confirmReceive.jhtml")
    Observable<JSONObject> confirmReceive(
            @Field("orderNo") String orderNo
    );

    /**
     * 创建订单
     */
    @FormUrlEncoded
    @POST("app/order/create.jhtml")
    Observable<JSONObject> create(
            @Field("ids") Long[] ids
    );

    /**
     * 删除购物车项
     */
    @FormUrlEncoded
    @POST("app/cart/delete.jhtml")
    Observable<JSONObject> delCartItem(
            @Field("cartItemIds") Long[] cartItemIds
    );

    /**
     * 删除订单
     */
    @FormUrlEncoded
    @POST("app/order/delete.jhtml")
    Observable<JSONObject> delete(
            @Field("orderNo") String orderNo
    );

    /**
     * 删除订单项
     */
    @FormUrlEncoded
    @POST("app/order/deleteOrderItem.jhtml")
    Observable<JSONObject> deleteOrderItem(
            @Field("id") Long id
    );

    /**
     * 订单详情
     */
    @GET("app/order/info.jhtml")
    Observable<JSONObject> info(
            @Query("tradeNo") String tradeNo
    );

    /**
     * 订单列表
     */
    @GET("app/order/list.jhtml?del=false")
    Observable<JSONObject> list(
            @Query("orderNo") String orderNo,
            @Query("status") Integer status,
            @Query("pageNumber") Integer pageNumber
    );

    /**
     * 订单日志
     */
    @GET("app/order/log.jhtml")
    Observable<JSONArray> logs(
            @Query("orderNo") String orderNo
    );

    /**
     * 修改数量
     */
    @FormUrlEncoded
    @POST("app/cart/edit.jhtml")
    Observable<JSONObject> modifyCartItem(
            @Field("cartItemId") Long cartItemId,
            @Field("quantity") Integer quantity
    );
}
