package com.obmenix.isxc.ssl;

/**
 * Decides about a server certificate the SSL library does not trust yet.
 */
public interface ISSLCertificateAcceptor {
	/**
	 * The answer about a certificate.
	 */
	enum Response {
		/** refuse the connection */
		NotAccepted,
		/** trust it for this session */
		Accepted,
		/** trust it from now on (it is stored) */
		AlwaysAccepted
	}

	/**
	 * Called by the SSL library during a handshake, possibly off the UI thread.
	 *
	 * @return the answer; null counts as NotAccepted
	 */
	Response acceptCertificate(SSLCertificate certificate);
}
