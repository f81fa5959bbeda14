package com.obmenix.isxc.login.model;

import com.obmenix.isxc.settings.model.ServerData;
import com.obmenix.isxc.util.Host;
import com.obmenix.varlib.model.usergroup.IUser;
import com.obmenix.varlib.model.usergroup.User;
import com.netbotz.model.server.ServerCapabilities;
import com.netbotz.net.url.Http;
import com.netbotz.net.url.HttpHints;
import com.netbotz.net.url.HttpResult;
import com.netbotz.nls.UnresolvedMemo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Logs in to the server (GET /login with the credentials registered with Http) and reads the user
 * and the server's capabilities. run() is synchronous.
 */
public class LoginRequester {
	private static final String LOGIN_PATH = "/login";

	private final Host host;
	private final int connectionTimeout;
	private HttpResult httpResult;
	private HttpError httpError;
	private User user;
	private ServerCapabilities serverCapabilities;

	/**
	 * @param connectionTimeout seconds
	 */
	public LoginRequester(Host host, int connectionTimeout) {
		this.host = host;
		this.connectionTimeout = connectionTimeout;
	}

	public void run() {
		URL url = null;
		try {
			url = host.createURL(LOGIN_PATH);
		} catch (MalformedURLException e) {
			// Http gives a failed result for no URL
		}
		HttpHints hints = new HttpHints(url);
		hints.setConnectionTimeout(connectionTimeout);
		httpResult = Http.execute(hints);
		Map<String, List<String>> values = ServerData.parse(httpResult.getResultString());
		if (httpResult.isSuccess() && ServerData.value(values, "ID") != null) {
			user = new User(ServerData.value(values, "ID"), ServerData.value(values, "USERNAME"),
					Boolean.parseBoolean(ServerData.value(values, "ADMIN")), ServerData.value(values, "EMAIL"));
			serverCapabilities = new ServerCapabilities(ServerData.value(values, "MAC"), ServerData.value(values, "GRADE"));
		} else if (!httpResult.isSuccess() && httpResult.getStatus() != 0) {
			String memoKey = ServerData.value(values, "MEMO");
			httpError = new HttpError(memoKey == null ? null : new UnresolvedMemo(memoKey));
		}
	}

	/**
	 * @return true when the server accepted the login and named the user
	 */
	public boolean isSuccess() {
		return user != null;
	}

	/**
	 * @return the logged-in user, or null
	 */
	public IUser getUser() {
		return user;
	}

	/**
	 * @return the server's capabilities after a successful login, or null
	 */
	public ServerCapabilities getServerCapabilities() {
		return serverCapabilities;
	}

	/**
	 * @return the result of the request; set once run() returned
	 */
	public HttpResult getHttpResult() {
		return httpResult;
	}

	/**
	 * @return the server's error answer, or null when it answered with success or did not answer
	 */
	public HttpError getHttpError() {
		return httpError;
	}

	/**
	 * An error answer of the server.
	 */
	public static class HttpError {
		private final UnresolvedMemo memo;

		HttpError(UnresolvedMemo memo) {
			this.memo = memo;
		}

		/**
		 * @return the message the server named (MEMO:key), or null
		 */
		public Object getMemo() {
			return memo;
		}
	}
}
