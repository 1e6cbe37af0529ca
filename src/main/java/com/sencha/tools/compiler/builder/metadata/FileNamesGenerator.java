/*
 * Lists the context's enabled source files as paths relative to the base path, using forward
 * slashes. In JSON mode the whole list fills one bootstrap.loadScripts call; in text mode each
 * path is written through the template on its own line.
 */
package com.sencha.tools.compiler.builder.metadata;

import com.sencha.command.compile.CompileCommands;
import com.sencha.exceptions.ExBuild;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.util.CollectionUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.functional.Action;
import com.sencha.util.functional.Func;

import java.io.Writer;
import java.text.MessageFormat;

public class FileNamesGenerator extends BaseMetadataGenerator implements CompileCommands.TextFormatting {
	public FileNamesGenerator() {
		this.setTpl("bootstrap.loadScripts({0});");
	}

	@Override public boolean isText() {
		return _isText;
	}

	@Override public void setText(boolean b) {
		_isText = b;
	}

	private boolean _isText = false;

	@Override public void doConcat(CompilerContext ctx, final Writer writer) {
		if(this.isText()){
			// Each name is formatted with the whole template, so with the default template every
			// line is its own call, such as bootstrap.loadScripts(a/b.js);, unless setTpl changes
			// it.
			this.getNames(ctx).apply(new Action<String>(){
				@Override public void process(String name){
					try {
						writer
						.append(MessageFormat.format(getTpl(), name))
						.append(StringUtil.NewLine);
					} catch (Exception ex) {
						// A write failure is raised as ExBuild, which stops the remaining names
						// from being processed.
						throw new ExBuild(ex).raise();
					}
					
				}
			});
			
		} else{
			super.doConcat(ctx, writer);
		}
	}

	private CollectionUtil.MonadicList<String> getNames(CompilerContext ctx){
		return CollectionUtil.wrap(ctx.getEnabledSourceFiles()).transform(
			new Func<SourceFile, String>() {
				@Override public String map(SourceFile i) {
					return normalizePath(i);
				}
		});
	}
	@Override protected Object getData(CompilerContext ctx) {
		return this.getNames(ctx);
	}
}
