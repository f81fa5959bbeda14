/*
 * Status bar item showing the logged-in user's name, enabled only for users who hold the device
 * viewer verifier's permission.
 */
package com.obmenix.isxc.client.example;

import com.obmenix.isxc.login.ServerConnectionData;
import com.obmenix.isxc.permissions.model.IPermissionsService;
import com.obmenix.isxc.permissions.model.IVerifyPermissions;
import com.obmenix.isxc.widgetutils.statusbar.StatusBarAction;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.PlatformUI;

/**
 * Shows the logged-in user's name in the status bar, to users who may view devices.
 */
public class ExampleStatusAction extends StatusBarAction implements IVerifyPermissions {

	protected void updateText() {
		setText(ServerConnectionData.getInstance().getUser().getUsername());
	}

	public boolean verifyPermissions(Map<String, Object> config) {
		IPermissionsService permissions = (IPermissionsService) PlatformUI.getWorkbench().getService(IPermissionsService.class);
		// The config is ignored, and an empty parameter map is passed because the check needs no
		// details.
		return permissions.hasPermission("com.obmenix.isxc.device.model.deviceViewerVerifier", new HashMap<String, String>());
	}
}
