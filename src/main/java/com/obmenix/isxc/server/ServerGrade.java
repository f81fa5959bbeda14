package com.obmenix.isxc.server;

/**
 * The kinds of server; the name is what the server reports as its model.
 */
public enum ServerGrade {
	VIRTUAL
}
