/*
 * Provides lazily built, shared networking objects and thin wrappers over the two Retrofit service
 * interfaces. The first request builds Gson, then the OkHttp client, then Retrofit with the base
 * URL from urlProvider, and each service proxy is created once from that Retrofit and reused. The
 * post methods only create Call objects; callers enqueue them and handle the results. Because
 * every object is cached after first use, settings such as urlProvider must be in place before the
 * first request.
 */
package com.cyvazo.sdk.smartlook.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyvazo.sdk.smartlook.analytics.events.model.AnalyticsEvent;
import com.cyvazo.sdk.smartlook.api.RecordingApi;
import com.cyvazo.sdk.smartlook.api.UploadApi;
import com.cyvazo.sdk.smartlook.model.EventBatch;
import com.cyvazo.sdk.smartlook.model.GeneralResponse;
import com.cyvazo.sdk.smartlook.model.IdentifyModel;
import com.cyvazo.sdk.smartlook.model.InitModel;
import com.cyvazo.sdk.smartlook.model.RecordingInfo;
import com.cyvazo.sdk.smartlook.model.RecordingInitModel;
import com.cyvazo.sdk.smartlook.model.SdkConfig;
import com.cyvazo.sdk.smartlook.model.SessionUpdateModel;
import com.cyvazo.sdk.smartlook.settings.EventFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class ApiClient {

    /**
     * Public and mutable. buildRetrofit reads it once, while EventReporter reads its host on every
     * upload, so replacing it after Retrofit is built changes the host sent with uploads but not
     * the cached base URL.
     */
    public static ManagerUrlProvider urlProvider = new ManagerUrlProvider(2);

    /**
     * Cached service proxies, created on first use by the getters below and never reset.
     */
    private static RecordingApi sessionApi = null;
    private static UploadApi analyticsApi = null;
    private static Retrofit retrofit;
    private static Gson gson;
    private static OkHttpClient okHttpClient;

    private ApiClient() {
        // no instance
    }

    /**
     * Both service getters go through getRetrofit, so the first call to either one builds the
     * whole client stack.
     */
    private static RecordingApi getSessionApi() {
        if (sessionApi == null) {
            sessionApi = getRetrofit().create(RecordingApi.class);
        }

        return sessionApi;
    }

    private static UploadApi getAnalyticsApi() {
        if (analyticsApi == null) {
            analyticsApi = getRetrofit().create(UploadApi.class);
        }

        return analyticsApi;
    }

    /**
     * Public so other code can share the same Retrofit, Gson and OkHttp instances that the
     * services use.
     */
    public static Retrofit getRetrofit() {
        if (retrofit == null) {
            retrofit = buildRetrofit();
        }
        return retrofit;
    }

    public static Gson getGson() {
        if (gson == null) {
            gson = buildGson();
        }
        return gson;
    }

    public static OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = buildOkHttpClient();
        }
        return okHttpClient;
    }

    private static Retrofit buildRetrofit() {
        // Falls back to environment 2 if urlProvider was set to null, so building does not fail on
        // a missing provider.
        if (urlProvider == null)
            urlProvider = new ManagerUrlProvider(2);

        // getGson and getOkHttpClient are called here, so building Retrofit also fills those two
        // caches.
        return new Retrofit.Builder()
                .baseUrl(urlProvider.getUrl())
                .addConverterFactory(GsonConverterFactory.create(getGson()))
                .client(getOkHttpClient())
                .build();
    }

    private static Gson buildGson() {
        // The 'Z' is quoted, so it is a literal letter in the pattern rather than a zone offset.
        return new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
    }

    private static OkHttpClient buildOkHttpClient() {
        // Connect, read and write each time out after 30 seconds. Network interceptors run in the
        // order added, so the traffic interceptor below sees requests with these headers already
        // set.
        return new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addNetworkInterceptor(new Interceptor() {
                    // header() replaces any existing value of each name, so every request sent
                    // over the network carries exactly these values, including redirects and
                    // retries.
                    public Response intercept(Chain chain) throws IOException {
                        Request originalRequest = chain.request();
                        Request requestWithHeader = originalRequest.newBuilder()
                                .header("X-Requested-With", "com.android.browser")
                                .header("Accept", "*/*")
                                .header("Accept-Encoding", "gzip")
                                .header("Accept-Language", "en-US,en;q=0.8,cs;q=0.6")
                                .header("Connection", "keep-alive")
                                .header("Pragma", "no-cache")
                                .build();

                        return chain.proceed(requestWithHeader);
                    }
                })
                .addNetworkInterceptor(new EventFormatter.TrafficInterceptor())
                .build();
    }

    /**
     * Each post method only creates the Call; nothing is sent until the caller enqueues or
     * executes it.
     */
    static Call<SdkConfig> postInit(InitModel initModel) {
        return getSessionApi().checkRecording(initModel);
    }

    /**
     * event and sessionId are passed to initRecording as given; SessionStorage supplies "find" and
     * the previous recording id.
     */
    static Call<RecordingInfo> postFind(RecordingInitModel recordInit, String event, String sessionId) {
        return getSessionApi().initRecording(recordInit, event, sessionId);
    }

    static Call<Void> postVideo(MultipartBody.Part videoData, RequestBody videoMetadata, RequestBody sessionData, String writerHost, String storeGroup, String rid, String vid, String manager, long duration) {
        return getAnalyticsApi().uploadRecording(videoData, videoMetadata, sessionData, writerHost, storeGroup, rid, vid, manager, duration);
    }

    static Call<GeneralResponse> postEvents(ArrayList<AnalyticsEvent> arrayList, String writerHost, String storeGroup, String rid, String vid, String sid, String pid) {
        return getAnalyticsApi().uploadEvents(arrayList, writerHost, storeGroup, rid, vid, sid, pid);
    }

    /**
     * Sends the batch through the upload service's uploadScreenshot method to the given
     * writerHost.
     */
    static Call<Void> postEventsBatch(EventBatch eventBatch, String writerHost) {
        return getAnalyticsApi().uploadScreenshot(eventBatch, writerHost);
    }

    static Call<GeneralResponse> postIdentify(IdentifyModel identifyModel) {
        return getAnalyticsApi().identify(identifyModel);
    }

    static Call<GeneralResponse> postUpdate(SessionUpdateModel updateModel) {
        return getAnalyticsApi().updateSession(updateModel);
    }
}
