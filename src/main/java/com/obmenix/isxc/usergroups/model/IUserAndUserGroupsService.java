package com.obmenix.isxc.usergroups.model;

import com.obmenix.varlib.model.usergroup.User;

import java.util.List;

/**
 * The server's users.
 */
public interface IUserAndUserGroupsService {

	/** @return the server's users */
	List<User> getUsers();

	/** @return whether no user of the server has this user name */
	boolean isUniqueUsername(String username);
}
