package com.obmenix.isxc.services;

import com.obmenix.isxc.logging.Logger;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Display;

/**
 * Loads its services in the order they were added, either on the calling thread or on its own
 * daemon thread, and tells its listeners as it goes. A service that fails is logged and the
 * next one is loaded; a background service that was stopped ends the group's loading.
 */
class LoadingGroup implements ILoadingGroup {

	private final String name;
	private final List<IStartupService> services = new CopyOnWriteArrayList<IStartupService>();
	private final List<IStartupServiceLifeCycleListener> listeners = new CopyOnWriteArrayList<IStartupServiceLifeCycleListener>();
	private final ExecutorService executor;
	private volatile boolean loaded;
	private volatile String loadingMessage = "";

	LoadingGroup(final String name) {
		this.name = name;
		// A daemon thread, so an idle executor never keeps the program from exiting.
		executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, name);
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	void addService(IStartupService service) {
		services.add(service);
	}

	/**
	 * Loads the services on the group's executor.
	 */
	void start() {
		executor.execute(new Runnable() {
			public void run() {
				load(new NullProgressMonitor());
			}
		});
	}

	/**
	 * Loads the services on the calling thread: one unit of the monitor's work per service, its
	 * name as the task name.
	 */
	void load(IProgressMonitor monitor) {
		long groupStart = System.currentTimeMillis();
		int total = services.size();
		int done = 0;
		monitor.beginTask("", total);
		for (IStartupServiceLifeCycleListener listener : listeners) {
			listener.loadingGroupLoadingBegin(name);
		}
		for (IStartupService service : services) {
			loadingMessage = service.getName();
			monitor.setTaskName(loadingMessage);
			// At start-up the workbench runs this on the UI thread: let the progress dialog paint.
			Display display = Display.getCurrent();
			while (display != null && display.readAndDispatch()) {
			}
			for (IStartupServiceLifeCycleListener listener : listeners) {
				listener.modelLoadingBegin(loadingMessage);
			}
			long start = System.currentTimeMillis();
			try {
				service.load();
			} catch (Exception e) {
				Logger.getInstance().logError("Loading " + service.getName() + " failed", e);
			}
			if (service instanceof AbstractBackgroundStartupService && ((AbstractBackgroundStartupService) service).isStopped()) {
				// Stopped: the group ends here, not loaded.
				monitor.done();
				return;
			}
			done++;
			monitor.worked(1);
			for (IStartupServiceLifeCycleListener listener : listeners) {
				listener.modelLoadIncrement(done, total);
			}
			for (IStartupServiceLifeCycleListener listener : listeners) {
				listener.modelLoadingEnd((System.currentTimeMillis() - start) / 1000);
			}
		}
		loadingMessage = "";
		loaded = true;
		monitor.done();
		for (IStartupServiceLifeCycleListener listener : listeners) {
			listener.loadingGroupLoadingComplete((System.currentTimeMillis() - groupStart) / 1000);
		}
	}

	public void addListener(IStartupServiceLifeCycleListener listener) {
		listeners.add(listener);
	}

	public void removeListener(IStartupServiceLifeCycleListener listener) {
		listeners.remove(listener);
	}

	public boolean isLoaded() {
		return loaded;
	}

	public Collection<IStartupService> getServices() {
		return services;
	}

	public ExecutorService getExecutor() {
		return executor;
	}

	public String getLoadingMessage() {
		return loadingMessage;
	}
}
