// Stand-in for the ExoPlayer okhttp extension's OkHttpDataSourceFactory, which no registry
// serves: it makes 2.14.2's own DefaultHttpDataSource with the user agent, the transfer listener
// and the time-outs and redirect setting of the given OkHttpClient.
package com.google.android.exoplayer2.ext.okhttp;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import okhttp3.OkHttpClient;

public final class OkHttpDataSourceFactory extends HttpDataSource.BaseFactory {
    private final OkHttpClient client;
    private final String userAgent;
    private final TransferListener listener;

    public OkHttpDataSourceFactory(OkHttpClient client, String userAgent, TransferListener listener) {
        this.client = client;
        this.userAgent = userAgent;
        this.listener = listener;
    }

    @Override
    protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        return new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent)
                .setTransferListener(listener)
                .setConnectTimeoutMs(client.connectTimeoutMillis())
                .setReadTimeoutMs(client.readTimeoutMillis())
                .setAllowCrossProtocolRedirects(client.followSslRedirects())
                .setDefaultRequestProperties(defaultRequestProperties.getSnapshot())
                .createDataSource();
    }
}
