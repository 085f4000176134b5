/*
 * Retrofit API; checkVersion and login post JSON bodies and parse them into the shared
 * BaseResponse shape.
 */
package com.example.pgbleex.webapi;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface WebService {
    @POST(URLS.version)
    Call<VersionResponseBean> checkVersion(@Body VersionRequestBean param);

    @POST(URLS.login)
    Call<LoginResponseBean> login(@Body LoginRequestBean param);

    /**
     * Multipart upload with the token sent as a header, one file part and three text parts; the
     * response comes back raw, without conversion.
     */
    @Multipart
    @POST(URLS.orderV2)
    Call<ResponseBody> order(
            @Header("token") String token,
            @Part MultipartBody.Part file,
            @Part("retailerCode") RequestBody retailerCode,
            @Part("txnId") RequestBody txnId,
            @Part("timestamp") RequestBody timestamp);




}
