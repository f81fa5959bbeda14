package com.obmenix.isxc.services;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the loading groups by name. The foreground group and the sensor background group are
 * there even when no service is contributed to them.
 */
public class ServiceService implements IServiceService {

	static final String FOREGROUND = "foreground";
	static final String SENSOR_BACKGROUND = "SensorBackground.LoadingSet";

	private final Map<String, LoadingGroup> loadingGroups = new ConcurrentHashMap<String, LoadingGroup>();

	/** Set once the contributed services have been put in their groups. */
	boolean contributionsRead;

	public ServiceService() {
		loadingGroups.put(FOREGROUND, new LoadingGroup(FOREGROUND));
		loadingGroups.put(SENSOR_BACKGROUND, new LoadingGroup(SENSOR_BACKGROUND));
	}

	/**
	 * Changing the returned map does not change the groups this service holds.
	 */
	public Map<String, ILoadingGroup> getLoadingGroups() {
		return new HashMap<String, ILoadingGroup>(loadingGroups);
	}

	public ILoadingGroup getLoadingGroup(String name) {
		return loadingGroups.get(name);
	}

	/**
	 * @return the group of that name, created when there is none yet
	 */
	synchronized LoadingGroup createLoadingGroup(String name) {
		LoadingGroup group = loadingGroups.get(name);
		if (group == null) {
			group = new LoadingGroup(name);
			loadingGroups.put(name, group);
		}
		return group;
	}
}
