/*
 * Emits JavaScript that creates the namespace objects needed by the enabled classes in the current
 * scope. doConcat collects names from class names and from alternate class names into a map used
 * as a set, then generate writes one line per name in sorted order. Sorting puts each parent
 * before its children, since a prefix sorts ahead of any longer string that starts with it.
 */
package com.sencha.tools.compiler.builder;

import com.sencha.exceptions.ExBuild;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.compiler.sources.types.ClassDefinition;
import com.sencha.util.StringUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NamespaceBuilder extends BaseRelativePathGenerator {
	private final String _indent  = "    ";
	
	@Override public void doConcat(CompilerContext ctx, Writer writer) {
		ClassPathScope scope = ctx.getCurrentScope();
		Map<String, ClassDefinition> classNames = scope.getAllClasses();
		Map<String, String> classAlternates = scope.getAlternateClassNames();
		
		// gather all the namespaces from the classNames and alternates
		Map<String, Boolean> nsmap = new HashMap<String, Boolean>();
		for(ClassDefinition cls : classNames.values()) {
			if(!cls.getSourceFile().getEnabled()) continue;
			
			String ns = cls.getNamespace();
			// A class with no namespace contributes its own name, so a top-level class Foo gets
			// its own object.
			if(ns.isEmpty()) {
				// its a top-level class, so it should be added
				nsmap.put(cls.getClassName(), true);
				continue;
			}
			
			// Climbs the namespace chain through ClassDefinition.getNamespace until it yields
			// null, an empty string or the text "null", skipping levels the class lists as
			// ignored.
			while(ns != null && ns.length() > 0 && !"null".equals(ns)) {
				if(!cls.getIgnoredNamespaces().containsKey(ns)) {
					nsmap.put(ns, true);
				}
				ns = ClassDefinition.getNamespace(ns);
			}
		}
		
		
		// now do the same for the alternate class names
		for(String alt : classAlternates.keySet()) {
			// Alternates are skipped when the class they resolve to lives in a disabled file; the
			// ignored-namespace and "null" checks of the loop above do not apply here.
			if(!scope.getScopeSymbols().getClassForName(alt).getSourceFile().getEnabled()) continue;
			String ns = ClassDefinition.getNamespace(alt);
			if(ns.isEmpty()){
				nsmap.put(alt, true);
				continue;
			}
			while(ns != null && ns.length() > 0) {
				nsmap.put(ns, true);
				ns = ClassDefinition.getNamespace(ns);
			}
		}
		
		try {
			this.generate(nsmap, scope, writer);
		} catch(Exception e) {
			// Writer IOExceptions are raised as ExBuild.
			throw new ExBuild(e).raise();
		}
		
	}
	
	protected void generate(Map<String,Boolean> nsmap, ClassPathScope scope, Writer writer) throws IOException{
		List<String> namespaces = new ArrayList<String>();
		namespaces.addAll(nsmap.keySet());

		Collections.sort(namespaces);
		for(String namespace : namespaces) {
			if(!namespace.contains(".")) {
				// Top-level names get a var declaration so the object exists globally; for
				// example, My gives var My = My || {};.
				writer.append(StringUtil.formatString("var %s = %s || {};%s", namespace, namespace, StringUtil.NewLine));
			} else {
				// A dotted name relies on its parent having been created by an earlier sorted
				// line; for example, My.app gives if (!My.app) My.app = {};.
				writer.append(StringUtil.formatString("if (!%s) %s = {};%s", namespace, namespace, StringUtil.NewLine));
			}
		}
	}

}
