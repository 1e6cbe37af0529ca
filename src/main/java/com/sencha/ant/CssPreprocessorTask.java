/*
 * Reads a CSS file as Unicode text, runs it through a CSS directive processor and writes the
 * result to the target path. Both paths have their separator characters normalized first, so the
 * log line and the file operations use the same path strings.
 */
package com.sencha.ant;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.slicer.CssDirectiveProcessor;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;

import java.util.Map;

import org.slf4j.Logger;

public class CssPreprocessorTask extends BasePreprocessorTask {
        private static final Logger _logger = SenchaLogManager.getLogger();

		protected void doPreprocess(Map<String,Object> options, String fromFile, String toFile) {
				fromFile = PathUtil.normalizePathCharacters(fromFile);
				toFile = PathUtil.normalizePathCharacters(toFile);

				_logger.info("Preprocessing CSS file {} to {}", fromFile, toFile);
				// A new processor is built on every call, so no parser state carries over from one
				// file to the next.
				CssDirectiveProcessor proc = new CssDirectiveProcessor();
				String data = FileUtil.readUnicodeFile(fromFile);
				data = proc.parse(data);
				
				FileUtil.writeFile(toFile, data);
		}
}
