/*
 * Concatenates the printed source of every enabled file in the context into the writer, one file
 * at a time. A SourceBuilder from the context prints each AST, pretty by default and with comments
 * kept unless stripComments is set. The constructor's context, when present, supplies the unicode
 * escape setting and removes the file path prefix from each printed chunk.
 */
package com.sencha.tools.compiler.builder;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.ast.SourceBuilder;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.util.StreamUtil;
import com.sencha.util.StringUtil;

import java.io.Writer;

import org.slf4j.Logger;

public class SimpleConcatenator extends BaseConcatenator{
	private static final Logger _logger = SenchaLogManager.getLogger();

	/**
	 * This context may differ from the one passed to doConcat, may be null, and is used only for
	 * settings and prefix removal.
	 */
	public SimpleConcatenator(CompilerContext ctx){
		_context = ctx;
	}
	
	public SimpleConcatenator() {
		this(null);
	}

	private final CompilerContext _context;
	
	///////////////////////////////////////////////////////
	// Public Properties
	///////////////////////////////////////////////////////
	public boolean getStripComments() {
		return _stripComments;
	}

	public void setStripComments(boolean value) {
		_stripComments = value;
	}
	
	public boolean getPretty() {
		return _pretty;
	}

	public void setPretty(boolean value) {
		_pretty = value;
	}

	private boolean _stripComments = false;
	private boolean _pretty = true;
	
	private void concatFiles(CompilerContext ctx, Writer writer) {
		StringBuilder sb = new StringBuilder();
		SourceBuilder cp = ctx.createSourceBuilder(this.getPretty(), this.getStripComments());
		if(_context != null && _context.getBuildEnvironment() != null){
			cp.setUnicodeEscapes(_context.getBuildEnvironment().getUnicodeEscapes());
		}
			
		// The buffer is cleared after each file, so it holds one file's text at a time, and each
		// file ends with a newline so files don't run together.
		for(SourceFile sf : ctx.getEnabledSourceFiles()){
			cp.print(sf.getAstRoot(), sb);
			sb.append(StringUtil.NewLine);

			String data = sb.toString();
			sb.setLength(0);
			// strip the file path prefix from the printed text
			if(_context != null){
				data = _context.removeFilePrefix(data);
			}
				
			StreamUtil.writeData(writer, data);
		}
	}

	@Override public void doConcat(CompilerContext ctx, Writer writer) {
		_logger.info("concatenating files...");
		this.concatFiles(ctx, writer);
	}

}
