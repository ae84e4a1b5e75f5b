/*
 * Retrofit endpoints for what the SDK sends after setup: video, screenshots, analytics batches,
 * identify and session updates. Calls that take an @Url parameter post to a host supplied at run
 * time, such as a writer host from SdkConfig. The rest use fixed paths relative to the base URL.
 */
package com.cyvazo.sdk.smartlook.api;

import com.cyvazo.sdk.smartlook.analytics.events.model.AnalyticsEvent;
import com.cyvazo.sdk.smartlook.model.EventBatch;
import com.cyvazo.sdk.smartlook.model.GeneralResponse;
import com.cyvazo.sdk.smartlook.model.IdentifyModel;
import com.cyvazo.sdk.smartlook.model.SessionUpdateModel;

import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface UploadApi {

    /**
     * Multipart upload of one recorded video together with its event and record data. The store
     * group, ids, server host and duration travel as query parameters rather than in the body.
     */
    @Multipart
    @POST
    Call<Void> uploadRecording(
            @Part MultipartBody.Part file,
            @Part("event_data") RequestBody eventData,
            @Part("record_data") RequestBody recordData,
            @Url String writerHost,
            @Query("group") String storeGroup,
            @Query("rid") String rid,
            @Query("vid") String vid,
            @Query("serverHost") String uniqueServerHost,
            @Query("duration") long duration
    );

    @POST("rec/identify/")
    Call<GeneralResponse> identify(@Body IdentifyModel identifyModel);

    /**
     * Wraps the events in an EventBatch, so the body is an object holding an events list rather
     * than a bare list.
     */
    @POST
    Call<Void> uploadScreenshot(@Body EventBatch events, @Url String screenshotGeneratorHost);

    /**
     * Posts the event list itself, not an EventBatch, so no wrapping object is sent. The rid, sid,
     * vid, pid and group query values tie the batch to its recording.
     */
    @POST
    Call<GeneralResponse> uploadEvents(
            @Body ArrayList<AnalyticsEvent> events,
            @Url String writerHost,
            @Query("rid") String rid,
            @Query("sid") String sid,
            @Query("vid") String vid,
            @Query("pid") String pid,
            @Query("group") String storeGroup
    );

    @POST("rec/update/")
    Call<GeneralResponse> updateSession(@Body SessionUpdateModel updateModel);

}
