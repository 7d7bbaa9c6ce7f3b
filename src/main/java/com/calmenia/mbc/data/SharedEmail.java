/*
 * Holds one contact's email and description for a shared sublevel, both fixed at construction.
 */
package com.calmenia.mbc.data;

/**
 * A collector who shares an object with the user; the description starts with the email.
 */
public class SharedEmail {

	private final String email;
	private final String description;

	public SharedEmail(String email, String description) {
		this.email = email;
		this.description = description;
	}

	public String getEmail() {
		return email;
	}

	public String getDescription() {
		return description;
	}
}
