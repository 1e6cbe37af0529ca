package com.sencha.util;

import com.sencha.exceptions.ExDuplicate;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.annotations.Alias;

import java.beans.PropertyDescriptor;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.util.Collection;

import org.slf4j.Logger;

public class NamedObject implements Destroyable, Nameable {

	public NamedObject(String name) {
		_name = name;
	}

	@Override
	public int compareTo(Nameable aOther) {
		// Null names on either side compare as defaults, so null never causes an exception.
		String otherName = StringUtil.defaultString(aOther == null ? null : aOther.getName());
		String myName = StringUtil.defaultString(_name);
		return myName.compareTo(otherName);
	}

	@Override
	public void destroy() {
	}

	@Override
	public boolean equalsName(String aStringName) {
		if( _name == null ) {
			return aStringName == null;
		}
		return _name.equals(aStringName);
	}

	@Override
	public boolean matchesName(String aStringName) {
		_logger.trace("checking {} against {}", aStringName, _name);
		// Prefix match; a null own name throws here, unlike equalsName.
		return _name.startsWith(aStringName);
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public void setName(String value) {
		_name = value;
	}

	public boolean hasName() {
		return !StringUtil.isNullOrEmpty(_name);
	}

	public static String getAlias(AnnotatedElement elem) {
		Alias alias = (elem == null ? null : elem.getAnnotation(Alias.class));
		return (alias == null ? null : alias.value());
	}

	public static String getNameOrAlias(Method method) {
		String name = getAlias(method);
		if( name == null ) {
			name = method.getName();
		}
		return name;
	}

	public static String getNameOrAlias(PropertyDescriptor prop) {
		// Alias lookup prefers the getter, then the setter, then falls back to the property name.
		String name = getAlias(prop.getReadMethod());
		if( name == null ) {
			name = getAlias(prop.getWriteMethod());
		}
		if( name == null ) {
			name = prop.getName();
		}
		return name;
	}

	/**
	 * Returns the shortest prefix that will still match a single argument named element.
	 * 
	 * @param collection is the collection of objects to look in
	 * @param name is the name to return the shortest unique name for
	 * @return the shortest unique prefix for the given argument.  If nothing exists in this collection called "name" then it is null.
	 */
	public static <T extends Nameable> String getShortestPrefix(Iterable<T> collection, String name) {
		int maxCommonPrefix = 0;
		boolean found = false;

		for( T object : collection ) {
			if( name.equals(object.getName()) ) {
				found = true;
			} else {
				// Tracks the longest prefix shared with any other name; the unique prefix needs
				// one more character than that.
				int length = StringUtil.getCommonPrefixLength(name, object.getName());
				if( maxCommonPrefix < length ) {
					maxCommonPrefix = length;
				}
			}
		}

		if( !found ) {
			return null;
		}

		// When name is a full prefix of another entry, no shorter unique prefix exists and the
		// whole name is returned.
		if( name.length() == maxCommonPrefix ) {
			return name;
		}

		// With "build" and "bundle", the common prefix is 1, so "bu" is returned.
		return name.substring(0, maxCommonPrefix + 1);
	}

	/**
	 * Lookup the given name in a collection of nameables, matching by prefix.  An exact match is preferred.
	 * 
	 * @param collection is the collection to lookup
	 * @param name is the name to find
	 * @param throwOnDuplicate will throw an exception if more than one object is found
	 * @return If the name is found and unique to the collection it will be returned, else null.
	 * 			If the name is ambiguous and throwOnDuplicate is false then it will return null.
	 */
	public static <T extends Nameable> T lookup(Collection<T> collection, String name, boolean throwOnDuplicate) {
		T match = null;
		boolean exactMatch = false;
		StringBuilder error = null;

		for( T object : collection ) {

			if( object.matchesName(name) ) {
				// An exact match replaces any earlier prefix match and clears any ambiguity error
				// already recorded.
				if( object.equalsName(name) ) {
					match = object;
					exactMatch = true;
					error = null;
				} else if( match == null ) {
					match = object;
				} else if( error != null ) {
					error.append(", ").append(object.getName());
				} else if( !exactMatch ) {
					error = new StringBuilder();
					error.append("Duplicate matches for \"").append(name).
							append("\" - could be: ").
							append(match.getName()).append(" ").
							append(object.getName());
				}
			}
		}

		if( error != null ) {
			if( throwOnDuplicate ) {
				throw new ExDuplicate(error.toString()).raise();
			} else {
				match = null;
			}
		}

		return match;
	}

	public static <T extends Nameable> T lookup(Collection<T> collection, String name) {
		return lookup(collection, name, true);
	}

	private static final Logger _logger = SenchaLogManager.getLogger();

	private String _name;
}
