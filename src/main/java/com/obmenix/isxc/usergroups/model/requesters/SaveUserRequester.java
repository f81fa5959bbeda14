package com.obmenix.isxc.usergroups.model.requesters;

import com.netbotz.net.url.Http;
import com.obmenix.isxc.logging.Logger;
import com.obmenix.isxc.login.ServerConnectionData;
import com.obmenix.isxc.settings.model.ServerData;
import com.obmenix.varlib.model.usergroup.IUser;

import java.io.IOException;
import java.net.URL;

/**
 * Saves a user's name and password on the server (POST /users/save); synchronous.
 */
public class SaveUserRequester {

	private final IUser user;
	private boolean success;

	public SaveUserRequester(IUser user) {
		this.user = user;
	}

	/**
	 * Sends the request; a name already taken by another user fails. Once the session's own user
	 * is saved, its new credentials are the ones sent with the session's later requests.
	 */
	public void run() {
		try {
			ServerData.request("POST", "/users/save", "ID:" + user.getId() + "\nUSERNAME:" + user.getUsername()
					+ "\nPASSWORD:" + user.getPassword());
			if (user == ServerConnectionData.getInstance().getUser()) {
				URL server = ServerConnectionData.getInstance().getHost().createURL("/");
				Http.addAuthentication(server.getHost(), server.getPort(), null, user.getUsername(), user.getPassword());
			}
			success = true;
		} catch (IOException e) {
			Logger.getInstance().logError("Failed to save the user", e);
			success = false;
		}
	}

	public boolean isSuccess() {
		return success;
	}
}
