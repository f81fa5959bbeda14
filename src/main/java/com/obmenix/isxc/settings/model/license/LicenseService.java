/*
 * Keeps three licence flags read from GET /license on load, and marks the licence expired whenever
 * the server's licenseExpired event arrives, then tells each registered listener. The flags are
 * volatile and the listener list copy-on-write, so a read on another thread sees the latest write,
 * and a listener can be added or removed while an event is being passed on.
 */
package com.obmenix.isxc.settings.model.license;

import com.obmenix.isxc.eventsystem.ServerEventHandler;
import com.obmenix.isxc.services.IStartupService;
import com.obmenix.isxc.settings.model.ServerData;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the server's licence state, fetched from GET /license when the service is loaded, and
 * passes on the server's licenseExpired event. Until the server has answered, the licence counts
 * as expired.
 */
public class LicenseService implements ILicenseService, IStartupService {

	private static final String LICENSE_EXPIRED_EVENT = "licenseExpired";

	private final List<ILicenseExpiredListener> listeners = new CopyOnWriteArrayList<ILicenseExpiredListener>();
	private volatile boolean trial;
	/**
	 * Starts true, so isExpired reports expired until load succeeds.
	 */
	private volatile boolean expired = true;
	private volatile boolean overLimit;

	public LicenseService() {
		// Registered in the constructor, once per instance, so the event is caught even before
		// load runs.
		ServerEventHandler.addListener(LICENSE_EXPIRED_EVENT, new Runnable() {

			@Override
			public void run() {
				// Set before the listeners run, so a listener that calls isExpired sees true.
				expired = true;
				for (ILicenseExpiredListener listener : listeners) {
					listener.licenseExpired();
				}
			}
		});
	}

	@Override
	public String getName() {
		return "Licence";
	}

	@Override
	public void load() throws Exception {
		Map<String, List<String>> lines = ServerData.request("GET", "/license", null);
		trial = Boolean.parseBoolean(ServerData.value(lines, "TRIAL"));
		// A later load can clear the flag again: EXPIRED:false gives false, and so does a missing
		// line.
		expired = Boolean.parseBoolean(ServerData.value(lines, "EXPIRED"));
		overLimit = Boolean.parseBoolean(ServerData.value(lines, "OVERLIMIT"));
	}

	@Override
	public void addLicenseExpiredListener(ILicenseExpiredListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeLicenseExpiredListener(ILicenseExpiredListener listener) {
		listeners.remove(listener);
	}

	@Override
	public boolean isTrial() {
		return trial;
	}

	@Override
	public boolean isExpired() {
		return expired;
	}

	@Override
	public boolean isOverLimit() {
		return overLimit;
	}
}
