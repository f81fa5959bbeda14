/*
 * Reads the globalselectionprovider extension point of the com.obmenix.isxc.client plug-in and
 * builds three maps keyed by perspective id: the class names listed under its selection tracker
 * interface, its view ids, and an instantiated tracker provider. readContributions walks the
 * registry, which calls readElement once per configuration element. The getters return the live
 * maps, so they stay empty until readContributions has run.
 */
package com.obmenix.isxc.client.internal;

import com.obmenix.isxc.client.ISelectionTrackerProvider;
import com.obmenix.isxc.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.internal.registry.RegistryReader;
import org.osgi.framework.Bundle;

public class GlobalSelectionRegistryReader extends RegistryReader {
  private static final String PLUGIN_ID = "com.obmenix.isxc.client";
  
  private static final String PLUGIN_EXTENSION_POINT = "globalselectionprovider";
  
  /**
   * Perspective id to the class names declared under its single selectionTrackerInterface element.
   */
  private final Map<String, List<String>> perspectiveToClassesMap =new HashMap<String, List<String>>();
  
  /**
   * Perspective id to its view ids; every perspectiveId element gets an entry here, even an empty
   * list.
   */
  private final Map<String, List<String>> perspectiveToViews = new HashMap<String, List<String>>();  
  
  /**
   * Holds only the providers whose class was loaded and constructed without an exception.
   */
  private final Map<String, ISelectionTrackerProvider> perspectiveToTrackerProviders;
  
  private final Map<String, String> perspectiveToTrackerProvidersNames = new HashMap<String, String>();
  private static final Logger LOGGER = Logger.getInstance();
  
  public GlobalSelectionRegistryReader() {
    perspectiveToTrackerProviders = new HashMap<String, ISelectionTrackerProvider>();    
  }
  
  @SuppressWarnings({ "rawtypes", "unchecked" })
  @Override
  protected boolean readElement(IConfigurationElement element) {
    // Any other element name is skipped, yet returning true below still reports it to
    // RegistryReader as handled.
    if (element.getName().equals("perspectiveId")) {
      String perspectiveId=element.getAttribute("perspectiveId");
      List<String> classes = new ArrayList<String>();
      IConfigurationElement[] children= element.getChildren("selectionTrackerInterface");
      // With zero or several selectionTrackerInterface children, the perspective gets no class
      // list and no provider but still gets its view list.
      if (children.length==1) {
        IConfigurationElement trackerInterface=children[0];
        String providerClassName = trackerInterface.getAttribute("selectionTrackerProvder");
        for (IConfigurationElement configurationElement : trackerInterface.getChildren()) {
          String className=configurationElement.getAttribute("class");
          classes.add(className);
        }
        perspectiveToClassesMap.put(perspectiveId, classes);   
        perspectiveToTrackerProvidersNames.put(perspectiveId, providerClassName);
        // The provider class lives in the contributing plug-in, so it is loaded through that
        // bundle rather than this one.
        Bundle bundle = Platform.getBundle(element.getContributor().getName());
        try {
          Class providerClass = bundle.loadClass(providerClassName);
          // The provider needs an accessible no-argument constructor; any failure is logged and
          // leaves the perspective with a class list but no provider.
          ISelectionTrackerProvider provider=(ISelectionTrackerProvider) providerClass.getDeclaredConstructor().newInstance();
          perspectiveToTrackerProviders.put(perspectiveId,provider);
        } catch (Exception  e) {
          LOGGER.logError("Explosion", e);
        }
      }  
      List<String> views=new ArrayList<String>();
      children= element.getChildren("viewId");
      for (IConfigurationElement configurationElement : children) {
        String viewId=configurationElement.getAttribute("viewId");
        views.add(viewId);
      }
      // A repeated perspective id overwrites the earlier entries in every map it reaches.
      perspectiveToViews.put(perspectiveId, views);
    }
    return true;
  }
  
  public void readContributions() {
    IExtensionRegistry registry = Platform
        .getExtensionRegistry();
    readRegistry(registry, PLUGIN_ID, PLUGIN_EXTENSION_POINT);
  }
  
  public Map<String, ISelectionTrackerProvider> getPerspectiveToSelectionTrackerProviders() {
    return perspectiveToTrackerProviders;
  }
  
  public Map<String, List<String>> getPerspectiveToClasses() {
    return perspectiveToClassesMap;
  }
  
  public Map<String, List<String>> getPerspectiveToViews() {
    return perspectiveToViews;
  }
}
