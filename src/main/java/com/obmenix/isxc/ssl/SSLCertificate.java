package com.obmenix.isxc.ssl;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLException;
import javax.security.auth.x500.X500Principal;

/**
 * An X.509 certificate, with the parts the dialogs show.
 */
public class SSLCertificate {
	private final X509Certificate certificate;

	/**
	 * @param certificateText PEM text, or the bytes of a DER file as characters 0-255
	 * @throws SSLException when the text is not a certificate
	 */
	public SSLCertificate(String certificateText) throws SSLException {
		try {
			Certificate parsed = CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(certificateText.getBytes(StandardCharsets.ISO_8859_1)));
			if (!(parsed instanceof X509Certificate)) {
				throw new SSLException("Not an X.509 certificate");
			}
			certificate = (X509Certificate) parsed;
		} catch (GeneralSecurityException e) {
			throw new SSLException("Not a certificate", e);
		}
	}

	SSLCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

	X509Certificate getX509Certificate() {
		return certificate;
	}

	public Name getIssuedTo() {
		return new Name(certificate.getSubjectX500Principal());
	}

	public Name getIssuedBy() {
		return new Name(certificate.getIssuerX500Principal());
	}

	public Date getIssuedOn() {
		return certificate.getNotBefore();
	}

	public Date getExpires() {
		return certificate.getNotAfter();
	}

	/**
	 * @return the SHA-1 fingerprint as colon-separated hex, e.g. "3F:A0:..."
	 */
	public String getSHA1() {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
			StringBuilder text = new StringBuilder();
			for (byte b : digest) {
				text.append(text.length() == 0 ? "" : ":").append(String.format("%02X", b & 0xff));
			}
			return text.toString();
		} catch (GeneralSecurityException e) {
			return "";
		}
	}

	/**
	 * @return the serial number in hex
	 */
	public String getSerialNumber() {
		return certificate.getSerialNumber().toString(16).toUpperCase();
	}

	/**
	 * The common name, organization and organizational unit of a subject or issuer; each is null
	 * when the name has none.
	 */
	public static class Name {
		private String commonName;
		private String organization;
		private String organizationalUnit;

		Name(X500Principal principal) {
			try {
				for (Rdn rdn : new LdapName(principal.getName(X500Principal.RFC2253)).getRdns()) {
					String value = String.valueOf(rdn.getValue());
					if ("CN".equalsIgnoreCase(rdn.getType())) {
						commonName = value;
					} else if ("O".equalsIgnoreCase(rdn.getType())) {
						organization = value;
					} else if ("OU".equalsIgnoreCase(rdn.getType())) {
						organizationalUnit = value;
					}
				}
			} catch (InvalidNameException e) {
				// an RFC 2253 name from the JDK always parses
			}
		}

		public String getCommonName() {
			return commonName;
		}

		public String getOrganization() {
			return organization;
		}

		public String getOrganizationalUnit() {
			return organizationalUnit;
		}
	}
}
