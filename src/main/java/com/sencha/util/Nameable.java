package com.sencha.util;

/**
 * A named object that can be compared and sorted by name.
 */
public interface Nameable extends Comparable<Nameable> {

	public String getName();

	/**
	 * @param aNewName is the new name to apply to the implementing object
	 */
	public void setName(String aNewName);

	/**
	 * 
	 * @param aStringName - if it is the same then the underlying object has the same name
	 */
	public boolean equalsName(String aStringName);

	/**
	 * Does this name start with the given string.
	 * @param aStringName is the string to check if it matches this name.
	 */
	public boolean matchesName(String aStringName);

}
