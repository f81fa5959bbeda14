package com.obmenix.varlib.model.usergroup;

/**
 * A user account as the server lists it. Two users are equal when they have the same id, so the
 * logged-in user equals its entry in the server's user list.
 */
public class User implements IUser {
	private final String id;
	private String username;
	private String password;
	private final boolean admin;
	private final String emailAddress;

	/**
	 * @param emailAddress null or empty when the user has none
	 */
	public User(String id, String username, boolean admin, String emailAddress) {
		this.id = id;
		this.username = username;
		this.admin = admin;
		this.emailAddress = emailAddress;
	}

	public String getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isAdmin() {
		return admin;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof User && id != null && id.equals(((User) other).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
