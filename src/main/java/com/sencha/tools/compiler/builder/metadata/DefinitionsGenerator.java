/*
 * Reports the requires and uses lists of each class in the enabled files of the current scope,
 * either as JSON or as text lines. The private each method walks the classes and calls an Each
 * callback with beginClass, then every require, then every use, so callbacks can keep per-class
 * state set up in beginClass. Text mode formats three sub-templates split from the default
 * template on "#", giving lines such as //@define A, //@require B and //@uses C.
 */
package com.sencha.tools.compiler.builder.metadata;

import com.sencha.command.compile.CompileCommands;
import com.sencha.exceptions.ExBuild;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.compiler.sources.types.ClassDefinition;
import com.sencha.util.StringUtil;

import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class DefinitionsGenerator extends BaseMetadataGenerator implements CompileCommands.TextFormatting {
	@Override public boolean isText() {
		return _isText;
	}

	@Override public void setText(boolean b) {
		_isText = b;
	}
	
	private boolean _isText = false;

	public DefinitionsGenerator() {
		this.setTpl("//@define {0}#//@require {0}#//@uses {0}");
		this.setSeparator("#");
	}

	/**
	 * In text mode a null sub-template silences that kind of line, and a blank line separates each
	 * class from the one before.
	 */
	@Override public void doConcat(CompilerContext ctx, final Writer writer) {
		if(this.isText()){
			
			
			final String defineTpl = this.getSubTpl(0);
			final String requiresTpl = this.getSubTpl(1);
			final String usesTpl = this.getSubTpl(2);
			
			ClassPathScope scope = ctx.getCurrentScope();
			this.each(scope, new Each() {
				// Counts the classes written so the separating newline goes before every class
				// except the first.
				int count = 0;
				public void beginClass(String className) throws Exception{
					if(defineTpl == null)	return;
					if(count > 0){
						writer.append( StringUtil.NewLine);
					}
					count++;
					
					writer.append(MessageFormat.format(defineTpl, className))
						.append(StringUtil.NewLine);
				}
				
				public void addRequires(String className) throws Exception{
					if(requiresTpl == null)	return;
					
					writer.append(MessageFormat.format(requiresTpl, className))
						.append(StringUtil.NewLine);
				}
				public void addUses(String className) throws Exception{
					if(usesTpl == null)	return;
					
					writer.append(MessageFormat.format(usesTpl, className))
						.append(StringUtil.NewLine);
				}
			});
		} else{
			super.doConcat(ctx, writer);
		}
	}

	@SuppressWarnings("unchecked") 
	@Override protected Object getData(CompilerContext ctx) {
		// The JSON form maps each class name to an object with requires and uses arrays; the
		// HashMap gives no key order, and a repeated class name replaces the earlier entry.
		final Map<String, Object> map = new HashMap<String, Object>();
		ClassPathScope scope = ctx.getCurrentScope();
		this.each(scope, new Each() {
			List<String> requires;
			List<String> uses;
			
			public void beginClass(String className) throws Exception{
				requires = new ArrayList<String>();
				uses = new ArrayList<String>();
				Map<String,Object> subMap = new HashMap<String, Object>();
				map.put(className, subMap);
				subMap.put("requires", requires);
				subMap.put("uses", uses);				
			}
			
			public void addRequires(String className) throws Exception{
				requires.add(className);
			}
			public void addUses(String className) throws Exception{
				uses.add(className);
			}
		});
		
		
		return map;
	}
	
	private interface Each{
		void beginClass(String className) throws Exception;
		void addRequires(String className) throws Exception;
		void addUses(String className) throws Exception;
	}
	
	@SuppressWarnings("unchecked")
	private void each(ClassPathScope scope, Each each){
		try {
			for(SourceFile sf : scope.getEnabledSourceFiles()){
				for(ClassDefinition mcd : sf.getSymbols().getClasses()){
					each.beginClass(mcd.getClassName());
					
					
					// Entries are turned into text with toString, whatever type the lists hold.
					ListIterator requiresItr = mcd.getRequires().listIterator();
					while(requiresItr.hasNext()){
						each.addRequires(requiresItr.next().toString());
					}
					
					ListIterator usesItr = mcd.getUses().listIterator();
					while (usesItr.hasNext()){
						each.addUses(usesItr.next().toString());
					}
					
				}
			}
		} catch (Exception e) {
			// Any callback failure, such as a writer IOException, stops the walk and is raised as
			// ExBuild.
			throw new ExBuild(e).raise();
		}
	}
}
