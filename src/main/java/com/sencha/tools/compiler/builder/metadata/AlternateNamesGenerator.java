/*
 * Builds a map from class name to alternate class names and writes it into an
 * Ext.ClassManager.addNameAlternateMappings call. Classes come from enabled files in topological
 * order, skipping virtual or unnamed ones, and the TreeMap keeps the keys sorted.
 */
package com.sencha.tools.compiler.builder.metadata;

import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.compiler.sources.types.ClassDefinition;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AlternateNamesGenerator extends BaseMetadataGenerator {
	public AlternateNamesGenerator() {
		this.setTpl("Ext.ClassManager.addNameAlternateMappings({0});");
	}


	@Override protected Object getData(CompilerContext ctx) {
		Map<String, List<String>> alternates = new TreeMap<String, List<String>>();
		for (SourceFile sf : ctx.topoSort().getEnabled()) {
			for(ClassDefinition cls : sf.getSymbols().getClasses()){
				if(cls.isVirtual()) continue;
				String className = cls.getClassName();
				if(className == null) continue;
				
				List<String> alts = cls.getAlternateClassNames();
				// With filterEmpty on, classes without alternates are left out; otherwise they
				// appear with an empty list.
				if(alts.size() <= 0 && this.getFilterEmpty()){
					continue;
				}
				alternates.put(className, alts);
			}
		}
		return alternates;
	}

}
