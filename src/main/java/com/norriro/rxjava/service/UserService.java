/*
 * Declares the Retrofit endpoints for the member account: login and logout, member info and
 * aptitudes, password change, and sending an email code and changing the email. They also cover
 * submitting and listing advice, favorites and their tags, and site notices with their unread
 * count, details and deletion.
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

/**
 * login and modifyPwd send both credentials as form fields exactly as passed in, and modifyEmail
 * sends the email together with a code field. addFavorite sends one ids pair per array element
 * plus a single tag; for example {4, 9} with tag A gives ids=4&ids=9&tag=A. siteNotices leaves
 * isRead out when it is null, so one call can cover read, unread or all notices. viewSiteNotice
 * puts the id in the path, so the id must be non-null.
 */
public interface UserService {

    /**
     * 添加建议
     */
    @FormUrlEncoded
    @POST("app/appAdvice/advice.jhtml")
    Observable<JSONObject> addAdvice(
            @Field("title") String title,
            @Field("content") String content,
            @Field("appType") String appType
    );

    /**
     * 添加商品至收藏夹
     */
    @FormUrlEncoded
    @POST("app/favorite/add.jhtml")
    Observable<JSONObject> addFavorite(
            @Field("ids") Long[] ids,
            @Field("tag") String tag
    );

    /**
     * 我的建议
     */
    @GET("app/appAdvice/list.jhtml")
    Observable<JSONObject> advices(
            @Query("pageNumber") Integer pageNumber
    );

    /**
     * 获取资质
     */
    @GET("app/member/aptitudes.jhtml")
    Observable<JSONObject> aptitudes();

    /**
     * 删除通知
     */
    @FormUrlEncoded
    @POST("app/siteNotice/delete.jhtml")
    Observable<JSONObject> deleteSiteNotices(
            @Field("ids") Long[] ids
    );

    /**
     * 获取会员信息
     */
    @GET("app/member/info.jhtml")
    Observable<JSONObject> info();

    /**
     * 登录
     */
    @FormUrlEncoded
    @POST("app/login.jhtml")
    Observable<JSONObject> login(
            @Field("username") String username,
            @Field("password") String password
    );

    /**
     * 退出登录
     */
    @GET("app/logout.jhtml")
    Observable<JSONObject> logout();

    /**
     * 修改邮箱
     */
    @FormUrlEncoded
    @POST("app/member/verifyEmail.jhtml")
    Observable<JSONObject> modifyEmail(
            @Field("email") String email,
            @Field("code") String code
    );

    /**
     * 修改密码
     */
    @FormUrlEncoded
    @POST("app/member/modifyPwdSubmit.jhtml")
   Observable<JSONObject> modifyPwd(
           @Field("oldPassword") String oldPassword,
           @Field("newPassword") String newPassword
   );

    /**
     * 获取邮箱验证码
     */
    @FormUrlEncoded
    @POST("app/member/sendEmailCaptcha.jhtml")
    Observable<JSONObject> sendEmail(
            @Field("email") String email
    );

    /**
     * 通知列表
     */
    @GET("app/siteNotice/list.jhtml")
    Observable<JSONObject> siteNotices(
            @Query("isRead") Boolean isRead,
            @Query("pageNumber") Integer pageNumber
    );

    /**
     * 标签列表
     */
    @GET("app/favorite/tag/list.jhtml")
    Observable<JSONArray> tagList();

    /**
     * 未读通知数量
     */
    @GET("app/siteNotice/unread.jhtml")
    Observable<JSONObject> unreadNotice();

    /**
     * 通知详情
     */
    @GET("app/siteNotice/view/{id}.jhtml")
    Observable<JSONObject> viewSiteNotice(
            @Path("id") Long id
    );
}
