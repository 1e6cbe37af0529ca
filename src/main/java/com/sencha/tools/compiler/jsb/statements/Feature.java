/*
 * Each feature name passes unless its parameter equals the string no.
 */
package com.sencha.tools.compiler.jsb.statements;

public class Feature extends If {
	public Feature(Data data) {
		super(data);
		for (String name : _properties.keySet()) {
			setProperty(name, "!no");
		}
	}
}
