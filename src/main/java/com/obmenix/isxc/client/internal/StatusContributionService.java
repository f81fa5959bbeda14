/*
 * Builds a status-bar tool bar from statuslinecontribution extensions. loadModel creates the
 * ToolBarManager and the action map, instantiates each contributed statuslineobject class, and
 * adds those that are StatusBarAction instances passing their permission check. Callers then
 * create the control with createToolbar and show, hide, add or remove actions, and each such
 * change forces a manager update. unloadModel disposes the manager and drops the map, after which
 * the null checks turn most methods into no-ops, while createToolbar needs a loaded model.
 */
package com.obmenix.isxc.client.internal;

import com.obmenix.isxc.client.Activator;
import com.obmenix.isxc.client.services.IStatusContributionService;
import com.obmenix.isxc.logging.Logger;
import com.obmenix.isxc.permissions.model.IVerifyPermissions;
import com.obmenix.isxc.widgetutils.statusbar.StatusBarAction;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.osgi.framework.Bundle;

public class StatusContributionService implements IStatusContributionService {
  /**
   * SWT.FLAT draws flat tool items and SWT.RIGHT places item text to the right of images.
   */
  private ToolBarManager statusBarManager;
  /**
   * Links each added action object to its tool bar item so show, hide and remove can find it.
   */
  private Map<Action,ContributionItem> actionMap;
  
  @Override
  public void loadModel() {
    // Both must exist before the contributions are read, because addActionContribution checks the
    // manager and writes to the map.
    statusBarManager = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
    actionMap = new HashMap<Action, ContributionItem>();
    getContributionItems();
    
    update(true);
  }

  @Override
  public void unloadModel() {
    // Disposing the manager also disposes the tool bar it created; nulling both fields makes later
    // calls skip their work.
    statusBarManager.dispose();
    statusBarManager = null;
    actionMap = null;
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  private void getContributionItems() {
    // The extension point id is this plug-in's symbolic name plus statuslinecontribution.
    IExtensionPoint extensionPoint = Platform.getExtensionRegistry()
        .getExtensionPoint(Activator.getDefault().getBundle().getSymbolicName(), "statuslinecontribution");
    IExtension[] extensions = extensionPoint.getExtensions();
    for (IExtension extension : extensions) {
      IConfigurationElement[] configElements = extension
          .getConfigurationElements();
      for (IConfigurationElement configElement : configElements) {
        if (configElement.getName().equals("statuslinecontribution")) {
          for (IConfigurationElement childElement : configElement.getChildren()) {
            if (childElement.getName().equals("statuslineobject")) {
              childElement.getAttributeNames();
              String modelClassName = childElement.getAttribute("contribution_item");
              // Loaded through the contributing bundle, because the contribution class lives in
              // that plug-in.
              Bundle bundle = Platform.getBundle(configElement
                  .getContributor().getName());
              try {
                Class modelClass = bundle.loadClass(modelClassName);
                // The contributed class needs an accessible no-argument constructor.
                Object object = modelClass.getDeclaredConstructor().newInstance();
                // Check to see if the given contribution object
                // should be loaded
                if (object instanceof IVerifyPermissions) {
                  // Objects that are not both IVerifyPermissions and StatusBarAction are created
                  // and then discarded.
                  if (object instanceof StatusBarAction) {
                    StatusBarAction action = (StatusBarAction) object;
                    addActionContribution(action);
                    // Called even when addActionContribution refused the action for lack of
                    // permissions.
                    action.refresh();
                  }
                }

              } catch (ClassNotFoundException e) {
                // Ignore models not currently used/loaded
              } catch (InstantiationException | IllegalAccessException | InvocationTargetException
                  | NoSuchMethodException e) {
                // This shouldn't happen
                Logger.getInstance().logError("Status contribution " + modelClassName + " could not be created", e);
              }
            }
          }
        }
      }
    }
    
  }
  
  @Override
  public void update(boolean force) {
    if (statusBarManager != null) {
      // Passing true rebuilds the tool bar even when the manager considers itself clean.
      statusBarManager.update(force);
    }
  }

  @Override
  public void showActionContribution(StatusBarAction action) {
    if (actionMap != null && action != null) {
      ContributionItem item = actionMap.get(action);
      if (statusBarManager != null && item != null) {
        // The item stays in the manager and the map, so a hidden action can be shown again later.
        item.setVisible(true);
        statusBarManager.update(true);
      }
    }
  }

  @Override
  public void hideActionContribution(StatusBarAction action) {
    if (actionMap != null && action != null) {
      ContributionItem item = actionMap.get(action);
      if (statusBarManager != null && item != null) {
        item.setVisible(false);
        statusBarManager.update(true);
      }
    }
  }

  @Override
  public ToolBar createToolbar(Composite parent) {
    // Needs loadModel to have run, since the manager is created there.
    return statusBarManager.createControl(parent);
  }
  
  @Override
  public boolean addActionContribution(StatusBarAction action) {
    if (action instanceof IVerifyPermissions) {
      if (statusBarManager != null) {
        IVerifyPermissions toolbarPermissions = (IVerifyPermissions) action;
        // Permissions are checked with a null argument; on failure nothing is added and false is
        // returned.
        if (toolbarPermissions.verifyPermissions(null)) {
          ActionContributionItem item = new ActionContributionItem(action);
          // Adding the same action again points the map at the new item only.
          actionMap.put(action, item);
          // Forces the action's text to show even when it has an image.
          item.setMode(ActionContributionItem.MODE_FORCE_TEXT);
          statusBarManager.add(item);
          update(true);
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public void removeActionContribution(StatusBarAction action) {
    IContributionItem item = null;
    if (statusBarManager != null) {
      // An action that was never added yields null here and leaves the tool bar unchanged.
      item = actionMap.remove(action);
      if (item != null) {
        statusBarManager.remove(item);
        update(true);
      }
    }
  }
}
