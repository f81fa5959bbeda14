/*
 * Stand-in for the outside library class com.netbotz.util.NBVersion, which is not part of this
 * project: a version number a.b.c with an optional build number.
 */
package com.netbotz.util;

/**
 * A version "major.minor.micro" (three non-negative whole numbers) and an optional build number.
 */
public class NBVersion {
	private final int[] parts = new int[3];
	private String buildNumber;

	/**
	 * @param version text of the form a.b.c, e.g. "1.0.0"
	 * @throws IllegalArgumentException when the text is not of that form
	 */
	public NBVersion(String version) {
		String[] texts = version == null ? new String[0] : version.trim().split("\\.", -1);
		if (texts.length != parts.length) {
			throw new IllegalArgumentException("Not a version a.b.c: " + version);
		}
		for (int i = 0; i < parts.length; i++) {
			if (!texts[i].matches("[0-9]+")) {
				throw new IllegalArgumentException("Not a version a.b.c: " + version);
			}
			parts[i] = Integer.parseInt(texts[i]);
		}
	}

	/**
	 * @param buildNumber the build, or null for none
	 */
	public void setBuildNumber(String buildNumber) {
		this.buildNumber = buildNumber;
	}

	/**
	 * Compares a.b.c part by part and then, when asked, the build numbers (numerically when both are
	 * numbers; no build sorts first).
	 *
	 * @param withBuild false to ignore the build numbers
	 * @return negative, 0 or positive as this version is lower than, equal to or higher than other
	 */
	public int compareTo(NBVersion other, boolean withBuild) {
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] != other.parts[i]) {
				return parts[i] < other.parts[i] ? -1 : 1;
			}
		}
		if (!withBuild || equal(buildNumber, other.buildNumber)) {
			return 0;
		}
		if (buildNumber == null || other.buildNumber == null) {
			return buildNumber == null ? -1 : 1;
		}
		if (buildNumber.matches("[0-9]+") && other.buildNumber.matches("[0-9]+")) {
			return Long.compare(Long.parseLong(buildNumber), Long.parseLong(other.buildNumber));
		}
		return buildNumber.compareTo(other.buildNumber);
	}

	/**
	 * @return "a.b.c", or "a.b.c.build" when a build number is set
	 */
	public String getDisplayName() {
		String name = parts[0] + "." + parts[1] + "." + parts[2];
		return buildNumber == null ? name : name + "." + buildNumber;
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
