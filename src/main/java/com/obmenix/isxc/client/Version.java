package com.obmenix.isxc.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.PropertyResourceBundle;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

/**
 * A version of the form major.minor.revision, ordered numerically field by field.
 */
public class Version implements Comparable<Version> {
	
	private Integer majorNum;
	private Integer minorNum;
	private Integer revisionNum;
	private final String versionString;
	private static final String	ABOUT_MAPPINGS	= "$nl$/about.mappings"; //$NON-NLS-1$
	
	/**
	 * Constructor
	 * 
	 * @throws VersionFormatException
	 *             When the version number is invalid
	 */
	public Version(String versionNumber) throws VersionFormatException {
		parseVersionNumber(versionNumber);
		versionString = versionNumber;
	}

	/**
	 * Converts versionNumber into major, minor and revision and stored in their respective fields
	 * 
	 * @param versionNumber
	 *            String of version number to parse
	 * @throws VersionFormatException
	 *             When the version number is invalid
	 */
	private void parseVersionNumber(String versionNumber) throws VersionFormatException {
		// matches() must cover the whole string, and each part is one or two digits. "7.10.3" is
		// accepted, while "7.10" and "7.100.3" are rejected. Comparing numerically ranks 7.10.3
		// above 7.9.3, although a string comparison would not.
		if (versionNumber.matches("\\b\\d{1,2}\\.\\d{1,2}\\.\\d{1,2}\\b")) {
			String[] versionNumSplit = versionNumber.split("\\.");
			majorNum = Integer.valueOf(versionNumSplit[0]);
			minorNum = Integer.valueOf(versionNumSplit[1]);
			revisionNum = Integer.valueOf(versionNumSplit[2]);
		} else {
			throw new VersionFormatException();
		}
	}

	/**
	 * Reads the application version from the product's about.mappings
	 *
	 * @return the Version, or the raw version string if it is not in a valid format
	 */
	public static Object getCurrentAppVersion() {
		// Reads the product's about.mappings. The $nl$ prefix lets Platform.find pick a
		// locale-specific copy.
		URL location = Platform.find(Platform.getProduct().getDefiningBundle(), new Path(ABOUT_MAPPINGS));
		PropertyResourceBundle bundle = null;

		if (location != null) {
			InputStream is = null;
			try {
				is = location.openStream();
				bundle = new PropertyResourceBundle(is);
			} catch (IOException e) {
				bundle = null;
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					/* ignore */
				}
			}
		}
		
		// Callers receive either a Version or the raw String (empty when about.mappings can't be
		// read), and must handle both types.
		String current = bundle != null ? bundle.getString("1") : "";
		try {
			return new Version(current);
		} catch (VersionFormatException vfe) {
			return current;
		}
	}
	
	
	/**
	 * Compares the current version to compareTo
	 * 
	 * @param compareTo
	 *            Version to compare to
	 * @return a negative integer, zero, or a positive integer as this object is less than, equal
	 *         to, or greater than the specified object.
	 */
	@Override
	public int compareTo(Version compareTo) {
		int result;
		// verify whether Major numbers match
		if (majorNum.compareTo(compareTo.majorNum) != 0) {
			result = majorNum.compareTo(compareTo.majorNum);
		} else if (minorNum.compareTo(compareTo.minorNum) != 0) {
			// verify whether Minor numbers matchs
			result = minorNum.compareTo(compareTo.minorNum);
		} else
			result = revisionNum.compareTo(compareTo.revisionNum);// compare the revision numbers
		return result; // return 0 if Major, Minor and Revision numbers match.
	}

	@Override
	public String toString() {
		// Returns the input exactly as given, so "07.1.0" keeps its leading zero while comparing
		// equal to "7.1.0".
		return versionString;
	}

	/***************************************************************************
	 * Class to handle the Version string not being the right format
	 **************************************************************************/
	public static class VersionFormatException extends Exception {

		private static final long	serialVersionUID	= 1L;

		@Override
		public String getMessage() {
			return "Invalid Version Format";
		}
	}
}
