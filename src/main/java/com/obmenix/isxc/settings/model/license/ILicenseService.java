package com.obmenix.isxc.settings.model.license;

/**
 * The server's licence state, as the server reports it, and its expiry notice.
 */
public interface ILicenseService {

	void addLicenseExpiredListener(ILicenseExpiredListener listener);

	void removeLicenseExpiredListener(ILicenseExpiredListener listener);

	boolean isTrial();

	boolean isExpired();

	boolean isOverLimit();
}
