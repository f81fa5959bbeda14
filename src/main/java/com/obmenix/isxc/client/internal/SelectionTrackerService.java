/*
 * Keeps selections in step across perspectives. loadModel reads the global selection
 * contributions, registers each perspective's tracker provider as a listener on its views and adds
 * a perspective listener. When a perspective is activated, that listener copies selections from
 * the previously active provider into the new one. The listener and toggleTracking share the
 * current provider and the per-perspective tracking flags.
 */
package com.obmenix.isxc.client.internal;

import com.obmenix.isxc.client.Activator;
import com.obmenix.isxc.client.ISelectionTrackerProvider;
import com.obmenix.isxc.client.services.ISelectionTrackerService;
import com.obmenix.isxc.logging.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;

public class SelectionTrackerService implements ISelectionTrackerService {
  protected Map<String, ISelection> classToMostRecentSelection = new HashMap<String, ISelection>();
  /**
   * Provider of the most recently activated perspective that had one; null until such an
   * activation, and left unchanged by activating a perspective without a provider.
   */
  private ISelectionTrackerProvider currentSelectionTrackerProvider;
  /**
   * Filled with true in loadModel for each perspective from the registry; toggleTracking can add
   * or change entries later.
   */
  private final Map<String, Boolean> perspectiveIdToTracking = new HashMap<String, Boolean>();
  private static final Logger LOGGER = Logger.getInstance();
  
  @SuppressWarnings({ "rawtypes", "unchecked" })
  @Override
  public void loadModel(IWorkbenchWindow window) {
    ISelectionService selectionService=window.getSelectionService();
    
    // Register each perspective's tracker provider as the selection listener
    // for the views contributed to that perspective, and turn tracking on.
    GlobalSelectionRegistryReader registryReader=new GlobalSelectionRegistryReader();
    registryReader.readContributions();
    final Map<String, List<String>> perspectiveToViews=registryReader.getPerspectiveToViews();
    final Map<String, List<String>> perspectiveToClasses=registryReader.getPerspectiveToClasses();
    final Map<String, ISelectionTrackerProvider> perspectiveToTrackerProvider=registryReader.getPerspectiveToSelectionTrackerProviders();
    // Every perspectiveId contribution has a view list, so this loop reaches every contributed
    // perspective.
    for (Map.Entry<String, List<String>> entry : perspectiveToViews.entrySet()) {
      List<String> viewIds=entry.getValue();
      for (String viewId : viewIds) {
        // A perspective without a provider (none given, or it failed to load) listens to nothing.
        if (perspectiveToTrackerProvider.get(entry.getKey()) != null) {
          selectionService.addSelectionListener(viewId, perspectiveToTrackerProvider.get(entry.getKey()));
        }
      }
      // Set even when the perspective has no provider, so its flag exists before any activation.
      perspectiveIdToTracking.put(entry.getKey(), true);
    }
    
    window.addPerspectiveListener(new IPerspectiveListener() {
      @Override
      public void perspectiveActivated(IWorkbenchPage page,
          IPerspectiveDescriptor perspective) {
        
        // If this perspective has a tracker and tracking is on, hand it the
        // previous tracker's selection for each class it advertises (only the
        // last selected class, if the previous tracker knows one).
        
        ISelectionTrackerProvider providerForPerspective=perspectiveToTrackerProvider.get(perspective.getId());
        
        if (providerForPerspective != null) {
          if (perspectiveIdToTracking.get(perspective.getId())) {
            // On the first activation with a provider there is no previous one, so nothing is
            // transferred.
            if (currentSelectionTrackerProvider != null) {
              List<String> classes = perspectiveToClasses.get(perspective.getId());
              
              for (String classname : classes) {
                try {
                  // Class names are resolved through this plug-in's bundle, not the contributor's.
                  Class selectionClass = Activator.getDefault().getBundle().loadClass(classname);
                  ISelection selection=currentSelectionTrackerProvider.getSelectionFor(selectionClass);
                  // Example: with classes A and B and the previous provider reporting B as last
                  // selected, only B's selection is passed; if it reports null, A's and then B's
                  // selection are set in that order.
                  if (currentSelectionTrackerProvider.getLastSelectedClass() == null ||
                      selectionClass == currentSelectionTrackerProvider.getLastSelectedClass()) {
                    providerForPerspective.setSelection(selection);
                  }
                } catch (Exception explosion) {
                    LOGGER.logError("", explosion);
                }
              }
            }
          }
          // Updated even when tracking is off, so the next activation transfers from this
          // perspective's provider.
          currentSelectionTrackerProvider=providerForPerspective;
        }
      }
      
      @Override
      public void perspectiveChanged(IWorkbenchPage page,
          IPerspectiveDescriptor perspective, String changeId) {
        
      }
    });
  }

  @Override
  public void toggleTracking(String perspectiveId, boolean track) {
    // Only controls whether selections are pushed into that perspective's provider on activation;
    // the view listeners registered in loadModel stay in place.
    perspectiveIdToTracking.put(perspectiveId,Boolean.valueOf(track));
  }

  @Override
  public void unloadModel() {
  }
}
