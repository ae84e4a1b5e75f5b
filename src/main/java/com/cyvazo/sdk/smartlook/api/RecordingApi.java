/*
 * Retrofit endpoints for starting a recording and for checking whether recording is enabled.
 * checkRecording posts an InitModel and returns the SdkConfig that SessionStore later caches.
 * initRecording also passes the writer host and sid as query parameters.
 */
package com.cyvazo.sdk.smartlook.api;

import com.cyvazo.sdk.smartlook.model.InitModel;
import com.cyvazo.sdk.smartlook.model.RecordingInfo;
import com.cyvazo.sdk.smartlook.model.RecordingInitModel;
import com.cyvazo.sdk.smartlook.model.SdkConfig;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface RecordingApi {
    @POST("rec/init/mobile")
    Call<RecordingInfo> initRecording(@Body RecordingInitModel initModel, @Query("lookup") String writerHost, @Query("sid") String sid);


    @POST("rec/check/mobile/")
    Call<SdkConfig> checkRecording(@Body InitModel initModel);
}
