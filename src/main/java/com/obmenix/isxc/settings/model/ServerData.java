package com.obmenix.isxc.settings.model;

import com.netbotz.net.url.Http;
import com.netbotz.net.url.HttpHints;
import com.netbotz.net.url.HttpResult;
import com.obmenix.isxc.login.ServerConnectionData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Requests to the session's server whose answers are KEY:VALUE lines (split at the first ':',
 * trimmed; a key may repeat).
 */
public final class ServerData {

	private ServerData() {
	}

	/**
	 * Sends the request with the session's credentials.
	 * 
	 * @param body the text body, or null for none
	 * @return the values of each key, in the order of the lines
	 * @throws IOException when the server does not answer with success
	 */
	public static Map<String, List<String>> request(String method, String path, String body) throws IOException {
		HttpHints hints = new HttpHints(ServerConnectionData.getInstance().getHost().createURL(path));
		hints.setMethod(method);
		if (body != null) {
			hints.setBody(body);
		}
		HttpResult result = Http.execute(hints);
		if (!result.isSuccess()) {
			throw new IOException(method + " " + path + " failed with status " + result.getStatus());
		}
		return parse(result.getResultString());
	}

	/**
	 * @param text the answer, may be null
	 * @return the values of each key, in the order of the lines
	 */
	public static Map<String, List<String>> parse(String text) {
		Map<String, List<String>> lines = new LinkedHashMap<String, List<String>>();
		for (String line : text == null ? new String[0] : text.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon < 0) {
				continue;
			}
			String key = line.substring(0, colon).trim();
			if (!lines.containsKey(key)) {
				lines.put(key, new ArrayList<String>());
			}
			lines.get(key).add(line.substring(colon + 1).trim());
		}
		return lines;
	}

	/**
	 * @return the first value of the key, or null when the answer has no such line
	 */
	public static String value(Map<String, List<String>> lines, String key) {
		List<String> values = lines.get(key);
		return values == null ? null : values.get(0);
	}
}
