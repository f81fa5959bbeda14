package com.obmenix.isxc.client.example;

import com.obmenix.isxc.client.services.IUnloadBundles;

import java.util.Collection;
import java.util.Collections;

/**
 * Asks for the bundle that is installed only to be removed after the login.
 */
public class ExampleUnloadBundles implements IUnloadBundles {

	public Collection<String> getBundlesToUnload() {
		return Collections.singletonList("com.obmenix.isxc.client.example.unload");
	}
}
