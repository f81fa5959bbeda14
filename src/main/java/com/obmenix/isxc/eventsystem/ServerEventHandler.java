package com.obmenix.isxc.eventsystem;

import com.netbotz.net.url.Http;
import com.netbotz.net.url.HttpHints;
import com.netbotz.net.url.HttpResult;
import com.obmenix.isxc.logging.Logger;
import com.obmenix.isxc.util.Host;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The session's link to the server's events: start() opens an event session and polls it on a
 * daemon thread, running the listeners of each event that comes; stop() closes it; logout() ends
 * the login.
 */
public final class ServerEventHandler {

	private static final int POLL_MILLIS = 1000;

	/** The listeners by event name. */
	private static final Map<String, List<Runnable>> LISTENERS = new ConcurrentHashMap<String, List<Runnable>>();

	private static Host host;
	private static String session;
	/** The polling thread; it polls as long as it is this one. */
	private static volatile Thread poller;

	private ServerEventHandler() {
	}

	/**
	 * @param eventName the event, e.g. licenseExpired
	 * @param listener run on the polling thread each time the event comes
	 */
	public static void addListener(String eventName, Runnable listener) {
		LISTENERS.putIfAbsent(eventName, new CopyOnWriteArrayList<Runnable>());
		LISTENERS.get(eventName).add(listener);
	}

	/**
	 * Opens an event session on the host and starts polling it. A failure is logged and no events
	 * come.
	 */
	public static synchronized void start(Host serverHost) {
		host = serverHost;
		HttpResult result = request("POST", "/events/open");
		if (result == null || !result.isSuccess()) {
			Logger.getInstance().logError("The server's event session could not be opened");
			return;
		}
		List<String> ids = values(result, "SESSION");
		session = ids.isEmpty() ? null : ids.get(0);
		final String path = "/events?session=" + session;
		poller = new Thread("server events") {
			public void run() {
				while (poller == this) {
					HttpResult events = request("GET", path);
					if (events != null && events.isSuccess()) {
						for (String name : values(events, "EVENT")) {
							List<Runnable> listeners = LISTENERS.get(name);
							if (listeners != null) {
								for (Runnable listener : listeners) {
									listener.run();
								}
							}
						}
					}
					try {
						Thread.sleep(POLL_MILLIS);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		poller.setDaemon(true);
		poller.start();
	}

	/**
	 * Stops polling and closes the event session.
	 */
	public static synchronized void stop() {
		Thread thread = poller;
		if (thread != null) {
			poller = null;
			thread.interrupt();
			request("POST", "/events/close?session=" + session);
			session = null;
		}
	}

	/**
	 * Logs the user out of the server.
	 */
	public static synchronized void logout() {
		request("POST", "/logout");
	}

	/**
	 * @return the server's answer, or null when the URL cannot be made (logged)
	 */
	private static HttpResult request(String method, String path) {
		try {
			HttpHints hints = new HttpHints(host.createURL(path));
			hints.setMethod(method);
			return Http.execute(hints);
		} catch (MalformedURLException e) {
			Logger.getInstance().logError("Bad server URL for " + path, e);
			return null;
		}
	}

	/**
	 * @return the values of the answer's KEY:VALUE lines with that key, in order
	 */
	private static List<String> values(HttpResult result, String key) {
		List<String> values = new ArrayList<String>();
		String text = result.getResultString();
		for (String line : text == null ? new String[0] : text.split("\n")) {
			int colon = line.indexOf(':');
			if (colon >= 0 && line.substring(0, colon).trim().equals(key)) {
				values.add(line.substring(colon + 1).trim());
			}
		}
		return values;
	}
}
