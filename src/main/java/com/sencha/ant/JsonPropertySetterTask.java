/*
 * Ant task that overlays string values on the top-level keys of a JSON object file. Each nested
 * property element is collected through createProperty; doExecute then reads the input file into a
 * map, puts every name/value pair into it and writes the map to the output file. The input is read
 * in full before the output is written, so file and toFile may name the same path.
 */
package com.sencha.ant;

import com.google.gson.reflect.TypeToken;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.FileUtil;
import com.sencha.util.JsonUtil;
import com.sencha.util.PathUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class JsonPropertySetterTask extends BaseAntTask
{
	public Property createProperty()
	{
		Property prop = new Property();
		_properties.add(prop);
		return prop;
	}
	
	public void setFile(String file)
	{
		_inputFile = file;
	}
	
	public void setToFile(String file)
	{
		_outputFile = file;
	}
	
	@Override
	protected void doExecute()
	{		
		File jsonFile = PathUtil.getCanonicalFile(_inputFile);
		String jsonContent = FileUtil.readFile(jsonFile);

        Type type = new TypeToken<HashMap<String,Object>>(){}.getType();

        Map<String,Object> jsonData =
            (Map<String,Object>)JsonUtil.fromJson(jsonContent, type);

		
		// Properties apply in declaration order, so a repeated name keeps its last value; each
		// value goes in as a Java String and replaces whatever type that key held before.
		for (Property prop : _properties)
		{
			_logger.debug("Setting json property {} to {}",
				prop.getName(), prop.getValue());

			jsonData.put(prop.getName(), prop.getValue());
		}
		
		String outContent = JsonUtil.toJson(jsonData);
		
		File outFile = PathUtil.getCanonicalFile(_outputFile);
		
		FileUtil.writeFile(outFile, outContent);
	}

    private String _inputFile;
	private String _outputFile;
	
	private List<Property> _properties = new ArrayList<Property>();
	private static final Logger _logger = SenchaLogManager.getLogger();

	public class Property
	{
		public void setName(String name)
		{
			_name = name;
		}
		public String getName()
		{
			return _name;
		}
		
		public void setValue(String value)
		{
			_value = value;
		}
		public String getValue()
		{
			return _value;
		}
		
		private String _name;
		private String _value;
	}
}
