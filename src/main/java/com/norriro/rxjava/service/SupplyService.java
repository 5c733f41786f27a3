/*
 * Declares the Retrofit endpoints for the supply side: supplier info and list, customers, goods
 * and supply records, and creating, confirming, cancelling and listing supply orders with their
 * details and logs. It also covers a password login and status check for flow data, plus flow-data
 * queries filtered by product and date range. Its paths start at supply/ or at the root rather
 * than at app/, so logout here requests logout.jhtml, not the app/logout.jhtml used by
 * UserService.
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
 * Calls named for changes, such as cancelOrder, confirm, createOrder, delItem and delSupply, are
 * GET requests whose arguments travel as Query values, and delItem and delSupply expect a JSON
 * array in reply. Only add, flowLogin and modify post a form. The two list overloads differ only
 * in their parameters: (name, pageNumber) reads goods, and (content, orderStatus, pageNumber)
 * reads supply orders. modify sends price as a Double, which Retrofit converts to text.
 */
public interface SupplyService {

    /**
     * 添加一条供货信息记录
     */
    @FormUrlEncoded
    @POST("supply/add.jhtml")
    Observable<JSONObject> add(
            @Field("customerId") Long customerId,
            @Field("goodsId") Long goodsId,
            @Field("quantity") Integer quantity
    );

    /**
     * 取消订单
     */
    @GET("supply/cancel.jhtml")
    Observable<JSONObject> cancelOrder(
            @Query("orderNo") String orderNo
    );

    /**
     * 确认供货单
     */
    @GET("supply/confirm.jhtml")
    Observable<JSONObject> confirm(
            @Query("orderNo") String orderNo,
            @Query("contact") String contact,
            @Query("postscript") String postscript
    );

    /**
     *  创建供货单
     */
    @GET("supply/create.jhtml")
    Observable<JSONObject> createOrder(
            @Query("customerId") Long customerId
    );

    /**
     *  客户列表
     */
    @GET("supply/customers.jhtml")
    Observable<JSONArray> customers(
            @Query("name") String name,
            @Query("address") String address
    );

    /**
     *  删除供货信息项
     */
    @GET("supply/delItem.jhtml")
    Observable<JSONArray> delItem(
            @Query("id") Long id
    );

    /**
     * 删除供货信息
     */
    @GET("supply/delSupply.jhtml")
    Observable<JSONArray> delSupply(
            @Query("customerId") Long customerId
    );

    /**
     * 获取流向单列表
     */
    @GET("supply/flowData.jhtml")
    Observable<JSONObject> flowData(
            @Query("productName") String productName,
            @Query("productCode") String productCode,
            @Query("spec") String spec,
            @Query("type") String type,
            @Query("startDate") String startDate,
            @Query("endDate") String endDate,
            @Query("pageNumber") Integer pageNumber
    );

    /**
     * 获取流向单列表登录
     */
    @FormUrlEncoded
    @POST("supply/flowLogin.jhtml")
    Observable<JSONObject> flowLogin(
            @Field("password") String password
    );

    /**
     * 获取流向单登录状态
     */
    @GET("supply/flowLoginStatus.jhtml")
    Observable<JSONObject> flowLoginStatus();

    /**
     * 供货商信息
     */
    @GET("supply/info.jhtml")
    Observable<JSONObject> info();
   
    /**
     * 供货记录列表
     */
    @GET("supply/items.jhtml")
    Observable<JSONArray> items(
            @Query("id") Long id
    );

    /**
     * 商品列表
     */
    @GET("supply/goods.jhtml")
    Observable<JSONObject> list(
            @Query("name") String name,
            @Query("pageNumber") Integer pageNumber
    );

   /**
    * 供货单列表
    */
    @GET("supply/orderList.jhtml")
    Observable<JSONObject> list(
            @Query("content") String content,
            @Query("orderStatus") String orderStatus,
            @Query("pageNumber") Integer pageNumber
    );

    /**
     * 退出登录
     */
    @GET("logout.jhtml")
    Observable<JSONObject> logout();

    /**
     * 修改信息
     */
    @FormUrlEncoded
    @POST("supply/modify.jhtml")
    Observable<JSONObject> modify(
            @Field("id") Long id,
            @Field("price") Double price,
            @Field("quantity") Integer quantity
    );
  
     /**
     * 获取供货单详情信息
     */
    @GET("supply/detail.jhtml")
    Observable<JSONObject> orderDetail(
            @Query("orderNo") String orderNo
    );

    /**
     * 供货单日志
     */
    @GET("supply/orderLogs.jhtml")
    Observable<JSONArray> orderLogs(
            @Query("orderNo") String orderNo
    );
 
    /**
     * 供货商列表
     */
    @GET("supply/suppliers.jhtml")
    Observable<JSONArray> suppliers();

}
