/*
 * Stand-in for the outside library class com.netbotz.net.url.Http, which is not part of this
 * project: a small HTTP(S) client over HttpURLConnection.
 */
package com.netbotz.net.url;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs requests described by HttpHints. Credentials registered for a host (any port) or a host and
 * port are sent as preemptive Basic authentication. HTTPS goes through the JVM's default
 * HttpsURLConnection socket factory and host name verifier. Never throws.
 */
public final class Http {
	/** "host:port" or "host" to the Authorization header value */
	private static final Map<String, String> AUTHORIZATIONS = new ConcurrentHashMap<String, String>();

	private Http() {
	}

	/**
	 * Sends the request and reads the whole answer.
	 *
	 * @return the result; on any failure a result with status 0
	 */
	public static HttpResult execute(HttpHints hints) {
		HttpURLConnection connection = null;
		try {
			URL url = hints.getUrl();
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(hints.getConnectionTimeout() * 1000);
			connection.setReadTimeout(hints.getConnectionTimeout() * 1000);
			connection.setUseCaches(false);
			connection.setRequestMethod(hints.getMethod());
			String authorization = findAuthorization(url);
			if (authorization != null) {
				connection.setRequestProperty("Authorization", authorization);
			}
			if (hints.getBody() != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				try {
					out.write(hints.getBody().getBytes(StandardCharsets.UTF_8));
				} finally {
					out.close();
				}
			}
			int status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			return new HttpResult(status, readAll(in), false);
		} catch (Exception e) {
			return new HttpResult(0, null, isCertificateRefusal(e));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Keeps credentials for every port of the host, for this run only.
	 *
	 * @param persistent not supported here; the credentials are never written anywhere
	 */
	public static void saveAuthentication(String host, String username, char[] password, boolean persistent) {
		AUTHORIZATIONS.put(key(host, -1), basic(username, new String(password)));
	}

	/**
	 * Keeps credentials for the host and port, for this run only. They are sent with every request
	 * whatever realm the server names.
	 */
	public static void addAuthentication(String host, int port, String realm, String username, String password) {
		AUTHORIZATIONS.put(key(host, port), basic(username, password));
	}

	private static String findAuthorization(URL url) {
		int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
		String authorization = AUTHORIZATIONS.get(key(url.getHost(), port));
		return authorization != null ? authorization : AUTHORIZATIONS.get(key(url.getHost(), -1));
	}

	private static String key(String host, int port) {
		String name = host.toLowerCase(Locale.ROOT);
		return port == -1 ? name : name + ":" + port;
	}

	private static String basic(String username, String password) {
		String pair = username + ":" + password;
		return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		if (in == null) {
			return new byte[0];
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** A refused certificate reaches us as an SSL exception caused by a CertificateException. */
	private static boolean isCertificateRefusal(Throwable e) {
		for (Throwable cause = e; cause != null; cause = cause.getCause()) {
			if (cause instanceof CertificateException) {
				return true;
			}
		}
		return false;
	}
}
