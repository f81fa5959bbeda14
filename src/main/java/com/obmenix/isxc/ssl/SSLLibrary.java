/*
 * Keeps the client's trusted server certificates in a keystore file plus a set that lasts only for
 * this session, and installs itself as the trust manager and host name verifier for new
 * HttpsURLConnections. During a handshake checkServer tries the stored and session certificates,
 * then the JVM's default trust, and only then asks the acceptor, under a lock so that one question
 * is open at a time. An Accepted answer goes into the session set; an AlwaysAccepted one goes into
 * the keystore and is written to the file. Handshake threads and the public methods share the
 * keystore, and the public methods synchronize on the library.
 */
package com.obmenix.isxc.ssl;

import com.obmenix.isxc.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The SSL library over a keystore file. A server certificate is trusted when it is stored, was
 * accepted for this session, or is valid and issued by an authority the JVM trusts; for any other
 * the acceptor is asked. A stored or accepted certificate is trusted whatever host name it names.
 */
class SSLLibrary implements ISSLLibrary {
	private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

	private final File file;
	private final ISSLCertificateAcceptor acceptor;
	private final KeyStore keyStore;
	private final X509TrustManager jvmTrustManager;
	/**
	 * Matched with X509Certificate equality, which compares encoded forms, so the same certificate
	 * sent in a later handshake is found.
	 */
	private final Set<X509Certificate> sessionCertificates = Collections.synchronizedSet(new HashSet<X509Certificate>());
	/** held while the acceptor is asked, so only one question is open at a time */
	private final Object questionLock = new Object();

	SSLLibrary(File file, ISSLCertificateAcceptor acceptor, String keyStoreType) throws SSLException {
		this.file = file;
		this.acceptor = acceptor;
		try {
			keyStore = KeyStore.getInstance(keyStoreType);
			// A missing file starts an empty store, which is first written by save.
			if (file.exists()) {
				InputStream in = new FileInputStream(file);
				try {
					keyStore.load(in, KEYSTORE_PASSWORD);
				} finally {
					in.close();
				}
			} else {
				keyStore.load(null, null);
			}
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the JVM's default trusted authorities.
			factory.init((KeyStore) null);
			jvmTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
		} catch (GeneralSecurityException e) {
			throw new SSLException("The certificate store " + file + " could not be opened", e);
		} catch (IOException e) {
			throw new SSLException("The certificate store " + file + " could not be read", e);
		}
	}

	/** Makes this library the one every new HTTPS connection uses. */
	void install() throws SSLException {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new TrustManagerImpl() }, null);
			// Only connections opened after this call pick up the new factory and verifier.
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifierImpl());
		} catch (GeneralSecurityException e) {
			throw new SSLException("The SSL library could not be installed", e);
		}
	}

	public synchronized List<SSLCertificate> getCertificates(boolean storedOnly) throws SSLException {
		List<SSLCertificate> certificates = new ArrayList<SSLCertificate>();
		try {
			for (String alias : Collections.list(keyStore.aliases())) {
				Certificate certificate = keyStore.getCertificate(alias);
				if (certificate instanceof X509Certificate) {
					certificates.add(new SSLCertificate((X509Certificate) certificate));
				}
			}
		} catch (GeneralSecurityException e) {
			throw new SSLException("The certificates could not be listed", e);
		}
		if (!storedOnly) {
			// Iterating a synchronized set needs its lock held, or a handshake adding a
			// certificate could interrupt the loop.
			synchronized (sessionCertificates) {
				for (X509Certificate certificate : sessionCertificates) {
					certificates.add(new SSLCertificate(certificate));
				}
			}
		}
		return certificates;
	}

	public synchronized boolean containsCertificate(SSLCertificate certificate) throws SSLException {
		try {
			// Only the keystore is searched, so a certificate accepted just for this session gives
			// false.
			return keyStore.getCertificateAlias(certificate.getX509Certificate()) != null;
		} catch (GeneralSecurityException e) {
			throw new SSLException("The certificate store could not be searched", e);
		}
	}

	public synchronized void addCertificate(SSLCertificate certificate, boolean save) throws SSLException {
		try {
			// The alias is the SHA-1 fingerprint without colons, in lower case: "3F:A0:..."
			// becomes "3fa0...". Storing the same certificate again therefore overwrites its entry
			// instead of adding one.
			keyStore.setCertificateEntry(certificate.getSHA1().replace(":", "").toLowerCase(),
					certificate.getX509Certificate());
		} catch (GeneralSecurityException e) {
			throw new SSLException("The certificate could not be stored", e);
		}
		// With save false, the entry lives only in memory until a later save writes the whole
		// store.
		if (save) {
			save();
		}
	}

	public synchronized void removeCertificate(SSLCertificate certificate) throws SSLException {
		// Dropped from the session set first, so it stops being trusted even if removing it from
		// the store then fails.
		sessionCertificates.remove(certificate.getX509Certificate());
		try {
			String alias = keyStore.getCertificateAlias(certificate.getX509Certificate());
			if (alias != null) {
				keyStore.deleteEntry(alias);
			}
		} catch (GeneralSecurityException e) {
			throw new SSLException("The certificate could not be removed", e);
		}
		save();
	}

	private void save() throws SSLException {
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				// The whole store is written to the file each time, under the same password it is
				// loaded with.
				keyStore.store(out, KEYSTORE_PASSWORD);
			} finally {
				out.close();
			}
		} catch (GeneralSecurityException e) {
			throw new SSLException("The certificate store " + file + " could not be written", e);
		} catch (IOException e) {
			throw new SSLException("The certificate store " + file + " could not be written", e);
		}
	}

	/** @return true when the certificate is stored or was accepted for this session */
	private synchronized boolean isAccepted(X509Certificate certificate) {
		try {
			// A store lookup error counts as not accepted, so checkServer goes on to the JVM check
			// and then to the question.
			return sessionCertificates.contains(certificate) || keyStore.getCertificateAlias(certificate) != null;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	/** Trusts the server chain or throws; asks the acceptor when neither the store nor the JVM trusts it. */
	private void checkServer(X509Certificate[] chain, String authType) throws CertificateException {
		if (chain == null || chain.length == 0) {
			throw new CertificateException("The server sent no certificate");
		}
		// Only the leaf certificate is matched against the user's choices; the rest of the chain
		// plays no part here.
		if (isAccepted(chain[0])) {
			return;
		}
		try {
			// Reached only for a leaf the user has not accepted; a chain that the JVM's
			// authorities validate passes without a question.
			jvmTrustManager.checkServerTrusted(chain, authType);
			return;
		} catch (CertificateException e) {
			// not trusted by the JVM: ask below
		}
		// A certificate accepted while this thread waited for the lock is not asked about again.
		synchronized (questionLock) {
			if (isAccepted(chain[0])) {
				return;
			}
			SSLCertificate certificate = new SSLCertificate(chain[0]);
			// With no acceptor the response is null, which falls through to the refusal below, as
			// NotAccepted does.
			ISSLCertificateAcceptor.Response response = acceptor == null ? null : acceptor.acceptCertificate(certificate);
			if (response == ISSLCertificateAcceptor.Response.Accepted) {
				sessionCertificates.add(chain[0]);
			} else if (response == ISSLCertificateAcceptor.Response.AlwaysAccepted) {
				try {
					// addCertificate takes the library's monitor while questionLock is held; the
					// public methods never take questionLock, so the locks are always taken in
					// this one order.
					addCertificate(certificate, true);
				} catch (SSLException e) {
					Logger.getInstance().logError("The accepted certificate could not be saved", e);
					// If writing fails, the certificate still passes for the rest of this session.
					sessionCertificates.add(chain[0]);
				}
			} else {
				throw new CertificateException("The server certificate was not accepted");
			}
		}
	}

	/**
	 * All three server checks ignore the socket or engine and run the same checkServer; host names
	 * are left to HostnameVerifierImpl.
	 */
	private class TrustManagerImpl extends X509ExtendedTrustManager {
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			checkServer(chain, authType);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
				throws CertificateException {
			checkServer(chain, authType);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
				throws CertificateException {
			checkServer(chain, authType);
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			throw new CertificateException("The client accepts no client certificates");
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
				throws CertificateException {
			throw new CertificateException("The client accepts no client certificates");
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
				throws CertificateException {
			throw new CertificateException("The client accepts no client certificates");
		}

		public X509Certificate[] getAcceptedIssuers() {
			return jvmTrustManager.getAcceptedIssuers();
		}
	}

	/**
	 * Called only when the certificate does not name the host: passes a certificate the user stored
	 * or accepted, refuses one trusted only through the JVM's authorities.
	 */
	private class HostnameVerifierImpl implements HostnameVerifier {
		public boolean verify(String hostname, SSLSession session) {
			try {
				Certificate[] chain = session.getPeerCertificates();
				// An empty chain or a non-X.509 leaf is refused before isAccepted is asked.
				return chain.length > 0 && chain[0] instanceof X509Certificate && isAccepted((X509Certificate) chain[0]);
			} catch (SSLPeerUnverifiedException e) {
				// getPeerCertificates throws when the peer was not authenticated, and that counts
				// as a refusal.
				return false;
			}
		}
	}
}
