/*
 * Base for one output file. create resolves the output path under the project's deploy directory,
 * then fills an in-memory writer through the onCreate, writeIncludes and onAfterWriteIncludes
 * hooks. afterCreate then compresses and prepends the license. Content stays in the writer until
 * save writes it to the target path and clears it, and getTargetContent falls back to the saved
 * file. project must be set before create.
 */
package com.sencha.tools.compiler.jsb.projects;

import com.sencha.exceptions.ExBuild;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.FileUtil;
import com.sencha.util.ObjectUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringBuilderWriter;
import com.sencha.util.StringUtil;
import com.sencha.util.filters.Filter;
import com.sencha.util.filters.SubstringFilter;

import java.io.File;
import java.io.Writer;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public abstract class Target {
	private static final Logger _logger = SenchaLogManager.getLogger();
	
	public static class JsFile {
		public String name;
		public String text;
		public String path;
	}
	
	public String id;
	public String name;
	public String target;
	public String file;
	public Project project;
	public boolean debug;
	
	private String _targetPath;
	private boolean _parsed;
	/**
	 * A fresh buffer is created by each create call; getContent, setContent and save all read it.
	 */
	private transient StringBuilderWriter _writer;

	public boolean compress;
	public boolean nocompress;	
	
	/**
	 * When true, create saves every target right after afterCreate.
	 */
	public static boolean autoSave = false;
	
	public List<JsFile> files = new ArrayList<JsFile>();
	public List<JsFile> fileIncludes = new ArrayList<JsFile>();
	public String getTargetPath() {
		return _targetPath;
	}

	public String getContent() {
		return _writer.getBuilder().toString();
	}
	
	public Target setContent(String content) {
		_writer.resetBuilder();
		append(_writer, content);
		return this;
	}

	public void create() {
		parseTarget();
		_writer = new StringBuilderWriter();
		this.onCreate(_writer);
		this.writeIncludes(_writer);
		this.onAfterWriteIncludes(_writer);
		afterCreate(_writer.getBuilder());
		if (autoSave) {
			save();
		}
	}
	
	public void save() {
		_targetPath = PathUtil.normalizePathCharacters(_targetPath);
		_logger.debug("saving file {}", _targetPath);
		FileUtil.writeFile(_targetPath, this.getContent());
		// Clearing the buffer after writing is why getTargetContent falls back to reading the
		// file.
		_writer.resetBuilder();		
	}

	public String  getDefaultTarget() {
		// The id wins, otherwise the name without spaces in lower case. Example: name "Ext Core"
		// gives "pkgs/extcore.js" with the platform separator.
		return "pkgs" + File.separator + ObjectUtil.notNull(this.id, StringUtil.replace(this.name, " ", "").toLowerCase()) + ".js";
	}

	public void parseTarget(){
		// Path resolution runs once per instance.
		if(_parsed) return;
		// The explicit target is used first, then file, then the default.
		String target = ObjectUtil.notNull(this.target, this.file, this.getDefaultTarget());

		String basePath = (StringUtil.isNullOrEmpty(project.deployDir)) ? "." : project.deployDir;
		
		String dir = null;
		target = PathUtil.normalizePathCharacters(target);
		// Every ".js" occurrence is removed and one is appended, so "build/ext.js" stays
		// "build/ext.js".
		if (target.contains(".js") ) {
			target = target.replace(".js", "");
			target= target + ".js";
		}
		this.target = target;
		if (_logger.isTraceEnabled()) {
			_logger.trace("target is {}", this.target);
		}
		
		// Example: deployDir "/out" with target "pkgs/core.js" gives "/out/pkgs/core.js", and
		// "core.js" gives "/out/core.js".
		if (target.contains(File.separator)) {
			dir = target.substring(0, target.lastIndexOf(File.separator));
			target = target.substring(dir.length() + 1);
			target = basePath + File.separator + dir + File.separator + target;
		}
		else {
			target = basePath + File.separator + target;
		}
		
		_targetPath = target;
		
		if (_logger.isTraceEnabled()) {
			_logger.trace("target path is {}", _targetPath);
		}
		
		_parsed = true;
	}
	
	public void afterCreate(StringBuilder builder) {
		// The license header is added after compression, so it never goes through the compressor.
		// It is added only if missing, so repeated calls don't stack headers.
		project.compressTarget(this);
		String content = getContent(); 
		if(!StringUtil.isNullOrEmpty(project.licenseText))
		{
			String header = StringUtil.formatString("/*\n%s\n*/\n", project.licenseText);
			if(!content.startsWith(header)) {
				content = header + content;
				this.setContent(content);
			}
		}
	}



	public void onAfterWriteIncludes(Writer writer) {
	}

	public void onCreate(Writer writer) {
	}
	
	public void  writeIncludes(Writer writer) {
		
		List<JsFile> fileList = new ArrayList<JsFile>();
		fileList.addAll(this.files);
		fileList.addAll(this.fileIncludes);
		
		String content = null;
		_logger.debug("  - {} file(s)  included in this target", fileList.size());
		for (JsFile file: fileList) {
			// A path that is not an existing file is searched for files whose names contain ".js",
			// each appended followed by a blank line. Missing paths log a warning except those
			// ending in "app.js".
			String path = project.jsbDir + File.separator + getIncludePath(file);
			File f = new File(path);
			boolean found = false;
			if(!f.exists()) {
				List<File> files = FileUtil.getAllFiles(path, Filter.getFileNameFilter(new SubstringFilter(".js").setInclusive(true)));
				for (File sf : files) {
					if (sf.exists()) {
						append(writer, FileUtil.readUnicodeFile(sf));
						append(writer, "\n\n");
						found = true;
					}
					
				}
				if(!found && !path.endsWith("app.js")) {
					_logger.warn("File '{}' is either not existent or unreadble", path);	
				}
			}
			else {
				append(writer, FileUtil.readUnicodeFile(f));
				append(writer, "\n");
			}
		}		
	}
	
	protected String getIncludePath(JsFile file) {
		try {
			// Backslashes become slashes, then name, text or an empty string is appended and the
			// result is URL-decoded. Example: "my%20dir/" becomes "my dir/". Any failure is
			// wrapped in ExBuild.
			String path = file.path.replace("\\", "/") +
					ObjectUtil.notNull(file.name, file.text, "");
			path = URLDecoder.decode(path, "UTF-8");
			return path;
		}
		catch (Exception e) {
			throw new ExBuild(e);
		}
	}
	
	protected static void append(Writer writer, String data) {
		try {
			writer.append(data);
		}
		catch (Exception e) {
			// Writer failures are rethrown as a build exception.
			throw new ExBuild(e).raise();
		}
	}
	
	public String getTargetContent() {
		String data = this.getContent();
		// Empty in-memory content means the target was already saved, so the file on disk is read
		// instead.
		if (StringUtil.isNullOrEmpty(data) && (new File(this.getTargetPath())).exists()) {
			data = FileUtil.readUnicodeFile(_targetPath);
		}
		return data;
	}	
}
