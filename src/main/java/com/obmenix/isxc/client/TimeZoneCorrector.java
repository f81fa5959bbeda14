package com.obmenix.isxc.client;

import com.obmenix.isxc.widgetutils.MessageDigestUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

/**
 * On Linux, chooses the JVM default time zone from, in order: the isxc.timezone system property,
 * the TZ environment variable, the ZONE entry of /etc/sysconfig/clock, and finally a content match
 * of /etc/localtime against /usr/share/zoneinfo.
 */
public class TimeZoneCorrector {

    /* properties from the clock file */
    private static final String ZONE_KEY = "ZONE";

    /** The clock file */
    private File theClockFile;

    /** The zone */
    private String theZone = "";

    /**
     * Correct the timezone
     */
    public void correctTimezone() {
        // On any other OS, the JVM default time zone is left as it is.
        if (!isOsLinux()) {
            return;
        }

        // check for isxc system property to override internal logic
        // takes precedence over system env
        String tzUserVar = repairZone(System.getProperty("isxc.timezone")); //$NON-NLS-1$
        // A value that is not a Java zone ID falls through to the next source.
        // TimeZone.getTimeZone would otherwise quietly yield GMT for an unknown ID.
        if (tzUserVar != null && isJavaTimezone(tzUserVar)) {
            TimeZone.setDefault(TimeZone.getTimeZone(tzUserVar));
            return;
        }

        // check for TZ environment variable
        String tzEnvVar = repairZone(System.getenv("TZ")); //$NON-NLS-1$
        // A valid TZ sets nothing here, because the JVM already derives its default zone from TZ.
        if (tzEnvVar != null && isJavaTimezone(tzEnvVar)) {
            return;
        }

        /*
         * check for timezone in clock file
         */
        if (locateClockFile()) {
            // Once the clock file exists, only its ZONE is used. If that value is not a Java ID,
            // no zone is set and the /etc/localtime match is never tried.
            theZone = repairZone(getZoneProperty());

            if (isJavaTimezone(theZone)) {
                TimeZone.setDefault(TimeZone.getTimeZone(theZone));
            }
        } else {
            theZone = findCorrectTimeZoneFile();
            if (theZone != null) {
                TimeZone.setDefault(TimeZone.getTimeZone(theZone));
            }
        }
    }

    /**
     * Null stays null. Spaces become underscores and double quotes are removed, so "America/New
     * York" in quotes becomes America/New_York.
     */
    private String repairZone(String aZoneId) {
        String repairedZone = null;
        if (aZoneId != null) {
            repairedZone = aZoneId.replace(' ', '_').replace("\"", "").trim();
        }

        return repairedZone;
    }

    /**
     * Get the zone property from the provided clock file
     *
     * @return String The zone
     */
    private String getZoneProperty() {
        String strZone = "";

        if (theClockFile != null) {
            Properties properties = new Properties();
            try (FileInputStream in = new FileInputStream(theClockFile)) {
                // If loading fails, properties stays empty and "" is returned.
                properties.load(in);
            } catch (IOException e) {
                // do nothing
            }

            strZone = properties.getProperty(ZONE_KEY, "");
        }
        return strZone;
    }

    /**
     * Locate the clock file
     */
    private boolean locateClockFile() {
        theClockFile = new File("/etc/sysconfig/clock");
        return theClockFile.exists();
    }

    /**
     * Is the os Linux?
     *
     * @return boolean Is it Linux?
     */
    private boolean isOsLinux() {
        // Lowercased first, so os.name "Linux" matches.
        return System.getProperty("os.name").toLowerCase().contains("linux");
    }

    /**
     * Returns the whether this is a recognized timezone
     *
     * @param systemTimezone
     *            The timezone
     * @return boolean True if java recognizes the timezone
     */
    private static boolean isJavaTimezone(final String systemTimezone) {
        boolean timezoneAvailable = false;
        // Exact, case-sensitive match against the JVM's IDs. A null argument is never equal to any
        // ID, so it yields false.
        for (String tz : TimeZone.getAvailableIDs()) {
            if (tz.equals(systemTimezone)) {
                timezoneAvailable = true;
                break;
            }
        }
        return timezoneAvailable;
    }

    /**
     * Turns a file on disk (/usr/share/zoneinfo/Europe/Amsterdam for example) into a time zone name 'Europe/Amsterdam' that can be used to construct
     * a TimeZone id for Java
     */
    private static String getTimeZoneName(final File file) {
        StringBuilder matchingZone = new StringBuilder();
        // Collects directory names up to the "zoneinfo" ancestor. For example,
        // zoneinfo/America/Argentina/Cordoba becomes America/Argentina/Cordoba.
        for (File parentDir = file.getParentFile(); parentDir != null && !parentDir.getName().equals("zoneinfo"); parentDir = parentDir.getParentFile()) {
            matchingZone.insert(0, parentDir.getName() + "/");
        }
        matchingZone.append(file.getName());
        return matchingZone.toString();
    }

    /**
     * Find the TimeZone ID that corresponds to the /etc/localtime file, failing over to a "US/" ID and then to a SystemV ID
     *
     * @return The TimeZone ID or null
     */
    private String findCorrectTimeZoneFile() {
        File timezoneDir = new File("/usr/share/zoneinfo");
        File localTimeFile = new File("/etc/localtime");
        List<String> round2Zones = new ArrayList<String>();
        List<String> round3Zones = new ArrayList<String>();
        try {
            // Files with identical content hold identical zone rules, so comparing MD5 sums finds
            // every ID that is equivalent to the local time file.
            String localTimeMd5 = MessageDigestUtils.md5(localTimeFile);
            List<String> allMatchingFiles = compareFiles(timezoneDir, localTimeMd5);
            for (String matchingId : allMatchingFiles) {
                // The first plain ID is returned at once. US/ IDs are the second choice and
                // SystemV IDs the third. listFiles order is unspecified, so which ID wins among
                // equal files can vary.
                if (isJavaTimezone(matchingId)) {
                    if (matchingId.startsWith("US/")) {
                        round2Zones.add(matchingId);
                    } else if (matchingId.contains("SystemV")) {
                        round3Zones.add(matchingId);
                    } else {
                        // If not a US or Posix (SystemV) zone, return right away
                        return matchingId;
                    }
                }
            }
            /*
             * No correct ZoneID found yet. We don't have a valid zone; return a legacy US or SystemV ZoneID if found.
             */
            if (!round2Zones.isEmpty()) {
                return round2Zones.get(0);
            } else if (!round3Zones.isEmpty()) {
                return round3Zones.get(0);
            }
            return null;
        } catch (IOException ex) {
            // If /etc/localtime cannot be read, null is returned and the default zone is left
            // unchanged.
            return null;
        }
    }

    /**
     * Compares the /etc/localtime file in md5sum with files in the TimeZone directory at "dir". If a match is found, it adds the time zone name to a
     * list of matching zones.
     */
    private List<String> compareFiles(final File dir, final String md5Sum) {
        List<String> matchingFiles = new ArrayList<String>();
        // listFiles returns null for an unreadable directory, so that subtree contributes nothing.
        // A file that fails to hash is skipped.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    matchingFiles.addAll(compareFiles(child, md5Sum));
                } else {
                    try {
                        String timezoneSum = MessageDigestUtils.md5(child);
                        if (timezoneSum.equals(md5Sum)) {
                            matchingFiles.add(getTimeZoneName(child));
                        }
                    } catch (IOException e) {
                        // Do nothing. If there's an IOException, then we don't have a matching zone from this file.
                    }
                }
            }
        }
        return matchingFiles;
    }
}
