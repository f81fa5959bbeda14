package com.obmenix.isxc.util;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;

/**
 * The client's FIPS state.
 */
public final class FipsUtils {
	private FipsUtils() {
	}

	/**
	 * @return true when the JVM runs with a FIPS security provider installed
	 */
	public static boolean isFipsMode() {
		for (Provider provider : Security.getProviders()) {
			if (provider.getName().toUpperCase(Locale.ROOT).contains("FIPS")) {
				return true;
			}
		}
		return false;
	}
}
