/*
 * Stand-in for the outside library class com.netbotz.nls.UnresolvedMemo, which is not part of this
 * project: a message the server names by key, for the client to resolve.
 */
package com.netbotz.nls;

/**
 * A message key sent by the server, e.g. "login.device.access.error".
 */
public class UnresolvedMemo {
	private final String msgKey;

	public UnresolvedMemo(String msgKey) {
		this.msgKey = msgKey;
	}

	public String getMsgKey() {
		return msgKey;
	}
}
