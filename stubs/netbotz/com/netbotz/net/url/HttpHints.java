/*
 * Stand-in for the outside library class com.netbotz.net.url.HttpHints, which is not part of this
 * project: it describes one request for Http.execute.
 */
package com.netbotz.net.url;

import java.net.URL;

/**
 * What to request: the URL, the method ("GET" by default, or "POST"), an optional text body and the
 * timeout in seconds.
 */
public class HttpHints {
	private static final int DEFAULT_TIMEOUT = 30; // seconds

	private final URL url;
	private String method = "GET";
	private String body;
	private int connectionTimeout = DEFAULT_TIMEOUT;

	/**
	 * @param url the URL to request; null gives a failed result
	 */
	public HttpHints(URL url) {
		this.url = url;
	}

	public URL getUrl() {
		return url;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getBody() {
		return body;
	}

	/**
	 * @param body sent as text/plain UTF-8
	 */
	public void setBody(String body) {
		this.body = body;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	/**
	 * @param seconds the time allowed to connect, and then to wait for the answer
	 */
	public void setConnectionTimeout(int seconds) {
		this.connectionTimeout = seconds;
	}
}
