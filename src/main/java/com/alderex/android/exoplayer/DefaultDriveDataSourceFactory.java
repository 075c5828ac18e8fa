/*
 * Builds DefaultDriveDataSource instances that all share one user agent, connect and read
 * timeouts, redirect flag and optional transfer listener. The shorter constructors chain to the
 * five-argument one, filling in 8000 ms for both timeouts, no cross-protocol redirects and no
 * listener. createDataSourceInternal passes the received default request properties on to each new
 * source.
 */
package com.alderex.android.exoplayer;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Assertions;

public class DefaultDriveDataSourceFactory extends DriveDataSource.BaseFactory {

    private final String userAgent;
    @Nullable
    private final TransferListener listener;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;

    public DefaultDriveDataSourceFactory(String userAgent) {
        this(userAgent, (TransferListener) null);
    }

    /**
     * Defaults are 8000 ms for both connect and read timeouts, with cross-protocol redirects off.
     */
    public DefaultDriveDataSourceFactory(String userAgent, @Nullable TransferListener listener) {
        this(userAgent, listener, 8000, 8000, false);

    }

    public DefaultDriveDataSourceFactory(
            String userAgent,
            int connectTimeoutMillis,
            int readTimeoutMillis,
            boolean allowCrossProtocolRedirects) {
        this(
                userAgent,
                null,
                connectTimeoutMillis,
                readTimeoutMillis,
                allowCrossProtocolRedirects);
    }

    public DefaultDriveDataSourceFactory(
            String userAgent,
            @Nullable TransferListener listener,
            int connectTimeoutMillis,
            int readTimeoutMillis,
            boolean allowCrossProtocolRedirects) {
        // checkNotEmpty throws on a null or empty user agent, so a bad value fails here at
        // construction.
        this.userAgent = Assertions.checkNotEmpty(userAgent);
        this.listener = listener;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    protected DefaultDriveDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        DefaultDriveDataSource dataSource =
                new DefaultDriveDataSource(
                        userAgent, null,
                        connectTimeoutMillis,
                        readTimeoutMillis,
                        allowCrossProtocolRedirects,
                        defaultRequestProperties);
        // The same listener instance is attached to every source this factory creates, so it
        // observes transfers from all of them.
        if (listener != null) {
            dataSource.addTransferListener(listener);
        }
        return dataSource;
    }
}
