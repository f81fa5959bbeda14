package com.obmenix.isxc.ssl;

import java.util.List;

import javax.net.ssl.SSLException;

/**
 * The certificates the client trusts for its HTTPS connections.
 */
public interface ISSLLibrary {
	/**
	 * @param storedOnly true for the stored certificates only, false to add those accepted for this
	 *        session
	 */
	List<SSLCertificate> getCertificates(boolean storedOnly) throws SSLException;

	/**
	 * @return true when the certificate is stored
	 */
	boolean containsCertificate(SSLCertificate certificate) throws SSLException;

	/**
	 * Stores the certificate, so servers presenting it are trusted.
	 *
	 * @param save true to write the store to its file as well
	 */
	void addCertificate(SSLCertificate certificate, boolean save) throws SSLException;

	/**
	 * Removes the certificate from the store and its file, and from this session's accepted ones.
	 */
	void removeCertificate(SSLCertificate certificate) throws SSLException;
}
