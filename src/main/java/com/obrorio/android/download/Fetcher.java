package com.obrorio.android.download;

import java.io.IOException;
import java.io.InputStream;

/**
 * One HTTP GET at a time: open() returns the body; status and headers are read afterwards.
 */
public interface Fetcher {
    void abort();

    void setTimeout(long timeoutMs);

    void removeHeader(String header);

    void addHeader(String header, String value);

    int getStatusCode();

    InputStream open(String url) throws AbortedException, IOException;

    String getHeader(String header);
}
