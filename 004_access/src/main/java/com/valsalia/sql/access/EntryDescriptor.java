package com.valsalia.sql.access;

import com.valsalia.global.ObjectVector;

/**
 * Entry with two names and two lists.
 */
class EntryDescriptor {
	String name;

	String type;

	/** Cached string representation of the entry. */
	String cachedString;

	ObjectVector propertyNames = new ObjectVector();

	ObjectVector propertyValues = new ObjectVector();

	/** Returns the default string of this object, cached after first use. */
	public String toString() {
		// Computed once, so later field changes do not show in the returned string.
		if (cachedString == null)
			cachedString = super.toString();
		return cachedString;
	}
}
