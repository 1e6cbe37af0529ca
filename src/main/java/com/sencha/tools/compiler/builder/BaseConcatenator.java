/*
 * Base for builders that write their output to a Writer: doBuild gets the writer, hands it to the
 * subclass's doConcat and returns the context unchanged. The writer is created on first use, as an
 * in-memory string writer when no file name is set or as a stream writer to that file. Only a
 * writer created here for a file is closed after the build.
 */
package com.sencha.tools.compiler.builder;

import com.sencha.exceptions.ExBuild;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.util.StreamUtil;
import com.sencha.util.StringBuilderWriter;
import com.sencha.util.StringUtil;

import java.io.File;
import java.io.Writer;

public abstract class BaseConcatenator extends BaseBuilder {

	///////////////////////////////////////////////////////
	// Public Properties
	///////////////////////////////////////////////////////
	public String getFilename() {
		return _fileName;
	}

	public void setFilename(String value) {
		_fileName = value;
	}

	public Writer getWriter() {
		if (_writer == null) {
			if(StringUtil.isNullOrEmpty(_fileName)) {
				_writer = new StringBuilderWriter();
			} else {
				_closeWriter = true;
				_writer = StreamUtil.createOutputStreamWriter((new File(_fileName)));
			}
		}
		return _writer;
	}

	/**
	 * A writer supplied here belongs to the caller, so the close flag is cleared and doBuild
	 * leaves it open.
	 */
	public void setWriter(Writer value) {
		_closeWriter=false;
		_writer = value;
	}

	public abstract void doConcat(CompilerContext ctx, Writer writer);

	@Override
	public CompilerContext doBuild(CompilerContext ctx) {
		try {
			Writer w = this.getWriter();
			try {
				this.doConcat(ctx, w);
			} finally {
				if (_closeWriter == true) {
					StreamUtil.close(w);
				}
			}

		} catch (Exception ex) {
			// Any exception from writing or closing is rethrown wrapped in ExBuild.
			throw new ExBuild(ex).raise();
		}
		return ctx;
	}

	private String _fileName;
	private Writer _writer;
	private boolean _closeWriter = false;
}
