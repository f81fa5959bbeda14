/*
 * Loads the server's user list and answers lookups on it. load() asks ServerData for GET /users
 * and turns each USER line into a User. It then swaps in the new list, which getUsers() and
 * isUniqueUsername() read.
 */
package com.obmenix.isxc.usergroups.model;

import com.obmenix.isxc.services.IStartupService;
import com.obmenix.isxc.settings.model.ServerData;
import com.obmenix.varlib.model.usergroup.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds the server's users, fetched from GET /users when the service is loaded: one line
 * USER:id,username,admin,email per user.
 */
public class UserAndUserGroupsService implements IUserAndUserGroupsService, IStartupService {

	private List<User> users = new ArrayList<User>();

	@Override
	public String getName() {
		return "Users";
	}

	@Override
	public void load() throws Exception {
		Map<String, List<String>> lines = ServerData.request("GET", "/users", null);
		List<User> loaded = new ArrayList<User>();
		if (lines.containsKey("USER")) {
			for (String line : lines.get("USER")) {
				// A limit of 4 keeps any further commas inside the email field, so
				// "7,bob,true,a,b@x" gives the email "a,b@x". A line with fewer than four fields
				// throws ArrayIndexOutOfBoundsException.
				String[] fields = line.split(",", 4);
				loaded.add(new User(fields[0], fields[1], Boolean.parseBoolean(fields[2]), fields[3]));
			}
		}
		users = loaded;
	}

	@Override
	public List<User> getUsers() {
		return users;
	}

	@Override
	public boolean isUniqueUsername(String username) {
		for (User user : users) {
			if (user.getUsername().equals(username)) {
				return false;
			}
		}
		return true;
	}
}
