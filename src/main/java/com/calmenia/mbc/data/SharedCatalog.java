/*
 * Groups the sublevels of one shared list's catalog, each with its contacts. getNbEmails adds up
 * the contact counts of the sublevels. The fields are final, but the list is kept as passed in,
 * not copied.
 */
package com.calmenia.mbc.data;

import java.util.List;

/**
 * A catalog of one shared list (to buy, to sell or to exchange): name is the list, description
 * the catalog.
 */
public class SharedCatalog {

	private final String name;
	private final String description;
	private final List<SharedSublevel> sublevels;

	public SharedCatalog(String name, String description, List<SharedSublevel> sublevels) {
		this.name = name;
		this.description = description;
		this.sublevels = sublevels;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public List<SharedSublevel> getSublevels() {
		return sublevels;
	}

	/** The contacts of all its sublevels. */
	public int getNbEmails() {
		// A contact listed under two sublevels is counted twice.
		int nb = 0;
		for (SharedSublevel sublevel : sublevels)
			nb += sublevel.getNbEmails();
		return nb;
	}
}
