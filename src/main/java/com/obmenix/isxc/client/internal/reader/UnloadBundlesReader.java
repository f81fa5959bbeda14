/*
 * Collects the ids of bundles to unload by asking every provider contributed to the client
 * plugin's "unloadservice" extension point. For each "checkStartup" element that names a class,
 * the class is loaded through the contributing bundle and built with its no-argument constructor.
 * Each provider's non-empty result is then appended to one list. The list lives in a static field
 * that every call replaces, so each call rebuilds it from the registry. Providers whose class
 * cannot be found or built are skipped, and ids named by more than one provider appear more than
 * once.
 */
package com.obmenix.isxc.client.internal.reader;

import com.obmenix.isxc.client.services.IUnloadBundles;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Reads the "unloadservice" extension point declared by com.obmenix.isxc.client and gathers the bundle
 * ids that every contributed IUnloadBundles provider asks to unload.
 */
public class UnloadBundlesReader
    {

    public final static String EXTENSION_POINT_ID = "unloadservice"; //$NON-NLS-1$

    public final static String BUNDLE_PROVIDER_ELEMENT = "checkStartup"; //$NON-NLS-1$

    public final static String CLASSNAME_ATTRIBUTE = "class"; //$NON-NLS-1$

    /**
     * Holds the list built by the most recent call to getUnloadBundles; each call assigns a new
     * list, so a caller keeps whatever list it was handed earlier.
     */
    private static Collection<String> bundles = null;

    /**
     * Only way , provided by separate static method.
     */
    protected UnloadBundlesReader()
        {
            // just to prevent creating of this instance
        }

    public static Collection<String> getUnloadBundles()
        {
            // A fresh list per call keeps results from piling up across calls; ArrayList keeps
            // duplicates, so an id named by two providers appears twice.
            bundles = new ArrayList<String>();
            // getExtensionPoint returns null for an undeclared point, so this relies on the client
            // plugin declaring "unloadservice".
            IExtensionPoint extensionPoint = Platform.getExtensionRegistry().getExtensionPoint(
                "com.obmenix.isxc.client", EXTENSION_POINT_ID); //$NON-NLS-1$
            IExtension[] extensions = extensionPoint.getExtensions();

            for ( IExtension extension : extensions )
                {
                    IConfigurationElement[] configElements = extension.getConfigurationElements();
                    for ( IConfigurationElement configElement : configElements )
                        {
                            // Only "checkStartup" elements describe providers; any other element
                            // under the extension is ignored.
                            if ( configElement.getName().equals(BUNDLE_PROVIDER_ELEMENT) )
                                {

                                    String providerClassName = configElement.getAttribute(CLASSNAME_ATTRIBUTE);
                                    // An element without a class attribute cannot be loaded, so it
                                    // contributes nothing.
                                    if ( providerClassName != null )
                                        {
                                            // The provider class lives in the contributing plugin,
                                            // so it must be loaded through that plugin's own
                                            // bundle rather than this class's loader.
                                            Bundle bundle = Platform.getBundle(configElement.getContributor().getName());
                                            Class providerClass;
                                            try
                                                {
                                                    // A ClassNotFoundException here drops just this
                                                    // provider and the loops carry on with the next
                                                    // element.
                                                    providerClass = bundle.loadClass(providerClassName);
                                                    if ( providerClass != null )
                                                        {
                                                            try
                                                                {
                                                                    // The provider needs a no-argument constructor; if
                                                                    // that constructor is missing, inaccessible or
                                                                    // throws, the catch below skips the provider.
                                                                    IUnloadBundles unloadBundlesProvider = (IUnloadBundles) providerClass.getDeclaredConstructor().newInstance();
                                                                    Collection<String> bundlesToUnload = unloadBundlesProvider.getBundlesToUnload();
                                                                    // A provider returning null or an empty collection
                                                                    // adds nothing; otherwise all its ids are appended
                                                                    // in the order it returns them.
                                                                    if ( bundlesToUnload != null && !bundlesToUnload.isEmpty() )
                                                                        {
                                                                            bundles.addAll(bundlesToUnload);
                                                                        }
                                                                }
                                                            catch ( InstantiationException | IllegalAccessException
                                                                | InvocationTargetException | NoSuchMethodException e )
                                                                {
                                                                    // provider cannot be instantiated, skip it
                                                                }

                                                        }
                                                }
                                            catch ( ClassNotFoundException e )
                                                {
                                                    providerClassName = null;
                                                }
                                        }

                                }
                        }

                }
            return bundles;
        }

    

}
