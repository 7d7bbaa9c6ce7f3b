/*
 * Holds one catalog package entry as a plain set of strings. The constructor copies each argument
 * into the public field of the same name. The bean has no storage and no parsing of its own.
 */
package com.calmenia.mbc.data;

/**
 * A catalog package offered by the server's catalog list.
 */
public class CatalogToDownloadBean {

	/**
	 * Every value stays as text, sizes and price included, so a caller that needs a number must
	 * convert it and handle text that is not one.
	 */
	public String name, description, reference, nb_object, nb_picture, icon, language, package_filename, package_version,
			image_file_format_version, package_file_size_kbytes, bd_filemane, bd_file_format_version, price;

	public CatalogToDownloadBean(String name, String description, String reference, String nb_object, String nb_picture, String icon,
			String language, String package_filename, String package_version, String image_file_format_version,
			String package_file_size_kbytes, String bd_filemane, String bd_file_format_version, String price) {
		this.name = name;
		this.description = description;
		this.reference = reference;
		this.nb_object = nb_object;
		this.nb_picture = nb_picture;
		this.icon = icon;
		this.language = language;
		this.package_filename = package_filename;
		this.package_version = package_version;
		this.image_file_format_version = image_file_format_version;
		this.package_file_size_kbytes = package_file_size_kbytes;
		this.bd_filemane = bd_filemane;
		this.bd_file_format_version = bd_file_format_version;
		this.price = price;
	}
}
