// Stand-in for the host platform's Subject: only what the Back end calls.
package com.qualara.security.core;

public class Subject {
	private final String userID;

	public Subject(String userID) {
		this.userID = userID;
	}

	public String getUserID() {
		return userID;
	}
}
