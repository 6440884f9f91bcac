/*
 * Splits at the first '=': "12= Travel " gives id "12" and description "Travel", "a=b=c" gives "a"
 * and "b=c", and "12" alone gives an empty description.
 */
package com.sollatra.wp2android.common;

/**
 * A post category, read from its "id=description" form.
 */
public class Category {
	private String id;
	private String description;

	public Category(String serialized) {
		int pos = serialized.indexOf('=');
		id = (pos < 0 ? serialized : serialized.substring(0, pos)).trim();
		description = pos < 0 ? "" : serialized.substring(pos + 1).trim();
	}

	public String getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}
}
