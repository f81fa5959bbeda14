/*
 * Stand-in for the outside library class com.netbotz.model.serveradmin.CryptoPolicySettings, which is
 * not part of this project: the server's security policy.
 */
package com.netbotz.model.serveradmin;

/**
 * Whether the server runs in FIPS mode.
 */
public class CryptoPolicySettings {
	private boolean fipsActive;

	public boolean isFipsActive() {
		return fipsActive;
	}

	public void setFipsActive(boolean fipsActive) {
		this.fipsActive = fipsActive;
	}
}
