package com.obmenix.isxc.client.internal;

import com.obmenix.isxc.client.Version;
import com.obmenix.isxc.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;

/**
 * <p>
 * Utility for copying user preferences from the older client (referenced by the
 * version string) to the new workspace.
 * </p>
 */
public final class CopyClientPreferences {
  /**
   * Parent of the instance location, which holds one workspace per version. copy() lists it to
   * find sibling workspaces named by version.
   */
  private static final String WORKSPACE = new File(Platform.getInstanceLocation().getURL()
      .getFile()).getParent();

  private static final String PREFERENCES_FILE = ".metadata/.plugins/org.eclipse.core."
      + "runtime/.settings/org.eclipse.ui.prefs";

  private static final IPreferenceStore STORE = PlatformUI.getPreferenceStore();

  private static final String HAS_RUN = "HAS_RUN";

  /**
   * Private ctor ensures that this class can not be instantiated.
   */
  private CopyClientPreferences() {
  }

  /**
   * @return Whether or not the client is being run for the first time with the current version.
   */
  public static boolean firstRun() {
    // True when no version is recorded or a different one is, so a downgrade also counts as a
    // first run.
    boolean firstRun = !STORE.contains(HAS_RUN)
        || !STORE.getString(HAS_RUN).equals(Version.getCurrentAppVersion().toString());

    if (firstRun) {
      // Records the current version, so a second call in the same version returns false.
      STORE.setValue(HAS_RUN, Version.getCurrentAppVersion().toString());
    }

    return firstRun;
  }

  /**
   * Copies UI preferences from the workspace of the newest version older than the current one.
   */
  public static void copy() {
    try {
      // Nothing is copied unless the current version is a Version.
      Version currentVersion = Version.getCurrentAppVersion() instanceof Version ? (Version) Version.getCurrentAppVersion() : null;
      if (currentVersion != null) {
        List<Version> workspaceVersionsList = new LinkedList<Version>();
        File workspaceDir = new File(WORKSPACE);
        if (workspaceDir.exists() && workspaceDir.isDirectory()) {
          String[] fileList = workspaceDir.list();
          if (fileList != null) {
            for (String versionWorkspace : fileList) {
              try {
                // Entries whose names don't parse as a Version are skipped.
                workspaceVersionsList.add(new Version(
                    versionWorkspace));
              } catch (Version.VersionFormatException e) {
                // If file does not start with a valid version string, then it
                // is not our workspace
              }
            }
          }
        }

        String oldVersion = null;
        // Sorted ascending and scanned from the end, so the first match is the newest version
        // strictly below the current one. For example, with workspaces A < B < current < C, B is
        // picked.
        Collections.sort(workspaceVersionsList);
        for (int i = workspaceVersionsList.size() - 1; i >= 0; i--) {
          if (workspaceVersionsList.get(i).compareTo(currentVersion) < 0) {
            oldVersion = workspaceVersionsList.get(i).toString();
            break;
          }
        }
        if (oldVersion != null) {
          File oldPrefs = new File(WORKSPACE + "/" + oldVersion + "/"
              + PREFERENCES_FILE);

          if (oldPrefs.exists()) {
            FileInputStream fis = new FileInputStream(oldPrefs);
            try {
              Properties props = new Properties();
              props.load(fis);
              for (Object key : props.keySet()) {
                // HAS_RUN is skipped so an older value can't replace the version marker that
                // firstRun() writes.
                if (!key.toString().equals(HAS_RUN)) {
                  STORE.setValue(key.toString(), props.getProperty(key
                      .toString()));
                }
              }
            } finally {
              fis.close();
            }
          }
        }
      }
    } catch (IOException e) {
      Logger.getInstance().logError("Client Preferences loading error ", e);
    }

  }
}
