package com.obmenix.isxc.settings.model.license;

/**
 * Told when the server reports that its licence has expired. It may be called off the UI thread.
 */
public interface ILicenseExpiredListener {

	void licenseExpired();
}
