/*
 * Declares the HTTP endpoints the app calls through Retrofit, each returning an RxJava Observable
 * of a bean parsed from the response. Paths are relative, so they resolve against the base URL of
 * the Retrofit instance that implements this interface. Two calls POST form-encoded bodies, and
 * two GETs place their arguments in the path.
 */
package com.daldaria.tikuanji.service;

import com.daldaria.tikuanji.bean.LoginBean;
import com.daldaria.tikuanji.bean.MessageBean;
import com.daldaria.tikuanji.bean.MorePlayBean;
import com.daldaria.tikuanji.bean.YuEBean;

import java.util.Map;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

public interface RetrofitService {

    @FormUrlEncoded
    @POST("index.php/api/sms/login")
    Observable<MessageBean> getMessageResult(@Field("phone") String phone);

    @FormUrlEncoded
    @POST("index.php/api/login")
    Observable<LoginBean> getLoginResult(@FieldMap Map<String, String> options);

    @GET("index.php/api/user/balance/{uid}")
    Observable<YuEBean> getYuE(@Path("uid") String uid);

    @GET("index.php/api/more/url/{id}/{platform}")
    Observable<MorePlayBean> getMoreplayInfo(@Path("id") String id,@Path("platform") String platform);

}
