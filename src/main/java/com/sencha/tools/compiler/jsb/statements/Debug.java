/*
 * Builds an If that requires debug plus a debuglevel bound. The first of info, warn or error
 * present sets the bound, and info is the default.
 */
package com.sencha.tools.compiler.jsb.statements;

public class Debug extends If {
	public enum Priorities {
		info(1),
		warn(2),
		error(3)
		;
		
		public int value = 0;
		
		Priorities(int val) {value = val;}
	}
	
	public Debug(Data data) {
		super(data);
		setProperty("debug", true);
		
		Priorities priority = Priorities.info;
		
		priorityFor:
		for (Priorities p : Priorities.values()) {
			if (getProperty(p.name()) != null) {
				priority = p;
				removeProperty(p.name());
				break priorityFor;
			}
		}
		
		// warn, for example, gives "<=2", which Parser.evaluate reads as debuglevel <= 2.0.
		setProperty("debuglevel", "<=" + priority.value);
	}
}
