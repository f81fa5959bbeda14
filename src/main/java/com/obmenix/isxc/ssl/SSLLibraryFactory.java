package com.obmenix.isxc.ssl;

import java.io.File;

import javax.net.ssl.SSLException;

/**
 * Creates the client's SSL library.
 */
public final class SSLLibraryFactory {
	private SSLLibraryFactory() {
	}

	/**
	 * Opens (or starts, when the file does not exist yet) the certificate store and installs the
	 * library as the JVM's default for HTTPS connections, replacing any earlier one.
	 *
	 * @param keystore the store's file; it is written when a certificate is saved or removed
	 * @param acceptor asked about server certificates that are not trusted yet
	 * @param port the server's HTTPS port; the library serves every HTTPS connection of the client,
	 *        so it does not use it
	 * @param fipsMode true to keep the store as PKCS12 rather than JKS
	 * @throws SSLException when the store cannot be read or the library cannot be installed
	 */
	public static ISSLLibrary createSSLLibrary(File keystore, ISSLCertificateAcceptor acceptor, int port,
			boolean fipsMode) throws SSLException {
		SSLLibrary library = new SSLLibrary(keystore, acceptor, fipsMode ? "PKCS12" : "JKS");
		library.install();
		return library;
	}
}
