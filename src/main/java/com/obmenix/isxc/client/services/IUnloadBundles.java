package com.obmenix.isxc.client.services;

import java.util.Collection;

/**
 * Created reflectively through a no-argument constructor. A null or empty result is ignored.
 */
public interface IUnloadBundles
{
	/**
	 * Marks bundles to be unloaded.
	 * 
	 * @return collection of bundle ids
	 */
	public Collection<String> getBundlesToUnload();
}
