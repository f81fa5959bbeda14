/*
 * Lists the workbench's perspective descriptors in the order they are declared through the
 * workbench's perspectives extension point. It walks each extension's perspective elements and
 * looks each declared id up in the running workbench's perspective registry. Ids the registry does
 * not know are dropped.
 */
package com.obmenix.isxc.client.perspectives;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.registry.IWorkbenchRegistryConstants;

public class PerspectiveRegistryReader 
{
	private static final String PERSPECTIVE_ID_ATTRIBUTE = "id";
	
	/**
	 * Returns a new array each call, empty when no perspective resolves; order follows extensions
	 * first, then elements within each extension.
	 */
	public IPerspectiveDescriptor[] getPerspectives()
	{
		List<IPerspectiveDescriptor> descriptors=new ArrayList<IPerspectiveDescriptor>();
		IExtension[] extensionsToProcess = getExtensions();
		for (int i = 0; i < extensionsToProcess.length; i++) 
		{
			IConfigurationElement[] ces=extensionsToProcess[i].getConfigurationElements();
	        for (int j = 0; j < ces.length; j++) 
	        {
	            // Extensions to this point may carry elements besides perspectives; only
	            // perspective elements are resolved.
	            if(ces[j].getName().equals(IWorkbenchRegistryConstants.TAG_PERSPECTIVE))
	            {	
	            	// Needs a running workbench; the lookup goes through its live registry, not
	            	// the raw declaration.
	            	IPerspectiveDescriptor descriptor=PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(ces[j].getAttribute(PERSPECTIVE_ID_ATTRIBUTE));	            
	            	// A perspective the workbench dropped or filters has no descriptor and is skipped.
	            	if (descriptor != null) descriptors.add(descriptor);
	            }
	        }	
		}
		return descriptors.toArray(new IPerspectiveDescriptor[0]);
	}
	
	private IExtension[] getExtensions() 
	{
		// Reads the perspectives extension point owned by the workbench UI plugin, so extensions
		// from every contributing plugin are included.
		IExtensionPoint extensionPoint=Platform.getExtensionRegistry().getExtensionPoint(PlatformUI.PLUGIN_ID, IWorkbenchRegistryConstants.PL_PERSPECTIVES);
		return extensionPoint.getExtensions();
	}
}
