/*
 * Holds a shared sublevel's name, description and contact list; SharedCatalog.getNbEmails adds up
 * getNbEmails across its sublevels.
 */
package com.calmenia.mbc.data;

import java.util.List;

/**
 * A sublevel of a shared list, with the collectors to contact about it.
 */
public class SharedSublevel {

	private final String sublevelName;
	private final String description;
	private final List<SharedEmail> emails;

	public SharedSublevel(String sublevelName, String description, List<SharedEmail> emails) {
		this.sublevelName = sublevelName;
		this.description = description;
		this.emails = emails;
	}

	public String getSublevelName() {
		return sublevelName;
	}

	public String getDescription() {
		return description;
	}

	public List<SharedEmail> getEmails() {
		return emails;
	}

	public int getNbEmails() {
		// Counts list entries, so duplicates count separately.
		return emails.size();
	}
}
