/*
 * Downloads a URL with a single HTTP GET through the Apache HttpClient, sending the headers
 * gathered by addHeader and removeHeader and an optional connection timeout. The response body
 * comes back wrapped in ResponseStream. open must run before getStatusCode and getHeader, which
 * read the status and headers stored by the last open and throw IllegalStateException until then.
 * abort sets a flag and cancels the current request under the object's lock, and open checks that
 * flag under the same lock before building a request. An IOException raised after an abort is
 * rethrown as AbortedException.
 */
package com.obrorio.android.download;

import com.obrorio.android.util.Utils;
import com.obrorio.android.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public final class HttpDownloader implements Fetcher {

	private Logger log = Logger.root().child(this);
	private Long connectTimeout;
	private Integer statusCode;
	/**
	 * Never reset once set, so every open after an abort throws AbortedException.
	 */
	private AtomicBoolean aborted = new AtomicBoolean(false);
	/**
	 * Maps header name to value; put replaces an earlier value for the same name, so each name is
	 * sent at most once.
	 */
	private Map requestHeaders = new HashMap();
	private Header[] responseHeaders;
	/**
	 * Kept as a field so abort, called from another thread, can cancel the request that open is
	 * executing.
	 */
	private HttpGet request;

	@Override
	public final synchronized void abort() {
		this.log.debug("abort");
		aborted.set(true);
		// Before the first open there is no request, so only the flag is set and the next open
		// fails at its check.
		if (request != null) {
			this.log.debug("abort the request");
			request.abort();
		}
	}

	@Override
	public final void setTimeout(long timeout) {
		connectTimeout = timeout;
		log.debug("setHttpTimeout");
		log.logValue("timeout", timeout);
	}

	@Override
	public final void removeHeader(String header) {
		requestHeaders.remove(header);
		log.logValue("delete header", header);
	}

	@Override
	public final void addHeader(String header, String value) {
		requestHeaders.put(header, value);
		log.debug("addRequestHeader");
		log.logValue(header, value);
	}

	@Override
	public final int getStatusCode() {
		if (statusCode == null) {
			throw new IllegalStateException("must be called after get");
		}
		return statusCode;
	}

	@Override
	public final InputStream open(String url) throws AbortedException, IOException {
		InputStream istream;
		log.debug("get");
		log.debug("url: " + url);
		// Checking the flag and assigning request under the lock that abort holds means an abort
		// either finds this request and cancels it, or is seen by this check.
		synchronized (this) {
			if (aborted.get()) {
				throw new AbortedException("aborted");
			}
			this.request = new HttpGet(url);
			for (Iterator it = requestHeaders.entrySet().iterator(); it.hasNext();) {
				Map.Entry header = (Map.Entry) it.next();
				this.request.addHeader((String) header.getKey(), (String) header.getValue());
			}
		}
		DefaultHttpClient client = new DefaultHttpClient();
		// A fresh client is built per call, so a timeout set after open only affects the next
		// open; zero or negative values keep the client default.
		if(connectTimeout != null && connectTimeout > 0l) {
			HttpConnectionParams.setConnectionTimeout(client.getParams(), connectTimeout.intValue());
		}
		istream = null;
		try {
			HttpResponse httpResponse = client.execute(this.request);
			HttpEntity entity = httpResponse.getEntity();
			istream = new ResponseStream(entity.getContent(), httpResponse);
			responseHeaders = httpResponse.getAllHeaders();
			statusCode = httpResponse.getStatusLine().getStatusCode();
		} catch (IOException e) {
			// istream is only non-null if the entity content was already wrapped; closing it
			// releases the connection.
			if (istream != null) {
				Utils.closeQuietly(istream);
			}
			// Aborting the request makes execute fail with an IOException; reporting it as
			// AbortedException lets callers tell cancellation from network errors.
			if (aborted.get()) {
				log.debug("aborted, close the stream");
				throw new AbortedException(e);
			}
			throw e;
		}
		
		return istream;
	}

	@Override
	public final String getHeader(String header) {
		// Matching is exact and case-sensitive and returns the first match, so asking for
		// "content-length" finds no "Content-Length" header and yields null.
		if (responseHeaders == null) {
			throw new IllegalStateException("must be called after get");
		}
		Header headers[] = responseHeaders;
		int arrLength = headers.length;
		for (int i = 0; i < arrLength; i++) {
			Header h = headers[i];

			if (h.getName().equals(header)) {
				return h.getValue();
			}
		}

		return null;
	}

	static final class ResponseStream extends InputStream {

		private final InputStream stream;
		private final HttpResponse response;

		public ResponseStream(InputStream istream, HttpResponse httpResponse) {
			stream = istream;
			response = httpResponse;
		}

		@Override
		public final int available() throws IOException {
			return stream.available();
		}

		@Override
		public final void close() throws IOException {
			try {
				stream.close();
			} finally {
				HttpEntity entity;
				try {
					entity = response.getEntity();
				    if (entity != null) {
				        entity.consumeContent();
				    }
				} catch (IOException e) {
				}
			}
		}

		@Override
		public final void mark(int i) {
			stream.mark(i);
		}

		@Override
		public final boolean markSupported() {
			return stream.markSupported();
		}

		@Override
		public final int read() throws IOException {
			return stream.read();
		}

		@Override
		public final int read(byte buffer[]) throws IOException {
			return stream.read(buffer);
		}

		@Override
		public final int read(byte buffer[], int offset, int count) throws IOException {
			return stream.read(buffer, offset, count);
		}

		@Override
		public final synchronized void reset() throws IOException {
			stream.reset();
		}

		@Override
		public final long skip(long l) throws IOException {
			return stream.skip(l);
		}
	}
}
