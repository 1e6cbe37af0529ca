package com.sencha.util;

import com.sencha.exceptions.BasicException;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.util.Properties;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.optional.PropertyFile;

/** Utility class to assist ant file tasks. */
public class AntUtil {
	
	
	/** Updates a single property with a new value in a specific file. */
	public static void updatePropertyFile(Project proj, String filename, String propName, String value) {
		// The task comes from the project by this type name, so the name must be defined in that
		// project as the property-file task.
		PropertyFile file = (PropertyFile)proj.createTask("x-property-file");
		file.setFile(new File(filename));

		PropertyFile.Entry entry = file.createEntry();
		// The "=" operation sets the key to the given value, replacing any value it already has.
		entry.setOperation((PropertyFile.Entry.Operation)PropertyFile.Entry.Operation.getInstance(PropertyFile.Entry.Operation.class, "="));
		entry.setKey(propName);
		entry.setValue(value);
		
		file.execute();
	}
	
	
	/** Gets a single property value from a property file. */
	public static String getPropertyFromFile(org.apache.tools.ant.Project proj, String filename, String propName) {
		// If reading or loading fails, the exception is rethrown through BasicException and the
		// reader is not closed here.
		Reader r = null;
		try {
			Properties props = new Properties();
			r = new StringReader(FileUtil.readFile(filename));
			props.load(r);
			r.close();
			r = null;
			// Returns null when the file has no such key.
			return props.getProperty(propName);
		} catch(Exception ex) { throw BasicException.raise(ex); }
	}

}
