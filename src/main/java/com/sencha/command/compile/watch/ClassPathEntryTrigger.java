/*
 * Handles one changed or deleted path under a class path scope and reports whether a rebuild is
 * needed. A path that maps to a known source file gets that file's sources invalidated and the
 * file disabled, and on deletion its class path entry is invalidated too. An unknown path that is
 * an existing regular file invalidates every path entry of the scope. An unknown path that is
 * missing or a directory is ignored.
 */
package com.sencha.command.compile.watch;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.sources.ClassPathEntry;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.compiler.sources.translators.JsonViewTranslator;
import com.sencha.util.PathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class ClassPathEntryTrigger extends BasicWatchTrigger {
	private static final Logger _logger = SenchaLogManager.getLogger();
	private ClassPathScope _scope;
	private boolean	 _deleted;
	private String 	 _path;
	public ClassPathEntryTrigger(String path, boolean deleted, ClassPathScope scope) {
		super();
		_deleted	= deleted;
		_path		= path;
		_scope		= scope;
	}
	
	public boolean processTriggerAction(WatchContext context) {
		boolean			invalidateSources 	= true;
		String 			path				= _path;
		boolean			deleted				= _deleted;
		SourceFile 		sourceFile			= getSourceFile(path);
		List<ClassPathEntry>	invalidEntries	= new ArrayList<ClassPathEntry>();
		File			file				= new File(path);
		if (sourceFile != null) {
			_logger.debug("found source file {}", sourceFile.getCanonicalPath());
			// Only an exact canonical match on a .js file produced by a JSON view translator is
			// skipped, and returning false keeps it from requesting a rebuild.
			if(path.equals(sourceFile.getCanonicalPath()) && path.endsWith(".js")) {
				if(sourceFile.getTranslator() instanceof JsonViewTranslator) {
					_logger.debug("skipping change to {}", path);
					return false;
				}
			}
			
			/*
			 * TODO possible improvement:
			 * 	check to see if the file changed is declaring any classes or which classes it declares and which classes it requires
			 *  if the dep map remains unchanged then we can invalidate and rebuild just the file.
			 */
			sourceFile.invalidateAllSources();
			sourceFile.setEnabled(false);
			if(deleted) {
				invalidEntries.add(sourceFile.getClassPathEntry());
			}
		} else if(!file.exists() || file.isDirectory()) {
			return false;
		} else {
			_logger.debug("no source file for path {}", path);
			invalidEntries.addAll(_scope.getPathEntries());
		}
		// Every path that reaches here invalidates the scope itself, whether or not any entries
		// were collected.
		_scope.invalidate();
		for(ClassPathEntry entry : invalidEntries) {
			entry.invalidate();
		}
		_logger.info("Detected change to {}", path);
		return true;
	}
	private SourceFile getSourceFile(String path) {
		// The path is canonicalized so that it compares in the same form as getCanonicalPath used
		// above.
		String absPath = PathUtil.getCanonicalPath(path);
		return _scope.lookupSourceFile(new File(absPath));
	}
}
