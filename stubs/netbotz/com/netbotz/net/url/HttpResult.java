/*
 * Stand-in for the outside library class com.netbotz.net.url.HttpResult, which is not part of this
 * project: the outcome of Http.execute.
 */
package com.netbotz.net.url;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The status and body of an answer. Status 0 means no answer came (no connection, bad URL, refused
 * certificate...), and then the body is null.
 */
public class HttpResult {
	private final int status;
	private final byte[] body;
	private final boolean badCertificate;

	HttpResult(int status, byte[] body, boolean badCertificate) {
		this.status = status;
		this.body = body;
		this.badCertificate = badCertificate;
	}

	/**
	 * @return true for a 2xx answer
	 */
	public boolean isSuccess() {
		return status >= 200 && status < 300;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * @return the body as UTF-8 text, also for error statuses; null when no answer came
	 */
	public String getResultString() {
		return body == null ? null : new String(body, StandardCharsets.UTF_8);
	}

	/**
	 * @return the body as a stream (empty when no answer came); closing it is optional
	 */
	public InputStream getInputStream() {
		return new ByteArrayInputStream(body == null ? new byte[0] : body);
	}

	/**
	 * @return true for a 401 answer
	 */
	public boolean isUnauthorized() {
		return status == 401;
	}

	/**
	 * @return true when the server's certificate was refused during the SSL handshake
	 */
	public boolean isBadCertificate() {
		return badCertificate;
	}
}
