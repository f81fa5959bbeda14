package com.obmenix.varlib.model.usergroup;

/**
 * A user account of the server.
 */
public interface IUser {
	/**
	 * @return the server's id of the account
	 */
	String getId();

	String getUsername();

	void setUsername(String username);

	/**
	 * @return the password to save, or null when it is not known
	 */
	String getPassword();

	void setPassword(String password);

	boolean isAdmin();
}
